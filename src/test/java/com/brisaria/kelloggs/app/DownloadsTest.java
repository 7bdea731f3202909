/*
 * Drives the app's download and file actions through AppHost.exec on GCMPlugin, the way the page
 * calls them, and checks the results on disk and in the database. startApp starts the app and
 * creates a downloads folder under Robolectric's external storage before each test. The download
 * tests also start the requested services so the background work can run. They then poll with
 * AppHost.waitFor until DownloadService.downloadHistory is empty, the point they treat as every
 * queued download having finished. The file-action test works in the app's own files folder, whose
 * path it builds from Constants.
 */
package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.brisaria.kelloggs.db.Database;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Background downloads from the backend stand-in, and the page's file actions. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	/**
	 * Base URL the images are requested from; each test appends a file name such as chocos.png.
	 */
	static final String IMAGES = "https://backend.example/images/";
	/**
	 * Byte length chocos.png has once fetched again; it is passed as the expected size and checked
	 * against the rewritten file.
	 */
	static final long CHOCOS_SIZE = 180;
	ApplicateProject activity;
	File dir;

	@Before
	public void startApp() throws Exception {
		activity = AppHost.start();
		// Shared folder the download tests write into; mkdirs answers false when it already
		// exists, and only its existence matters here.
		dir = new File(Environment.getExternalStorageDirectory(), "downloads");
		dir.mkdirs();
	}

	@Test
	public void corruptedImageIsFetchedAgainUnlessItHasTheExpectedSize() throws Exception {
		// Runs the services the app asked to start, so the download work queued by the calls below
		// can proceed.
		AppHost.startRequestedServices();
		File broken = new File(dir, "chocos.png");
		// Three bytes, far below CHOCOS_SIZE, so this file does not have the expected size.
		Files.write(broken.toPath(), "bad".getBytes());
		File whole = new File(dir, "muesli.png");
		// 180 zero bytes match the size passed for it below, so the file is expected to stay; its
		// first byte still being 0 shows it was not rewritten.
		Files.write(whole.toPath(), new byte[180]);
		// The expected size goes in as text, here with a ".0" suffix, while the call below passes
		// a plain integer.
		AppHost.exec(activity, "GCMPlugin", "removeCorruptedImage", IMAGES + "chocos.png", "chocos.png", broken.getPath(), CHOCOS_SIZE + ".0");
		AppHost.exec(activity, "GCMPlugin", "removeCorruptedImage", IMAGES + "muesli.png", "muesli.png", whole.getPath(), "180");
		// Passes only once the short file has been replaced by the full 180 bytes and no download
		// is left in the history.
		assertTrue(AppHost.waitFor(() -> broken.length() == CHOCOS_SIZE && DownloadService.downloadHistory.isEmpty()));
		assertEquals(0, Files.readAllBytes(whole.toPath())[0]);
	}

	@Test
	public void backgroundImageDownloadFillsMissingFilesAndWritesTheirPaths() throws Exception {
		AppHost.startRequestedServices();
		// Column names pair with the "Image" and "Thumb" entries of downloadImgConfig below as
		// fileName, blobKey and filePath per kind.
		Database.createNewTables("CREATE TABLE IF NOT EXISTS shelfImages(code TEXT, fileNameImage TEXT, blobKeyImage TEXT, filePathImage TEXT,"
				+ " fileNameThumb TEXT, blobKeyThumb TEXT, filePathThumb TEXT)", false, "", "shelfImages", "");
		JSONArray rows = new JSONArray();
		// "gone" is missing on the backend, so its download fails
		for (String name : new String[] { "gone", "chocos", "cornflakes", "offer" }) {
			// Each row starts with an empty filePathImage, the value the later count and path
			// checks read as not yet written.
			rows.put(new JSONObject().put("code", name).put("fileNameImage", name + ".png").put("blobKeyImage", IMAGES + name + ".png").put("filePathImage", ""));
		}
		Database.insert("shelfImages", rows);
		// offer.png exists beforehand; its path is still expected to be written, while its content
		// stays "already here", so it is not fetched again.
		Files.write(new File(dir, "offer.png").toPath(), "already here".getBytes());
		String location = dir.getPath() + "/";
		JSONObject args = new JSONObject().put("dirName", "file://" + location)
				.put("downloadImgConfig", new JSONObject().put("shelfImages", new JSONArray().put("Image").put("Thumb")))
				.put("filterCond", " AND code != 'cornflakes'");
		assertEquals("SUCCESS", AppHost.exec(activity, "GCMPlugin", "DOWNLOAD_IMAGE_IN_BACKGROUND", args).message());

		// Of the four rows only chocos and offer end with a path: gone fails on the backend and
		// cornflakes is filtered out.
		assertTrue(AppHost.waitFor(() -> Database.getCount("shelfImages", "WHERE filePathImage != ''") == 2 && DownloadService.downloadHistory.isEmpty()));
		assertEquals(location + "chocos.png", path("chocos"));
		assertEquals(CHOCOS_SIZE, new File(dir, "chocos.png").length());
		assertEquals(location + "offer.png", path("offer"));
		assertEquals("already here", new String(Files.readAllBytes(new File(dir, "offer.png").toPath())));
		assertEquals("", path("cornflakes"));
		assertEquals("", path("gone"));
		// A failed download leaves no partial file behind.
		assertFalse(new File(dir, "gone.png").exists());
	}

	/**
	 * Reads filePathImage of the first row with the given code; the code is pasted into the SQL
	 * text, so it must not hold a quote.
	 */
	static String path(String code) throws Exception {
		return Database.readRecords("shelfImages", "WHERE code = '" + code + "'").getJSONObject(0).getString("filePathImage");
	}

	@Test
	public void fileActionsMeasureFindAndDeleteFiles() throws Exception {
		// The app's files folder under external storage, built the way getFilePath is expected to
		// answer it, with a trailing slash.
		String appFolder = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/";
		assertEquals(appFolder, AppHost.exec(activity, "GCMPlugin", "getFilePath").message());
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/", AppHost.exec(activity, "GCMPlugin", "getNotfFilePath").message());

		new File(appFolder).mkdirs();
		File report = new File(appFolder, "report.txt");
		Files.write(report.toPath(), "12345".getBytes());
		assertEquals("5", AppHost.exec(activity, "GCMPlugin", "size", "file://" + report.getPath()).message());
		// A missing file answers "0" rather than an error.
		assertEquals("0", AppHost.exec(activity, "GCMPlugin", "size", appFolder + "missing.txt").message());
		assertEquals("true", AppHost.exec(activity, "GCMPlugin", "checkFilePathExistOrNot", "file://" + report.getPath()).message());
		assertEquals("false", AppHost.exec(activity, "GCMPlugin", "checkFilePathExistOrNot", appFolder + "missing.txt").message());
		JSONObject ongoing = new JSONObject(AppHost.exec(activity, "GCMPlugin", "checkongoingdownload", new JSONObject().put("path", "file://" + report.getPath()).toString()).message());
		assertEquals(5, ongoing.getLong("currSize"));
		assertEquals(report.getPath(), ongoing.getString("path"));

		// deleteFile takes bare names inside the app folder; the missing name in the list must not
		// stop report.txt being deleted.
		AppHost.exec(activity, "GCMPlugin", "deleteFile", new JSONArray().put("report.txt").put("missing.txt"));
		assertFalse(report.exists());

		File a = new File(dir, "a.txt"), b = new File(dir, "b.txt");
		Files.write(a.toPath(), "a".getBytes());
		Files.write(b.toPath(), "b".getBytes());
		assertEquals("success", AppHost.exec(activity, "GCMPlugin", "autoDeleteFiles", new JSONArray().put("file://" + a.getPath()).put(b.getPath())).message());
		assertFalse(a.exists() || b.exists());

		File notification = new File(Environment.getExternalStorageDirectory(), "Kelloggs/images/offer.png");
		notification.getParentFile().mkdirs();
		Files.write(notification.toPath(), "img".getBytes());
		// Arguments are sub-folder, file name and top folder, naming Kelloggs/images/offer.png
		// under external storage.
		AppHost.exec(activity, "GCMPlugin", "deleteNotificationFile", "images", "offer.png", "Kelloggs");
		assertFalse(notification.exists());
	}
}
