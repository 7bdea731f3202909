/*
 * Holds the settings of one download as a mutable bean that callers fill through setters. Identity
 * rests on only file name, target folder and URL, so entries that differ only in size, condition,
 * table or path data count as the same download.
 */
package com.brisaria.kelloggs.app;

import java.util.Objects;

import org.json.JSONObject;

/**
 * One file to download: where from, where to, and, for a table's image, the row whose file path is
 * written once the file is there. Two objects for the same file, url and folder are equal.
 */
public class FileDownloadData {

	private String fileName;
	private String targetDirectory;
	private String url;
	private String filesize;
	private String condition;
	private String tableName;
	private JSONObject filePathObj;
	private boolean updateFilePathAfterDownload;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTargetDirectory() {
		return targetDirectory;
	}

	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFilesize() {
		return filesize;
	}

	public void setFilesize(String filesize) {
		this.filesize = filesize;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public JSONObject getFilePathObj() {
		return filePathObj;
	}

	public void setFilePathObj(JSONObject filePathObj) {
		this.filePathObj = filePathObj;
	}

	public boolean isUpdateFilePathAfterDownload() {
		return updateFilePathAfterDownload;
	}

	public void setUpdateFilePathAfterDownload(boolean updateFilePathAfterDownload) {
		this.updateFilePathAfterDownload = updateFilePathAfterDownload;
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false without a null check.
		if (!(obj instanceof FileDownloadData)) {
			return false;
		}
		FileDownloadData other = (FileDownloadData) obj;
		// Objects.equals treats two null fields as equal, so two entries with no url still match
		// when name and folder agree.
		return Objects.equals(fileName, other.fileName) && Objects.equals(targetDirectory, other.targetDirectory)
				&& Objects.equals(url, other.url);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields equals compares, keeping equal objects in one bucket; changing
		// any of them after the object is put in a hash set or map leaves it filed under the old
		// hash.
		return Objects.hash(fileName, targetDirectory, url);
	}

	@Override
	public String toString() {
		// For logs only; null fields print as "null", e.g. url u, folder d, name f gives "u ->
		// d/f".
		return url + " -> " + targetDirectory + "/" + fileName;
	}
}
