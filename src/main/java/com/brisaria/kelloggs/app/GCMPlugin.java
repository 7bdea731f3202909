/*
 * Handles calls from the Cordova web layer by action name in one long if-else chain in execute,
 * each branch doing one native task and usually replying through the CallbackContext it was given.
 * Upload work is handed to JobsQueue as JSONObjects that carry a methodName, and downloads go to
 * DownloaderQueue as FileDownloadData. Other branches read location, network, memory and device
 * details, delete or measure files on external storage, and keep SQLite tables in step with
 * SQLiteTableSchema. Branches that do not return early fall through to the tail of execute, which
 * stores the caller's CallbackContext in a field and handles the "user" action there. That field
 * is then read by the background task from registerTimerTask. State is shared through static
 * Constants, CommonUtilities, DownloadService and CameraActivity fields.
 */
package com.brisaria.kelloggs.app;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.CellInfoGsm;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.brisaria.kelloggs.db.Database;
import com.brisaria.kelloggs.db.SQLiteTableSchema;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.acra.ACRA;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMPlugin extends CordovaPlugin {
    /**
     * callbackContext is assigned near the end of execute for every call that reaches that point;
     * the background task built in registerTimerTask replies through this field, so it answers the
     * most recent such caller.
     */
    private CallbackContext callbackContext, startupCallbackContext;
    private static final String LOG_TAG = "TTS";
    private int state = STOPPED;
    private static final int STOPPED = 0;
    private static final int INITIALIZING = 1;
    private static final int STARTED = 2;
    /**
     * Short aliases for the two Cordova result statuses, used by many branches below.
     */
    PluginResult.Status SUCCESS = PluginResult.Status.OK;
    PluginResult.Status ERROR = PluginResult.Status.ERROR;
    private GCMClientManager pushClientManager;
    /**
     * Sender id handed to GCMClientManager by the getRegisterationId branch; the getdeviceID
     * branch reads Constants.SENDER_ID directly instead.
     */
    String PROJECT_NUMBER = Constants.SENDER_ID;
    /**
     * Holds the id from the latest successful registration callback and starts empty; the
     * getRegisterationId reply sends whatever it holds when that reply is built.
     */
    String registeration = "";
    Logger logger = LoggerFactory.getLogger(GCMPlugin.class);
    /**
     * getGPSThroughService reads rows 0 to 3 of this table as latitude, longitude, accuracy and
     * time strings; a null latitude marks a row with no reading.
     */
    public static String GPS_FROM_SERVICE[][]  = new String[5][4] ;
    private static JSONArray messages = new JSONArray();




    /**
     * Dispatches on action, comparing without case for most names and exactly for some (for
     * example "isGPSEnabled", "netDate", "JAVADB" in upper case only). Actions that match no
     * branch send nothing here and reach the tail, where only "user" does more. The only false
     * return is the "user" action with no network; uncaught exceptions in branches without a try
     * block propagate to Cordova.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {

        /*Saves the details of a node created in the app as a queued job*/
        if (action.equalsIgnoreCase("saveInventoryXML")) {
            boolean success = true;
            try{

                boolean postImmediately = false;

                //Copy each argument into the job under its field name.
                String keys[] = {"details","targetUrl","postParametrName","imageURIAttribute","date",
                        "isEditalbeNode","currDate", "upChoice", "nodeID","userName","categoryName","logCategory","pKey","fKey"};
                JSONObject json = new JSONObject();
                for ( int i = 0;i<keys.length;i++){
                    // Missing positions get "N/A" through optString; for example, a call with only
                    // 12 arguments leaves pKey and fKey as "N/A", so the foreign-key check further
                    // down is skipped.
                    json.put(keys[i],args.optString(i,"N/A"));
                }
                // Replaces the string copy of position 5 with the real Boolean; if that argument
                // is not a Boolean the cast throws, and the catch below sends the error reply.
                json.put(keys[5],(Boolean)args.get(5));
                json.put("methodName","serializeData");
                String postType = args.get(2).toString();
                String upChoice = args.get(7).toString();
                String nodeID = args.get(8).toString();

                String reqId;
                String details_vs = args.get(0).toString();
                // When request ids are not ignored, the id is the first key name under
                // objects[0].data of the details JSON; for {"objects":[{"data":{"R42":{}}}]} reqId
                // becomes "R42". A details string without that shape throws and ends in the error
                // reply.
                if(!Constants.REQIDIGNORE){
                    JSONObject jsonObj = new JSONObject(details_vs);
                    JSONArray jsonArr = jsonObj.getJSONArray("objects");
                    jsonObj = jsonArr.getJSONObject(0);
                    reqId = jsonObj.getJSONObject("data").names().getString(0);
                } else{
                    // A blank nodeID, or the text "null" that a JSON null becomes through
                    // toString, gets a fresh millisecond timestamp as id; otherwise the node's own
                    // id is reused.
                    if(nodeID == null || nodeID.equals("") || nodeID.equals("null"))
                        reqId = "" + System.currentTimeMillis();
                    else reqId = nodeID;
                }

                // Every new job starts as Pending with no blob upload; the queue and the immediate
                // post read these fields.
                json.put("postReqID", reqId);
                json.put("postStatus", "Pending");
                json.put("postReason", "N/A");
                json.put("postBlobUpload", "false");
                json.put("postBlobUploadURL", "N/A");
                boolean pkeyStatus=true;
                // Only a job that names a foreign key is checked against its parent;
                // DataInventoryXML.checkPkeystatus decides whether that parent allows sending now.
                if(!json.getString("fKey").equals("N/A")){
                    pkeyStatus = DataInventoryXML.checkPkeystatus(json.getString("fKey"));
                }
                // Sending right away needs all three: a network that is connected or connecting,
                // an upload choice of "Send" in any case, and a passing foreign-key check.
                // Otherwise the job is only queued.
                if ( isOnline() && upChoice.equalsIgnoreCase("Send")   && pkeyStatus ){
                    postImmediately = true;
                    //Set send to Y AND ENGAGE STATUS ON
                    json.put("engageStatus","Y");
                    json.put("engagedAt",System.currentTimeMillis()+"");
                }


                // The job is queued first, and the same JSONObject is then handed to the immediate
                // post, so both see the engage fields set just above.
                JobsQueue.addJob(json);
                if (postImmediately){
                    ImmediatePostHelper iph = new ImmediatePostHelper();
                    iph.postAsync(json,postType,reqId);
                }

                if (success) {
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                }else {
                    callbackContext.sendPluginResult(new PluginResult(ERROR, "Failed to Send Data! Pls Try again"));
                }
            }catch (Exception e1){
                e1.printStackTrace();
                // Any failure in this branch, including bad details JSON or a wrong argument type,
                // yields the same error text for the caller.
                callbackContext.sendPluginResult(new PluginResult(ERROR, "Failed to Send Data! Pls Try again"));
            }
            return true;
        }


        else if (action.equalsIgnoreCase("getRegisterationId")) {
            try {

                // A new GCMClientManager replaces the field on each call; the handler below runs
                // when registration completes.
                this.pushClientManager = new GCMClientManager(this.cordova.getActivity(), this.PROJECT_NUMBER);
                this.pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
                    @Override
                    public void onSuccess(String registrationId, boolean isNewRegistration) {
                        registeration = registrationId;
                        logger.info("GCM Registration Successfully Done.. " + registrationId + " and isNewRegistration " + isNewRegistration);
                        // Only a non-empty id is forwarded to the server, and only while isOnline
                        // reports a network.
                        if (!registrationId.isEmpty()) {
                            try {
                                //Async call to send registration request to the server.
                                if(isOnline()){
                                    ServerUtilities.runAsync(registrationId);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String ex) {
                        super.onFailure(ex);
                        logger.info("GCM Registration Failed..");
                    }
                });
                PluginResult.Status status = PluginResult.Status.OK;
                // The reply carries the value of registeration at the moment this line runs, which
                // is empty until some onSuccess has stored an id.
                callbackContext.sendPluginResult(new PluginResult(status, this.registeration));
            }catch (Exception e1){
                e1.printStackTrace();
            }
        } else if(action.equalsIgnoreCase("deleteLogs")){
            try{
                JSONObject json = new JSONObject();
                // Queues a deleteSelectedNodes job whose id list is the second argument as text.
                json.put("methodName","deleteSelectedNodes");
                json.put("reqIdList", args.get(1).toString());
                JobsQueue.addJob(json);
                PluginResult.Status status = PluginResult.Status.OK;
                callbackContext.sendPluginResult(new PluginResult(status));
            }catch (Exception e1){
                e1.printStackTrace();
            }
            return true;
        }
        else if (action.equalsIgnoreCase("download")) {
            try {
                //add the file download into queue
                String fileName = args.getString(0);
                String url = args.getString(1);
                String targetFilePath = args.getString(2);

                FileDownloadData fd = new FileDownloadData();
                fd.setFileName(fileName);
                fd.setTargetDirectory(targetFilePath);
                fd.setUrl(url);
                // A file already waiting in DownloaderQueue is not added twice, as decided by
                // checkElementExist; the caller gets the same reply either way.
                boolean fdExists = DownloaderQueue.checkElementExist(fd);
                if(!fdExists){
                    DownloaderQueue.addJob(fd);
                }
                PluginResult.Status status = PluginResult.Status.OK;
                // The reply joins directory and name with no separator, so "/sdcard/app/" with
                // "a.png" gives "/sdcard/app/a.png"; a directory without a trailing slash yields a
                // joined name.
                callbackContext.sendPluginResult(new PluginResult(status, targetFilePath + fileName));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return true;
        }
        else if (action.equalsIgnoreCase("removeCorruptedImage")) {
            try {
                String url = args.getString(0);
                String fileName = args.getString(1);
                String targetFilePath = args.getString(2);
                String filesize = args.getString(3);
                try{
                    File downloadImages = new File(targetFilePath);
                    // The third argument here is a full file path and is cut to its folder, e.g.
                    // "/sdcard/app/img/a.jpg" becomes "/sdcard/app/img"; a path with no parent
                    // makes getParent return null.
                    targetFilePath = downloadImages.getParent();
                }catch (Exception e){
                    e.printStackTrace();
                }
                FileDownloadData fd = new FileDownloadData();
                fd.setFileName(fileName);
                fd.setTargetDirectory(targetFilePath);
                fd.setUrl(url);
                // The expected size is stored on the entry, which is then queued again unless an
                // equal entry is already waiting.
                fd.setFilesize(filesize);
                boolean fdExists = DownloaderQueue.checkElementExist(fd);
                if(!fdExists){
                    DownloaderQueue.addJob(fd);
                }
                PluginResult.Status status = PluginResult.Status.OK;
                callbackContext.sendPluginResult(new PluginResult(status, "SUCCESS"));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return true;
        }
        else if(action.equalsIgnoreCase("autoDeleteFiles")){
            //delete
            try{
                JSONArray filesArray = args.getJSONArray(0);
                for(int i=0; i<filesArray.length(); i++){
                    String location = filesArray.get(i).toString();
                    if(location.contains("file://")){
                        location = location.replace("file://","");
                    }
                    File f = new File(location);
                    if(f != null && f.exists()){
                        f.delete();
                    }
                }
                // Both the success and the failure replies use status OK, so the web side has to
                // read the text "success" or "failure".
                callbackContext.sendPluginResult(new PluginResult(SUCCESS,"success"));
            }catch (JSONException e){
                e.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, "failure"));
            }catch(Exception e)
            {
                e.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, "failure"));
            }
        }
        else if (action.equalsIgnoreCase("size")) {
            try {
                long length = 0;
                String location = args.getString(0);
                if(location.contains("file://")){
                    location = location.replace("file://","");
                }
                File f = new File(location);
                if(f != null && f.exists()){
                    // A missing file leaves length at 0, and any exception also replies "0" with
                    // status OK.
                    length = f.length();
                }
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, length + ""));
            }catch (Exception e){
                e.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, "0"));
            }
        }
        else if (action.equalsIgnoreCase("check")) {
            try {
                String url = args.getString(0);
                PluginResult.Status status = PluginResult.Status.OK;
                boolean isDownloaded = DownloadService.isDownloaded(url);
                callbackContext.sendPluginResult(new PluginResult(status, isDownloaded + ""));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return true;
            }else if (action.equalsIgnoreCase("checkongoingdownload")) {
            try {
                JSONObject downloadObject = new JSONObject(args.getString(0));
                String filepath = downloadObject.getString("path");
                if(filepath.contains("file://")){
                    filepath = filepath.replace("file://","");
                }
                File f = new File(filepath);
                // File.length returns 0 for a file that does not exist, so an unstarted download
                // reports currSize 0; the cleaned path is written back into the object returned.
                long length = f.length();
                downloadObject.put("currSize",length);
                downloadObject.put("path",filepath);
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, downloadObject.toString()));
            }catch (Exception e){
                e.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, "null"));
            }
        }  else if (action.equalsIgnoreCase("queuesize")) {
            try {
                    PluginResult.Status status = PluginResult.Status.OK;
                    // Replies with the number of entries in DownloadService.downloadHistory as
                    // text.
                    callbackContext.sendPluginResult(new PluginResult(status, DownloadService.downloadHistory.size() + ""));
            }catch (Exception e1){
                e1.printStackTrace();
            }
            return true;

        }  else if (action.equalsIgnoreCase("deleteNotificationFile")) {
            try {
                String contentType = args.getString(0);
                String contentName = args.getString(1);
                String clientFolderName = args.getString(2);
                // Builds external root / client folder / content type / content name, e.g.
                // "/storage/emulated/0/acme/video/intro.mp4", and deletes it if present; no reply
                // is sent.
                String filepath = Environment.getExternalStorageDirectory().getPath() + "/" + clientFolderName + "/" + contentType +"/"+contentName;
                try{
                    File file = new File(filepath);
                    if(file != null && file.exists() ){
                        file.delete();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (action.equals("notificationXml")) {
            try {
                // The first argument is passed unchanged to DownloadService.notificationConfig,
                // and no reply is sent.
                DownloadService.notificationConfig(args.getString(0));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("getNotfFilePath")) {
            try {
                // Replies with the external storage root plus a trailing slash.
                String filepath = Environment.getExternalStorageDirectory().getPath() + "/";
                if(filepath!=null){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, filepath+ ""));
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (action.equalsIgnoreCase("camera")) {
            try {
                if (args != null &&  args.length() != 0) {

                    // Selfie mode is on only when the second argument is "true" in any case; a
                    // missing or unreadable argument lands in the catch, which turns it off.
                    String selfiMode = args.getString(1);
                    if (selfiMode != null && selfiMode.equalsIgnoreCase("true")) {
                        CameraActivity.setSelfiMode(true);
                    } else {
                        CameraActivity.setSelfiMode(false);
                    }
                }
            } catch (Exception e1) {
                CameraActivity.setSelfiMode(false);
                e1.printStackTrace();
            }
            try {
                Intent intent = new Intent(this.cordova.getActivity(), CameraActivity.class);
                // CameraActivity gets the caller's callback and the activity through static fields
                // before it starts, so it can reply to this call itself.
                CameraActivity.callbackContext = callbackContext;
                CameraActivity.mActivity = this.cordova.getActivity();
                this.cordova.getActivity().startActivity(intent);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return true;
        } else if (action.equalsIgnoreCase("messages")) {
            // Nothing to do for messages here
        } else if (action.equals("isGPSEnabled")) {
            boolean gps_enabled = false;
            LocationManager manager = (LocationManager) this.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
            try {
                // A device with no GPS provider at all is reported as enabled (OK); otherwise the
                // reply mirrors whether the GPS provider is switched on.
                if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                    gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                else
                    gps_enabled = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            PluginResult gpsresult;
            if (gps_enabled)
            {
                gpsresult = new PluginResult(PluginResult.Status.OK);
            }
            else
            {
                gpsresult = new PluginResult(PluginResult.Status.ERROR);
            }
            callbackContext.sendPluginResult(gpsresult);
        } else if (action.equals("redirectToSettings")) {
            // Opens the system location settings screen; no reply is sent.
            launchGpsSettings();
        } else if (action.equals("Status")) {

            boolean gps_enabled = false;
            //checking whether gps is enabled
            LocationManager manager = (LocationManager) this.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
            try {
                // Unlike isGPSEnabled, a device without a GPS provider here counts as not enabled
                // and is answered "NETWORK".
                if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
                    gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if(gps_enabled){
                PluginResult gpsresult = new PluginResult(SUCCESS, "GPS");
                callbackContext.sendPluginResult(gpsresult);
            }else{
                PluginResult gpsresult = new PluginResult(SUCCESS, "NETWORK");
                callbackContext.sendPluginResult(gpsresult);
            }
        } else if (action.equals("netDate")) {
            try {
                Location location = null;
                // The shared LocationService manager is used when periodic location services are
                // on, otherwise a fresh one; GPS's last fix is tried first, then the network
                // provider's. With no fix at all no reply is sent.
                if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED){
                    if (LocationService.locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)){
                        location = LocationService.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (location == null && LocationService.locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)){
                        location = LocationService.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }else {
                    LocationManager locationManager = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(
                            cordova.getActivity().LOCATION_SERVICE);

                    if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)){
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    if (location == null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)){
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                if (location != null) {
                    // The reply is the fix time from Location.getTime, in milliseconds since the
                    // epoch, as text.
                    long netwrkTm = location.getTime();
                    PluginResult gpsresult = new PluginResult(SUCCESS, netwrkTm+"");
                    callbackContext.sendPluginResult(gpsresult);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else if (action.equalsIgnoreCase("getdeviceID")){
            PluginResult.Status status = PluginResult.Status.OK;
            try {
                JSONObject jso = new JSONObject();
                GCMClientManager pushClientManager;
                pushClientManager = new GCMClientManager(this.cordova.getActivity(), Constants.SENDER_ID);
                pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
                    @Override
                    public void onSuccess(String registrationId, boolean isNewRegistration) {

                        // regId is filled only for a registration that already existed; a new
                        // registration stores an empty string.
                        if (!isNewRegistration){
                            try {
                                jso.put("regId", registrationId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                jso.put("regId", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                // jso is sent as it stands when this line runs, so it contains regId only if the
                // handler has already been called by then.
                callbackContext.sendPluginResult(new PluginResult(status, jso.toString()));
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        }else if (action.equalsIgnoreCase("userNameInCrashReport")) {
            try {
                // Attaches the user name to later ACRA crash reports under the key "userName".
                ACRA.getErrorReporter().putCustomData("userName", args.getString(0));
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            }
        else if (action.equalsIgnoreCase("getEncryptedData")) {
            try {
                CrenDentialEncryption encryption = new CrenDentialEncryption();
                // The first argument is encrypted by CrenDentialEncryption and the result returned
                // as text.
                String encrypted = encryption.encrypt(args.getString(0));
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, encrypted + ""));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            }
        else if (action.equalsIgnoreCase("deleteFile")){
            try {
            JSONArray json = args.getJSONArray(0);
            String filepath;
            // With no files folder configured, names are relative to the external storage root;
            // otherwise to Android/data/<package>/<folder>/ under it.
            if (Constants.Files_Folder_Name == null){
                filepath= Environment.getExternalStorageDirectory().getPath() + "/";
            }else {
                filepath= Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+Constants.PACKAGE_NAME+"/" + Constants.Files_Folder_Name + "/";
            }
                for (int i=0; i<json.length(); i++){
                    // Each array element is appended to the base folder, e.g. "docs/a.pdf" under
                    // the root gives "/storage/emulated/0/docs/a.pdf"; a failed delete of one file
                    // does not stop the rest, and no reply is sent.
                    String filePathReal = filepath + json.get(i).toString();
                    try{
                        File file = new File(filePathReal);
                        if(file != null && file.exists() ){
                            file.delete();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                }catch (Exception e1) {
                e1.printStackTrace();
            }
        }else if (action.equalsIgnoreCase("getFilePath")) {
            try {
                String filepath;
                // Uses the same base folder rule as deleteFile, so names given to deleteFile
                // resolve under the path returned here.
                if (Constants.Files_Folder_Name == null){
                    filepath= Environment.getExternalStorageDirectory().getPath() + "/";
                }else {
                    filepath= Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+Constants.PACKAGE_NAME+"/" + Constants.Files_Folder_Name + "/";
                }
                if(filepath!=null){
                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, filepath + ""));
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            } else if (action.equalsIgnoreCase("getdeviceDetails")) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                DeviceDetails devdetail = new DeviceDetails();
                // DeviceDetails builds the text from the telephony service and the Cordova
                // interface.
                String deviceDetails = devdetail.getdeviceDetails(telephonyManager, cordova);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, deviceDetails + ""));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
            else if(action.equalsIgnoreCase("dateSettingRedirect")){
            Intent i = new Intent(Settings.ACTION_DATE_SETTINGS);
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an Activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.cordova.getActivity().getApplicationContext().startActivity(i);
        }
        else if (action.equalsIgnoreCase("getRamDetails")) {
            try {
                ActivityManager activityManager = (ActivityManager) cordova.getActivity().getApplicationContext().getSystemService(cordova.getActivity().getApplicationContext().ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
                // A TreeMap keeps the processes in ascending pid order, so the report lists them
                // sorted by pid.
                Map<Integer, String> pidMap = new TreeMap<Integer, String>();


                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
                    pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
                }
                Collection<Integer> keys = pidMap.keySet();
                JSONArray ramDetails = new JSONArray();
                for (int key : keys) {
                    int pids[] = new int[1];
                    pids[0] = key;
                    // Memory info is requested one pid at a time, each through a one-element
                    // array.
                    Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
                    for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
                        String s = String.format("** MEMINFO in pid %d [%s] **\n",pids[0],pidMap.get(pids[0]));
                        int j = pidMemoryInfo.getTotalPrivateDirty();
                        int p = pidMemoryInfo.getTotalPss();
                        int i = pidMemoryInfo.getTotalSharedDirty();
                        // Each entry reads like "** MEMINFO in pid 1234 [com.app] **" followed by
                        // a newline and "TotalPrivateDirty: 5120 kB, TotalPss: 8000 kB,
                        // TotalSharedDirty: 2048 kB".
                        ramDetails.put(s + "TotalPrivateDirty: " + j + " kB, TotalPss: " + p + " kB, TotalSharedDirty: " + i + " kB");
                    }
                }
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, ramDetails.toString()));
            }catch (Exception e1) {
                e1.printStackTrace();
            }

            }
        else if (action.equalsIgnoreCase("getGPS")) {
            LocationManager manager = (LocationManager) this.cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
            List<String>  providers = manager.getProviders(true);
            double lat=0.0d;
            double lng=0.0d;
            double acc=0.0d;
            double alt = 0.0d;
            // Among enabled providers the last fix with the smallest accuracy radius below 50000 m
            // wins; with GPS at 12 m and network at 30 m the GPS fix is kept.
            double min = 50000d;
            for (String provider : providers) {
                Location l = manager.getLastKnownLocation(provider);
                if (l == null) {continue;}
                if (min> l.getAccuracy())
                {
                    lat = l.getLatitude();
                    lng = l.getLongitude();
                    acc = l.getAccuracy();
                    alt = l.getAltitude();
                    min = acc;
                }
            }
            // Replies "lat~lng~accuracy~altitude"; with no usable fix it is "0.0~0.0~0.0~0.0".
            callbackContext.sendPluginResult(new PluginResult(SUCCESS, lat+"~"+lng+"~"+acc+"~"+alt+""));
        }
        else if (action.equalsIgnoreCase("saveOrsend")) {
            try {
                // Takes every quoted substring of the first argument, so ["R1","R2"] yields R1 and
                // R2; text with no quotes gives null, which nullToEmpty turns into an empty array
                // and no jobs.
                String nodeArr[] = ArrayUtils.nullToEmpty(StringUtils.substringsBetween(args.get(0).toString(), "\"", "\""));
                for (int i=0; i<nodeArr.length; i++){
                    JSONObject SaveOrSendUpdater = new JSONObject();
                    SaveOrSendUpdater.put("methodName", "changeAttributeValue");
                    SaveOrSendUpdater.put("reqID", nodeArr[i]);
                    SaveOrSendUpdater.put("attributeName", "uploadChoice");
                    SaveOrSendUpdater.put("attributeValue", "Send");
                    // Each request id gets its own changeAttributeValue job that sets uploadChoice
                    // to "Send".
                    JobsQueue.addJob(SaveOrSendUpdater);
                }
            }catch (JSONException e1) {
                e1.printStackTrace();
            }
            }
        else if (action.equalsIgnoreCase("networkStrength")) {
            try {
                boolean connected = false;
                ConnectivityManager conMgr = (ConnectivityManager) this.cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Counts as connected only when an active network exists, is available and is
                // connected.
                if ((conMgr.getActiveNetworkInfo() != null) && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected()) {
                    connected = true;
                }
                if (connected == true) {
                    if(conMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI){
                        WifiManager wifimng= (WifiManager) this.cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
                        int wfimng=wifimng.getWifiState();

                        if(wfimng== WifiManager.WIFI_STATE_ENABLED){
                            List<ScanResult> up = wifimng.getScanResults();
                            for (ScanResult result : up) {
                                if (result.BSSID.equals(wifimng.getConnectionInfo().getBSSID())) {
                                    int levels = 100;
                                    // With 100 levels calculateSignalLevel gives 0 to 99 and
                                    // (level*100)/100 equals the level, so level 73 replies "73";
                                    // a reply is sent for each scan result whose BSSID matches the
                                    // current one.
                                    int level = WifiManager.calculateSignalLevel(wifimng.getConnectionInfo().getRssi(), levels);
                                    int difference = (level*100)/levels;
                                    callbackContext.sendPluginResult(new PluginResult(SUCCESS, difference + ""));
                                }
                            }

                        }
                    }else if (conMgr.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE){
                        TelephonyManager telephonyManager = (TelephonyManager) this.cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
								int signalStrength = 0 ;
                                if (telephonyManager.getAllCellInfo() != null){
                                    // Reads the first cell from getAllCellInfo as a GSM cell and
                                    // replies its strength in dBm, e.g. "-85".
                                    CellInfoGsm cellInfoGsm = (CellInfoGsm)telephonyManager.getAllCellInfo().get(0);
                                    signalStrength = cellInfoGsm.getCellSignalStrength().getDbm(); }
                                else {
                                    // When getAllCellInfo returns null, the first neighbouring
                                    // cell's RSSI is used instead.
                                    signalStrength = telephonyManager.getNeighboringCellInfo().get(0).getRssi();
                                }
                                callbackContext.sendPluginResult(new PluginResult(SUCCESS, signalStrength + ""));
                                // Also starts listening for signal strength changes; the listener
                                // reads the GSM strength and passes the event on to the base
                                // class.
                                telephonyManager.listen(new PhoneStateListener() {
                                    @Override
                                    public void onSignalStrengthsChanged(final SignalStrength ss) {
                                        int asu = ss.getGsmSignalStrength();
                                        super.onSignalStrengthsChanged(ss);
                                    }
                                },PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
                    }

                }
            }catch (Exception e1) {
                e1.printStackTrace();
            }

            } else if (action.equals("redirectToAppStore")) {
            launchAppStore();
        }else if (action.equals("checkNetworkStatus")) {
            ConnectivityManager conMgr = (ConnectivityManager) this.cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Stricter than isOnline: a network that is only connecting counts as unavailable
            // here.
            boolean networkAvailable = (conMgr.getActiveNetworkInfo() != null) && conMgr.getActiveNetworkInfo().isAvailable() && conMgr.getActiveNetworkInfo().isConnected();
            callbackContext.sendPluginResult(new PluginResult(SUCCESS, networkAvailable + ""));
        }
        else if (action.equals("latestUpdate")) {
            // The rows are read and then deleted, and the flag cleared, so a second call returns
            // only rows added in between.
            JSONArray jsonArr = Database.readRecords("latestUpdate", "");
            Database.delete("latestUpdate", "");
            Constants.lastUpdateNotification = false;
            callbackContext.sendPluginResult(new PluginResult(SUCCESS, jsonArr));
        } else if (action.equals("latestUpdateRequired")) {
            // Replies with the boolean flag telling whether latestUpdate rows are waiting.
            callbackContext.sendPluginResult(new PluginResult(SUCCESS, Constants.lastUpdateNotification));
        } else if (action.equals("fetchAppsJob")) {
            JSONArray jsonArr;
            JSONObject condition = null;
            String whereClause = "";
            String columnName = "";
            try {
                // Builds a WHERE clause from the first argument's keys, e.g.
                // {"status":"Pending","user":"u1"} gives "WHERE status = 'Pending' AND user =
                // 'u1'"; key order follows the JSONObject's iteration.
                if (args.length() > 0) {
                    condition = args.getJSONObject(0);
                }
                if (condition != null) {
                    whereClause += "WHERE ";
                    Iterator<String> keys = condition.keys();
                    while (keys.hasNext()) {
                        columnName = keys.next();
                        whereClause = whereClause + columnName + " = '" + condition.getString(columnName) + "'";
                        if (keys.hasNext()) {
                            whereClause = whereClause + " AND ";
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The ordering is appended whether or not a WHERE part was built, so with no argument
            // the clause is " ORDER BY reqId DESC".
            whereClause = whereClause + " ORDER BY reqId DESC";
            jsonArr = Database.readRecords("AppsJobs", whereClause);
            callbackContext.sendPluginResult(new PluginResult(SUCCESS, jsonArr));
        } else if(action.equals("fetchAppsJobwithCondition")) {
            JSONArray jsonArr;
            JSONObject condition = null;
            String whereClause = "";
            try {
                if (args.length() > 0) {
                    condition = args.getJSONObject(0);
                }
                if (condition != null) {
                    // The "condition" text is passed to readRecords exactly as given; no argument
                    // means an empty clause.
                    whereClause = condition.get("condition").toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArr = Database.readRecords("AppsJobs", whereClause);
            callbackContext.sendPluginResult(new PluginResult(SUCCESS, jsonArr));
            } else if (action.equalsIgnoreCase("geofenceTransitionHandler")) {
            try {
                String callBackText = "";
                String GeoUniqueId = args.getString(0);
                // The geofence id is split on "@@" and its third part used as the place name;
                // "g7@@x@@Depot" gives "Depot ENTERED". An id with fewer than three parts throws
                // and no reply is sent.
                if (GeoUniqueId != null){
                    String key = args.getString(1);
                    GeofenceTransitionHandler gth = new GeofenceTransitionHandler();
                    if (key != null && key.equalsIgnoreCase("ENTER")){
                        String resp = gth.handleEnterTransition(GeoUniqueId);
                        // handleEnterTransition returning "EMPTY" is treated as a repeat entry and
                        // answered with "You've already entered" and the name.
                        if (!resp.equals("EMPTY")) {
                            callBackText = GeoUniqueId.split("@@")[2] + " ENTERED";
                        } else
                        {
                            callBackText = "You've already entered " + GeoUniqueId.split("@@")[2] ;
                        }
                    }
                    else if (key != null && key.equalsIgnoreCase("EXIT")){
                        // The exit text comes from handleExitTransition as is; a key other than
                        // ENTER or EXIT leaves the reply empty.
                        callBackText = gth.handleExitTransition(GeoUniqueId);
                    }
                }
                PluginResult.Status status = PluginResult.Status.OK;
                callbackContext.sendPluginResult(new PluginResult(status, callBackText));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return true;
            }
        else if (action.equalsIgnoreCase("clientFilesConfiguration")) {
            try {
               String client = args.get(0).toString();
               JSONObject ClientProperties = new JSONObject();
                // A JSON null in the first argument becomes the text "null" through toString and,
                // like a real null, loads the default properties.
                if (client != null && !client.equals("null") ){
                    ClientProperties = ReadPropertyFile.getAllProperty(client);
                }else {
                    ClientProperties = ReadPropertyFile.getAllProperty();
                }
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, ClientProperties));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        else if (action.equalsIgnoreCase("readAppJobsTable")) {
            try {
                try {
                    // For each schema entry (tableName, query, indexReq, indexName, indexCols,
                    // dummyData, deleteQuery), an existing table is checked or rebuilt; tables
                    // that do not exist yet are skipped.
                    SQLiteTableSchema sqLiteTableSchema = new SQLiteTableSchema();
                    JSONObject schemaJsonObj = sqLiteTableSchema.tableSchema();
                    Iterator<String> keyValues = schemaJsonObj.keys();
                    while (keyValues.hasNext()) {
                        String key = keyValues.next();
                        JSONObject tempObj = schemaJsonObj.getJSONObject(key);
                        if (Database.checkExistingTables(tempObj.get("tableName").toString())) {
                            JSONArray dataArr = Database.readRecords(tempObj.get("tableName").toString(), "");
                            if (dataArr != null && dataArr.length() != 0) {
                                JSONArray jsonArr = new JSONArray();
                                JSONObject dataObj = tempObj.getJSONObject("dummyData");
                                jsonArr.put(dataObj);
                                // A test row from dummyData is inserted into a table that holds
                                // data; a result of -1 is taken to mean the table no longer fits
                                // the schema.
                                long insert = Database.insert(tempObj.get("tableName").toString(), jsonArr);
                                // A failed test insert means the table no longer fits the schema: recreate it and restore its rows
                                if (insert==-1){
                                    if (dataArr != null && dataArr.length() > 0) {
                                        // The table is dropped and recreated from the entry's
                                        // query and index settings before the saved rows in
                                        // dataArr are inserted back.
                                        Database.dropTable(tempObj.get("tableName").toString());
                                        Database.createNewTables(tempObj.get("query").toString(), Boolean.parseBoolean(tempObj.get("indexReq").toString()), tempObj.get("indexName").toString(), tempObj.get("tableName").toString(), tempObj.get("indexCols").toString());
                                        // For one specific client name, when this is the constants
                                        // table and a network is up, an HTTP task fetches index
                                        // data into it.
                                        if (Constants.CLIENT_NAME.equals("Whirlpool") && tempObj.get("tableName").toString().equalsIgnoreCase("constantTable") && isOnline()) {
                                            new HttpAsyncTask().execute("https://backend.example/server/index?action=fetchWhirlpoolIndexData&mobileAppSideReq=getAppUrlPropertiesData");
                                        }
                                        Database.insert(tempObj.get("tableName").toString(), dataArr);
                                        if (tempObj.get("tableName").toString().equalsIgnoreCase("latestUpdate")) {
                                            // After a rebuild of latestUpdate with no rows, the
                                            // pending-update flag is cleared so
                                            // latestUpdateRequired reports false.
                                            if (Database.getCount("latestUpdate", "") == 0) {
                                                Constants.lastUpdateNotification = false;
                                            }
                                        }
                                    }
                                }else {
                                    String condi = tempObj.get("deleteQuery").toString();
                                    // When the test insert succeeds, the entry's deleteQuery is
                                    // used as the condition for Database.delete on that table.
                                    Database.delete(tempObj.get("tableName").toString(), condi);
                                }
                            } else {
                                // A table that exists but has no rows is always dropped and
                                // recreated, with the same client fetch and flag reset as above.
                                Database.dropTable(tempObj.get("tableName").toString());
                                Database.createNewTables(tempObj.get("query").toString(), Boolean.parseBoolean(tempObj.get("indexReq").toString()), tempObj.get("indexName").toString(), tempObj.get("tableName").toString(), tempObj.get("indexCols").toString());
                                if (Constants.CLIENT_NAME.equals("Whirlpool") && tempObj.get("tableName").toString().equalsIgnoreCase("constantTable") && isOnline()) {
                                    new HttpAsyncTask().execute("https://backend.example/server/index?action=fetchWhirlpoolIndexData&mobileAppSideReq=getAppUrlPropertiesData");
                                }
                                if (tempObj.get("tableName").toString().equalsIgnoreCase("latestUpdate")) {
                                    if (Database.getCount("latestUpdate", "") == 0) {
                                        Constants.lastUpdateNotification = false;
                                    }
                                }
                            }
                        }
                    }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            } finally {}
            // Success with empty text is sent whatever happened inside the loop, because errors
            // there are only printed.
            callbackContext.sendPluginResult(new PluginResult(SUCCESS, ""));
            }
        else if ("checkFilePathExistOrNot".equalsIgnoreCase(action)) {
            try {
                boolean fileExist = false;
                String location = args.getString(0);
                if(location.contains("file://")){
                    location = location.replace("file://","");
                }
                File f = new File(location);
                if(f != null && f.exists()){
                    fileExist = true;
                }
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, fileExist));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
         
        }else if ("JAVADB".equalsIgnoreCase(action)) {
        	 try {
        		 // SQLiteOperations runs the operation described by the first argument; a null
        		 // result is sent as "".
        		 Object returnData =  SQLiteOperations.executeSqliteOperations(args.get(0));
        		 if(returnData == null)returnData = "";
        		PluginResult result = new PluginResult(SUCCESS, returnData.toString());
				// Keeping the callback open lets more results be sent later on the same Cordova
				// callback.
				result.setKeepCallback(true);
				callbackContext.sendPluginResult(result);
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
             return true;
        }
        else if ("getGPSThroughService".equals(action)) {
           String lat = "0.0";
           String lng = "0.0";
           String acc = "0.0";
           double minimumAccuracy = 200d;
           String time = "0.0";
           int counter = 0;
           // Repeats the scan up to 200 times while lat is still the original literal; since lat
           // changes only when a row is copied in, the first pass that finds a qualifying row ends
           // the loop.
           while (lat == "0.0" && counter < 200){
               String[][] GpsObj = GPS_FROM_SERVICE;
               for (int i=0; i<4; i++) {
                   if (GpsObj[i][0] != null){
                       // A row is taken only if its accuracy is below the best so far, starting at
                       // 200 m; rows at 50 and 30 m end with the 30 m row chosen.
                       if (minimumAccuracy>Double.parseDouble(GpsObj[i][2])){
                           lat = GpsObj[i][0];
                           lng = GpsObj[i][1];
                           acc = GpsObj[i][2];
                           time = GpsObj[i][3];
                           minimumAccuracy = Double.parseDouble(GpsObj[i][2]);
                       }
                   }
               }
               counter++;
           }
            // The reference check is true once a row's latitude has been copied in; the reply is
            // "lat~lng~accuracy~time", and the all-"0.0" form goes out with status ERROR.
            if(lat!="0.0"){
               callbackContext.sendPluginResult(new PluginResult(SUCCESS,lat+"~"+lng+"~"+acc+"~"+time+""));
           }else {
               callbackContext.sendPluginResult(new PluginResult(ERROR,lat+"~"+lng+"~"+acc+"~"+time+""));
           }
        }
        else if ("NewLocationService".equals(action)) {
            Context context = this.cordova.getActivity().getApplicationContext();
            Intent i = new Intent(context.getApplicationContext(), NewLocationService.class);
            // Starts NewLocationService from the application context and replies "true" without
            // waiting for it.
            context.startService(i);
            callbackContext.sendPluginResult(new PluginResult(SUCCESS, "true"));
        }
        else if ("DOWNLOAD_IMAGE_IN_BACKGROUND".equalsIgnoreCase(action)) {
            // This local task shadows the mRegisterTask field and does not change it; the download
            // runs on the AsyncTask background thread.
            AsyncTask<Object, Void, Boolean> mRegisterTask = new AsyncTask<Object, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Object... param) {
                    new DownloadImageInBackground(param[0]).run();
                    return null;
                }
            };
            try {
                // The success reply is sent right after the task is scheduled, before the download
                // has finished.
                mRegisterTask.execute(args.get(0));
                PluginResult resultPlugin = new PluginResult(SUCCESS, "SUCCESS");
							callbackContext.sendPluginResult(resultPlugin);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        else if ("CHANGE_JAVA_CONFIGURATION".equals(action)) {
            try {
                JSONObject jsonObj = (JSONObject) args.get(0);
                String key = jsonObj.getString("key");
                // Only the key "enableSqliteConnection" changes anything, and it can only switch
                // the flag on; any other key still gets "SUCCESS".
                if("enableSqliteConnection".equals(key)){
                    Constants.isSqliteEnabled = true;
                }
                PluginResult resultPlugin = new PluginResult(SUCCESS, "SUCCESS");
							callbackContext.sendPluginResult(resultPlugin);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        else if ("START_BACKGROUND_DATASYNC_ON_LOGIN".equals(action)) {
            try {
                DownloadService downloadService = new DownloadService();
                // Starts the DownloadService background job at once from a new instance, using the
                // application context.
                downloadService.runBackgroundJobNow(this.cordova.getActivity().getApplicationContext());
                PluginResult resultPlugin = new PluginResult(SUCCESS, "SUCCESS");
                callbackContext.sendPluginResult(resultPlugin);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            }

        else if (action.equalsIgnoreCase("getdevicePermissionsInfo")){
            try {
                DeviceDetails devdetail = new DeviceDetails();
                // The nine permissions checked; DeviceDetails.hasPermissions turns their grant
                // state into the reply text.
                String permissons[] = {"android.permission.ACCESS_WIFI_STATE", "android.permission.INTERNET",
                        "android.permission.ACCESS_COARSE_LOCATION","android.permission.ACCESS_LOCATION_EXTRA_COMMANDS", "android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.CAMERA", "android.permission.ACCESS_NETWORK_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

                String devicePermissions = DeviceDetails.hasPermissions(this.cordova.getActivity().getApplicationContext(), permissons);
                callbackContext.sendPluginResult(new PluginResult(SUCCESS, devicePermissions + ""));
            } catch (Exception e1) {
                e1.printStackTrace();
                callbackContext.sendPluginResult(new PluginResult(ERROR, "Failed to get permissions"));
            }
        }

        // Stored here so the task from registerTimerTask, started a few lines below, replies to
        // this same caller.
        this.callbackContext = callbackContext;

        if (args != null) {
            try {
                // Arguments for "user": 0 user id, 1 password, 2 timeout, 3 account name, 4
                // account key, 5 container, 6 blob URL; all are copied into static CommonUtilities
                // and DownloadService fields.
                if (args.length() > 0 && action.equalsIgnoreCase("user")) {
                    if (action.equalsIgnoreCase("user")) {
                        String timeOut = args.getString(2);
                        CommonUtilities.USER_ID = args.getString(0);
                        CommonUtilities.PASS_ID = args.getString(1);
                        CommonUtilities.Account_Name = args.getString(3);
                        CommonUtilities.Account_Key = args.getString(4);
                        CommonUtilities.Container = args.getString(5);
                        CommonUtilities.Blob_Url = args.getString(6);
                        DownloadService.USER_ID = CommonUtilities.USER_ID;
                        // Only digits of the timeout are kept, so "30 min" becomes "30".
                        DownloadService.timeOut = timeOut.replaceAll("[^\\d]", "");

                        // With a network the location task is started and replies later; without
                        // one the error is sent now and execute returns false.
                        if(isOnline()){
                            registerTimerTask();
                        }
                        else{
                            PluginResult.Status status = PluginResult.Status.ERROR;
                            callbackContext.sendPluginResult(new PluginResult(status, "Registration Failed due to Network Connection Unavailability"));
                            return false;
                        }
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                // Any exception in the user branch, such as a missing argument, yields a
                // JSON_EXCEPTION status.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            }
        }
        return true;
    }

    /**
     * Throws a NullPointerException with no message when reference is null; name does not appear
     * in the exception.
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Always reports ready.
     */
    private boolean isReady() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks up the last known position the same way as netDate on a background thread, posts it
     * with the user's id and credentials to the location update endpoint, and replies OK or ERROR
     * through the callbackContext field set in execute. The field mRegisterTask holds the task
     * until onPostExecute clears it.
     */
    private void registerTimerTask(){
        mRegisterTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                        Location location = null;
                        try {
                            if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED){
                                if (LocationService.locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)){
                                    location = LocationService.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                }
                                if (location == null && LocationService.locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)){
                                    location = LocationService.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                }
                            }else {
                                LocationManager locationManager = (LocationManager) cordova.getActivity().getApplicationContext().getSystemService(
                                        cordova.getActivity().LOCATION_SERVICE);

                                if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)){
                                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                }
                                if (location == null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)){
                                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                }
                            }
                        } catch (Exception ex) {
                            // no location available; nothing is sent
                        }

                    // Nothing is posted when no fix was found; the ERROR reply "Location not
                    // available" is still sent.
                    if(location !=null){
                        Map<String, String> param = new HashMap<>();
                        param.put("user", CommonUtilities.USER_ID);
                        param.put("latitude",location.getLatitude()+"");
                        param.put("longitude",location.getLongitude()+"");
                        param.put("lastLocationTime",location.getTime()+"");
                        param.put("tokenUser", CommonUtilities.USER_ID);
                        param.put("tokenPass", CommonUtilities.PASS_ID);

                        try {

                                if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED){
                                    ServerUtilities.runAsync("https://backend.example/server/index?action=userLocationUpdate",param);
                                }else {
                                    ServerUtilities.runAsync("https://backend.example/server/index?action=userLocationUpdate",param);
                                }
                            } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The reply goes out from the background thread as soon as the post has been
                    // started, not after the server answers.
                    PluginResult.Status status = location != null ? PluginResult.Status.OK : PluginResult.Status.ERROR;
                    callbackContext.sendPluginResult(new PluginResult(status, location != null ? "User Location Updated!!" : "Location not available"));
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                // Clearing the field on the main thread marks that no location task is running.
                mRegisterTask = null;
            }
        };
        mRegisterTask.execute(null,null,null);
    }

    /**
     * Turns an incoming message into a JSON object: text that parses as JSON is kept and enriched,
     * any other text is wrapped as a payload. Example: user "u1", info "hi", category "chat" gives
     * payload "hi", a millisecond id, contentType and category "chat", sender "u1", plus a time.
     * Returns null if setting any field fails.
     */
    public static JSONObject addMessage(String user, String info, String category){

        JSONObject jso = null;
        try {
            // A parse failure leaves jso null, which selects the wrapping path below.
            jso = new JSONObject(info);
        } catch (Exception e) {
            // info is not JSON; it is wrapped as a plain payload below
        }

        JSONObject obj = jso;
        try {

            if (jso == null) {
                obj = new JSONObject();
                obj.put("payload", info);
                obj.put("id",System.currentTimeMillis());
                obj.put("contentType",category);
                obj.put("sender", user);
            }

            // Category and time are set on both paths; a parsed message also takes its sender from
            // its "from" field when present.
            obj.put("category",category);
            if (jso != null && jso.has("from")) {
                obj.put("sender", jso.get("from"));
            }

            if (jso != null && jso.has("url")) {
                obj.put("url",jso.get("url"));
            }


            // The time is Date.toString of the local clock, not an epoch number.
            obj.put("time", new Date().toString());
        } catch (Exception e) {
            e.printStackTrace();
            obj = null;
        }


        return obj;
    }

    /**
     * Opens the system location source settings; NEW_TASK is needed because an application context
     * starts it.
     */
    public void launchGpsSettings() {
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.cordova.getActivity().getApplicationContext().startActivity(i);
    }

    public void launchAppStore(){
        final String appPackageName = Constants.PACKAGE_NAME;


        Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+appPackageName));

        i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        try {
            this.cordova.getActivity().getApplicationContext().startActivity(i1);
        } catch (ActivityNotFoundException anfe) {
            this.cordova.getActivity().getApplicationContext().startActivity(i2);
        }

    }


    /**
     * Reads the "message" extra from each broadcast it receives; nothing else is done with it.
     */
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String newMessage = intent.getExtras().getString("message");
                }
            };


    /**
     * Set by registerTimerTask and cleared when that task finishes.
     */
    AsyncTask<Void, Void, Void> mRegisterTask;


    /**
     * A network that is still connecting counts as online here, unlike the checkNetworkStatus
     * action, which requires a finished connection.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) cordova.getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
}
