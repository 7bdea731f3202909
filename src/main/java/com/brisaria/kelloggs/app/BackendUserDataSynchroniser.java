/*
 * Downloads a user's background-sync data from the server as one streamed JSON response and writes
 * it, chunk by chunk, into local SQLite tables. synchroniseUserData builds the request, adding
 * per-table last-sync times from TABLE_TIMESTAMP. It then walks the response token by token,
 * keeping the BACKEND_SYNC_TABLES, dropAndInsert and schema entries, and for each listed table
 * under "data" it hands the parser to tokenWiseDataPersister. That method batches rows and passes
 * each batch to insertRefreshAllData, which creates the table and upserts the rows. Extra pages
 * are fetched when the server's row count exceeds LIMIT, then the table's sync time is stored and
 * image download may start.
 */
package com.brisaria.kelloggs.app;

import android.net.Uri;

import com.brisaria.kelloggs.db.Database;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendUserDataSynchroniser {

	static int count = 1;
	/**
	 * Shared by both methods to read a single object subtree from a streaming parser without
	 * loading the rest of the response.
	 */
	static ObjectMapper mapper = new ObjectMapper();
	
	/**
	 * Keys of this object name tables that tokenWiseDataPersister keeps writing even when an
	 * interruption is requested. It stays empty if the property is missing, empty or not valid
	 * JSON; in the last case the parse error is only printed.
	 */
	static JSONObject CHANGELESS_TABLES_JSO = new JSONObject();
	static{
		String CHANGELESS_TABLES  = ReadPropertyFile.getProperty("CHANGELESS_TABLES");
		if(CHANGELESS_TABLES != null && !CHANGELESS_TABLES.isEmpty()) {
			try {
				CHANGELESS_TABLES_JSO = new JSONObject(CHANGELESS_TABLES);
			} catch (JSONException e) {
				e.printStackTrace();
			}	
		}
	}
	
	
	/**
	 * STREAM_ITEM_PERSIST_LIMIT is the number of rows written per batch, and LIMIT is the page
	 * size sent to the server; a LIMIT of -1 stops any further page requests.
	 */
	public static void synchroniseUserData(String user,int STREAM_ITEM_PERSIST_LIMIT,boolean DOWNLOAD_IMAGES_IN_BACKEND,String IMAGE_CONTAINER_PATH,int LIMIT) throws Exception{
		
		int SKIP = 0;
		count = 1;
		//Download Data
		 String SERVER_URL = ReadPropertyFile.getProperty("AWS_LAMBDA_URL");
		 String url;
			// Without the AWS_LAMBDA_URL property the SERVER_URL property plus "/index" is used;
			// otherwise the lambda URL takes the query string directly.
			if(SERVER_URL == null) {
				url = ReadPropertyFile.getProperty("SERVER_URL")+ "/index?origin=mobile&action=dataFetchFromServerConfig&lob="+ReadPropertyFile.getProperty("CLIENT_LOB")+"&userName="+Uri.encode(user)+"&SCHEMACONF=BACKGROUND_SYNC";
			}else {
				url = SERVER_URL+ "?origin=mobile&action=dataFetchFromServerConfig&lob="+ReadPropertyFile.getProperty("CLIENT_LOB")+"&userName="+Uri.encode(user)+"&SCHEMACONF=BACKGROUND_SYNC";
			}
			
		
		//Last sync timestamp per table
		String query = "CREATE TABLE IF NOT EXISTS TABLE_TIMESTAMP(tableName TEXT PRIMARY KEY,timestamp INTEGER);";
		// Creating TABLE_TIMESTAMP first means a fresh database gives an empty result here instead
		// of a failing query.
		Database.createNewTables(query,false,null,"TABLE_TIMESTAMP",null);
		JSONArray resultSet = (JSONArray) Database.executeRawQuery("SELECT * FROM TABLE_TIMESTAMP");
		JSONObject lastModJSO = new JSONObject();
		// Builds a map from table name to its stored timestamp as a string, e.g.
		// {"ITEMS":"12345"}.
		for(int i=0;i<resultSet.length();i++) {
			lastModJSO.put(resultSet.getJSONObject(i).getString("tableName"), resultSet.getJSONObject(i).getString("timestamp"));
		}
		// The whole map is sent JSON- and URI-encoded on the first request. With no stored times
		// the parameter is left out, so the server returns every row; this first page always
		// starts at SKIP 0.
		if(lastModJSO.length() > 0) {
			url = url + "&lastModifiedDate="+Uri.encode(lastModJSO.toString())+"&SKIP=" + SKIP + "&LIMIT="+ LIMIT;
		}else {
			url = url + "&SKIP=" + SKIP + "&LIMIT="+ LIMIT;
		}
		
		InputStream responseStrm = null;
		//Rows changed from here on are newer than the timestamp kept for this sync
		long fetchStartTime = System.currentTimeMillis();
		try{
			responseStrm = ServerUtilities.commonGET(url);
			
		    JsonParser parser = new JsonFactory().createParser(responseStrm);
			
			boolean firstInsertionFlag = true;
			boolean dropAndInsertFlag = false;
		    JSONObject schema = new JSONObject();
			JSONObject BackgroundDownloadTables = new JSONObject();
		    JSONObject rowCountTableWise = new JSONObject();
			// getCurrentName gives the field name both on a FIELD_NAME token and on its value, so
			// each key check below fires as soon as its name token is read.
			while (!parser.isClosed()) {
				parser.nextToken();
				{
					String currentName = parser.getCurrentName(); 
					
					// Only tables named as keys here are persisted. If this entry comes after
					// "data" in the response, every table there is skipped, because the object is
					// still empty when the tables are read.
					if("BACKEND_SYNC_TABLES".equalsIgnoreCase(currentName)){
						JsonToken jsonToken = parser.nextToken();
						if(jsonToken == JsonToken.START_OBJECT){
							TreeNode BackendDownloadTablesNode = mapper.readTree(parser);
							
							BackgroundDownloadTables = new JSONObject(BackendDownloadTablesNode.toString() );
						}
						continue;
					}
					// Any value other than JSON true leaves the flag false.
					if("dropAndInsert".equalsIgnoreCase(currentName)){
						JsonToken jsonToken = parser.nextToken();
						if(jsonToken == JsonToken.VALUE_TRUE){
							dropAndInsertFlag = true;
						}
						continue;
					}
					// Holds, per table, the "fields", "parameter" and optional "indexConf" entries
					// that insertRefreshAllData reads; like BACKEND_SYNC_TABLES, it has to arrive
					// before "data".
					if("schema".equalsIgnoreCase(currentName)){
						JsonToken jsonToken = parser.nextToken();
						if(jsonToken == JsonToken.START_OBJECT){
							TreeNode schemaNode = mapper.readTree(parser);
							schema = new JSONObject(schemaNode.toString());
						}	
						continue;
					}
					
					
					// This skips the START_OBJECT of "data", so each field name read in the loop
					// below is a table name.
					if("data".equalsIgnoreCase(currentName)){
						parser.nextToken();
						//parser will be pointing to data Json
						
						while (parser.nextToken() == JsonToken.FIELD_NAME) {
							String currentTable = parser.getCurrentName(); 
							
							// This entry holds total row counts per table and has to come before a
							// table's rows. Otherwise optInt gives 0, no further pages are fetched
							// and the timestamp is not updated.
							if("ROW_COUNT_TABLE_WISE".equalsIgnoreCase(currentTable)){
								JsonToken jsonToken = parser.nextToken();
								if(jsonToken == JsonToken.START_OBJECT){
									TreeNode rowCountTableWiseNode = mapper.readTree(parser);
									
									rowCountTableWise = new JSONObject(rowCountTableWiseNode.toString() );
								}
								continue;
							}
							
							
							if(BackgroundDownloadTables.has(currentTable)){
							
								
								JSONObject currentSchema = new JSONObject();
								// getJSONObject throws if the schema has no entry for this table,
								// and that aborts the whole sync.
								currentSchema.put(currentTable, schema.getJSONObject(currentTable));
								
								// firstInsertionFlag stays true in this method, because the callee
								// only changes its own copy. So with dropAndInsert set, the first
								// batch of every table may drop that table.
								tokenWiseDataPersister(parser,schema,BackgroundDownloadTables,STREAM_ITEM_PERSIST_LIMIT,firstInsertionFlag,dropAndInsertFlag,currentTable,currentSchema,DOWNLOAD_IMAGES_IN_BACKEND);
								int dbTableTotCount;
								SKIP = 0;
								// Example: with LIMIT 500 and a count of 1200, SKIP becomes 500
								// (fetch), then 1000 (fetch), then 1500 (stop). Together with the
								// first page, that covers offsets 0, 500 and 1000.
								while(true){
									SKIP += LIMIT;
									//LIMIT -1 means do not go further
									dbTableTotCount = rowCountTableWise.optInt(currentTable);
									
									if(SKIP >= dbTableTotCount || LIMIT == -1){
										break;
									}
									
									String lambdaUrl2 = ReadPropertyFile.getProperty("AWS_LAMBDA_URL");
									String  url2;
									if(lambdaUrl2 == null) {
										url2 = ReadPropertyFile.getProperty("SERVER_URL")+ "/index?action=stageWiseFetchDataWithNativeQuery&lob="+ReadPropertyFile.getProperty("CLIENT_LOB")+"&queryName="+currentTable+"_LIMIT_WISE&isCompress=true";
									}else {
										url2 = lambdaUrl2+ "?action=stageWiseFetchDataWithNativeQuery&lob="+ReadPropertyFile.getProperty("CLIENT_LOB")+"&queryName="+currentTable+"_LIMIT_WISE&isCompress=true";
									}
									
									
									// Page requests use the table's own "<table>_LIMIT_WISE" query
									// and only this table's timestamp, or "0" if other tables have
									// one and this one does not.
									if(lastModJSO.length() > 0) {
										url2 = url2 + "&lastModifiedDate="+((lastModJSO.has(currentTable))?lastModJSO.getString(currentTable):"0")+"&SKIP=" + SKIP + "&LIMIT="+ LIMIT;
									}else {
										url2 = url2 + "&SKIP=" + SKIP + "&LIMIT="+ LIMIT;
									}
									InputStream localResponseStrm = null;
									try {
										localResponseStrm = ServerUtilities.commonGET(url2);
										JsonParser localParser = new JsonFactory().createParser(localResponseStrm);
										// Each call moves the parser by one token and writes only
										// when that token opens an array, so repeated calls until
										// the stream closes persist whatever row array the page
										// holds. Passing false, false means later pages never drop
										// the table.
										while (!localParser.isClosed()) {
											tokenWiseDataPersister(localParser,schema,BackgroundDownloadTables,STREAM_ITEM_PERSIST_LIMIT,false,false,currentTable,currentSchema,DOWNLOAD_IMAGES_IN_BACKEND);
										}
									} catch (Exception e) {
										throw e;
									}finally {
										if(localResponseStrm != null) {
											localResponseStrm.close();
										}
									}
								}
								// A count of 0 or a missing count leaves the previous timestamp
								// and starts no image download.
								if(dbTableTotCount != 0){
									updateLastAccessTime(currentTable,fetchStartTime);
									downloadImages(IMAGE_CONTAINER_PATH,currentTable,DOWNLOAD_IMAGES_IN_BACKEND);
								}
							}else{
								//a table that is not synchronised in the background: skip its rows
								parser.nextToken();
								// nextToken moves onto the table's value and skipChildren jumps
								// past it if it is an array or object; a scalar value needs no
								// skipping.
								parser.skipChildren();
							}
						}
					}
					
			    }
			}
			
		}catch(Exception e){
			throw e;
		}finally{
			// The response stream is closed whether the sync finishes or throws, and any exception
			// is passed on to the caller.
			if(responseStrm != null){
				responseStrm.close();
			}
		}
		
	}



	/**
	 *	Creates the tables described by the schema and persists the given rows into SQLite
	 */
	public static void insertRefreshAllData(JSONObject schema,JSONObject serverData,boolean dropAndInsert) throws Exception{
		
		
		
        // An empty serverData does nothing, not even table creation.
        if(serverData.length() > 0){
		        
        	@SuppressWarnings("unchecked")
			Iterator<String> keys = serverData.keys();
            while(keys.hasNext()){
            	JSONArray newArray = new JSONArray();
            	String key = keys.next();
            	// Each value must be a JSON array, or its string form, of row objects; the key is
            	// the table name and must also be a key in the schema.
            	JSONArray rows = new JSONArray(serverData.getString(key));
            	// Each row is cut down to exactly the comma-separated "fields" columns, with
            	// missing ones set to "". Example: fields "ID,NAME" and row {"ID":1,"X":2} give
            	// {"ID":1,"NAME":""}. split does not trim, so spaces in the list become part of
            	// column names.
            	String[] paramArr = schema.getJSONObject(key).getString("fields").split(",");
            	
            	for(int i=0;i<rows.length();i++){
            		JSONObject jsoObj = new JSONObject();
            		JSONObject dataObj = rows.getJSONObject(i);
            		
            		for(int j=0;j<paramArr.length;j++){
            			// org.json returns JSONObject.NULL rather than null for a JSON null, so
            			// such a value is copied as is rather than replaced with "".
            			if(dataObj.has(paramArr[j]) && dataObj.get(paramArr[j])!=null)
            				jsoObj.put(paramArr[j],dataObj.get(paramArr[j]));
            			else
            				jsoObj.put(paramArr[j],"");
            		}
            		newArray.put(jsoObj);
            	}
            	
            	boolean indexRequired=false;
            	JSONArray indexName=null;
            	JSONArray indexCols=null;
            	
            	// indexConf supplies parallel arrays of index names and their columns, which are
            	// passed on to createNewTables.
            	if(schema.getJSONObject(key).has("indexConf")){
            		indexRequired=true;
            		indexName=schema.getJSONObject(key).getJSONObject("indexConf").getJSONArray("indexName");
            		indexCols=schema.getJSONObject(key).getJSONObject("indexConf").getJSONArray("indexCols");
            	}
            	
            	// Dropping first makes the following CREATE TABLE IF NOT EXISTS rebuild the table
            	// from the current "parameter" column definitions.
            	if(dropAndInsert)
            		Database.dropTable(key);
            	
        		String query="CREATE TABLE IF NOT EXISTS " +key+ "("+schema.getJSONObject(key).getString("parameter")+");";
        		Database.createNewTables(query,indexRequired,indexName,key,indexCols);
        		
        		JSONObject tempData = new JSONObject();
        		// Request object in the form SQLiteOperations.executeSqliteOperations reads: an
        		// insert-or-update of newArray into the table, with an empty condition.
        		tempData.put("methodName", "INSERT_OR_UPDATE");
    			tempData.put("tableName", key);
    			tempData.put("condition", "");
    			tempData.put("data", newArray);
    			
    			SQLiteOperations.executeSqliteOperations(tempData);
            }
        }
	}



	/**
	 * The first token read must open the table's row array; any other token is consumed and
	 * nothing is written.
	 */
	public static void tokenWiseDataPersister(JsonParser parser,JSONObject schema,JSONObject BackgroundDownloadTables,int STREAM_ITEM_PERSIST_LIMIT,boolean firstInsertionFlag,boolean dropAndInsertFlag,String currentTable,JSONObject currentSchema,boolean DOWNLOAD_IMAGES_IN_BACKEND) throws Exception {
		ObjectNode node;
		JsonToken tableBasedJT = parser.nextToken();
		if(tableBasedJT == JsonToken.START_ARRAY){
			JSONObject dataObjJSON = new JSONObject();
			JSONArray dataObjJSONArr = new JSONArray();
			// Counts down to the next batch write. A limit of 0 or below never reaches 0, so all
			// rows go out in one write after the loop.
			int localCount = STREAM_ITEM_PERSIST_LIMIT;
			/*
			 * Rows left over after the last STREAM_ITEM_PERSIST_LIMIT chunk
			 * need to be persisted explicitly at the end
			 * */
			boolean finalPersistFlag = true;
			
			/*
			 * Only the first persisted chunk may drop and recreate the table
			 * */
			boolean dropNInsert = true;
			String column;
			JsonToken currentToken;
			JsonToken jT = parser.getCurrentToken();
			currentToken = jT;
			
			//Redundant But just to make sure parser points to '['
			currentToken = parser.getCurrentToken();
			column = parser.getValueAsString();
			currentToken = parser.getCurrentToken();
			//An empty table array gives no iteration
			
			while ((currentToken = parser.nextToken()) == JsonToken.START_OBJECT) {
				finalPersistFlag = true;
				node = mapper.readTree(parser);
				
				// DownloadService.dataSyncFlag works as a stop request: it is cleared and the
				// exception ends the whole sync, except for tables listed in
				// CHANGELESS_TABLES_JSO.
				if(DownloadService.dataSyncFlag && !CHANGELESS_TABLES_JSO.has(currentTable)){
					DownloadService.dataSyncFlag = false;
					throw new Exception("Thread has been interrupted");
				}
				
				dataObjJSONArr.put(new JSONObject(node.toString()));
				localCount--;
				
				//If limit reached then the chunk is persisted and a new one is started
				if((localCount == 0) && firstInsertionFlag == true){
					dataObjJSON.put(currentTable, dataObjJSONArr);
					insertRefreshAllData(currentSchema,dataObjJSON,dropAndInsertFlag);
					dataObjJSON = new JSONObject();
					dataObjJSONArr = new JSONArray();
					localCount = STREAM_ITEM_PERSIST_LIMIT; 
					firstInsertionFlag = false;
					finalPersistFlag = false;//persistence has been performed within the iteration
					dropNInsert = false;
					continue;
				}else if(localCount == 0){
					dataObjJSON.put(currentTable, dataObjJSONArr);
					insertRefreshAllData(currentSchema,dataObjJSON,false);
					
					dataObjJSON = new JSONObject();
					dataObjJSONArr = new JSONArray();
					localCount = STREAM_ITEM_PERSIST_LIMIT; 
					finalPersistFlag = false;//persistence has been performed within the iteration
					continue;
				}
			}
			//Remaining data below the limit needs to be persisted
			if(finalPersistFlag && dataObjJSONArr.length() > 0){
				dataObjJSON.put(currentTable, dataObjJSONArr);
				
				if(dropNInsert){
					insertRefreshAllData(currentSchema,dataObjJSON,dropAndInsertFlag);
			    }else{
			    	insertRefreshAllData(currentSchema,dataObjJSON,false);
			    }
				
			}
			
		}
		
	}



	/**
	 * TABLE_TIMESTAMP has tableName as its primary key, so this upsert replaces the table's
	 * earlier time; synchroniseUserData passes the time taken before its request began.
	 */
	public static void updateLastAccessTime(String tableName,long timestamp)
			throws JSONException {
		JSONObject tempData = new JSONObject();
		tempData.put("methodName", "INSERT_OR_UPDATE");
		tempData.put("tableName", "TABLE_TIMESTAMP");
		tempData.put("condition", "");
		
		JSONObject jsonData = new JSONObject();
		jsonData.put("tableName", tableName);
		jsonData.put("timestamp", timestamp);
		
		tempData.put("data", new JSONArray().put(jsonData));
		SQLiteOperations.executeSqliteOperations(tempData);
	}



	/**
	 * Runs only when image download is enabled and the BackgroundImgDownloadConfig property has an
	 * entry for this table. The download runs on a new thread that is not awaited, so the sync
	 * goes on at once.
	 */
	public static void downloadImages(String IMAGE_CONTAINER_PATH,String tableName,boolean DOWNLOAD_IMAGES_IN_BACKEND) throws JSONException {
		if(DOWNLOAD_IMAGES_IN_BACKEND)
		{
			String BackgroundImgDownloadConfig = ReadPropertyFile.getProperty("BackgroundImgDownloadConfig");
			if(BackgroundImgDownloadConfig!=null && !BackgroundImgDownloadConfig.isEmpty())
			{
			JSONObject configParsed = new JSONObject(BackgroundImgDownloadConfig);
			if(configParsed.has(tableName))
			{
			JSONObject downloadConfigParam = new JSONObject();
			downloadConfigParam.put("dirName", IMAGE_CONTAINER_PATH);
			downloadConfigParam.put("downloadImgConfig", Utils.removeOtherKeys(configParsed, tableName));
			DownloadImageInBackground downlodImgInBackground = new DownloadImageInBackground(downloadConfigParam);
			Thread downlodImgInBackgroundThread = new Thread(downlodImgInBackground);
			downlodImgInBackgroundThread.start();
	                } 
	            } 
		    }
			
	}
}
