/*
 * Gives the app static SQLite access through one shared SQLiteHelper and converts between table
 * rows and org.json values. Each database operation gets its handle from getDatabase. That handle
 * is null while Constants.isSqliteEnabled is false, and the methods then skip their work and
 * return their defaults. Reads go through executeRawQuery, which turns each cursor row into a
 * JSONObject, and checkExistingTables and dropAllTable build on it. Writes use execSQL,
 * ContentValues inserts or statements with bound arguments, the batch inserts inside one
 * transaction. The close helpers do nothing, so the handle stays open across calls, and
 * dropAllTable ends by turning the enable flag off.
 */
package com.brisaria.kelloggs.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brisaria.kelloggs.app.Constants;
import com.brisaria.kelloggs.app.ReadPropertyFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Database extends CordovaActivity {

    /**
     * Shared by every static method; the constructor replaces it, and getDatabase rebuilds it from
     * context when it is null.
     */
    public static SQLiteHelper dbHelper,readableHelper;
    /**
     * Set by the constructor; getDatabase needs it to rebuild dbHelper, so a Database should be
     * constructed before the first static call.
     */
    public static Context context=null;
    /**
     * Result strings returned by execSQL, delete, dropTable and dropAllTable; insertOrReplace
     * returns the same text as literals.
     */
    public static String SUCCESS="SUCCESS";
    public static String FAILURE = "FAILURE";

    /**
     * Each construction overwrites the static context and helper for all callers; any failure is
     * only printed.
     */
    public Database(Context context) {
        try {
            Database.context=context;
            dbHelper = new SQLiteHelper(context);
        } catch (Exception e) {
            System.out.println("Error in constructor");
        }
    }


    /**
     * Only "READ" and "WRITE" select a handle; any other type leaves database null, the
     * enableWriteAheadLogging call then throws, and the catch returns null.
     */
    public static SQLiteDatabase getDatabase(String type) {
        SQLiteDatabase database = null;
        try {
            // Disabled storage yields null, which every caller checks before doing any work.
            if (Constants.isSqliteEnabled == false) {
                database =  null;
            } else {
                if (dbHelper == null) {
                    dbHelper =new SQLiteHelper(context);
                }
                if ("READ".equals(type)) {
                    database = dbHelper.getReadableDatabase();
                } else if ("WRITE".equals(type)) {
                    database = dbHelper.getWritableDatabase();
                }

                // Write-ahead logging is switched on each time a handle is fetched, not once per
                // helper.
                database.enableWriteAheadLogging();
            }
        } catch (Exception ex) {
            // Errors are only printed, so callers see null just as when storage is disabled.
            ex.printStackTrace();
        }
        return database;
    }

    public static SQLiteDatabase getWritableDatabase() {
        return getDatabase("WRITE");
    }

    public static SQLiteDatabase openReadableDataBace() {
        return getDatabase("READ");
    }

    public static void close(SQLiteDatabase database) {
        // Intentionally a no-op: the shared connection stays open.
    }

    public static void closeDataBaseWhenExceptionThrown(SQLiteDatabase database) {
        // Intentionally a no-op: the shared connection stays open.
    }

    /**
     * The return value comes from checking sqlite_master for tableName after the statement runs,
     * not from the statement itself, so a CREATE TABLE IF NOT EXISTS on an existing table also
     * returns true. With no handle, or on any exception, it returns false.
     */
    public static boolean createNewTables(String query, boolean indexRequired, Object indexName, String tableName, Object indexCols) {

        boolean isTableCreated = false;
        SQLiteDatabase database = getWritableDatabase();
        if (database != null) {
            try {
                database.execSQL(query);
                if (indexRequired) {
                    // Index creation fetches its own handle, and its own errors are caught inside
                    // createTableIndex, so they never reach the catch below.
                    createTableIndex(tableName, indexName, indexCols);
                }
                close(database);
                isTableCreated = checkExistingTables(tableName);
            } catch (Exception e) {
                closeDataBaseWhenExceptionThrown(database);
                System.out.println("Error while creating table "+e.getMessage());
            }
        }
        return isTableCreated;
    }

    /**
     * indexNames is either one String, paired with indexCols as one column list, or a JSONArray
     * read in step with a JSONArray indexCols; any other type leaves both arrays empty and no
     * index is made. For example ["idx_a","idx_b"] with ["a","b,c"] runs CREATE INDEX IF NOT
     * EXISTS idx_b on T(b,c); as its second statement.
     */
    public static void createTableIndex(String tableName, Object indexNames, Object indexCols) {
        SQLiteDatabase database = getWritableDatabase();
        if (database != null) {
            try {

                JSONArray indexNamesArr = new JSONArray();
                JSONArray indexColsArr = new JSONArray();

                if (indexNames instanceof String) {
                    indexNamesArr.put(indexNames);
                    indexColsArr.put(indexCols);
                } else if (indexNames instanceof JSONArray) {
                    indexNamesArr = (JSONArray) indexNames;
                    indexColsArr = (JSONArray) indexCols;
                }
                // Names and column lists pair by position; if indexCols is shorter, getString
                // throws, the catch logs it, and indexes already made stay.
                for (int i = 0; i < indexNamesArr.length(); i++) {
                    String indexName = indexNamesArr.getString(i);
                    String indexColsStr = indexColsArr.getString(i);

                    String indexQuery = "CREATE INDEX IF NOT EXISTS " + indexName + " on " + tableName
                            + "(" + indexColsStr + ");";
                    database.execSQL(indexQuery);
                }
                close(database);
            } catch (Exception e) {
                closeDataBaseWhenExceptionThrown(database);
                System.out.println("Error in createTableIndex method "+e.getMessage());
            }
        }
    }

    /**
     * condition is appended after one space, so "WHERE id=5" gives SELECT * FROM T WHERE id=5;
     * pass an empty string, not null, to read every row, since null would be joined in as the text
     * null.
     */
    public static JSONArray readRecords(String tableName, String condition) {
        String query = "SELECT *" + " FROM " + tableName + " " + condition;
        JSONArray resultArr = (JSONArray) executeRawQuery(query);
        return resultArr;
    }

    /**
     * Each non-null JSONObject in dataKVP becomes one row, all in one transaction. The return
     * value is the row id of the last row inserted, or -1 after an exception. A non-object entry
     * throws ClassCastException, and the whole batch is rolled back.
     */
    public static long insert(String tableName, JSONArray dataKVP) {
        long index = -1;
        SQLiteDatabase database = getWritableDatabase();
        if (database != null) {
            try {
                ContentValues v1 = new ContentValues();
                // Rows commit together only if setTransactionSuccessful is reached before
                // endTransaction in the finally block; otherwise they are rolled back.
                database.beginTransaction();
                for (int i = 0; i < dataKVP.length(); i++) {
                    v1 = new ContentValues();
                    Object obj = dataKVP.get(i);
                    // The equals(null) test skips JSONObject.NULL entries, which org.json reports
                    // as equal to null.
                    if (obj != null && !obj.equals(null)) {
                        JSONObject jsonObj = (JSONObject) obj;
                        for (@SuppressWarnings("unchecked")
                                Iterator<String> keys = jsonObj.keys(); keys.hasNext();) {
                            String key = keys.next();
                            // getString turns numbers and booleans into text, so every column
                            // value is stored as a string.
                            v1.put(key, jsonObj.getString(key));
                        }
                        // A failed insert returns -1 without throwing, and a later row's id can
                        // overwrite it.
                        index = database.insert(tableName, null, v1);
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                index = -1;
                closeDataBaseWhenExceptionThrown(database);
                System.out.println("Error in inserting method "+e.getMessage());
                e.printStackTrace();
            } finally {
                // Runs on both paths; after an exception it rolls back the rows inserted before
                // it.
                database.endTransaction();
                System.err.println("!!!!!!!!!!!! insert end tableName == "+tableName+" count "+index+" !!!!!!!!!!!!!!!!");
            }
        }
        System.err.println("!!!!!!!!!!!! insert start tableName == "+tableName+" !!!!!!!!!!!!!!!!");
        return index;
    }

    /**
     * result starts as SUCCESS, so disabled storage with a null handle also reports SUCCESS; only
     * an exception from the statement gives FAILURE.
     */
    public static String execSQL(String sql) {
        String result = SUCCESS;
        SQLiteDatabase database = getWritableDatabase();
        if (database != null) {
            try {
                database.execSQL(sql);
                close(database);
            } catch (Exception e) {
                closeDataBaseWhenExceptionThrown(database);
                System.out.println("Error in executing query "+e.getMessage());
                e.printStackTrace();
                result = FAILURE;
            }
        }
        return result;
    }

    /**
     * A null or empty condition deletes every row; otherwise condition is appended after one space
     * and must carry its own WHERE keyword.
     */
    public static String delete(String tableName, String condition) {
        String query = null;
        if (condition == null || condition.equals("")) {
            query = "DELETE FROM " + tableName;
        } else {
            query = "DELETE FROM " + tableName + " " + condition;
        }
        String result = execSQL(query);
        return result;
    }

    /**
     * Each value is bound as a parameter and removed by its own statement outside any transaction,
     * so a failure part way keeps the deletes already done. A null handle throws inside the try
     * and is only logged.
     */
    public static void deleteMultiple(String tableName,String colName,JSONArray jsonArr) {
        try {
            SQLiteDatabase database = getWritableDatabase();
            for(int i=0;i<jsonArr.length();i++){
                String whereclause = colName+" = ?";
                database.delete(tableName, whereclause, new String[]{jsonArr.getString(i)});
            }

            close(database);
        }catch(Exception e){
            System.out.println("Error while geting count");
        }


    }

    /**
     * Sets every key of data on rows where columName equals columValue, and only if the table
     * exists. With a null columName or columValue, no WHERE clause is added and every row is
     * updated. For example {"a":1,"b":"x"} with id and "7" runs UPDATE T SET a=?,b=? where id=?
     * with "1","x","7", keys in the JSONObject's iteration order.
     */
    public static void update(String tableName, JSONObject data, String columName, String columValue){
        SQLiteDatabase database = getWritableDatabase();
        try {
            boolean isExist = checkExistingTables(tableName);
            if ((database != null)&&(isExist)) {
                String query = "UPDATE " + tableName + " SET ";
                // Values are bound as text parameters instead of being quoted into the SQL
                List<Object> bindArgs = new ArrayList<Object>();
                Iterator<String> keys  = data.keys();
                int count=0;
                while(keys.hasNext()){
                    String key = keys.next();
                    // count serves only as a first-key flag, so commas go before every key after
                    // the first; an empty data object leaves nothing after SET, and execSQL throws
                    // into the catch.
                    if(count == 0){
                        query += key + "=?";
                        count++;
                    }else{
                        query += "," + key + "=?";
                    }
                    // String.valueOf binds each value as text, so JSONObject.NULL becomes the
                    // string "null", not SQL NULL.
                    bindArgs.add(String.valueOf(data.get(key)));
                }
                if(columName != null && columValue!=null){
                    query+= " where "+columName + "=?";
                    bindArgs.add(columValue);
                }
                database.execSQL(query, bindArgs.toArray());
                close(database);
            }
        } catch (Exception e) {
            closeDataBaseWhenExceptionThrown(database);
            e.printStackTrace();
            System.out.println("Error while updating record "+e.getMessage());
        }
    }

    /**
     * data may be one JSONObject or a JSONArray of them; each object runs its own UPDATE with the
     * same condition, and other types or entries are skipped. Only JSONException is caught here,
     * so an SQL error from execSQL reaches the caller, and updates already run stay applied
     * because there is no transaction.
     */
    public static void update(String tableName, Object data, String condition) {
        SQLiteDatabase database = getWritableDatabase();
        if (database != null) {
            try {
                JSONArray dataArr = new JSONArray();
                if (data instanceof JSONArray) {
                    dataArr = (JSONArray) data;
                } else if (data instanceof JSONObject) {
                    dataArr.put(data);
                }
                for (int i = 0; i < dataArr.length(); i++) {
                    Object obj = dataArr.get(i);
                    if (obj != null && obj instanceof JSONObject) {
                        JSONObject dataObj = (JSONObject) obj;
                        String query = "UPDATE " + tableName + " SET ";
                        // Values are bound as text parameters instead of being quoted into the SQL
                        List<Object> bindArgs = new ArrayList<Object>();
                        Iterator<String> keys = dataObj.keys();
                        int count = 0;
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (count == 0) {
                                query += key + "=?";
                                count++;
                            } else {
                                query += "," + key + "=?";
                            }
                            bindArgs.add(String.valueOf(dataObj.get(key)));
                        }
                        // condition is appended verbatim and must start with WHERE; null updates
                        // every row.
                        if (condition != null) {
                            query += " " + condition;
                        }
                        database.execSQL(query, bindArgs.toArray());

                    }
                }
            } catch (JSONException e) {
                closeDataBaseWhenExceptionThrown(database);
                System.out.println("Error while updateing record "+e.getMessage());
                e.printStackTrace();
            }

        }

    }

    /**
     * primaryKeys lists comma-separated column names whose values are taken from each object
     * itself to build the WHERE clause, and the whole object, key columns included, then goes to
     * update. For example "id,code" with {"id":3,"code":"O'K","qty":2} gives WHERE id='3' AND
     * code='O''K'. Names are not trimmed, so "id, code" looks up " code", throws, and stops the
     * remaining objects.
     */
    public static void updateBasedOnCondition(String tableName, Object data, String primaryKeys) {
        try {
            JSONArray dataArr = new JSONArray();
            if (data instanceof JSONArray) {
                dataArr = (JSONArray) data;
            } else if (data instanceof JSONObject) {
                dataArr.put(data);
            }
            for (int i = 0; i < dataArr.length(); i++) {
                Object obj = dataArr.get(i);
                if (obj != null && obj instanceof JSONObject) {
                    JSONObject dataObj = (JSONObject) obj;
                    String[] primaryKey = primaryKeys.split(",");
                    String condition = "WHERE ";
                    for (int j = 0; j < primaryKey.length; j++) {
                        // Single quotes are doubled so the value stays inside its SQL literal
                        String keyValue = String.valueOf(dataObj.get(primaryKey[j])).replace("'", "''");
                        if (j == 0) {
                            condition += primaryKey[j] + "='" + keyValue + "'";
                        } else {
                            condition += " AND " + primaryKey[j] + "='" + keyValue + "'";
                        }
                    }
                    // A single JSONObject is passed, so update wraps it into a one-element array.
                    update(tableName, dataObj, condition);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Passes its arguments to the three-argument update unchanged, as singleUpdate does.
     */
    public static void updateWithCondition(String tableName,Object data , String condition) {
        update(tableName, data, condition);
    }

    public static void singleUpdate(String tableName, Object data , String condition) {
        update(tableName, data, condition);
    }
    /**
     * condition is appended after one space, e.g. "WHERE status='A'" gives SELECT COUNT (*) FROM T
     * WHERE status='A'. The result is 0 when storage is disabled, on any error, or when no row
     * comes back.
     */
    public static int getCount(String tableName, String condition) {
        int count = 0;
        SQLiteDatabase database = getWritableDatabase();
        if (database != null) {
            try {
                String query = "SELECT COUNT (*) FROM " + tableName + " " + condition;
                Cursor cursor = database.rawQuery(query, null);
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        count = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
                close(database);
            } catch (Exception e) {
                closeDataBaseWhenExceptionThrown(database);
                count = 0;
                System.out.println("Error while geting count "+e.getMessage());
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Returns execSQL's SUCCESS or FAILURE string typed as Object, which dropAllTable casts back
     * to String.
     */
    public static Object dropTable(String tableName) {
        String sqlQuery = "DROP TABLE IF EXISTS "+tableName;
        return execSQL(sqlQuery);
    }

    /**
     * Clears the database while keeping the tables named as keys of the CHANGELESS_TABLES
     * property's JSON object. Tables listed in the schema from SQLiteTableSchema are emptied but
     * kept, TABLE_TIMESTAMP loses only the rows of cleared tables, and any other table is dropped.
     * A drop failure makes the result FAILURE but the loop carries on.
     */
    public static Object dropAllTable() {
        String CHANGELESS_TABLES = ReadPropertyFile.getProperty("CHANGELESS_TABLES");
        JSONObject CHANGELESS_TABLES_JSO = new JSONObject();
        // If the property text is not valid JSON, the object stays empty and no table is
        // protected.
        if(CHANGELESS_TABLES != null && CHANGELESS_TABLES != ""){
            try {
                CHANGELESS_TABLES_JSO = new JSONObject(CHANGELESS_TABLES);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LinkedList<String> tablesList = new LinkedList<String>();
        SQLiteTableSchema tableSchemaObj = new SQLiteTableSchema();
        // Only the key names of the schema object are used, to decide between emptying a table and
        // dropping it.
        JSONObject schemaJsonObj = tableSchemaObj.tableSchema();
        for(@SuppressWarnings("unchecked")
                Iterator<String> keyValue = schemaJsonObj.keys(); keyValue.hasNext();) {
            tablesList.add(keyValue.next());
        }

        String fnlResult = SUCCESS;

        String query = "SELECT name FROM sqlite_master  WHERE type='table' ORDER BY name";
        JSONArray jsonArr = (JSONArray) executeRawQuery(query);
        try{

            for (int k = 0; k < jsonArr.length(); k++) {
                String tblName = jsonArr.getJSONObject(k).getString("name");
                boolean isTableExist = checkExistingTables(tblName);
                String result = SUCCESS;
                if (isTableExist && !CHANGELESS_TABLES_JSO.has(tblName)) {
                    if ("TABLE_TIMESTAMP".equals(tblName)){
                        if (CHANGELESS_TABLES_JSO.length() > 0) {
                            // Keep the timestamp rows of the tables that are not cleared
                            String where = " WHERE ";
                            // With kept tables A and B this builds " WHERE tableName!='A' AND
                            // tableName!='B' AND ", and the trailing " AND " is then cut off.
                            for(@SuppressWarnings("unchecked")
                                    Iterator<String> iterator = CHANGELESS_TABLES_JSO.keys(); iterator.hasNext();) {
                                where += "tableName!='"+iterator.next()+"' AND ";
                            }
                            int lstindex = where.lastIndexOf(" AND ");
                            if(lstindex!=-1){
                                where = where.substring(0,lstindex);
                            }

                            // Row deletes go through executeRawQuery, whose outcome does not
                            // change result, so only dropTable can make this table count as
                            // failed.
                            executeRawQuery("DELETE FROM "+tblName+where);
                        }else{
                            result = (String) dropTable(tblName);
                        }
                    }else {
                        if (tablesList.contains(tblName)) {
                            executeRawQuery("DELETE FROM "+tblName);
                        }else{
                            result = (String) dropTable(tblName);
                        }
                    }
                }
                // Each table's failure sets the final result but does not stop the loop.
                if(!result.equals(SUCCESS)){
                    fnlResult = FAILURE;
                }
            }
            // Reached only if the loop finishes without an exception; from then on getDatabase
            // returns null, so every later call does nothing until the flag is set again.
            Constants.isSqliteEnabled = false;
        }catch(Exception ex){
            fnlResult = FAILURE;
            ex.printStackTrace();
        }
        return fnlResult;
    }

    /**
     * Compares the name exactly and case-sensitively against every table in sqlite_master, so
     * "users" does not match a table listed as "Users". A null or empty name, or disabled storage
     * giving an empty list, returns false.
     */
    public static boolean checkExistingTables(String tableName) {
        boolean result = false;
        String query = "SELECT name FROM sqlite_master  WHERE type='table' ORDER BY name";
        JSONArray jsonArr = (JSONArray) executeRawQuery(query);
        try {
            if (tableName != null && !tableName.equalsIgnoreCase("")) {
                for (int k = 0; k < jsonArr.length(); k++) {
                    String tblName = jsonArr.getJSONObject(k).getString("name");
                    if (tblName.equals(tableName)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error in checking existing table method "+e.getMessage());
        }
        return result;
    }
    /**
     * Runs query on the read handle and returns a JSONArray, typed as Object, with one JSONObject
     * per row mapping column name to getString text. A NULL column yields a null value, which
     * org.json's put stores as no key, and a repeated column name keeps the later column. On an
     * error the rows already collected are returned.
     */
    public static Object executeRawQuery(String query) {
        JSONArray jsonArr = new JSONArray();
        SQLiteDatabase database = null;
        database = Database.openReadableDataBace();
        if (database != null) {
            Cursor cursor = null;
            try {
                JSONObject jsonObj;
                cursor = database.rawQuery(query, null);
                // moveToFirst is false for an empty result, which leaves the array empty.
                if (cursor.moveToFirst()) {
                    do {
                        jsonObj = new JSONObject();
                        for (int i = 0, count = cursor.getColumnCount(); i < count; i++) {
                            jsonObj.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                        jsonArr.put(jsonObj);
                    } while (cursor.moveToNext());

                }
            } catch (Exception ex) {
                closeDataBaseWhenExceptionThrown(database);
                System.out.println("Error in executeRawQuery "+ex.getMessage());
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return jsonArr;
    }

    /**
     * Works like insert but with CONFLICT_REPLACE: a row clashing on a unique or primary key is
     * deleted and replaced, so columns missing from the new object take their defaults. The whole
     * batch shares one transaction, and the last row id, or -1 after an exception, is returned.
     */
    @SuppressWarnings("rawtypes")
    public static long insertOrUpdate(String tableName, JSONArray dataKVP) {
        long index = -1;
        SQLiteDatabase database = getWritableDatabase();
        if (database != null) {
            try {

                database.beginTransaction();
                for (int i = 0; i < dataKVP.length(); i++) {
                    Object obj = dataKVP.get(i);
                    if (obj != null && !obj.equals(null)) {
                        // The earlier equals(null) test has already skipped JSONObject.NULL, so
                        // getJSONObject throws only for other non-object entries, which rolls back
                        // the batch.
                        JSONObject jsonObj = (JSONObject) dataKVP.getJSONObject(i);
                        Iterator keys = jsonObj.keys();
                        ContentValues v1 = new ContentValues();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            v1.put(key, jsonObj.getString(key));
                        }
                        index = database.insertWithOnConflict(tableName, null, v1, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                database.setTransactionSuccessful();
                close(database);

            } catch (Exception ex) {
                index = -1;
                closeDataBaseWhenExceptionThrown(database);
                System.out.println("Error in insertOrUpdate "+ex.getMessage());
                ex.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
        return index;
    }

    /**
     * fieldNames fixes the column list and order; each object must hold every field or get throws
     * and the whole batch rolls back with FAILURE. Values are bound with their JSON types rather
     * than converted to text, and non-object entries are skipped. A null handle also gives
     * FAILURE. For example "id,name" runs INSERT OR REPLACE INTO T(id,name) VALUES (?,?) ;
     */
    public static String insertOrReplace( String tableName, JSONArray dataArr, String fieldNames) {
        String result = "SUCCESS";
        SQLiteDatabase database = getWritableDatabase();
        if (database != null) {
            try {

                database.beginTransaction();

                for (int i = 0; i < dataArr.length(); i++) {

                    if (dataArr.get(i) instanceof JSONObject) {
                        JSONObject dataObj = dataArr.getJSONObject(i);

                        String sqK = "(";
                        String app = "";
                        String sqV = "(";
                        // Names are split for every row and not trimmed, so a space after a comma
                        // becomes part of the key looked up.
                        String[] paramArr = fieldNames.split(",");
                        Object[] data = new Object[paramArr.length];

                        for (int l = 0; l < paramArr.length; l++) {
                            String temp = paramArr[l];
                            sqK += app + temp;
                            sqV += app + "?";
                            app = ",";
                            data[l] = dataObj.get(temp);
                        }
                        sqK += ") ";
                        sqV += ") ;";

                        String query = "INSERT OR REPLACE INTO " + tableName + sqK + " VALUES " + sqV;
                        database.execSQL(query, data);
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception ex) {
                closeDataBaseWhenExceptionThrown(database);
                result = "FAILURE";
                System.out.println("Error in insertOrReplace "+ex.getMessage());
                ex.printStackTrace();
            } finally {
                database.endTransaction();
            }
        } else {
            result = "FAILURE";
        }
        return result;
    }

    /**
     * Keys are table names and values are arrays of row objects, inserted row by row without a
     * transaction. The result maps each table to the last row id inserted. A JSONException stops
     * that table and records the id reached so far, -1 if none, while later tables still run. With
     * storage disabled no table is processed, and the result stays empty.
     */
    public static Object insertMultipleTableData(JSONObject multiTableDataObj) {
        JSONObject result = new JSONObject();
        Iterator<String> tableNameKeys  = multiTableDataObj.keys();
        while(tableNameKeys.hasNext()) {
            long index = -1;
            String tableName = tableNameKeys.next();
            SQLiteDatabase database = getWritableDatabase();
            if (database != null) {
                try {
                    JSONArray dataArr = multiTableDataObj.getJSONArray(tableName);
                    ContentValues v1 = new ContentValues();
                    for (int i = 0; i < dataArr.length(); i++) {
                        v1 = new ContentValues();
                        JSONObject jsonObj = dataArr.getJSONObject(i);
                        for (@SuppressWarnings("unchecked")
                                Iterator<String> keys = jsonObj.keys(); keys.hasNext();) {
                            String key = keys.next();
                            v1.put(key, jsonObj.getString(key));
                        }
                        index = database.insert(tableName, null, v1);
                    }
                    // A failed insert returns -1 without throwing, so the recorded id can be -1
                    // even though earlier rows were stored.
                    result.put(tableName, index);
                    close(database);
                } catch (JSONException e) {
                    try {
                        // Rows inserted before the failure stay in the table, since nothing here
                        // rolls them back.
                        result.put(tableName, index);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}
