/*
 * Tests plugin actions that touch the device. Covered are the camera flow through CameraActivity
 * and the capture intent, device and permission details, network status and signal strength on
 * cell and on wifi, credential encryption, the client settings answer and the app store redirect.
 * Each test first starts the app and its services. Robolectric shadows supply the telephony, wifi,
 * connectivity and package manager state that each action reads, and ProcessMemoryShadow supplies
 * process memory figures for one test.
 */
package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Debug;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** Camera, device facts, network, credentials and settings actions. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	ApplicateProject activity;

	@Before
	public void startApp() {
		activity = AppHost.start();
		AppHost.startRequestedServices();
	}

	/** Runs the camera action, answers the capture with a 1600x1200 picture (or a cancel); returns the capture intent. */
	Intent takePicture(String selfie, int resultCode, AppHost.Callback[] callback) throws Exception {
		// The callback goes back through the array so the caller can read the answer once the
		// capture result has been delivered.
		callback[0] = AppHost.exec(activity, "GCMPlugin", "camera", "photo", selfie);
		Intent start = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), start.getComponent().getClassName());
		// The started intent is replayed into a real CameraActivity, which then asks for
		// ACTION_IMAGE_CAPTURE with an output file.
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, start).setup().get();
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File picture = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Writing a 1600x1200 JPEG to the file named in EXTRA_OUTPUT does the camera app's part
		// before the result is delivered.
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		shadowOf(camera).receiveResult(capture, resultCode, null);
		return capture;
	}

	@Test
	public void cameraAnswersTheCompressedPictureAndAsksForTheFrontCameraInSelfieMode() throws Exception {
		AppHost.Callback[] callback = new AppHost.Callback[1];
		Intent capture = takePicture("true", Activity.RESULT_OK, callback);
		// Selfie mode puts CAMERA_FACING 1 on the capture intent; without selfie mode the extra is
		// absent.
		assertEquals(1, capture.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
		String path = callback[0].message();
		assertTrue(path, new File(path).getName().startsWith("compressed_"));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		// Decoding bounds only reads the size without loading pixels; the compressed copy is half
		// the width of the capture, 1600 down to 800.
		assertEquals(800, bounds.outWidth);

		capture = takePicture("false", Activity.RESULT_OK, callback);
		assertFalse(capture.hasExtra("android.intent.extras.CAMERA_FACING"));
		takePicture("false", Activity.RESULT_CANCELED, callback);
		// A cancelled capture answers "Camera cancelled" in place of a path.
		assertEquals("Camera cancelled", callback[0].message());
	}

	@Test
	public void deviceDetailsReportTheDeviceWithAStableUuid() throws Exception {
		JSONObject first = new JSONObject(AppHost.exec(activity, "GCMPlugin", "getdeviceDetails").message());
		JSONObject second = new JSONObject(AppHost.exec(activity, "GCMPlugin", "getdeviceDetails").message());
		assertEquals(android.os.Build.MODEL, first.getString("model"));
		assertEquals(35, first.getInt("sdkVersion"));
		assertEquals("1.0", first.getString("appVersion"));
		assertEquals("Yes", first.getString("gpsStatus"));
		assertTrue(first.getString("ramMemory").matches("[\\d.]+ (KB|MB|GB|TB)"));
		// 36 characters is the hyphenated text form of a UUID, and the same UUID comes back on
		// each call.
		assertEquals(36, first.getString("UUID").length());
		assertEquals(first.getString("UUID"), second.getString("UUID"));

		// without phone permission the IMEI alone is missing
		shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		JSONObject noPhone = new JSONObject(AppHost.exec(activity, "GCMPlugin", "getdeviceDetails").message());
		shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(true);
		assertEquals("NA", noPhone.getString("IMEI"));
		assertEquals(first.getString("ramMemory"), noPhone.getString("ramMemory"));
		assertEquals(first.getString("UUID"), noPhone.getString("UUID"));

		// A camera permission denied in the shadow application shows up as "Denied" in
		// getdevicePermissionsInfo.
		shadowOf(activity.getApplication()).denyPermissions("android.permission.CAMERA");
		JSONObject permissions = new JSONObject(AppHost.exec(activity, "GCMPlugin", "getdevicePermissionsInfo").message());
		assertEquals("Denied", permissions.getString("Camera"));
		assertEquals("Granted", permissions.getString("fineLocation"));
	}

	@Test
	public void memoryIsShownInTheLargestUnitAboveOne() {
		DeviceDetails details = new DeviceDetails();
		// The unit chosen is the largest in which the value is above 1: 1610612736 is 1.5 times
		// 1024^3, giving "1.5 GB". 1073741824 is exactly 1 GB, which is not above 1, so it shows
		// as "1024 MB", and 1024 likewise stays "1024 Bytes".
		assertEquals("1.5 GB", details.calculateMemory(1610612736L));
		assertEquals("1024 MB", details.calculateMemory(1073741824L));
		assertEquals("2.5 KB", details.calculateMemory(2560L));
		assertEquals("1024 Bytes", details.calculateMemory(1024L));
	}

	/** Robolectric's activity manager has no process memory to report: this one reports empty figures. */
	@Implements(ActivityManager.class)
	public static class ProcessMemoryShadow extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			// One empty MemoryInfo per pid keeps the answer the same length as the request.
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
			}
			return infos;
		}
	}

	@Test
	@Config(shadows = ProcessMemoryShadow.class)
	public void networkActionsAnswerStatusStrengthAndMemory() throws Exception {
		assertEquals("true", AppHost.exec(activity, "GCMPlugin", "checkNetworkStatus").message());
		// A single GSM cell with RSSI -73 is supplied, and the answer is compared with that cell's
		// own getDbm, so the test does not depend on how RSSI maps to dBm.
		shadowOf(activity.getSystemService(android.telephony.TelephonyManager.class)).setAllCellInfo(java.util.Collections.singletonList(
				org.robolectric.shadows.CellInfoGsmBuilder.newBuilder()
						.setCellSignalStrength(org.robolectric.shadows.CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build()).build()));
		String strength = AppHost.exec(activity, "GCMPlugin", "networkStrength").message();
		assertEquals(((android.telephony.CellInfoGsm) activity.getSystemService(android.telephony.TelephonyManager.class).getAllCellInfo().get(0))
				.getCellSignalStrength().getDbm() + "", strength);
		assertTrue(AppHost.exec(activity, "GCMPlugin", "getRamDetails").message().contains("TotalPss"));

		// on wifi the strength is the connection's signal level, out of 100
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// With the active network set to wifi, the strength comes from the wifi connection; the
		// scan result's BSSID matches the connection's, and an RSSI of -50 gives 99.
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setBSSID("02:00:00:00:00:01");
		shadowOf(connection).setRssi(-50);
		shadowOf(wifi).setConnectionInfo(connection);
		ScanResult network = new ScanResult();
		network.BSSID = "02:00:00:00:00:01";
		network.level = -50;
		shadowOf(wifi).setScanResults(java.util.Collections.singletonList(network));
		assertEquals("99", AppHost.exec(activity, "GCMPlugin", "networkStrength").message());

		// With no active network, the status is "false".
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("false", AppHost.exec(activity, "GCMPlugin", "checkNetworkStatus").message());
	}

	@Test
	public void credentialsAreEncryptedWithTheKeyOfTheSettings() throws Exception {
		// The same input gives the same text and a different input gives different text, so the
		// encryption is deterministic.
		String a = AppHost.exec(activity, "GCMPlugin", "getEncryptedData", "rep1:secret").message();
		assertEquals(a, AppHost.exec(activity, "GCMPlugin", "getEncryptedData", "rep1:secret").message());
		String b = AppHost.exec(activity, "GCMPlugin", "getEncryptedData", "rep2:secret").message();
		assertFalse(a.equals(b));
		// The answer decrypts with AES/ECB/PKCS5Padding keyed by the UTF-8 bytes of
		// CRENDENTIAL_ENCRYPKEY, once it is Base64-decoded without line wrapping.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ReadPropertyFile.getProperty("CRENDENTIAL_ENCRYPKEY").getBytes("UTF-8"), "AES"));
		assertEquals("rep1:secret", new String(cipher.doFinal(Base64.decode(a, Base64.NO_WRAP)), "UTF-8"));
	}

	@Test
	public void clientFilesConfigurationAnswersAllSettingsOrAClientsOwn() throws Exception {
		// The text "null" asks for every setting; a client's name gets only that client's
		// settings, and an unknown name gets an empty object.
		JSONObject all = new JSONObject(AppHost.exec(activity, "GCMPlugin", "clientFilesConfiguration", "null").message());
		assertEquals(Constants.PACKAGE_NAME, all.getString("PACKAGE_NAME"));
		assertEquals("RUN", all.getString("RUN_BACKGROUND_DATA_SYNC_JOB"));
		JSONObject client = new JSONObject(AppHost.exec(activity, "GCMPlugin", "clientFilesConfiguration", "Kelloggs").message());
		assertEquals("Kelloggs Field Force", client.getString("APP_TITLE"));
		assertFalse(client.has("PACKAGE_NAME"));
		assertEquals(0, new JSONObject(AppHost.exec(activity, "GCMPlugin", "clientFilesConfiguration", "NoSuchClient").message()).length());
	}

	@Test
	public void appStoreOpensTheStoreOrElseTheWebPage() throws Exception {
		// With no other setup, the market: URI is the one started.
		AppHost.exec(activity, "GCMPlugin", "redirectToAppStore");
		assertEquals(Uri.parse("market://details?id=" + Constants.PACKAGE_NAME), shadowOf(activity.getApplication()).getNextStartedActivity().getData());

		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + Constants.PACKAGE_NAME));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
		// With checkActivities on, an intent that no activity resolves cannot start, so the
		// redirect falls back to the web page, which the registered browser resolves.
		shadowOf(activity.getApplication()).checkActivities(true);
		AppHost.exec(activity, "GCMPlugin", "redirectToAppStore");
		assertEquals(web.getData(), shadowOf(activity.getApplication()).getNextStartedActivity().getData());
	}
}
