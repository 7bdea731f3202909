/*
 * Tracks user visits to outlets by keeping one entry row per user and outlet code in
 * geofenceTable. On exit it turns the length of the stay into a queued upload job, which is marked
 * to send or marked as discarded. Both handlers take an identifier of the form
 * "user@@outletCode@@outletName" and split it on "@@". Enter stores the entry time as epoch
 * milliseconds in text form. Exit reads that row back, queues the job on JobsQueue and then
 * deletes the row, so one stored entry yields at most one exit report. Both methods are
 * synchronized on the handler instance, so calls on one instance do not interleave.
 */
package com.brisaria.kelloggs.app;

import com.brisaria.kelloggs.db.Database;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeofenceTransitionHandler {
    static {
        // Runs once when the class is first loaded, so the table exists before either handler
        // reads or writes it; IF NOT EXISTS makes a second run harmless.
        Database.createNewTables("CREATE TABLE IF NOT EXISTS geofenceTable(Id TEXT PRIMARY KEY, userName TEXT,outletCode TEXT,outletName Text,enteredTime TEXT)", true, "ID", "geofenceTable", "Id");
        // Only the first row of constantTable is examined; if its Identifier is anything else,
        // MIN_TIME_IN_OUTLET keeps its prior value.
        JSONArray jsonArr = Database.readRecords("constantTable", "");
        if(jsonArr != null && jsonArr.length() > 0) {
            // A missing "value" key or a non-numeric value throws into the empty catch, again
            // leaving the constant unchanged.
            try {
                JSONObject dataJson = jsonArr.getJSONObject(0);
                if(dataJson.has("Identifier")) {
                    if (dataJson.getString("Identifier").equals("MIN_TIME_IN_OUTLET")) {
                        // This value is compared against whole seconds in handleExitTransition, so
                        // it is read as a number of seconds.
                        Constants.MIN_TIME_IN_OUTLET = Integer.parseInt(dataJson.getString("value"));
                    }
                }
            }
            catch(Exception e){
            }
        }


    }

    // Doubles single quotes so a value can be embedded in an SQL string literal.
    private static String sqlEscape(String value) {
        return value.replace("'", "''");
    }

/**
 * Returns the identifier when an entry row was written and "EMPTY" otherwise. A row is written
 * when none exists for the user and outlet pair, or when the stored entry is at least
 * Constants.maxTime milliseconds old. An identifier with fewer than two "@@" parts throws out of
 * the method at the lookup, because that split sits outside the try. With exactly two parts, index
 * 2 fails inside the try and the method returns "EMPTY".
 */
public synchronized String handleEnterTransition(String uniqueIdentifier)
{
    if(uniqueIdentifier != null) {
        // The match uses userName and outletCode only, so an existing row is found even if the
        // outlet name in the new identifier differs.
        JSONArray fenceArr = Database.readRecords("geofenceTable", "WHERE userName = '" + sqlEscape(uniqueIdentifier.split("@@")[0]) + "' and outletCode = '" + sqlEscape(uniqueIdentifier.split("@@")[1]) + "'");
        try {
            if (fenceArr == null || fenceArr.length() == 0) {

                // Id is the whole identifier, and the current time is stored as text, for example
                // "1700000000000".
                String sql = "INSERT OR REPLACE INTO geofenceTable (Id, userName, outletCode, outletName, enteredTime) VALUES ('" + sqlEscape(uniqueIdentifier) + "', '" + sqlEscape(uniqueIdentifier.split("@@")[0]) + "','" + sqlEscape(uniqueIdentifier.split("@@")[1]) + "','" + sqlEscape(uniqueIdentifier.split("@@")[2]) + "','" + String.valueOf(System.currentTimeMillis()) + "')";
                Database.execSQL(sql);
                return uniqueIdentifier;
            }

            if (fenceArr.length() > 0) {
                String timeT = fenceArr.getJSONObject(0).getString("enteredTime");
                // Despite its name, startTime holds elapsed milliseconds. For example, an entry at
                // 1000000 and a current time of 1600000 give 600000; the row is rewritten only if
                // maxTime is 600000 or less.
                long startTime = System.currentTimeMillis() - Long.valueOf(timeT);
                if (startTime >= Constants.maxTime) {
                    // Rewriting the row resets enteredTime to now, so a later exit measures the
                    // stay from this re-entry.
                    String sql = "INSERT OR REPLACE INTO geofenceTable (Id, userName, outletCode, outletName, enteredTime) VALUES ('" + sqlEscape(uniqueIdentifier) + "', '" + sqlEscape(uniqueIdentifier.split("@@")[0]) + "','" + sqlEscape(uniqueIdentifier.split("@@")[1]) + "','" + sqlEscape(uniqueIdentifier.split("@@")[2]) + "','" + String.valueOf(System.currentTimeMillis()) + "')";
                    Database.execSQL(sql);
                    return uniqueIdentifier;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    // Reached for a null identifier, for an entry row that is still recent, or after a caught
    // exception.
    return "EMPTY";
}

    /**
     * Always returns the identifier followed by "@~@" and a message. The three splits below run
     * outside the try, so an identifier with fewer than three parts throws out of the method. A
     * null identifier produces "null@~@ You've not entered ", because string concatenation renders
     * null that way.
     */
    public synchronized String handleExitTransition(String uniqueIdentifier)
    {
        if(uniqueIdentifier != null) {
            String userName = uniqueIdentifier.split("@@")[0];
            String outletCode = uniqueIdentifier.split("@@")[1];
            String outletName = uniqueIdentifier.split("@@")[2];
            JSONArray jsonArr = Database.readRecords("geofenceTable", "WHERE userName = '" + sqlEscape(userName) + "' and outletCode = '" + sqlEscape(outletCode) + "'");
            if(jsonArr != null && jsonArr.length() > 0)
            {
                try {
                    JSONObject dataJson = jsonArr.getJSONObject(0);
                    String timeT = dataJson.getString("enteredTime");
                    // Example: enteredTime "1000000" and an exit at 1300000 give timeSpent 300000
                    // ms and inSecs 300. With a minimum of 600 seconds, this stay takes the
                    // discarded branch.
                    long startTime = Long.valueOf(timeT);
                    long exitTime = System.currentTimeMillis();
                    long timeSpent = exitTime - startTime;
                    long inSecs = TimeUnit.MILLISECONDS.toSeconds(timeSpent);
                    // A stay exactly equal to the minimum counts as long enough.
                    if (Constants.MIN_TIME_IN_OUTLET <= inSecs) {
                        // The payload has three layers (visit record, object entry, request
                        // details), and each inner layer is stored in its parent as a JSON string
                        // rather than as a nested object.
                        JSONObject jobj = new JSONObject();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                        jobj.put("user", userName);
                        jobj.put("outletCode", outletCode);
                        jobj.put("outletName", outletName);
                        jobj.put("timeSpentInOutlet", inSecs);
                        jobj.put("enteredTime", timeT);
                        jobj.put("exitTime", String.valueOf(exitTime));
                        jobj.put("feature", "GeofenceOutlet");
                        jobj.put("component", "GeofenceOutletComp");

                        JSONObject headerObj = new JSONObject();
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("data", String.valueOf(jobj));
                        dataObject.put("referenceNo", userName + ":" + System.currentTimeMillis() + "");
                        dataObject.put("header", String.valueOf(headerObj));
                        dataObject.put("user", userName);
                        JSONArray dataArr = new JSONArray();
                        dataArr.put(dataObject);

                        JSONObject dataObj = new JSONObject();
                        dataObj.put("action", "GeoFence Outlet");
                        dataObj.put("date", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                        dataObj.put("dateToCheck", "" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
                        dataObj.put("docChoice", "Send");
                        dataObj.put("lob", "SampleOrg");
                        dataObj.put("objectClass", "GeoFence Outlet");
                        dataObj.put("organization", "SampleOrg");
                        dataObj.put("upType", "GeoFence Outlet");
                        dataObj.put("objects", dataArr);

                        // The outer job carries methodName "serializeData", which JobProcessor
                        // resolves by reflection to a DataInventoryXML method of that name.
                        JSONObject json = new JSONObject();
                        json.put("details", String.valueOf(dataObj));
                        json.put("targetUrl", "https://forms.example/server/formdata/v2?lob=SampleOrg");
                        json.put("postParametrName", "SimpleUpload");
                        json.put("imageURIAttribute", "null");
                        json.put("date", "" + sdf.format(new Date()));
                        json.put("isEditalbeNode", true);
                        json.put("currDate", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                        json.put("upChoice", "Send");
                        json.put("nodeID", "null");
                        json.put("userName", userName);
                        json.put("categoryName", "geofenceOutlet");
                        json.put("logCategory", "serializeData");
                        json.put("methodName", "serializeData");
                        json.put("postReqID", "" + System.currentTimeMillis());
                        json.put("postStatus", "Pending");
                        json.put("postReason", "N/A");
                        json.put("postBlobUpload", "false");
                        json.put("postBlobUploadURL", "N/A");
                        json.put("pKey", "N/A");
                        json.put("fKey", "N/A");
                        json.put("engageStatus", "Y");
                        json.put("engagedAt", "" + System.currentTimeMillis());

                        // The job is queued before the row is deleted, so if building the JSON
                        // throws, the entry row survives and a later exit can report it. addJob
                        // blocks while the queue holds 250 jobs.
                        JobsQueue.addJob(json);
                        Database.delete("geofenceTable", "WHERE userName = '" + sqlEscape(uniqueIdentifier.split("@@")[0]) + "' and outletCode = '" + sqlEscape(uniqueIdentifier.split("@@")[1]) + "'");
                        return uniqueIdentifier + "@~@ Data sent successfully";
                    } else {
                        // The short-stay branch builds the same payload but marks it upChoice
                        // "Save", postStatus "Discarded" and logCategory "serializeDataDisc", and
                        // it still deletes the entry row.
                        JSONObject jobj = new JSONObject();
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
                        jobj.put("user", userName);
                        jobj.put("outletCode", outletCode);
                        jobj.put("outletName", outletName);
                        jobj.put("timeSpentInOutlet", inSecs);
                        jobj.put("enteredTime", timeT);
                        jobj.put("exitTime", String.valueOf(exitTime));
                        jobj.put("feature", "GeofenceOutlet");
                        jobj.put("component", "GeofenceOutletComp");

                        JSONObject headerObj = new JSONObject();
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("data", String.valueOf(jobj));
                        dataObject.put("referenceNo", userName + ":" + System.currentTimeMillis() + "");
                        dataObject.put("header", String.valueOf(headerObj));
                        dataObject.put("user", userName);
                        JSONArray dataArr = new JSONArray();
                        dataArr.put(dataObject);

                        JSONObject dataObj = new JSONObject();
                        dataObj.put("action", "GeoFence Outlet");
                        dataObj.put("date", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                        dataObj.put("dateToCheck", "" + new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
                        dataObj.put("docChoice", "Send");
                        dataObj.put("lob", "SampleOrg");
                        dataObj.put("objectClass", "GeoFence Outlet");
                        dataObj.put("organization", "SampleOrg");
                        dataObj.put("upType", "GeoFence Outlet");
                        dataObj.put("objects", dataArr);

                        JSONObject json = new JSONObject();
                        json.put("details", String.valueOf(dataObj));
                        json.put("targetUrl", "https://forms.example/server/formdata/v2?lob=SampleOrg");
                        json.put("postParametrName", "SimpleUpload");
                        json.put("imageURIAttribute", "null");
                        json.put("date", "" + sdf.format(new Date()));
                        json.put("isEditalbeNode", true);
                        json.put("currDate", "" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
                        json.put("upChoice", "Save");
                        json.put("nodeID", "null");
                        json.put("userName", userName);
                        json.put("categoryName", "geofenceOutlet");
                        json.put("logCategory", "serializeDataDisc");
                        json.put("methodName", "serializeData");
                        json.put("postReqID", "" + System.currentTimeMillis());
                        json.put("postStatus", "Discarded");
                        // toMinutes truncates: a minimum of 90 seconds is reported as "1 minutes".
                        json.put("postReason", "Exit time is less than " + TimeUnit.SECONDS.toMinutes(Constants.MIN_TIME_IN_OUTLET) + " minutes");
                        json.put("postBlobUpload", "false");
                        json.put("postBlobUploadURL", "N/A");
                        json.put("pKey", "N/A");
                        json.put("fKey", "N/A");
                        json.put("engageStatus", "Y");
                        json.put("engagedAt", "" + System.currentTimeMillis());

                        JobsQueue.addJob(json);
                        Database.delete("geofenceTable", "WHERE userName = '" + sqlEscape(uniqueIdentifier.split("@@")[0]) + "' and outletCode = '" + sqlEscape(uniqueIdentifier.split("@@")[1]) + "'");
                        return uniqueIdentifier + "@~@ Not able to send data, as time spent in store is less than " + TimeUnit.SECONDS.toMinutes(Constants.MIN_TIME_IN_OUTLET) + " minutes";
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no entry row exists or after a caught exception.
        return uniqueIdentifier + "@~@ You've not entered ";
    }
}
