package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With the XML setting on, jobs live in the XML jobs file under the app's folder, with its copy. */
@RunWith(RobolectricTestRunner.class)
public class FormJobsXmlTest {

	@After
	public void xmlOff() {
		Constants.XML = false;
	}

	@Test
	public void jobsAreKeptPostedAndDeletedInTheJobsFile() throws Exception {
		Constants.XML = true;
		ApplicateProject activity = AppHost.start();
		AppHost.startRequestedServices();
		String folder = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + Constants.PACKAGE_NAME + "/" + Constants.Files_Folder_Name + "/";
		File jobs = new File(folder + Constants.APPJOBS_FILE_NAME);
		String today = Utils.currentTimeInReadFormat().split(" ")[0];
		for (String upChoice : new String[] { "Save", "Send" }) {
			Thread.sleep(2); // a new job's id is the time in milliseconds
			AppHost.exec(activity, "GCMPlugin", "saveInventoryXML", "{\"objects\":[{\"data\":{\"order\":{\"choice\":\"" + upChoice + "\"}}}]}",
					FormJobsTest.FORMS_URL, "SimpleUpload", "null", today, false, today, upChoice, "null", "rep1", "xml" + upChoice,
					"serializeData", "N/A", "N/A");
		}
		assertTrue(AppHost.waitFor(() -> jobs.exists() && read(jobs).contains("<status>submitted</status>") && read(jobs).contains("<isEngaged>N</isEngaged>")));
		String xml = read(jobs);
		assertEquals(2, xml.split("<MultiUpload>").length - 1);
		assertTrue(xml.contains("<status>Pending</status>"));
		assertTrue(new File(folder + Constants.APPJOBS_COPY_FILE).exists());

		String sent = xml.replaceAll("(?s).*<reqid>(\\d+)</reqid>(?:(?!</MultiUpload>).)*<uploadChoice>Send</uploadChoice>.*", "$1");
		AppHost.exec(activity, "GCMPlugin", "deleteLogs", "", new JSONArray().put(sent).toString());
		assertTrue(AppHost.waitFor(() -> read(jobs).split("<MultiUpload>").length - 1 == 1));
		assertTrue(read(jobs).contains("<uploadChoice>Save</uploadChoice>"));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
