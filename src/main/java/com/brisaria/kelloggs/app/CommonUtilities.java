package com.brisaria.kelloggs.app;

/** The signed-in user's credentials and blob store details, as the page hands them to the "user" action. */
public class CommonUtilities {
	/**
	 * Every field starts as "", so a read before any assignment gets "" and never null.
	 */
	public static String APP_VERSION = "";
	public static String USER_ID = "";
	public static String PASS_ID = "";
	public static String Account_Name = "";
	public static String Account_Key = "";
	public static String Container = "";
	public static String Blob_Url = "";
}
