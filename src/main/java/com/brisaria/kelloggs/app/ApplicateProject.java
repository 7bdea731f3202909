/*
 * Main Cordova activity: it loads the entry page, starts the download service (and the location
 * service when Constants asks for it), creates the SQLite tables described by SQLiteTableSchema
 * and registers the device for push messages. On API 23 and later the services wait on the
 * permission flow. requestPermissions asks for ungranted permissions with request code 124, and
 * onRequestPermissionsResult starts the services when fine location, camera and write contacts are
 * granted. In strict mode checkAndGrantPermission may ask again with code 100, which returns
 * through the same handler. Plugin activity results are routed to Cordova through the
 * activity-result callback.
 */
package com.brisaria.kelloggs.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.brisaria.kelloggs.db.Database;
import com.brisaria.kelloggs.db.SQLiteTableSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicateProject extends CordovaActivity {

    /**
     * Sender id passed to GCMClientManager when registering for push messages.
     */
    String PROJECT_NUMBER = Constants.SENDER_ID;
    Logger logger = LoggerFactory.getLogger(ApplicateProject.class);
    private GCMClientManager pushClientManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.loadUrl(Constants.ENTRY_PAGE);

        // Below API 23, permissions are granted at install time, so the services start at once. On
        // newer versions they start from the permission flow instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        } else {
            startService(new Intent(ApplicateProject.this, DownloadService.class));
            if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) {
                startService(new Intent(ApplicateProject.this, LocationService.class));
            }
        }
        Database db = new Database(getApplication().getBaseContext());
        SQLiteTableSchema schemaObj = new SQLiteTableSchema();
        JSONObject schemaJsonObj = schemaObj.tableSchema();
        // Each key of the schema JSON holds one table descriptor with query, indexReq, indexName,
        // tableName and indexCols. indexReq is read with Boolean.parseBoolean, so any text other
        // than "true" (ignoring case) means no index.
        Iterator<String> keyValue = schemaJsonObj.keys();
        while (keyValue.hasNext()) {
            String key = keyValue.next();
            JSONObject tempObj = null;
            try {
                tempObj = schemaJsonObj.getJSONObject(key);
                Database.createNewTables(tempObj.get("query").toString(), Boolean.parseBoolean(tempObj.get("indexReq").toString()), tempObj.get("indexName").toString(), tempObj.get("tableName").toString(), tempObj.get("indexCols").toString());
                // An empty latestUpdate table clears Constants.lastUpdateNotification. A non-empty
                // table leaves the flag as it was.
                if (tempObj.get("tableName").toString().equalsIgnoreCase("latestUpdate")) {
                    int count = Database.getCount("latestUpdate", "");
                    if (count == 0) {
                        Constants.lastUpdateNotification = false;
                    }
                }

                // The client-specific fetch runs once, right after constantTable has been created,
                // and only when a network is present.
                if (Constants.CLIENT_NAME.equals("Whirlpool") && tempObj.get("tableName").toString().equalsIgnoreCase("constantTable")) {
                    if (isOnline()) {
                        HttpAsyncTask asyncTask = new HttpAsyncTask();
                        asyncTask.execute("https://app-server.example/appserver/index?action=fetchWhirlpoolIndexData&mobileAppSideReq=getAppUrlPropertiesData");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            CommonUtilities.APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        pushClientManager = new GCMClientManager(this, PROJECT_NUMBER);
        // On success the registration id is sent to the server only when it is non-empty and the
        // device is online. A failure is only logged.
        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {

            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {
                logger.info("GCM Registration Successfully Done.. and isNewRegistration " + isNewRegistration);
                if (!registrationId.isEmpty()) {
                    try {
                        if (isOnline()) {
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
    }

    public void setActivityResultCallback(CordovaPlugin plugin) {
        cordovaInterface.setActivityResultCallback(plugin);
    }


    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // The plugin is stored so that Cordova can deliver the activity result to it.
        this.cordovaInterface.setActivityResultCallback(command);

        // If Cordova is not Running then do not set the Flag back to False.
        if (command != null) {
            this.keepRunning = false;
        }

        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Returns true while a network is connected or still connecting, and false when there is no
     * active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Request code for the first permission prompt. onRequestPermissionsResult handles it the same
     * way as 100, which the strict-mode dialog uses.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    public static boolean isLocationPermissionGranted = false;

    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestPermissions() {
        List<String> permissionsNeeded = new ArrayList<String>();

        final List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("GPS");
        if (!addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION))
            permissionsNeeded.add("Location");

        if (!addPermission(permissionsList, Manifest.permission.CAMERA))
            permissionsNeeded.add("Read Contacts");
        if (!addPermission(permissionsList, Manifest.permission.WRITE_CONTACTS))
            permissionsNeeded.add("Write Contacts");

        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Read files");

        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write files");

        if (!addPermission(permissionsList, Manifest.permission.RECORD_AUDIO))
            permissionsNeeded.add("Record audio");

        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add("Read phone state");

        if (permissionsList.size() > 0 && permissionsNeeded.size() > 0) {

            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);

        } else {

            startService(new Intent(ApplicateProject.this, DownloadService.class));
            if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) {
                startService(new Intent(ApplicateProject.this, LocationService.class));
            }

        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
            case 100: {
                // Every permission starts out counted as granted, and the results overwrite only
                // the entries Android returned. If the request is interrupted and the arrays come
                // back empty, the three checks pass and the services start.
                Map<String, Integer> perms = new HashMap<String, Integer>();

                // Initial
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);

                // Fill with results
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Check for fine location, camera and write contacts
                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        ) {

                    startService(new Intent(ApplicateProject.this, DownloadService.class));
                    if (Constants.PERIODIC_LOCATION_SERVICES_REQUIRED) {
                        startService(new Intent(ApplicateProject.this, LocationService.class));
                    }
                } else {
                    // Permission Denied
                    Toast.makeText(ApplicateProject.this, "Some Permission is Denied", Toast.LENGTH_SHORT).show();

                }
                // In strict mode the user is asked again for anything still denied, after the
                // services decision has been made.
                if (isStrictPermissionEnable()) {
                    checkAndGrantPermission(permissions);
                }
            }
            break;
            // Other request codes still get the strict-mode check, then go to Cordova's own
            // handler.
            default: {
                if (isStrictPermissionEnable()) {
                    checkAndGrantPermission(permissions);
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Sorts the permissions: one with a rationale pending goes into a dialog that asks again with
     * code 100, and one without a rationale that is still denied marks the never-ask-again case.
     * Entries equal to "Location" are skipped. Both dialogs can appear together. A code 100 answer
     * comes back to onRequestPermissionsResult, which may call this again, so the prompt repeats
     * while the user keeps denying.
     */
    public void checkAndGrantPermission(String[] permissions) {
        final List<String> permissionsForDialog = new ArrayList<>();
        int temp = 0;
        boolean neverAskAgainCalled = false;
        for (int i = 0; i < permissions.length; i++) {
            if (!permissions[i].equalsIgnoreCase("Location")) {
                boolean showReqPerm = ActivityCompat.shouldShowRequestPermissionRationale(ApplicateProject.this, permissions[i]);
                if (showReqPerm) {
                    ++temp;
                    permissionsForDialog.add(permissions[i]);
                } else if (!(checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED)) {
                    neverAskAgainCalled = true;
                }
            }

        }
        if (temp > 0) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ApplicateProject.this);
            alertBuilder.setCancelable(false);
            alertBuilder.setTitle("Need Permission");
            alertBuilder.setMessage(
                    "This app will not work properly if these permissions are not provided. Kindly grant them.");
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.M)
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    ActivityCompat.requestPermissions(ApplicateProject.this, permissionsForDialog.toArray(new String[permissionsForDialog.size()]), 100);
                }
            });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
        if (neverAskAgainCalled) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ApplicateProject.this);
            alertBuilder.setCancelable(false);
            alertBuilder.setTitle("Permissions Not Granted");
            alertBuilder.setMessage("Some permissions are not granted.App may not work properly." +
                    "You can enable them by going to your Settings>" +
                    "Installed App>'App Name'>Permissions");
            alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = alertBuilder.create();
            alert.show();
        }
    }

    /**
     * Returns true only when the StrictPermissionsRequire property equals "true", ignoring case.
     * Any exception while reading it is printed and leaves the result false.
     */
    public boolean isStrictPermissionEnable() {
        String strictPermissionsRequire = "";
        boolean strictpermissionResult = false;
        try {
            strictPermissionsRequire = ReadPropertyFile.getAllProperty().get("StrictPermissionsRequire").toString();
            if (!strictPermissionsRequire.equalsIgnoreCase("")) {
                if (strictPermissionsRequire.equalsIgnoreCase("true")) {
                    strictpermissionResult = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return strictpermissionResult;
    }
}
