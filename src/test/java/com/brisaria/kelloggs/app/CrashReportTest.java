/*
 * Starts the app, sets a user name through the plugin, and sends a silent exception through ACRA.
 * It then waits for a JSON report with the exception's message to appear under the backend's
 * received/crashes folder and checks its fields. The shadow replaces ACRA's
 * ReflectionCollector.collectConstants for this test class only, and org.acra is instrumented so
 * that the shadow takes effect.
 */
package com.brisaria.kelloggs.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A crash report, set up by ApplicateApp, reaches the backend stand-in with the listed fields and the user's name. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.acra", shadows = CrashReportTest.StaticConstantsOnly.class)
public class CrashReportTest {

	/**
	 * Robolectric gives android.os.Build an instance field, which ACRA's collector of a class's
	 * constants can't read; this one reads the static fields only, as on a device.
	 */
	@Implements(className = "org.acra.collector.ReflectionCollector", isInAndroidSdk = false)
	public static class StaticConstantsOnly {
		@Implementation
		public static String collectConstants(Class<?> someClass, String prefix) {
			// getFields returns only public fields, inherited ones included; each static one
			// becomes a line, "prefix.NAME=value", or "NAME=value" when prefix is empty, which is
			// the form the BUILD check relies on.
			StringBuilder result = new StringBuilder();
			for (Field field : someClass.getFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					try {
						result.append(prefix.isEmpty() ? "" : prefix + ".").append(field.getName()).append('=').append(field.get(null)).append('\n');
					} catch (IllegalAccessException e) {
						// An unreadable field is written as N/A and gets no prefix.
						result.append(field.getName()).append("=N/A\n");
					}
				}
			}
			return result.toString();
		}
	}

	@Test
	public void crashReportCarriesItsFieldsAndTheUserName() throws Exception {
		ApplicateProject activity = AppHost.start();
		AppHost.exec(activity, "GCMPlugin", "userNameInCrashReport", "rep1");
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("order screen broke"));

		Path crashes = AppHost.BACKEND.resolve("received/crashes");
		// The report is sent asynchronously, so waitFor polls until a matching file exists.
		assertTrue(AppHost.waitFor(() -> report(crashes) != null));
		JSONObject report = report(crashes);
		assertTrue(report.getString("STACK_TRACE").contains("order screen broke"));
		assertTrue(report.getString("CUSTOM_DATA").contains("userName = rep1"));
		assertEquals(Constants.PACKAGE_NAME, report.getString("PACKAGE_NAME"));
		assertTrue(report.getString("BUILD").contains("MODEL=" + android.os.Build.MODEL));
		for (String field : new String[] { "BRAND", "PHONE_MODEL", "APP_VERSION_NAME", "ANDROID_VERSION", "PACKAGE_NAME", "REPORT_ID", "BUILD",
				"LOGCAT", "DEVICE_FEATURES", "USER_CRASH_DATE", "DEVICE_ID", "TOTAL_MEM_SIZE", "AVAILABLE_MEM_SIZE", "CUSTOM_DATA" }) {
			assertTrue(field, report.has(field));
		}
		// The report holds exactly fifteen keys: the fourteen listed above plus STACK_TRACE, so an
		// extra field or a missing one fails the test.
		assertEquals(15, report.length());
	}

	static JSONObject report(Path crashes) throws Exception {
		// A null result while the folder does not exist yet lets waitFor keep polling.
		if (!Files.isDirectory(crashes)) {
			return null;
		}
		try (Stream<Path> files = Files.list(crashes)) {
			// Other crash files may be present, so each is read and matched on this test's
			// message; optString gives an empty string when STACK_TRACE is absent.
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
