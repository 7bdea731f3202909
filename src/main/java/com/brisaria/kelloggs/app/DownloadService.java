/*
 * Runs the app's long-lived background work from an unbound Android service. In onCreate it starts
 * four self-reposting Handler loops: one hands queued file downloads to an AsyncTask, one runs
 * pending upload jobs read from an XML inventory while the device is online, one warns by toast
 * about Store-In entries eight hours old or a clock set behind them, and one queues a log-cleaning
 * job once per date. When the RUN_BACKGROUND_DATA_SYNC_JOB property is "RUN", it schedules job
 * 99925, which loads tuning values from the server into static fields and then makes sure job
 * 99926 exists to synchronise the stored user's data with them. Static state (the download queue,
 * the download history, intervals and limits) is shared by the static enque/isDownloaded callers,
 * the loops and the scheduled jobs. onDestroy removes the pending loop callbacks and both jobs.
 */
package com.brisaria.kelloggs.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import com.brisaria.kelloggs.db.Database;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.hypertrack.smart_scheduler.Job;
import io.hypertrack.smart_scheduler.SmartScheduler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service is only started, never bound, so all work begins in onCreate and continues until
 * onDestroy cancels it.
 */
public class DownloadService extends Service {

    /**
     * Empty until set from outside; periodicTask copies it into CommonUtilities.USER_ID once it is
     * non-empty.
     */
    public static String USER_ID = "";
    /**
     * Pending downloads shared by every caller of enque; periodicTask takes them out in batches
     * under the vector's lock.
     */
    private static Vector<FileDownloadData> notifications = new Vector<FileDownloadData>();
    /**
     * URLs that were enqueued and have not yet been downloaded successfully; downloadFile removes
     * a URL only after the whole body is written, so failed URLs stay here.
     */
    public static Vector<String> downloadHistory = new Vector<String>();
    /**
     * Starts at the external storage root; autoLogsCleaner rewrites it to the app folder when
     * Files_Folder_Name is set, so notificationConfig uses the root path if it runs before the
     * cleaner's first pass.
     */
    private static String APP_CONFIG_FILE_PATH = Environment.getExternalStorageDirectory().getPath()+"/"+ Constants.APP_CONFIG_FILE_NAME;
    /**
     * These are millisecond values; ONE_MINUTE is not final and periodicTask sets it back to 60000
     * whenever it refreshes the user id.
     */
    public static int TEN_SECONDS = 1 * 10 * 1000;
    public static int EIGHT_SECONDS = 1 * 8 * 1000;
    public static int TWENTY_SECONDS = 1 * 20 * 1000;
    public static int ONE_MINUTE = 60 * 1000;
    /**
     * Computed once at class load (66000 ms), so a later change to ONE_MINUTE does not change it.
     */
    public static int ONE_MINUTE_SIX_SECONDS = ONE_MINUTE + 6 * 1000;
    public static int TEN_MINUTE = 10 * 60 * 1000;
    /**
     * Multiplied in int arithmetic before being widened: 8*60*60*1000 = 28,800,000, well inside
     * the int range.
     */
    public static long EIGHT_HOURS = 8 * 60 * 60 * 1000;
    public static long ONE_HOUR = 1 * 60 * 60 * 1000;
    /**
     * -1 means no user id has been picked up yet; otherwise it counts periodicTask runs since the
     * last refresh.
     */
    private static int upCount = -1;
    public static String timeOut = "0";
    /**
     * Replaced by the server's BACKGROUND_JOB_RUN_INTERVAL and used as the period when job 99926
     * recreates itself after a sync.
     */
    public static int BACKGRND_JOB_RUN_SECONDS = ONE_MINUTE; // in milliseconds
    /**
     * Replaced by the server's QUICK_BJ_RUN value when that key is present.
     */
    public static int QUICK_BACKGRND_JOB_RUN_SECONDS = 1000;
    /**
     * 60000 * 6 * 60 = 21,600,000 ms, six hours, the period job 99925 uses once it has fetched
     * parameters.
     */
    public static int BACKGROUND_JOB_RUNTIME_UPDATE = ONE_MINUTE * 6 * 60; // in milliseconds.
    public static String IMAGE_CONTAINER_PATH = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+Constants.PACKAGE_NAME+"/"+ Constants.Files_Folder_Name+"/images/";
    /**
     * These three values and DOWNLOAD_IMAGES_IN_BACKEND can be overridden by job 99925 and are
     * passed to synchroniseUserData on each sync.
     */
    public static int STREAM_ITEM_PERSIST_LIMIT = 1000;
    public static int DATA_FETCH_LIMIT = 10000;
    public static boolean DOWNLOAD_IMAGES_IN_BACKEND = false;
    /**
     * Set true by runBackgroundJobNow and cleared when a sync begins.
     */
    public static boolean dataSyncFlag = false;
    /**
     * Each loop has its own Handler so onDestroy can cancel each one; a Handler made with no
     * arguments uses the Looper of the thread that creates the service.
     */
    private Handler mHandler = new Handler();
    private Handler jobsHandler = new Handler();
    private Handler logsHandler = new Handler();
    private Handler storeInHandler = new Handler();
    private Handler toastHandler = new Handler();
    Logger log = LoggerFactory.getLogger(DownloadService.class);
    /**
     * Runs 10 s after onCreate and then once per ONE_MINUTE, until onDestroy removes it.
     */
    private Runnable periodicTask    = new Runnable()
        {
           public void run()
                    {
             Log.v("PeriodicTimerService","Awake");
             // Takes queued downloads out in batches and starts one RetreiveFileTask per batch,
             // looping again if enque added more after the clear.
             while(notifications.size() > 0){
                 FileDownloadData[] imgArray;
                 // enque adds under the vector's lock, so nothing is added between the copy and the clear
                 synchronized (notifications) {
                     imgArray = notifications.toArray(new FileDownloadData[notifications.size() ]);
                     notifications.clear();
                 }
                 new RetreiveFileTask().execute(imgArray );
             }


            // With upCount == -1 the ++ is skipped by short-circuiting. After a refresh sets 0,
            // runs compare 0..15 and only the 16th matches, so the user id is copied again about
            // every 16 minutes; while USER_ID is empty it stays -1 and is checked on every run.
            if (upCount == -1 || upCount++ == 15) {

                if (USER_ID == null || USER_ID.isEmpty()){
                    upCount = -1;
                }else{
                    CommonUtilities.USER_ID = USER_ID;
                    upCount = 0;
                    ONE_MINUTE = 60 * 1000;

                }

            }
             // Reposted unconditionally, so the loop keeps going whether or not anything was
             // queued.
             mHandler.postDelayed(this, ONE_MINUTE);
            }
        };



