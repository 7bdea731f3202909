/*
 * Runs the form job flow with Constants.XML set, so jobs are kept in the jobs file under the app's
 * folder, and checks that file's text directly through read. One saved store-in and one sent job
 * are created. The test then follows posting, deletion by deleteLogs, the eight hour store-in
 * reminder and recovery of a broken jobs file from its copy. Constants.XML is static, so xmlOff
 * clears it after the test to keep other test classes on the table.
 */
package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** With the XML setting on, jobs live in the XML jobs file under the app's folder, with its copy. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsXmlTest {

	@After
	public void xmlOff() {
		Constants.XML = false;
	}

	@Test
	public void jobsAreKeptPostedAndDeletedInTheJobsFileAndAStoreInLeftThereIsRemindedOf() throws Exception {
		// Set before AppHost.start so startup already sees it.
		Constants.XML = true;
		ApplicateProject activity = AppHost.start();
		AppHost.startRequestedServices();
		String folder = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/";
		File jobs = new File(folder + Constants.APPJOBS_FILE_NAME);
		String today = Utils.currentTimeInReadFormat().split(" ")[0];
		for (String upChoice : new String[] { "Save", "Send" }) {
			Thread.sleep(2); // a new job's id is the time in milliseconds
			AppHost.exec(activity, "GCMPlugin", "saveInventoryXML", "{\"objects\":[{\"data\":{\"order\":{\"choice\":\"" + upChoice + "\"}}}]}",
					FormJobsTest.FORMS_URL, "SimpleUpload", "null", today, false, today, upChoice, "null", "rep1", upChoice.equals("Save") ? "timeSpentInStore" : "xmlSend",
					"serializeData", "N/A", "N/A");
		}
		// Waits until the Send job is submitted and released.
		assertTrue(AppHost.waitFor(() -> jobs.exists() && read(jobs).contains("<status>submitted</status>") && read(jobs).contains("<isEngaged>N</isEngaged>")));
		String xml = read(jobs);
		// Splitting on the opening tag gives one piece more than there are entries, hence the
		// minus one: both jobs are in the file.
		assertEquals(2, xml.split("<MultiUpload>").length - 1);
		assertTrue(xml.contains("<status>Pending</status>"));
		assertTrue(new File(folder + Constants.APPJOBS_COPY_FILE).exists());

		// Picks the reqid of the entry whose uploadChoice is Send; the tempered group stops the
		// match from crossing into the next entry.
		String sent = xml.replaceAll("(?s).*<reqid>(\\d+)</reqid>(?:(?!</MultiUpload>).)*<uploadChoice>Send</uploadChoice>.*", "$1");
		AppHost.exec(activity, "GCMPlugin", "deleteLogs", "", new JSONArray().put(sent).toString());
		// The file shrinks to one entry once the sent job is deleted.
		assertTrue(AppHost.waitFor(() -> read(jobs).split("<MultiUpload>").length - 1 == 1));
		assertTrue(read(jobs).contains("<uploadChoice>Save</uploadChoice>"));

		// the saved store-in, appended with its date, is nine hours old when the reminder looks
		assertTrue(read(jobs).contains("<dateToCheck>" + today + "</dateToCheck>"));
		// Rewrites every dateInMilli to nine hours ago; only the saved store-in is left at this
		// point.
		Files.write(jobs.toPath(), read(jobs).replaceAll("<dateInMilli>\\d+</dateInMilli>",
				"<dateInMilli>" + (System.currentTimeMillis() - 9 * DownloadService.ONE_HOUR) + "</dateInMilli>").getBytes("UTF-8"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("Your Store-In have been more than 8 hours. Please Store-Out now!")));

		// a jobs file that no longer parses is restored from its copy by the next upload round
		Files.write(jobs.toPath(), "<CloudComplaintsData><MultiUpload>".getBytes("UTF-8"));
		// An upload round within 71 seconds of looper time is expected to bring the Save entry
		// back from the copy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(71));
		assertTrue(AppHost.waitFor(() -> jobs.exists() && read(jobs).contains("<uploadChoice>Save</uploadChoice>")));
	}

	/**
	 * Reads the whole file as UTF-8 on each call, so polling sees the latest content.
	 */
	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
