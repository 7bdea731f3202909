/*
 * Downloads one job's URL into targetDirectory/fileName through a 4 KB buffer, skipping the
 * transfer when a file of the recorded size already exists. The finally block closes the streams
 * and removes the URL from DownloadService.downloadHistory, then either deletes a failed output
 * file or, when the job asks, writes the stored path back through updateFilePathToTable.
 */
package com.brisaria.kelloggs.app;

import com.brisaria.kelloggs.db.Database;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class FileDownloader {
	
	public static void downloadFile(FileDownloadData fileDownloadInfo){
		InputStream input = null;
		OutputStream output = null;
		boolean failed = false;
		File tocheck = null;
		try{
				long currentFilesize = 0,filesize=0;
				tocheck=new File(fileDownloadInfo.getTargetDirectory().replace("file:/", "")+ "/" +fileDownloadInfo.getFileName());
				if(tocheck.exists())
				{
					 currentFilesize = tocheck.length();
				}
				if(fileDownloadInfo.getFilesize()!=null){
					String locaFileSize = fileDownloadInfo.getFilesize();
    				// A size such as "2048.0" is cut at the last dot to 2048; a non-numeric value
    				// throws, marking the job failed before any file is opened, so an existing
    				// file stays in place.
    				int lindex = locaFileSize.lastIndexOf(".");
    				if(lindex!=-1)
    				{
    					filesize = Long.parseLong(locaFileSize.substring(0,lindex));
    				}
    				else{
    					filesize = Long.parseLong(locaFileSize);
    				}					
				}
				// already fully downloaded; the finally block still updates the table
				if(fileDownloadInfo.getFilesize()!=null && currentFilesize==filesize)
				{
					return;
				}
				
				// Only spaces are percent-encoded; every other character reaches URL unchanged.
				URL url = new URL(fileDownloadInfo.getUrl().replace(" ", "%20"));
				URLConnection connection = url.openConnection();
				connection.connect();
				// download the file
				input = new BufferedInputStream(connection.getInputStream());
				tocheck.getParentFile().mkdirs();
				// Opening the stream truncates any existing file, so a file of the wrong size is
				// rewritten from the start rather than resumed; with no recorded size, an existing
				// file is always fetched again.
				output = new FileOutputStream(fileDownloadInfo.getTargetDirectory().replace("file:/", "")+ "/" +fileDownloadInfo.getFileName());
				byte data[] = new byte[4096];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
		}catch(Exception ex){
			ex.printStackTrace();
			failed = true;
		}finally{
			try{
				if(output!=null)
					output.flush();
				Utils.closeTheResorceStream(input, output);
				DownloadService.downloadHistory.remove(fileDownloadInfo.getUrl());
				// a failed download leaves no partial file and no path, so it is fetched again
				if(failed && output!=null){
					tocheck.delete();
				}
				if(fileDownloadInfo.isUpdateFilePathAfterDownload() && !failed){
					updateFilePathToTable(fileDownloadInfo);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
	}
	
	public static void updateFilePathToTable(FileDownloadData fileDownloadInfo){
		// The condition and path object come from the job as its producer built them; nothing is
		// written if the table no longer exists.
		String condition = fileDownloadInfo.getCondition();
		String tableName = fileDownloadInfo.getTableName();
		JSONObject filePathObj = fileDownloadInfo.getFilePathObj();
		boolean isExist = Database.checkExistingTables(tableName);
		if(isExist){
			Database.update(tableName, filePathObj, condition);
		}
	}
}
