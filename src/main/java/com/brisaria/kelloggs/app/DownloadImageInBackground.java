/*
 * Finds database rows whose local image path is still empty, then queues a download for each
 * missing file or records the path of a file already on disk. The argument is a JSONObject with
 * dirName (target directory), downloadImgConfig (table name mapped to a JSON array of column
 * suffixes) and an optional filterCond. Each table is handled in turn: a query built from its
 * suffixes, then, per row and suffix, a file-existence check leading to DownloaderQueue.addJob or
 * Database.update. Any exception outside the per-update catch ends the whole run and skips the
 * remaining tables.
 */
package com.brisaria.kelloggs.app;

import com.brisaria.kelloggs.db.Database;

import java.io.File;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadImageInBackground implements Runnable {
	private Object args = null;

	public DownloadImageInBackground(Object args) {
		this.args = args;
	}

	@Override
	public void run() {

		JSONObject arrgsObj;
		try {
			arrgsObj = (JSONObject) args;
			String location = arrgsObj.getString("dirName");
			String targetFilePath = arrgsObj.getString("dirName");
			// The stripped value is used only for local checks and stored paths, while
			// targetFilePath keeps the original form for the downloader.
			if (location.contains("file://")) {
				location = location.replace("file://", "");
			}
			JSONObject jsonObj = arrgsObj.getJSONObject("downloadImgConfig");
			String filterCond = "";
			if (arrgsObj.has("filterCond")) {
				filterCond = arrgsObj.getString("filterCond");
			}
			Iterator<String> keysArr = jsonObj.keys();
			while (keysArr.hasNext()) {
				String tableName = keysArr.next();
				JSONArray fileExtentions = jsonObj.getJSONArray(tableName);
				String select = "", additionalSelect = "";
				// For suffixes ["_a","_b"] this gives select
				// "fileName_a,blobKey_a,filePath_a,fileName_b,blobKey_b,filePath_b" once the
				// trailing comma is cut, and " WHERE (filePath_a = '' OR filePath_b = '')" once
				// the final " OR " is cut below; an empty suffix array leaves additionalSelect
				// empty, so that substring throws.
				for (int i = 0; i < fileExtentions.length(); i++) {
					String fileExtn = fileExtentions.getString(i);
					select += "fileName" + fileExtn + ",";
					select += "blobKey" + fileExtn + ",";
					select += "filePath" + fileExtn + ",";
					// check for blank file path of successive objects
					if (i == 0) {
						additionalSelect += " WHERE (";
					}
					additionalSelect += "filePath" + fileExtn + " = '' OR ";
				}

				additionalSelect = additionalSelect.substring(0, additionalSelect.length() - 4) + ")";
				// filterCond follows the closing parenthesis directly, so it must start with its
				// own connector, such as " AND ...".
				additionalSelect += filterCond;
				select = select.substring(0, select.length() - 1);
				boolean isTableExist = Database.checkExistingTables(tableName);
				if (isTableExist) {
					String query = "SELECT DISTINCT " + select + " FROM " + tableName + additionalSelect;
					JSONArray dataArr = (JSONArray) Database.executeRawQuery(query);
					for (int i = 0; i < dataArr.length(); i++) {
						JSONObject dataObj = dataArr.getJSONObject(i);
						for (int j = 0; j < fileExtentions.length(); j++) {
							String fileExt = fileExtentions.getString(j);
							// A row may have only some paths empty, so each suffix is checked on
							// its own.
							String filePath_Ex = dataObj.optString("filePath" + fileExt, "");
							if (filePath_Ex.equals("")) {
								String fileName = dataObj.optString("fileName" + fileExt, "");
								String blobKey = dataObj.optString("blobKey" + fileExt, "");
								if (fileName.equals("") == false && blobKey.equals("") == false) {
									
									
									// location must end with a separator, because the file name is
									// appended directly.
									String filePath = location + fileName;
									File file = new File(filePath);
									if(file.exists() == false){
										// Single quotes are doubled to stay inside the SQL
										// literal; the condition matches every row carrying this
										// file name.
										String condition = "where fileName" + fileExt + " = '" + fileName.replace("'", "''") + "'";
										
										JSONObject filePathObj = new JSONObject();
										filePathObj.put("filePath" + fileExt, filePath);
										
										FileDownloadData fd = new FileDownloadData();
										fd.setFileName(fileName);
										fd.setTargetDirectory(targetFilePath);
										fd.setUrl(blobKey);
										fd.setCondition(condition);
										fd.setFilePathObj(filePathObj);
										fd.setUpdateFilePathAfterDownload(true);
										fd.setTableName(tableName);
										
										// The duplicate check relies on FileDownloadData equality,
										// and addJob blocks this thread while the 250-slot queue
										// is full.
										boolean fdExists  = DownloaderQueue.checkElementExist(fd);
										if(fdExists == false){
											DownloaderQueue.addJob(fd);
										}
									}
									else{
										JSONObject filePathObj = new JSONObject();
										filePathObj.put("filePath" + fileExt, filePath);
										String condition = "where fileName" + fileExt + " = '" + fileName.replace("'", "''") + "'";
										try {
											Database.update(tableName, filePathObj, condition);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
											
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
