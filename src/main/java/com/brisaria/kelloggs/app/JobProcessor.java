/*
 * Consumes JSON jobs from the shared queue in an endless loop and dispatches each one by
 * reflection. The job's methodName names a DataInventoryXML method that takes one JSONObject, and
 * it is invoked on a single instance bound to a jobs file under external storage. Jobs without
 * methodName are taken from the queue and dropped.
 */
package com.brisaria.kelloggs.app;

import android.os.Environment;

import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobProcessor implements Runnable {

  protected BlockingQueue<JSONObject> queue = null;
  static Class<?> cls = null;
  protected DataInventoryXML dixml = null;
  Logger log = LoggerFactory.getLogger(JobProcessor.class);

  static {
    // If the lookup fails here, cls stays null and process retries it for each job.
    try {
      cls = Class.forName(Constants.PACKAGE_NAME + ".DataInventoryXML");
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * With Files_Folder_Name "F" and file "jobs.xml", the path is
   * <external>/Android/data/<package>/F/jobs.xml; without a folder name it is <external>/jobs.xml.
   */
  public JobProcessor(BlockingQueue<JSONObject> queue, String jobsFileName) {
    this.queue = queue;
    if (Constants.Files_Folder_Name != null)
      dixml =
          new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
              + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/" + jobsFileName);
    else
      dixml =
          new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/"
              + jobsFileName);

  }

  @Override
  public void run() {
    // Consume
    while (true) {
      try {
        process();
      } catch (InterruptedException | JSONException e) {
        log.error("Error inside run of consumer " + e.getMessage());
      }
    }
  }

  /*** take job and process by method name ***/
  private void process() throws InterruptedException, JSONException {

    // Blocks until a job is available.
    JSONObject json = queue.take(); // wait if necessary
    if (json.has("methodName")) {
      try {

        if (cls == null)
          cls = Class.forName(Constants.PACKAGE_NAME + ".DataInventoryXML");
        // getDeclaredMethod finds only methods declared on DataInventoryXML itself with a
        // JSONObject parameter. A missing method, or an exception thrown by the invoked method, is
        // logged and the job is lost.
        Method method =
            cls.getDeclaredMethod(json.get("methodName").toString(), JSONObject.class);
        method.invoke(dixml, json);
      } catch (Exception e) {
        log.error("Error while polling from queue "+e.getMessage(), e);
      }
    }
  }
}
