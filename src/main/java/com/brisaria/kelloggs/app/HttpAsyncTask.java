/*
 * Downloads a JSON array in the background and, back on the main thread, merges it into
 * constantTable; network or parse failures only print a stack trace and leave the table as it was.
 */
package com.brisaria.kelloggs.app;

import android.os.AsyncTask;

import com.brisaria.kelloggs.db.Database;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;

/** Fetches the Identifier/value rows that the backend answers at the given URL into constantTable. */
public class HttpAsyncTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... urls) {
		InputStream in = null;
		try {
			in = ServerUtilities.commonGET(urls[0]);
			if (in != null) {
				// The \A delimiter matches only at the start of input, so next() returns the whole
				// body as one token; an empty body yields null.
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				return scanner.hasNext() ? scanner.next() : null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Utils.closeTheResorceStream(in);
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			return;
		}
		try {
			Database.insertOrUpdate("constantTable", new JSONArray(result));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