        /**
         * Checks connectivity on the Handler's thread, reads the inventory on a Needle background
         * thread, and reposts itself: 66 s after a finished pass or when offline, 20 s after an
         * exception.
         */
        private Runnable appJobsPeriodicTask    = new Runnable()
        {
           public void run()
                    {
             Log.v("appJobsPeriodicTask","Awake");


             if(isOnline()){
                 final DataInventoryXML dixml;
                 if (Constants.Files_Folder_Name != null) {
                     // The inventory file sits under the app folder when Files_Folder_Name is set,
                     // otherwise at the storage root; storeInTimeout uses the same rule.
                     dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+Constants.PACKAGE_NAME+"/"+ Constants.Files_Folder_Name+"/"+ Constants.APPJOBS_FILE_NAME);
                 } else {
                     dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath()+"/"+ Constants.APPJOBS_FILE_NAME);
                 }

                 try{

                     final DataInventoryXML xml = dixml;

                     Needle.onBackgroundThread().execute(new Runnable(){
                     @Override
                     public void run(){
                         try{
                             final List<DataInventoryXML.DataInventoryModel> dIMList = xml.getInventoryModels();
                             if (dIMList != null) {
                                 log.info("JobsTimerService  wokeup with "+dIMList.size()+" number of pending nodes.");
                                 for(DataInventoryXML.DataInventoryModel dIM: dIMList ){
                                     // Only "MultiUpload" and "SimpleUpload" entries are processed
                                     // and others are skipped; a null data param throws, which
                                     // skips the remaining entries and retries after 20 s.
                                     if(dIM.getDataParam().equals("MultiUpload")){
                                         ServerUtilities.processDataInventoryModel(dIM);
                                     }else if(dIM.getDataParam().equals("SimpleUpload")){
                                         ServerUtilities.processSimpleInventoryModel(dIM);
                                     }
                                 }
                                 // Posted through the helper because onDestroy may already have
                                 // cleared jobsHandler while this background part was running.
                                 postJobsTaskFromBackground(ONE_MINUTE_SIX_SECONDS);

                             } else {
                                 postJobsTaskFromBackground(ONE_MINUTE_SIX_SECONDS);
                             }

                         } catch (Exception e) {
                             e.printStackTrace();
                             log.info("Exception in TimerTask");
                             postJobsTaskFromBackground(TWENTY_SECONDS);
                         }
                     }
                     });

                 }catch (Exception e){
                     // Reached only if handing the work to Needle throws; the loop is retried
                     // after 20 s from the service's thread.
                     jobsHandler.postDelayed(appJobsPeriodicTask, TWENTY_SECONDS);
                     e.printStackTrace();
                 }
             }else {
                 jobsHandler.postDelayed(appJobsPeriodicTask, ONE_MINUTE_SIX_SECONDS);
             }

            }
        };


    /*
    *@description : This jobFunction will call every n minute and synchronises the data..
    * */
    private SmartScheduler.JobScheduledCallback backendDataSyncTaskCallback = new SmartScheduler.JobScheduledCallback() {
        private static final long serialVersionUID = -1324872323353222823L;

        @Override
        public void onJobScheduled(Context context, Job job) {
            Log.v("backendDataSyncTask","backendDataSyncTask Awake");
            // Only the first row of the 'user' property is used. With no rows the job does not
            // sync and is not recreated, so it keeps its current period.
            JSONArray appDataResult = (JSONArray) Database.executeRawQuery("SELECT * FROM application_data WHERE property='user'");
            SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
            int length = appDataResult.length();
            try {

                if(length > 0){

                    // Sync process
                    dataSyncFlag = false;
                    Log.v("BackendUserDataSynchroniser","BackendUserDataSynchroniser Started");
                    long dataSyncStart =  System.currentTimeMillis();
                    try {
                        String userId = appDataResult.getJSONObject(0).getString("value");
                        BackendUserDataSynchroniser.synchroniseUserData(userId,STREAM_ITEM_PERSIST_LIMIT,DOWNLOAD_IMAGES_IN_BACKEND,IMAGE_CONTAINER_PATH,DATA_FETCH_LIMIT);
                        // Replacing the job gives it BACKGRND_JOB_RUN_SECONDS as its period in
                        // place of the 1000 ms used at first scheduling; an exception in the sync
                        // skips this, so the old period remains.
                        jobScheduler.removeJob(99926);
                        createBackendAsyncTask(context, 0, 99926, backendDataSyncTaskCallback, 2,
                                "JobTestPeriodicTaskTag", BACKGRND_JOB_RUN_SECONDS);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    long dataSyncFinished =  System.currentTimeMillis() ;
                    // Integer division reports whole seconds, e.g. 2500 ms is logged as 2.
                    Log.v("BackendUserDataSynchroniser",String.valueOf("BackendUserDataSynchroniser TimeTaken : "+(dataSyncFinished - dataSyncStart) / 1000));

                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /*
    *@description : This jobFunction will call every n minute and get the intervalTime
    * */
    private SmartScheduler.JobScheduledCallback backendJobTimeUpdatorCallback = new SmartScheduler.JobScheduledCallback() {
        private static final long serialVersionUID = -1324872323353222823L;

        @Override
        public void onJobScheduled(Context context, Job job) {
            Log.v("backendJobTimeUpdatorCallback","backendJobTimeUpdatorCallback Awake");
            InputStream responseStream = null;
            InputStreamReader reader = null;
            BufferedReader streamReader = null;
            SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
            try{
                // The server address and client line value come from the properties file.
                String getupdatedTimerUrl = ReadPropertyFile.getProperty("SERVER_URL") + "/index?action=fetchdata&cnName=OptionData&supressGlobalFilter=true&&cnVal@@key=JOBPARAMS&isToCompress=true&lob=" + ReadPropertyFile.getProperty("CLIENT_LOB");
                responseStream = ServerUtilities.commonGET(getupdatedTimerUrl);
                if(responseStream != null ){
                    reader = new InputStreamReader(responseStream, "UTF-8");
                    streamReader = new BufferedReader(reader);

                    // Get updated timer value
                    JsonElement jsonElement = new JsonParser().parse(streamReader);
                    // The Gson tree is written back to text so org.json can read it as an array; a
                    // response that is not a JSON array throws, and the finally block still runs.
                    String jsonRes = jsonElement.toString();
                    JSONArray resultant = new JSONArray(jsonRes);
                    if(resultant.length() > 0){
                        JSONObject parameters = resultant.getJSONObject(0);
                        if(parameters.has("BACKGROUND_JOB_RUN_INTERVAL")){
                            BACKGRND_JOB_RUN_SECONDS = parameters.getInt("BACKGROUND_JOB_RUN_INTERVAL");
                        }

                        if(parameters.has("QUICK_BJ_RUN")){
                            QUICK_BACKGRND_JOB_RUN_SECONDS = parameters.getInt("QUICK_BJ_RUN");
                        }

                        if(parameters.has("STREAM_ITEM_PERSIST_LIMIT")){
                            STREAM_ITEM_PERSIST_LIMIT = parameters.getInt("STREAM_ITEM_PERSIST_LIMIT");
                        }

                        if(parameters.has("DOWNLOAD_IMAGES_IN_BACKEND")){
                            DOWNLOAD_IMAGES_IN_BACKEND = parameters.getBoolean("DOWNLOAD_IMAGES_IN_BACKEND");
                        }

                        if(parameters.has("DATA_FETCH_LIMIT")){
                            DATA_FETCH_LIMIT = parameters.getInt("DATA_FETCH_LIMIT");
                        }
                    }

                    // Re-creation of the job :
                    jobScheduler.removeJob(99925);
                    createBackendAsyncTask(context, 0, 99925, backendJobTimeUpdatorCallback, 2,
                            "backendJobTimeUpdatorCallbackTag", BACKGROUND_JOB_RUNTIME_UPDATE);

                }
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                // Runs even when the fetch fails, so the data sync job exists after the first
                // parameter run; it starts with a 1000 ms period and switches to
                // BACKGRND_JOB_RUN_SECONDS after its first successful sync.
                if(!jobScheduler.contains(99926)){
                    createBackendAsyncTask(context, 0, 99926, backendDataSyncTaskCallback, 2,
                            "JobTestPeriodicTaskTag", 1000);
                }
                Utils.closeTheResorceStream(reader,streamReader,responseStream);
            }

        }
    };

    /**
     * First runs 20 s after onCreate, then every eight hours, and warns for each Store-In
     * time-limit entry.
     */
    private Runnable storeInTimeout    = new Runnable(){
           public void run(){
             Log.v("storeInTimeout","Awake");
             final DataInventoryXML dixml;
             if (Constants.Files_Folder_Name != null) {
                 dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+Constants.PACKAGE_NAME+"/"+ Constants.Files_Folder_Name+"/"+ Constants.APPJOBS_FILE_NAME);
             } else {
                 dixml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath()+"/"+ Constants.APPJOBS_FILE_NAME);
             }
             try{
                 final DataInventoryXML xml = dixml;
                 ServerUtilities.runAsync(new ExecuteWithAsync() {
                     @Override
                     public void goAsync(Object... objects) {
                         try{
                             final List<DataInventoryXML.DataInventoryModel> StoresList = xml.getTimeLimitModels();
                             if (StoresList != null) {
                                 for(DataInventoryXML.DataInventoryModel store: StoresList ){
                                     // A non-numeric stored time throws, and the catch below drops
                                     // the remaining entries for this run.
                                     long storeInTimeStr = Long.parseLong(store.getDateInMilli());
                                     // The time zone does not change getTimeInMillis, which is
                                     // epoch milliseconds. Example: stored 1,000,000 and now
                                     // 28,801,000 give 28,800,000, equal to EIGHT_HOURS, so the
                                     // Store-Out toast is shown.
                                     Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                                     long now = cal.getTimeInMillis();
                                     long difference = now - storeInTimeStr;
                                     if(difference < 0){
                                         ToastRunnable toast = new ToastRunnable("Your mobile date is incorrect. Please set date and time.",Toast.LENGTH_LONG);
                                         // Posted to toastHandler so the toast is shown on the
                                         // thread that created that handler, whichever thread
                                         // goAsync runs on.
                                         toastHandler.post(toast);
                                         log.debug("Mobile date Incorrect while checking storeIn Timeout.");
                                         continue;
                                     }else if(difference >= EIGHT_HOURS){
                                         ToastRunnable toast = new ToastRunnable("Your Store-In have been more than 8 hours. Please Store-Out now!",Toast.LENGTH_LONG);
                                         toastHandler.post(toast);
                                         log.debug("Store-In timeout for Store-In at "+store.getDateInMilli());
                                     }
                                 }
                             }
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                     }
                 });
             }catch (Exception e){
                 e.printStackTrace();
             }
             // Reposted outside the try, so the loop continues after any failure in this run.
             storeInHandler.postDelayed(storeInTimeout, EIGHT_HOURS);
            }
        };

        /**
         * Carries the text and duration to a toast shown with the service's application context
         * when a Handler runs it.
         */
        public class ToastRunnable implements Runnable {
            private String mText;
            private int duration;
            public ToastRunnable(String mText,int duration) {
                this.mText = mText;
                this.duration = duration;
            }

            @Override
            public void run(){
                Toast.makeText(getApplicationContext(), mText, duration).show();
            }
        }


        /**
         * Runs 8 s after onCreate and then every eight hours; it compares today's date string with
         * the last recorded cleanup date, so logs are cleaned at most once per date but checked
         * three times a day.
         */
        private Runnable autoLogsCleaner = new Runnable()
        {
           public void run()
                    {
             log.info("LogCleaner", "Awake");
             if (Constants.Files_Folder_Name != null) {
                 // Also updates the static path that notificationConfig reads later.
                 APP_CONFIG_FILE_PATH = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+Constants.PACKAGE_NAME+"/"+ Constants.Files_Folder_Name+"/"+ Constants.APP_CONFIG_FILE_NAME;
             }
             AppConfigXML acxml = new AppConfigXML(APP_CONFIG_FILE_PATH);

             try {
              AppConfigXML.AppConfigModel configModel = acxml.getConfigModel("LogsConfig");
              if(configModel == null){
                  updateLogConfigNode(acxml,true);
              } else {
                  String lastLogDeletedDate = configModel.getLastLogDeleteDate();
                  Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                  String currentDate = Utils.milliSecToDate("" + cal.getTimeInMillis());

                  if (!lastLogDeletedDate.equals(currentDate)) {
                      log.info("AutoCleanLogs - Date different and it will clean the logs");
                      updateLogConfigNode(acxml, false);
                  }
              }
             } catch (Exception e) {
                 e.printStackTrace();
             }
             logsHandler.postDelayed(autoLogsCleaner, EIGHT_HOURS);
            }

            // Queues the cleanup job before writing the config; if queueing throws, the date is
            // not recorded and the next run tries again.
            private void updateLogConfigNode(final AppConfigXML acxml , final boolean isNewNode) {

             ServerUtilities.runAsync(new ExecuteWithAsync() {
                 @Override
                 public void goAsync(Object... objects) {
                     try {

                         Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                         String currentTimeinMilli = "" + cal.getTimeInMillis();

                         JSONObject periodicLogsCleaner = new JSONObject();
                         periodicLogsCleaner.put("methodName", "periodicLogsCleaner");
                         periodicLogsCleaner.put("CurrentTimeInMilli", currentTimeinMilli);
                         // JobsQueue's consumer is started in onCreate.
                         JobsQueue.addJob(periodicLogsCleaner);
                         log.info("AutoLogDelete: Added to JobsQueue");

                         if(isNewNode){
                             // A missing LogsConfig node is created; otherwise the existing node's
                             // time and date are overwritten.
                             acxml.serializeData("LogsConfig", currentTimeinMilli, Utils.milliSecToDate(currentTimeinMilli));
                             log.info("AutoLogDelete: Created config xml file");
                         } else {
                             acxml.updateLogProperties(currentTimeinMilli, Utils.milliSecToDate(currentTimeinMilli));
                             log.info("AutoLogDelete: Updated config xml file");
                         }
                     } catch (Exception e) {
                         e.printStackTrace();
                     }
                 }
             });
            }
        };




    public Vector<FileDownloadData> getNotifications() {
        return notifications;
    }

    /**
     * The field is static, so this replaces the queue used by every instance, by enque and by
     * periodicTask.
     */
    public void setNotifications(Vector<FileDownloadData> notifications) {
        this.notifications = notifications;
    }

    /*
*@description : When background sync is enabled and the user is logged out with no changeless tables pending,
* reschedules the data sync job to run right away.
* */
    public void runBackgroundJobNow(Context context){

        try{
            // Only the exact value "RUN" enables the reschedule.
            String bckjbrun = ReadPropertyFile.getProperty("RUN_BACKGROUND_DATA_SYNC_JOB");
            if(bckjbrun != null && bckjbrun.equals("RUN")){
                dataSyncFlag = true;
                JSONArray appDataResult = (JSONArray) Database.executeRawQuery("SELECT * FROM application_data WHERE property='isLoggedOut'");
                // Requires an isLoggedOut row and an empty CHANGELESS_TABLES_JSO; otherwise only
                // dataSyncFlag changes.
                if(appDataResult.length() > 0 && BackendUserDataSynchroniser.CHANGELESS_TABLES_JSO.length() == 0){
                    // Re-creation of the job :
                    SmartScheduler jobScheduler = SmartScheduler.getInstance(context);
                    jobScheduler.removeJob(99926);
                    createBackendAsyncTask(context, 0, 99926, backendDataSyncTaskCallback, 2,
                            "JobTestPeriodicTaskTag", 1000);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }



    /**
     * Creates the NotificationConfig node on first use and updates it afterwards, in the file at
     * APP_CONFIG_FILE_PATH's current value.
     */
    public static void notificationConfig(String userName){

        AppConfigXML acxml = new AppConfigXML(DownloadService.APP_CONFIG_FILE_PATH);
        try{
            AppConfigXML.AppConfigModel configModel =  acxml.getConfigModel("NotificationConfig");
            if(configModel == null) {
                updateNotificationConfigNode(userName,acxml,true);
            } else {
                updateNotificationConfigNode(userName,acxml,false);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    private static void updateNotificationConfigNode(String user, AppConfigXML acxml, boolean isNewNode) {
        try{
            // Formatting and parsing again drops milliseconds, so a time of 12:00:00.789 is stored
            // as the epoch value for 12:00:00.000; both steps use the default time zone.
            DateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date dateobj = new Date();
            String currentNotificationDate = sdf.format(dateobj);
            Date date = sdf.parse(currentNotificationDate);
            long mili = date.getTime();
            String currentTimeinMilli = ""+mili;

            if(isNewNode){
                acxml.serializeNotificationData("NotificationConfig",currentNotificationDate, currentTimeinMilli, user);
            } else {
                acxml.updateNotificatioProperties(currentNotificationDate, currentTimeinMilli, user);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Connected and connecting both count as online; any exception is reported as offline.
     */
    public boolean isOnline(){
        try {
        if (Context.CONNECTIVITY_SERVICE != null) {
                 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                 NetworkInfo netInfo = cm.getActiveNetworkInfo();
                 if (netInfo != null && netInfo.isConnectedOrConnecting()){
                     return true;
                 }
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
     }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        log.error("DownloadService Started");
        mHandler.postDelayed(periodicTask, TEN_SECONDS);
        if(jobsHandler != null){
         jobsHandler.postDelayed(appJobsPeriodicTask, ONE_MINUTE_SIX_SECONDS);
        }
        if(logsHandler != null){
            logsHandler.postDelayed(autoLogsCleaner,EIGHT_SECONDS);
        }
        if(storeInHandler != null){
            storeInHandler.postDelayed(storeInTimeout, TWENTY_SECONDS);
        }


        // Start background database sync code here :
        // First we will run the job to get the JOB_RUN_INTERVAL
        String bckjbrun = ReadPropertyFile.getProperty("RUN_BACKGROUND_DATA_SYNC_JOB");
        if(bckjbrun != null && bckjbrun.equals("RUN")){
            // Job 99925 begins with a 1000 ms period so parameters are fetched almost at once; it
            // then creates job 99926.
            createBackendAsyncTask(getApplicationContext(), 0, 99925, backendJobTimeUpdatorCallback, 2,
                    "backendJobTimeUpdatorCallbackTag", 1000);
        }

        try{
            // Configure the Logback :
            configureLogbackDirectly();
            // Log configuration resets logback first, so the "Started" line above goes to the
            // earlier configuration.
            JobsQueue.startConsumer();
            DownloaderQueue.startDownloader();
            log.info("Confugurations Done.");
        }catch(Exception exp){
            log.error("Error while initializing. "+exp.getMessage());
        }

    }

    @Override
     public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(periodicTask);
        jobsHandler.removeCallbacks(appJobsPeriodicTask);
        logsHandler.removeCallbacks(autoLogsCleaner);
        storeInHandler.removeCallbacks(storeInTimeout);
        jobsHandler = null;
        try{
            // Remove the scheduled jobs :
            SmartScheduler jobScheduler = SmartScheduler.getInstance(getApplicationContext());
            // The scheduler jobs live outside the Handler loops, so they have to be removed
            // separately.
            jobScheduler.removeJob(99925);
            jobScheduler.removeJob(99926);
        }catch (Exception e){
            e.printStackTrace();
        }

        Toast.makeText(this, "Service onDestroy() ", Toast.LENGTH_LONG).show();
     }

    /**
     * Streams the URL body into targetDirectory/fileName, with the "file:/" prefix removed from
     * the directory, in 1 KB reads.
     */
    private static void downloadFile(FileDownloadData notification) {
        int count;
        InputStream input = null;OutputStream output =null;
        try {
            URL url = new URL(notification.getUrl());
            URLConnection connection = url.openConnection();
            connection.connect();
            connection.getContentLength();

            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            String fileUri = notification.getTargetDirectory().replace("file:/", "");
            output = new FileOutputStream(fileUri+"/"+notification.getFileName());

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;
                // writing data to file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();

            // Reached only after the whole body is written; an IOException leaves the URL in
            // history, and other exceptions pass up to RetreiveFileTask.
            downloadHistory.remove(notification.getUrl());
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            Utils.closeTheResorceStream(input,output);
        }
    }
    /**
     * Duplicates are allowed in both vectors; Vector.remove takes out one occurrence, so a URL
     * enqueued twice stays in history after one successful download.
     */
    public static void enque(FileDownloadData fd){
        notifications.add(fd);
        downloadHistory.add(fd.getUrl());
    }
    /**
     * Returns false while a URL is queued or its download failed, and true otherwise, including
     * for URLs that were never enqueued.
     */
    public static boolean isDownloaded(String url){
        if(downloadHistory.contains(url))
            return false;

        return true;

    }

    /**
     * Resetting the context drops the existing appenders. The policy and the encoder are started
     * before the appender, which starts only once both are attached. The date-only pattern in the
     * file name rolls daily, keeps three archives and logs every level from the root logger.
     */
    private void configureLogbackDirectly() {
        // reset the default context (which may already have been initialized)
        // since we want to reconfigure it
        LoggerContext context = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        context.reset();

        // set up a new appender
        String LOG_DIR;
        if (Constants.Files_Folder_Name != null) {
            LOG_DIR = Environment.getExternalStorageDirectory().getPath()+"/Android/data/"+Constants.PACKAGE_NAME+"/"+ Constants.Files_Folder_Name;
        } else {
            LOG_DIR = Environment.getExternalStorageDirectory().getPath();
        }
        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = null;

        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<ILoggingEvent>();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(context);

        rollingFileAppender.setFile(LOG_DIR+"/"+Constants.LOGS_FILE_NAME+".txt");

        rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        rollingPolicy.setFileNamePattern(LOG_DIR+"/"+Constants.LOGS_FILE_NAME+".%d.txt");
        ((TimeBasedRollingPolicy)rollingPolicy).setMaxHistory(3);
        // attach the rolling policy to the appender
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setContext(context);
        rollingPolicy.start();
        rollingFileAppender.setRollingPolicy(rollingPolicy);

        // set up a pattern encoder
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setPattern("%d{dd:MM HH:mm:ss.SSS} [%thread] %-5level - %msg%n");
        encoder.setContext(context);
        encoder.start();

        rollingFileAppender.setEncoder(encoder);
        // start the appender
        rollingFileAppender.start();

        ch.qos.logback.classic.Logger root =
                (ch.qos.logback.classic.Logger)
                        org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.ALL);
        root.addAppender(rollingFileAppender);

        // print any status messages (warnings, etc) encountered in logback config
        StatusPrinter.print(context);
    }

    /**
     * Downloads the batch one file at a time; an exception not handled in downloadFile ends the
     * rest of the batch, and the task returns false.
     */
    class RetreiveFileTask extends AsyncTask<FileDownloadData, Void,Boolean> {

        private Exception exception;

        protected Boolean doInBackground(FileDownloadData... urls) {
        try {
            for(FileDownloadData fd : urls){
            downloadFile(fd) ;
             }
            return true;
        } catch (Exception e) {
            this.exception = e;

            return false;
        }
        }

        protected void onPostExecute(String url) {
        }
    }

    // onDestroy may clear jobsHandler while the background part runs; the jobs task then ends here
    private void postJobsTaskFromBackground(long delay) {
        // Reads the field once, so the null check and the post use the same reference even if
        // onDestroy clears it between them.
        Handler handler = jobsHandler;
        if (handler != null) handler.postDelayed(appJobsPeriodicTask, delay);
    }

    /**
     * Builds a periodic job from the given id, callback, type, tag and network type, and adds it
     * to the shared SmartScheduler.
     */
    private void createBackendAsyncTask(Context context, int networkType, int jobId, SmartScheduler.JobScheduledCallback callback,
                                        int jobType, String periodicTasktag, long periodicMillis) {
        Job.Builder builder = new Job.Builder(jobId, callback, jobType, periodicTasktag)
                .setPeriodic(periodicMillis)
                .setRequiredNetworkType(networkType);

        SmartScheduler jobScheduler = SmartScheduler.getInstance(context);


        // When addJob returns false nothing is logged and nothing is retried here.
        if (jobScheduler.addJob(builder.build())) {
            log.info("JobId : "+jobId+" created successfully");
        }
    }

}
