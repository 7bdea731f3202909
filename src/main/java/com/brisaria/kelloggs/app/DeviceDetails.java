/*
 * Collects device, app, location and storage details and returns them as a JSON string, one key
 * per value. Every value starts as "NA" (sdkVersion as 0), and a finally block writes all of them,
 * so a step that throws leaves its field and any later fields at their defaults instead of failing
 * the call. Storage sizes come from manufacturer-specific mount folders under the parent of the
 * external storage directory, or for other makers from external storage and the SECONDARY_STORAGE
 * variable. getTotalRAM and calculateMemory turn raw kB or byte counts into short strings with a
 * unit, and the static hasPermissions reports permission checks as a separate JSON string.
 */
package com.brisaria.kelloggs.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceDetails extends CordovaPlugin {

	public String getdeviceDetails(TelephonyManager telephonyManager,CordovaInterface cordova) {
		JSONObject jso = new JSONObject();
		String model="NA";
		String deviceMan="NA";
		String myVersion="NA";
		int sdkVersion=0;
		String appVersion="NA";
		String gpsStatus="NA";
		String ramMemory="NA";
		String gbTotal="NA";
		String gbAvailable="NA";
		String gbTotalExt="NA";
		String gbAvailableExt="NA";
		String IMEI="NA";
		String UUID="NA";
		// A throw anywhere in this block skips the remaining steps, but the finally block still
		// writes every key.
		try {
			model = android.os.Build.MODEL;
			deviceMan = android.os.Build.MANUFACTURER;
			myVersion = android.os.Build.VERSION.RELEASE;
			sdkVersion = android.os.Build.VERSION.SDK_INT;
			appVersion = CommonUtilities.APP_VERSION;
			// Without phone permission, or with no telephony manager, the IMEI alone stays "NA".
			try {
				IMEI = telephonyManager
						.getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			ramMemory = getTotalRAM();

			try {
				// A blank UUID string is reported as "NA", the same as a failure. A null cordova
				// also ends here through the catch.
				DeviceUUID deviceUuidGnerator = new DeviceUUID(cordova.getActivity().getApplicationContext());
				UUID = deviceUuidGnerator.getDeviceUUID().toString();
				if(UUID.equalsIgnoreCase("")){
					UUID="NA";
				}
			} catch (Exception e) {
				UUID="NA";
				e.printStackTrace();
			}

			// With periodic location on, the static LocationService.locationManager is used
			// instead of the system service. The result is "Yes" when "gps" is among all
			// providers, enabled or not.
			if(Constants.PERIODIC_LOCATION_SERVICES_REQUIRED){
				List<String> lp = LocationService.locationManager.getAllProviders();
				if (lp.contains("gps")) {
					gpsStatus = "Yes";
				} else {
					gpsStatus = "No";
				}
			}else{
				// With no cordova, gpsStatus stays "NA".
				if(cordova!=null){
					LocationManager	location =  (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
					List<String> lp = location.getAllProviders();
					if (lp.contains("gps")) {
						gpsStatus = "Yes";
					} else {
						gpsStatus = "No";
					}
				}
			}

			// The mount folders below are resolved against the parent of the external storage
			// directory.
			File rootDir = android.os.Environment.getExternalStorageDirectory().getParentFile();

			// Storage mount points differ per manufacturer
			if("samsung".equalsIgnoreCase(deviceMan)){

				String homeDirectory = null;
				File defaultFolder = new File(rootDir+"/sdcard0");
				if(defaultFolder.exists() && defaultFolder.isDirectory()){
					homeDirectory = defaultFolder.getPath();
				}else{
					// The fallback folder is not checked for existence, so homeDirectory is always
					// set in this branch. A StatFs call on a missing path throws into the outer
					// catch.
					defaultFolder = new File(rootDir+"/sdcard");
					homeDirectory = defaultFolder.getPath();
				}
				if (homeDirectory != null) {
					StatFs statInt = new StatFs(homeDirectory);
					// Both factors are cast to long before multiplying, because int would
					// overflow: 4096 × 8,000,000 blocks is 32,768,000,000 bytes.
					long bytesTotal = (long) statInt.getBlockSize() * (long) statInt.getBlockCount();
					long bytesAvailable = (long) statInt.getBlockSize() *(long) statInt.getAvailableBlocks();

					gbTotal = calculateMemory(bytesTotal);
					gbAvailable = calculateMemory(bytesAvailable);
				} 
				String extDirectory = null;
				File removableFolder = new File(rootDir+"/extSdCard");
				if (removableFolder.exists() && removableFolder.isDirectory()) {
					extDirectory = removableFolder.getPath();
				}
				if (extDirectory != null) {
					StatFs statExt = new StatFs(extDirectory);
					long bytesTotalExt = (long) statExt.getBlockSize() * (long) statExt.getBlockCount();
					long bytesAvailableExt = (long) statExt.getBlockSize() * (long) statExt.getAvailableBlocks();

					gbTotalExt = calculateMemory(bytesTotalExt);
					gbAvailableExt = calculateMemory(bytesAvailableExt);
				} 
			}
			else if("lava".equalsIgnoreCase(deviceMan)||"carbon".equalsIgnoreCase(deviceMan)||"xolo".equalsIgnoreCase(deviceMan)||"iball".equalsIgnoreCase(deviceMan)){

				String homeDirectory = null;
				File defaultFolder = new File(rootDir+"/sdcard0");
				if(defaultFolder.exists() && defaultFolder.isDirectory()){
					homeDirectory = defaultFolder.getPath();
				}
				if (homeDirectory != null) {
					StatFs statInt = new StatFs(homeDirectory);
					long bytesTotal = (long)statInt.getBlockSize() * (long)statInt.getBlockCount();
					long bytesAvailable = (long)statInt.getBlockSize() * (long)statInt.getAvailableBlocks();

					gbTotal = calculateMemory(bytesTotal);
					gbAvailable = calculateMemory(bytesAvailable);
				} 
				String extDirectory = null;
				File removableFolder = new File(rootDir+"/sdcard1");
				if (removableFolder.exists() && removableFolder.isDirectory()) {
					extDirectory = removableFolder.getPath();
				}
				if (extDirectory != null) {
					StatFs statExt = new StatFs(extDirectory);
					long bytesTotalExt = (long) statExt.getBlockSize() * (long) statExt.getBlockCount();
					long bytesAvailableExt = (long) statExt.getBlockSize()* (long) statExt.getAvailableBlocks();

					gbTotalExt = calculateMemory(bytesTotalExt);
					gbAvailableExt = calculateMemory(bytesAvailableExt);
				} 
			}
			else if("micromax".equalsIgnoreCase(deviceMan)){

				String homeDirectory = null;
				// For this maker the roles are swapped: sdcard1 is internal and sdcard0 is
				// removable.
				File defaultFolder = new File(rootDir+"/sdcard1");
				if(defaultFolder.exists() && defaultFolder.isDirectory()){
					homeDirectory = defaultFolder.getPath();
				}
				if (homeDirectory != null) {
					StatFs statInt = new StatFs(homeDirectory);
					long bytesTotal = (long)statInt.getBlockSize() * (long)statInt.getBlockCount();
					long bytesAvailable = (long)statInt.getBlockSize() * (long)statInt.getAvailableBlocks();

					gbTotal = calculateMemory(bytesTotal);
					gbAvailable = calculateMemory(bytesAvailable);
				} 
				String extDirectory = null;
				File removableFolder = new File(rootDir+"/sdcard0");
				if (removableFolder.exists() && removableFolder.isDirectory()) {
					extDirectory = removableFolder.getPath();
				}
				if (extDirectory != null) {
					StatFs statExt = new StatFs(extDirectory);
					long bytesTotalExt = (long) statExt.getBlockSize() * (long) statExt.getBlockCount();
					long bytesAvailableExt = (long) statExt.getBlockSize()* (long) statExt.getAvailableBlocks();

					gbTotalExt = calculateMemory(bytesTotalExt);
					gbAvailableExt = calculateMemory(bytesAvailableExt);
				} 
			}
			else if("htc".equalsIgnoreCase(deviceMan)){

				String homeDirectory = null;
				// Internal storage is the emmc folder, and sdcard0 counts as removable.
				File defaultFolder = new File(rootDir+"/emmc");
				if(defaultFolder.exists() && defaultFolder.isDirectory()){
					homeDirectory = defaultFolder.getPath();
				}
				if (homeDirectory != null) {
					StatFs statInt = new StatFs(homeDirectory);
					long bytesTotal = (long)statInt.getBlockSize() * (long)statInt.getBlockCount();
					long bytesAvailable = (long)statInt.getBlockSize() * (long)statInt.getAvailableBlocks();

					gbTotal = calculateMemory(bytesTotal);
					gbAvailable = calculateMemory(bytesAvailable);
				} 
				String extDirectory = null;
				File removableFolder = new File(rootDir+"/sdcard0");
				if (removableFolder.exists() && removableFolder.isDirectory()) {
					extDirectory = removableFolder.getPath();
				}
				if (extDirectory != null) {
					StatFs statExt = new StatFs(extDirectory);
					long bytesTotalExt = (long) statExt.getBlockSize() * (long) statExt.getBlockCount();
					long bytesAvailableExt = (long) statExt.getBlockSize()* (long) statExt.getAvailableBlocks();

					gbTotalExt = calculateMemory(bytesTotalExt);
					gbAvailableExt = calculateMemory(bytesAvailableExt);
				} 
			}
			else if("motorolla".equalsIgnoreCase(deviceMan)|| "redmi".equalsIgnoreCase(deviceMan)){

				String homeDirectory = null;
				// Internal storage is the folder named 0, and sdcard1 counts as removable.
				File defaultFolder = new File(rootDir+"/0");
				if(defaultFolder.exists() && defaultFolder.isDirectory()){
					homeDirectory = defaultFolder.getPath();
				}
				if (homeDirectory != null) {
					StatFs statInt = new StatFs(homeDirectory);
					long bytesTotal = (long)statInt.getBlockSize() * (long)statInt.getBlockCount();
					long bytesAvailable = (long)statInt.getBlockSize() * (long)statInt.getAvailableBlocks();

					gbTotal = calculateMemory(bytesTotal);
					gbAvailable = calculateMemory(bytesAvailable);
				} 
				String extDirectory = null;
				File removableFolder = new File(rootDir+"/sdcard1");
				if (removableFolder.exists() && removableFolder.isDirectory()) {
					extDirectory = removableFolder.getPath();
				}
				if (extDirectory != null) {
					StatFs statExt = new StatFs(extDirectory);
					long bytesTotalExt = (long) statExt.getBlockSize() * (long) statExt.getBlockCount();
					long bytesAvailableExt = (long) statExt.getBlockSize()* (long) statExt.getAvailableBlocks();

					gbTotalExt = calculateMemory(bytesTotalExt);
					gbAvailableExt = calculateMemory(bytesAvailableExt);
				} 
			}
			else {
				// The inner try keeps a failure here inside this branch. Since this is the last
				// step, the outcome matches the outer catch.
				try {
					// Total and available both come from external storage.
					long bytesTotal, bytesAvailable = 0;
					bytesTotal = android.os.Environment.getExternalStorageDirectory().getTotalSpace();
					bytesAvailable = Environment.getExternalStorageDirectory()
							.getFreeSpace();

					gbTotal = calculateMemory(bytesTotal);
					gbAvailable = calculateMemory(bytesAvailable);

					// SECONDARY_STORAGE may list several paths split on ':'; only the first is
					// measured, e.g. "/storage/sdcard1:/storage/usb" gives /storage/sdcard1.
					final String SECONDARY_STORAGE = System.getenv("SECONDARY_STORAGE");
					if (SECONDARY_STORAGE != null) {
						String sdCArdStorgepath[] = SECONDARY_STORAGE.split(":");
						File secondaryStorageFile = new File(
								sdCArdStorgepath[0]);
						if (secondaryStorageFile.exists()
								&& secondaryStorageFile.isDirectory()) {
							StatFs statExt = new StatFs(secondaryStorageFile.getPath());
							long bytesTotalExt = (long) statExt.getBlockSize() * (long) statExt.getBlockCount();
							long bytesAvailableExt = (long) statExt.getBlockSize()* (long) statExt.getAvailableBlocks();

							gbTotalExt = calculateMemory(bytesTotalExt);
							gbAvailableExt = calculateMemory(bytesAvailableExt);
						}
					} 

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// Runs after success or failure, so the result always carries all 13 keys.
			try {
				jso.put("model",model);
				jso.put("deviceMan",deviceMan);
				jso.put("myVersion",myVersion);
				jso.put("sdkVersion",sdkVersion);
				jso.put("appVersion",appVersion);
				jso.put("gpsStatus",gpsStatus);
				jso.put("ramMemory",ramMemory);
				jso.put("gbTotal",gbTotal);
				jso.put("gbAvailable",gbAvailable);
				jso.put("gbTotalExt",gbTotalExt);
				jso.put("gbAvailableExt",gbAvailableExt);
				jso.put("IMEI",IMEI);
				jso.put("UUID",UUID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jso.toString();
	}

	/**
	 * Takes the last run of digits on the first line of /proc/meminfo as a kB count. For example,
	 * "MemTotal: 3891204 kB" gives 3891204 / 1048576 ≈ 3.71, returned as "3.71 GB". The result is
	 * "" if the file cannot be opened or read.
	 */
	public String  getTotalRAM() {
		DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
		// Total memory is read from the first line of /proc/meminfo (in kB)
		final RandomAccessFile reader;
		String line = "";
		String value = "";
		try {
			reader = new RandomAccessFile("/proc/meminfo", "r");
			try {
				line = reader.readLine();

				Pattern p = Pattern.compile("(\\d+)");
				Matcher m = p.matcher(line);

				// Each match overwrites value, so only the last number on the line is kept.
				while (m.find()) {
					value = m.group(1);
				}
				reader.close();
				double totRam = Double.parseDouble(value);
				double mb = totRam / 1024.0;
				double gb = totRam / 1048576.0;
				double tb = totRam / 1073741824.0;
				// The comparisons are strict, so exactly 1024 kB gives mb = 1, which fails mb > 1
				// and is shown as "1024 KB".
				if (tb > 1) {
					value = twoDecimalForm.format(tb).concat(" TB");
				} else if (gb > 1) {
					value = twoDecimalForm.format(gb).concat(" GB");
				} else if (mb > 1) {
					value = twoDecimalForm.format(mb).concat(" MB");
				} else {
					value = twoDecimalForm.format(totRam).concat(" KB");
				}
				return value;
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Picks the largest unit whose value is above 1 and formats it with at most two decimals,
	 * trailing zeros dropped. For example, 1,572,864 bytes gives "1.5 MB". Exactly 1,073,741,824
	 * bytes gives gb = 1, which fails the strict check and becomes "1024 MB". Zero gives "0
	 * Bytes".
	 */
	public String calculateMemory(long bytesAvailable) {
		DecimalFormat twoDecimalForm = new DecimalFormat("#.##");
		String returnValue = "";
		double kb = bytesAvailable / 1024.0;
		double mb = bytesAvailable / 1048576.0;
		double gb = bytesAvailable / 1073741824.0;

		if (gb > 1) {
			returnValue = twoDecimalForm.format(gb).concat(" GB");
		} else if (mb > 1) {
			returnValue = twoDecimalForm.format(mb).concat(" MB");
		} else if (kb > 1) {
			returnValue = twoDecimalForm.format(kb).concat(" KB");
		} else {
			returnValue = twoDecimalForm.format(bytesAvailable).concat(" Bytes");
		}
		return returnValue;
	}

	/**
	 * Checks each permission name for the caller or this app and stores "Granted" or "Denied"
	 * under a short key. The key comes from the first substring the name contains, e.g.
	 * "android.permission.CAMERA" gives "Camera". Names matching none are skipped, a repeated name
	 * overwrites its key, and no arguments give "{}".
	 */
	public static String hasPermissions(Context context, String... permissions) {
		JSONObject jso = new JSONObject();
		for (String permission : permissions) {
			int res = context.checkCallingOrSelfPermission(permission);
			if (res == PackageManager.PERMISSION_GRANTED) {
				try {
					if(permission.contains("ACCESS_WIFI_STATE")){
						jso.put("WiFi", "Granted");
				    }else if(permission.contains("INTERNET")){
				    	jso.put("Internet", "Granted");
					}else if(permission.contains("ACCESS_COARSE_LOCATION")){
						jso.put("coarseLocation", "Granted");
					}else if(permission.contains("ACCESS_FINE_LOCATION")){
						jso.put("fineLocation", "Granted");
					}else if(permission.contains("CAMERA")){
						jso.put("Camera", "Granted");
					}else if(permission.contains("WRITE_EXTERNAL_STORAGE")){
						jso.put("writeSD", "Granted");
					}else if(permission.contains("READ_EXTERNAL_STORAGE")){
						jso.put("readSD", "Granted");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					if(permission.contains("ACCESS_WIFI_STATE")){
						jso.put("WiFi", "Denied");
				    }else if(permission.contains("INTERNET")){
				    	jso.put("Internet", "Denied");
					}else if(permission.contains("ACCESS_COARSE_LOCATION")){
						jso.put("coarseLocation", "Denied");
					}else if(permission.contains("ACCESS_FINE_LOCATION")){
						jso.put("fineLocation", "Denied");
					}else if(permission.contains("CAMERA")){
						jso.put("Camera", "Denied");
					}else if(permission.contains("WRITE_EXTERNAL_STORAGE")){
						jso.put("writeSD", "Denied");
					}else if(permission.contains("READ_EXTERNAL_STORAGE")){
						jso.put("readSD", "Denied");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jso.toString();
	}

}
