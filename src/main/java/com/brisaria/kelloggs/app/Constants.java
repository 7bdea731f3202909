/*
 * Holds app-wide settings, each read once from the property file through ReadPropertyFile when the
 * class is first used. The int and long fields come from parseInt and parseLong, which throw on a
 * missing or non-numeric property, so the class then fails to initialise. The boolean fields are
 * false unless the property is "true" in any letter case. The fields that are not final can be
 * changed at runtime.
 */
package com.brisaria.kelloggs.app;

public class Constants {
	
	/**
	 * A fixed value, separate from the SERVER_URL property that BackendUserDataSynchroniser reads.
	 */
	public static final String SERVER_URL = "https://backend.example/appserver/";
	public static final String CLIENT_NAME = ReadPropertyFile.getProperty("CLIENT_NAME");
	public static final String Files_Folder_Name = ReadPropertyFile.getProperty("Files_Folder_Name");
	public static final String APP_CONFIG_FILE_NAME = ReadPropertyFile.getProperty("APP_CONFIG_FILE_NAME");
	public static final String APPJOBS_FILE_NAME = ReadPropertyFile.getProperty("APPJOBS_FILE_NAME");
	public static final String LOGS_FILE_NAME = ReadPropertyFile.getProperty("LOGS_FILE_NAME");
	public static final String APPJOBS_COPY_FILE = ReadPropertyFile.getProperty("APPJOBS_COPY_FILE");
	public static final String ENTRY_PAGE = ReadPropertyFile.getProperty("ENTRY_PAGE");
	public static final String SENDER_ID = ReadPropertyFile.getProperty("SENDER_ID");
	public static final String PACKAGE_NAME = ReadPropertyFile.getProperty("PACKAGE_NAME");
	public static final int LOGS_KEEPING_DURATION =  Integer.parseInt(ReadPropertyFile.getProperty("LOGS_KEEPING_DURATION"));
	public static final String CRENDENTIAL_ENCRYPKEY = ReadPropertyFile.getProperty("CRENDENTIAL_ENCRYPKEY");
	public static final int DEFAULT_DOWNLOAD_THREAD_COUNT = Integer.parseInt(ReadPropertyFile.getProperty("DEFAULT_DOWNLOAD_THREAD_COUNT"));
	public static final int XML_NODE_UNLOCK_THRESHOLD = Integer.parseInt(ReadPropertyFile.getProperty("XML_NODE_UNLOCK_THRESHOLD"));
	public static final boolean REQIDIGNORE = Boolean.parseBoolean(ReadPropertyFile.getProperty("REQIDIGNORE"));
	public static boolean lastUpdateNotification =Boolean.parseBoolean(ReadPropertyFile.getProperty("lastUpdateNotification"));
	public static boolean XML =Boolean.parseBoolean(ReadPropertyFile.getProperty("XML"));
	public static  boolean PERIODIC_LOCATION_SERVICES_REQUIRED =Boolean.parseBoolean(ReadPropertyFile.getProperty("PERIODIC_LOCATION_SERVICES_REQUIRED"));
	public static final boolean isupdatedUI =Boolean.parseBoolean(ReadPropertyFile.getProperty("isupdatedUI"));
	public static long MIN_TIME_IN_OUTLET = Long.parseLong(ReadPropertyFile.getProperty("MIN_TIME_IN_OUTLET"));
	public static final int Push_Notification_Txt_Length =  Integer.parseInt(ReadPropertyFile.getProperty("Push_Notification_Txt_Length"));
	public static long maxTime=Long.parseLong(ReadPropertyFile.getProperty("maxTime"));
	/**
	 * Starts as true in code rather than being read from the property file.
	 */
	public static boolean isSqliteEnabled = true;
}
