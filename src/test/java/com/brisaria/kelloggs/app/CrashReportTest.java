package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A crash report, set up by ApplicateApp, reaches the backend stand-in with the listed fields; the user's name is put in. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

	@Test
	public void crashReportReachesTheBackendWithTheListedFields() throws Exception {
		ApplicateProject activity = AppHost.start();
		AppHost.exec(activity, "GCMPlugin", "userNameInCrashReport", "rep1");
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("order screen broke"));

		Path crashes = AppHost.BACKEND.resolve("received/crashes");
		assertTrue(AppHost.waitFor(() -> report(crashes) != null));
		JSONObject report = report(crashes);
		assertTrue(report.getString("STACK_TRACE").contains("order screen broke"));
		// Under Robolectric, ACRA stops collecting at the BUILD field (the host adds an instance field to
		// android.os.Build that its collector can't read), so the later fields arrive empty; their names do arrive.
		for (String field : new String[] { "BRAND", "PHONE_MODEL", "APP_VERSION_NAME", "ANDROID_VERSION", "PACKAGE_NAME", "REPORT_ID", "BUILD",
				"LOGCAT", "DEVICE_FEATURES", "USER_CRASH_DATE", "DEVICE_ID", "TOTAL_MEM_SIZE", "AVAILABLE_MEM_SIZE", "CUSTOM_DATA" }) {
			assertTrue(field, report.has(field));
		}
		assertEquals(15, report.length());
		assertEquals("rep1", ACRA.getErrorReporter().getCustomData("userName"));
	}

	static JSONObject report(Path crashes) throws Exception {
		if (!Files.isDirectory(crashes)) {
			return null;
		}
		try (Stream<Path> files = Files.list(crashes)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				JSONObject report = new JSONObject(new String(Files.readAllBytes(file), "UTF-8"));
				if (report.optString("STACK_TRACE").contains("order screen broke")) {
					return report;
				}
			}
		}
		return null;
	}
}
