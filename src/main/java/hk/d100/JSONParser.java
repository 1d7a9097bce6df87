/*
 * Loads JSON text either by POSTing to a URL or by opening a raw Android resource, reads the whole
 * stream as UTF-8 lines, and parses it as a JSONObject or a JSONArray. Both methods first clear
 * the shared static errorOccured flag and set it when fetching or reading throws, so a caller
 * checks it right after the call; because the flag is static, overlapping calls share one flag. If
 * parsing fails, the text is retried with its first character dropped each round, so leading
 * characters before the JSON are skipped; if no round parses, null is returned.
 */
package hk.d100;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Reflects the last call of either method; the object method sets it only for fetch or read
	 * failures, while the array method also sets it for each failed parse round, so it can stay
	 * true even when a later round parses.
	 */
	public static boolean errorOccured = false;

	public JSONParser() {

	}

	public static JSONObject getJSONFromUrl(String url) {
		errorOccured = false;
		
		InputStream is = null;
		JSONObject jObj = null;
		String json = "";

		Log.e("JSON Parser","The url from which to get json is " + url);
		// Making HTTP request
		try {
			Log.e("JSON Parser","about to make client and post");
			// defaultHttpClient
			HttpParams httpParameters = new BasicHttpParams();
			// The connection timeout is 100000 ms on every SDK level; the socket read timeout is
			// 100000 ms, raised to 150000 ms above SDK 10.
			int timeoutConnection = 100000;
			if (Build.VERSION.SDK_INT > 10) {
				timeoutConnection = 100000;
			}
			int timeoutSocket = 100000;
			if (Build.VERSION.SDK_INT > 10) {
				timeoutSocket = 150000;
			}
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(url);
			Log.e("JSON Parser","I made HttpPost");
			HttpResponse httpResponse = httpClient.execute(httpPost);

			HttpEntity httpEntity = httpResponse.getEntity();
			is = httpEntity.getContent();
			Log.e("JSON Parser","response inputstream obtained");
		} catch (Throwable t) {
			errorOccured = true;
			Log.e("JSON Parser", "Exception occured", t);
			if (PlayersActivity.isSmall()) {
				Log.e(PlayersActivity.isSmall() ? "D100ArchiveChannelTypeFilteringChanges"
						: "D100ArchiveArchiveJSONFetcherLooperJSON",
						"!!!!!!!!!! json is !!!!!!!!!!", t);
			}
		}

		// If the request failed, is is still null and building the reader throws; the catch sets
		// the flag and json stays "", so the parse loop makes one failing attempt and returns
		// null.
		try {
			Log.e("JSON Parser","reader to created");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;

			Log.e("JSON Parser","reading to start");
			while ((line = reader.readLine()) != null) {
				// Each line is re-joined with "\n", so CR/LF endings become LF and a trailing
				// newline is added, which JSON parsing ignores as whitespace.
				sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();
			Log.e("JSON Parser","reading complete");
		} catch (Exception t) {
			errorOccured = true;
			if (PlayersActivity.isSmall() && json != null) {
				Log.e(PlayersActivity.isSmall() ? "D100ArchiveChannelTypeFilteringChanges"
						: "D100ArchiveArchiveJSONFetcherLooper",
						"!!!!!!!!!! json is !!!!!!!!!!", t);
			}
		} finally {
			// Closes the stream when reading threw before the close above.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		boolean success = false;
		do {
			try {
				jObj = new JSONObject(json);
				success = true;
				if (jObj != null) {
					if (D100Application.DEBUG_MODE) {
						Log.e("JSON",
								"The json is\n " + jObj.toString(2));
					}
				}
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data ", e);
			}
			// Drops one leading character per round; for x{"a":1} the first round fails, the text
			// becomes {"a":1} and the second round parses. A one-character text is not shortened,
			// and the loop condition then ends the loop.
			if(json.length() > 1)
			{
				json = json.substring(1);
			}
		} while (!success && PlayersActivity.isNotEmptyOrNull(json) && json.length() > 1);

		return jObj;
	}

	public static JSONArray getJSONArrayFromResource(Context ctx, int resource) {
		errorOccured = false;
		
		InputStream is = null;
		JSONArray jObj = null;
		String json = "";

		Log.e("JSON Parser","The url from which to get json is " + resource);
		try {
			is = ctx.getResources().openRawResource(
					resource);
		} catch (Throwable t) {
			errorOccured = true;
			Log.e("JSON Parser", "Exception occured", t);
			if (PlayersActivity.isSmall()) {
				Log.e(PlayersActivity.isSmall() ? "D100ArchiveChannelTypeFilteringChanges"
						: "D100ArchiveArchiveJSONFetcherLooperJSON",
						"!!!!!!!!!! json is !!!!!!!!!!", t);
			}
		}

		try {
			Log.e("JSON Parser","reader to created");
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;

			Log.e("JSON Parser","reading to start");
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			json = sb.toString();
			Log.e("JSON Parser","reading complete");
		} catch (Throwable t) {
			errorOccured = true;
			Log.e("AndroidJSONParser", "Exception occured", t);
			if (PlayersActivity.isSmall()) {
				Log.e(PlayersActivity.isSmall() ? "D100ArchiveChannelTypeFilteringChanges"
						: "D100ArchiveArchiveJSONFetcherLooperJSON",
						"!!!!!!!!!! json is !!!!!!!!!!", t);
			}
		}
		boolean success = false;
		do {
			try {
				jObj = new JSONArray(json);
				success = true;
				if (jObj != null) {
					if (D100Application.DEBUG_MODE) {
						Log.e("JSON",
								"The json is\n " + jObj.toString(2));
					}
				}
			} catch (Throwable e) {
				errorOccured = true;
				Log.e("AndroidJSONParser", "Exception occured", e);
				if (PlayersActivity.isSmall()) {
					Log.e(PlayersActivity.isSmall() ? "D100ArchiveChannelTypeFilteringChanges"
							: "D100ArchiveArchiveJSONFetcherLooperJSON",
							"!!!!!!!!!! json is !!!!!!!!!!", e);
				}
			}
			if(json.length() > 1)
			{
				json = json.substring(1);
			}
			
		} while (!success && PlayersActivity.isNotEmptyOrNull(json) && json.length() > 1);

		return jObj;
	}
}
