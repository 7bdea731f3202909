/*
 * Queues downloads through the plugin before the services run, then lets the download service
 * empty the queue. The second request for prices.csv is not queued again, so queuesize reads 2.
 * check answers "true" for the URL once the file has been written.
 */
package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads asked for before the downloader runs: each file is queued once, and check and queuesize follow them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

	@Test
	public void downloadQueuesEachFileOnceAndCheckTellsWhenItIsDone() throws Exception {
		ApplicateProject activity = AppHost.start();
		File dir = new File(Environment.getExternalStorageDirectory(), "downloads");
		String url = "https://backend.example/docs/price-list.csv";
		String target = "file://" + dir.getPath();
		// The answer is the target and the file name joined with no separator added.
		assertEquals(target + "prices.csv", AppHost.exec(activity, "GCMPlugin", "download", "prices.csv", url, target).message());
		AppHost.exec(activity, "GCMPlugin", "download", "prices.csv", url, target);
		AppHost.exec(activity, "GCMPlugin", "download", "chocos.png", DownloadsTest.IMAGES + "chocos.png", target);
		assertEquals("2", AppHost.exec(activity, "GCMPlugin", "queuesize").message());
		assertEquals("false", AppHost.exec(activity, "GCMPlugin", "check", url).message());

		AppHost.startRequestedServices();
		// waitFor polls both actions until the URL is marked done and the queue is empty.
		assertTrue(AppHost.waitFor(() -> "true".equals(AppHost.exec(activity, "GCMPlugin", "check", url).message())
				&& "0".equals(AppHost.exec(activity, "GCMPlugin", "queuesize").message())));
		assertTrue(new String(Files.readAllBytes(new File(dir, "prices.csv").toPath())).startsWith("Product,Price"));
		assertEquals(DownloadsTest.CHOCOS_SIZE, new File(dir, "chocos.png").length());
	}

}
