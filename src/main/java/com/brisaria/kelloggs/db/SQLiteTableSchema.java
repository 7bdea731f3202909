/*
 * Builds a JSONObject that describes the app's local SQLite tables, keyed by table name. Each
 * entry holds a CREATE TABLE IF NOT EXISTS statement, the table name, whether to index it and on
 * which column, a dummy row whose keys match the table's columns, and a WHERE clause that selects
 * that dummy row. tableSchema builds new objects on every call, so the AppsJobs dummy key changes
 * from call to call. Two extra tables, constantTable and geofenceTable, are added only when
 * Constants.CLIENT_NAME is "Whirlpool".
 */
package com.brisaria.kelloggs.db;

import com.brisaria.kelloggs.app.Constants;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the local sqlite tables used by the application.
 * It uses JSONObject to map the table names and the schema of the tables.
 */
@SuppressWarnings("Duplicates")
public class SQLiteTableSchema {

    /*
        This method creates a JSONObject which describes all the tables of the local DB.
     */
    public JSONObject tableSchema() {

        // The returned object is never null; its top-level keys are the table names, each mapped
        // to that table's description object.
        JSONObject mainObj = new JSONObject();

        // If any put throws, control jumps to the catch. Entries already added stay in mainObj and
        // the later ones are missing. The Whirlpool tables are added before AppsJobs and
        // latestUpdate, so a failure can leave them present while the two base tables are absent.
        try {

            /*
                Dummy row for AppsJobs table
             */
            JSONObject dummyAppJobsObj = new JSONObject();
            // The timestamp is read once and used twice: as the dummy reqId and inside the
            // deleteQuery at 107. This lets the delete clause match exactly this row. For example,
            // a value of 1234 gives reqId "1234" and the clause "WHERE reqId ='1234' AND userName
            // ='dummyUser'".
            String sysTime = "" + System.currentTimeMillis();

            dummyAppJobsObj.put("reqId", sysTime);
            dummyAppJobsObj.put("data", "");
            dummyAppJobsObj.put("imageURIAttribute", "");
            dummyAppJobsObj.put("date", "");
            dummyAppJobsObj.put("targetUrl", "");
            dummyAppJobsObj.put("dataParam", "");
            dummyAppJobsObj.put("dateToCheck", "");
            dummyAppJobsObj.put("categoryName", "");
            dummyAppJobsObj.put("uploadChoice", "");
            dummyAppJobsObj.put("status", "");
            // Every dummy value is a string, including attempts as "0", even where the column is
            // declared Number.
            dummyAppJobsObj.put("isMultiUpload", "yes");
            dummyAppJobsObj.put("attempts", "0");
            dummyAppJobsObj.put("userName", "dummyUser");
            dummyAppJobsObj.put("reason", "");
            // This reads the clock a second time through Date, so dateInMilli can differ from
            // reqId by a few milliseconds; nothing compares the two.
            dummyAppJobsObj.put("dateInMilli", "" + new Date().getTime() );
            dummyAppJobsObj.put("blopUpload", "");
            dummyAppJobsObj.put("blopUploadUrls", "");
            dummyAppJobsObj.put("logCategory", "");
            dummyAppJobsObj.put("isEngaged", "");
            dummyAppJobsObj.put("engagedAt", "");
            dummyAppJobsObj.put("pKey", "");
            dummyAppJobsObj.put("fKey", "");

            /*
             * AppsJobs table schema, index and dummy data.
             */
            JSONObject appJobsObj = new JSONObject();
            // reqId is the primary key, so two dummy inserts with the same sysTime would collide
            // on it.
            appJobsObj.put("query",
                        "CREATE TABLE IF NOT EXISTS AppsJobs (reqId TEXT PRIMARY KEY," +
                        "data TEXT," +
                        "imageURIAttribute TEXT," +
                        "date TEXT," +
                        "targetUrl TEXT," +
                        "dataParam TEXT," +
                        "dateToCheck TEXT," +
                        "categoryName TEXT," +
                        "uploadChoice TEXT," +
                        "status TEXT," +
                        "isMultiUpload TEXT," +
                        "attempts TEXT," +
                        "userName TEXT," +
                        "reason TEXT," +
                        "dateInMilli Number," +
                        "blopUpload TEXT," +
                        "blopUploadUrls TEXT," +
                        "logCategory TEXT," +
                        "isEngaged TEXT," +
                        "engagedAt Number," +
                        "pKey TEXT," +
                        "fKey TEXT)"
            );
            appJobsObj.put("tableName", "AppsJobs");
            // When indexReq is true, indexName and indexCols give the index to build; here it is
            // REQID on reqId.
            appJobsObj.put("indexReq",true);
            appJobsObj.put("indexName", "REQID");
            appJobsObj.put("indexCols", "reqId");
            appJobsObj.put("dummyData", dummyAppJobsObj);
            // The clause starts at WHERE and has no DELETE or table name. It requires both the
            // per-call reqId and the dummy userName.
            appJobsObj.put("deleteQuery", "WHERE reqId ='" + sysTime +"' AND userName ='dummyUser'");

            /*
                Dummy row for latestUpdate table.
             */
            JSONObject dummyLatestObj = new JSONObject();
            dummyLatestObj.put("description", "");
            dummyLatestObj.put("userName", "dummyUser");
            dummyLatestObj.put("subcategory", "");
            dummyLatestObj.put("notificationNumber", "");
            dummyLatestObj.put("recipient", "");
            dummyLatestObj.put("blobKey", "");
            dummyLatestObj.put("category", "");
            dummyLatestObj.put("fileName", "");
            dummyLatestObj.put("thumbFileName", "");
            dummyLatestObj.put("thumbBlobKey", "");
            dummyLatestObj.put("sourceFileSize", "");
            // The fixed contactNo is one of the two values the latestUpdate deleteQuery at 156
            // matches on.
            dummyLatestObj.put("contactNo", "1234567890");
            dummyLatestObj.put("email", "");
            dummyLatestObj.put("_id", "");
            dummyLatestObj.put("creationDateStr", "");

            /*
                latestUpdate table schema and dummy data, without an index.
             */
            JSONObject latestUpdateObj = new JSONObject();
            latestUpdateObj.put("query",
                    "CREATE TABLE IF NOT EXISTS latestUpdate(" +
                            "description TEXT," +
                            "userName TEXT," +
                            "subcategory TEXT," +
                            "notificationNumber Number PRIMARY KEY," +
                            "recipient TEXT," +
                            "blobKey TEXT," +
                            "category TEXT," +
                            "fileName TEXT," +
                            "thumbFileName TEXT," +
                            "thumbBlobKey TEXT," +
                            "sourceFileSize TEXT," +
                            "contactNo TEXT," +
                            "email TEXT," +
                            "_id TEXT," +
                            "creationDateStr TEXT)"
            );
            latestUpdateObj.put("tableName", "latestUpdate");
            // When no index is wanted, indexReq is false and indexName and indexCols are set to
            // empty strings rather than left out, so every entry has the same keys.
            latestUpdateObj.put("indexReq",false);
            latestUpdateObj.put("indexName", "");
            latestUpdateObj.put("indexCols", "");
            latestUpdateObj.put("dummyData", dummyLatestObj);
            // Unlike AppsJobs, this clause has no per-call value. It matches every row whose
            // userName is dummyUser and whose contactNo is 1234567890.
            latestUpdateObj.put("deleteQuery", "WHERE userName ='dummyUser'"+
                                                " AND contactNo ='1234567890'");


            /*
                For this client, there are additional 2 tables.
             */
            if(Constants.CLIENT_NAME.equals("Whirlpool")) {
                /*
                    Dummy entry for constantTable.
                 */
                JSONObject dummyConstantObj = new JSONObject();
                dummyConstantObj.put("Identifier", "dummyIdentifier");
                dummyConstantObj.put("value", "dummyValue");

                /*
                    constantTable holds identifier/value pairs
                 */
                JSONObject whirlConstObj = new JSONObject();
                whirlConstObj.put("query",
                        "CREATE TABLE IF NOT EXISTS constantTable(Identifier TEXT PRIMARY KEY, value TEXT)"
                );
                whirlConstObj.put("tableName", "constantTable");
                whirlConstObj.put("indexReq",true);
                whirlConstObj.put("indexName", "ID");
                whirlConstObj.put("indexCols", "Identifier");
                whirlConstObj.put("dummyData", dummyConstantObj);
                // Both the identifier and the value must match, so a real row that reuses
                // dummyIdentifier with a different value is not selected.
                whirlConstObj.put("deleteQuery","WHERE Identifier ='dummyIdentifier' AND value ='dummyValue'");
                mainObj.put("constantTable", whirlConstObj);

                /*
                    Dummy entry for geofenceTable.
                 */
                JSONObject dummyGeoFenceObj = new JSONObject();
                dummyGeoFenceObj.put("Id", "dummyId");
                dummyGeoFenceObj.put("userName", "dummyUser");
                dummyGeoFenceObj.put("outletCode", "");
                dummyGeoFenceObj.put("outletName", "");
                dummyGeoFenceObj.put("enteredTime", "");

                // Id is the primary key. outletName is declared Text, which SQLite reads the same
                // as TEXT because type names are case-insensitive.
                JSONObject whirlGeoFenceObj = new JSONObject();
                whirlGeoFenceObj.put("query",
                        "CREATE TABLE IF NOT EXISTS geofenceTable(Id TEXT PRIMARY KEY, " +
                                "userName TEXT," +
                                "outletCode TEXT," +
                                "outletName Text," +
                                "enteredTime TEXT)"
                );
                whirlGeoFenceObj.put("tableName", "geofenceTable");
                whirlGeoFenceObj.put("indexReq",true);
                whirlGeoFenceObj.put("indexName", "ID");
                whirlGeoFenceObj.put("indexCols", "Id");
                whirlGeoFenceObj.put("dummyData", dummyGeoFenceObj);
                whirlGeoFenceObj.put("deleteQuery","WHERE Id ='dummyId' AND userName ='dummyUser'");
                mainObj.put("geofenceTable", whirlGeoFenceObj);
            }

            /*
                Add the AppsJobs JSONObject to the main JSONObject
             */
            mainObj.put("AppsJobs", appJobsObj);

            /*
             * 	Add the latestUpdate JSONObject to the main JSONObject
             */
            mainObj.put("latestUpdate", latestUpdateObj);
        }
        catch(JSONException e) {
            // The exception is only printed and execution falls through to the return, so the
            // caller gets whatever entries were added before the failure.
            e.printStackTrace();
        }

        // The caller receives the map of tables built above, which holds two or four entries
        // depending on the client name.
        return mainObj;
    }
}
