/*
 * Performs one upload on a new thread per call, using a multipart or a simple post depending on
 * postType. The server response is turned into status-update jobs on JobsQueue. The nested finally
 * blocks ensure a job marking the node postNodeID as not engaged (isEngaged "N") is queued in
 * every outcome, including a failed post or an unreadable response. The jobs take effect only when
 * JobProcessor later invokes the DataInventoryXML method named in each job.
 */
package com.brisaria.kelloggs.app;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImmediatePostHelper {
   
  Logger log = LoggerFactory.getLogger(ImmediatePostHelper.class);

  /**
   * Returns immediately. A postType other than MultiUpload or SimpleUpload posts nothing and
   * queues only the release job.
   */
  public void postAsync(final JSONObject json,final String postType,final String postNodeID) {
    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          // Starting with an empty object means a failed or skipped post leaves length 0, so no
          // status updates are queued.
          JSONObject postResponse = new JSONObject();
          try {
            if(postType.equalsIgnoreCase("MultiUpload")){
              postResponse = ServerUtilities.immediateMultiPartPost(json);
            }else if(postType.equalsIgnoreCase("SimpleUpload")){
              postResponse = ServerUtilities.immediateSimplePost(json);
            }
           
          } catch (Exception e) {
            log.error("Exception while immediate post "+postNodeID, e);
          }finally{
            
            try {
              if(postResponse!=null && postResponse.length()>0){
                // reqID, status and reason have to be present, or JSONException skips every status
                // update; the blob values are read for MultiUpload alone.
                String reqId = postResponse.get("reqID").toString();
                String status = postResponse.get("status").toString();
                String reason = postResponse.get("reason").toString();
                // The two blob updates are queued before the status and reason updates, and the
                // queue processes them in that order.
                if(postType.equalsIgnoreCase("MultiUpload")){
                   String blobUpload = postResponse.get("blobUpload").toString();
                   String blobUrls = postResponse.get("blobUrls").toString();
                   // update blopupload
                   JSONObject blobStatusUpdater = new JSONObject();
                   blobStatusUpdater.put("methodName", "updateblopUploadByID");
                   blobStatusUpdater.put("reqID", reqId);
                   blobStatusUpdater.put("blopUpload", blobUpload);
                   JobsQueue.addJob(blobStatusUpdater);
                   
                   // update blopuploadurls
                   JSONObject blobUrlsUpdater = new JSONObject();
                   blobUrlsUpdater.put("methodName", "updateblopUploadUrlsByID");
                   blobUrlsUpdater.put("reqID", reqId);
                   blobUrlsUpdater.put("blopUploadUrls", blobUrls);
                   JobsQueue.addJob(blobUrlsUpdater);
                }
                
                // update status and reason
                JSONObject statusUpdater = new JSONObject();
                statusUpdater.put("methodName", "updateStatusByID");
                statusUpdater.put("reqID", reqId);
                statusUpdater.put("status", status);
                JobsQueue.addJob(statusUpdater);
                
                JSONObject reasonUpdater = new JSONObject();
                reasonUpdater.put("methodName", "updateReasonByID");
                reasonUpdater.put("reqID", reqId);
                reasonUpdater.put("reason", reason);
                JobsQueue.addJob(reasonUpdater);
              }
            } catch (JSONException e) {
              log.error("Exception while updating status of immediate post node id: " + postNodeID);
            }finally{
              JSONObject engageUpdater = new JSONObject();
              try {
                engageUpdater.put("methodName", "changeAttributeValue");
                // If one of these puts fails, the partly filled object is still queued unless it
                // is empty, in which case addJob ignores it.
                engageUpdater.put("reqID", postNodeID);
                engageUpdater.put("attributeName", "isEngaged");
                engageUpdater.put("attributeValue", "N");
              } catch (JSONException e) {
                log.error("Exception while releasing node from being engaged for id " + postNodeID);
              }
              JobsQueue.addJob(engageUpdater);
            }
          }
        }
      });
      thread.start();
    }
}
