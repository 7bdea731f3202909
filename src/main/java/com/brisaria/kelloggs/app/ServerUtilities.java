package com.brisaria.kelloggs.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app's calls to its backend: plain GETs, form posts in the background, and the upload of a
 * saved job (its details, and for a multipart job its files) to the job's targetUrl.
 */
public class ServerUtilities {

	static Logger log = LoggerFactory.getLogger(ServerUtilities.class);
	private static final int TIMEOUT = 60 * 1000;

	public static InputStream commonGET(String url) throws IOException {
		HttpURLConnection connection = open(url);
		// Any code other than 200, even another 2xx, answers null; callers must check before
		// reading.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			log.error("GET " + url + " answered " + connection.getResponseCode());
			connection.disconnect();
			return null;
		}
		// The caller must close this stream; the connection is not disconnected here.
		return connection.getInputStream();
	}

	/** Sends the push registration id of this device to the backend, in the background. */
	public static void runAsync(String registrationId) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", registrationId);
		// USER_ID and APP_VERSION are read now, at call time, so they must be set first or "" is
		// sent.
		params.put("user", CommonUtilities.USER_ID);
		params.put("appVersion", CommonUtilities.APP_VERSION);
		runAsync(Constants.SERVER_URL + "index?action=registerDevice", params);
	}

	/** Posts params as a form to url, in the background. */
	public static void runAsync(final String url, final Map<String, String> params) throws IOException {
		runAsync(new ExecuteWithAsync() {
			@Override
			public void goAsync(Object... args) {
				try {
					post(url, params);
				} catch (IOException e) {
					// Failures are only logged; the caller has already returned and learns nothing
					// of them.
					log.error("Post to " + url + " failed: " + e.getMessage());
				}
			}
		});
	}

	public static void runAsync(final ExecuteWithAsync task) {
		Needle.onBackgroundThread().execute(new Runnable() {
			@Override
			public void run() {
				task.goAsync();
			}
		});
	}

	/** Posts a saved job's details to its targetUrl and answers the backend's reqID, status, reason, blobUpload and blobUrls. */
	public static JSONObject immediateSimplePost(JSONObject job) throws IOException, JSONException {
		Map<String, String> params = new HashMap<String, String>();
		params.put("reqID", job.getString("postReqID"));
		params.put("data", job.getString("details"));
		// The answer must be a JSON object; any other text throws JSONException.
		return new JSONObject(post(job.getString("targetUrl"), params));
	}

	/** Like immediateSimplePost, as a multipart form that also carries the files named in imageURIAttribute. */
	public static JSONObject immediateMultiPartPost(JSONObject job) throws IOException, JSONException {
		// Every part and the closing line reuse this boundary, so it must stay the same for the
		// whole request.
		String boundary = "----KelloggsBoundary" + System.currentTimeMillis();
		HttpURLConnection connection = open(job.getString("targetUrl"));
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = connection.getOutputStream();
		try {
			writePart(out, boundary, "reqID", null, job.getString("postReqID").getBytes("UTF-8"));
			writePart(out, boundary, "data", null, job.getString("details").getBytes("UTF-8"));
			for (String path : filesOf(job.optString("imageURIAttribute"))) {
				File file = new File(path);
				// A listed file that is gone is skipped and logged; the job is still posted
				// without it.
				if (file.isFile()) {
					// Each file is read fully into memory before it is written.
					writePart(out, boundary, "file", file.getName(), readAll(new FileInputStream(file)));
				} else {
					log.error("File to upload is missing: " + path);
				}
			}
			// Ends the body: the final boundary carries a trailing "--", as multipart/form-data
			// requires.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} finally {
			Utils.closeTheResorceStream(out);
		}
		return new JSONObject(answer(connection));
	}

	/** Background upload of a pending simple job, with the same post and status updates as an immediate one. */
	public static void processSimpleInventoryModel(DataInventoryXML.DataInventoryModel dim) throws JSONException {
		postPendingJob(dim, "SimpleUpload");
	}

	/** Background upload of a pending multipart job, with the same post and status updates as an immediate one. */
	public static void processDataInventoryModel(DataInventoryXML.DataInventoryModel dim) throws JSONException {
		postPendingJob(dim, "MultiUpload");
	}

	private static void postPendingJob(DataInventoryXML.DataInventoryModel dim, String postType) throws JSONException {
		// The job is engaged while it is posted, so the next round leaves it alone; the helper releases it.
		JobsQueue.addJob(attributeChange(dim.getReqid(), "isEngaged", "Y"));
		JobsQueue.addJob(attributeChange(dim.getReqid(), "engagedAt", "" + System.currentTimeMillis()));
		JSONObject job = new JSONObject();
		job.put("details", dim.getData());
		job.put("targetUrl", dim.getTargetUrl());
		job.put("imageURIAttribute", dim.getImageURIAttribute());
		job.put("postReqID", dim.getReqid());
		new ImmediatePostHelper().postAsync(job, postType, dim.getReqid());
	}

	private static JSONObject attributeChange(String reqID, String attribute, String value) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("methodName", "changeAttributeValue");
		json.put("reqID", reqID);
		json.put("attributeName", attribute);
		json.put("attributeValue", value);
		return json;
	}

	/** The paths in imageURIAttribute: a JSON array or a comma-separated list, "file://" prefixes dropped. */
	private static List<String> filesOf(String attribute) {
		List<String> paths = new ArrayList<String>();
		if (attribute == null) {
			return paths;
		}
		String[] items;
		try {
			JSONArray array = new JSONArray(attribute);
			items = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				items[i] = array.getString(i);
			}
		} catch (JSONException e) {
			items = attribute.split(",");
		}
		for (String item : items) {
			String path = item.trim().replace("file://", "");
			// Blank, "null" and "N/A" entries are skipped, so an attribute of "N/A" uploads no
			// files.
			if (!path.isEmpty() && !path.equals("null") && !path.equals("N/A")) {
				paths.add(path);
			}
		}
		return paths;
	}

	private static String post(String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Pairs are joined with & and each key and value is URL-encoded, so regId "a b"
			// becomes regId=a+b; a null value is sent as the text "null".
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		HttpURLConnection connection = open(url);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body.toString().getBytes("UTF-8"));
		} finally {
			Utils.closeTheResorceStream(out);
		}
		return answer(connection);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Both the connect and the read wait end after 60 s with an IOException.
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}

	private static String answer(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		// Only 400 and above throw; any code under 400 is read as a normal body.
		if (code >= 400) {
			connection.disconnect();
			throw new IOException("Server answered " + code + " for " + connection.getURL());
		}
		return new String(readAll(connection.getInputStream()), "UTF-8");
	}

	private static void writePart(OutputStream out, String boundary, String name, String fileName, byte[] content) throws IOException {
		// With a fileName the part is a file of type application/octet-stream; without one it is a
		// plain field.
		String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
				+ (fileName != null ? "; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream" : "")
				+ "\r\n\r\n";
		out.write(head.getBytes("UTF-8"));
		out.write(content);
		out.write("\r\n".getBytes("UTF-8"));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		// Closes the stream even on failure, so callers hand it over and never close it
		// themselves.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return bytes.toByteArray();
		} finally {
			Utils.closeTheResorceStream(in);
		}
	}
}
