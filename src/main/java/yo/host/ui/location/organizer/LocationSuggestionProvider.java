/*
 * Supplies search suggestions to the Android search framework by querying a remote location server
 * and turning its JSON array into a seven-column MatrixCursor. Each query lazily picks up the
 * server URL and language, skips very short input, checks the internet lock and network state, and
 * fetches with short OkHttp timeouts. Successful results become one row per location with the full
 * JSON record as intent data. On failure or an empty result a single status row is returned
 * instead, except on TV authorities, which get an empty cursor. The other ContentProvider
 * operations do nothing.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import yo.host.App;
import app.core.AppLog;
import app.json.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.weather.service.data.server.YoServer;

import rs.lib.mp.DebugConfig;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.RsLocale;
import rs.lib.mp.network.InternetLock;
import rs.lib.util.StringUtil;

import yo.app.R;
import yo.lib.model.server.LocationServer;

public class LocationSuggestionProvider extends ContentProvider {
	/**
	 * Both fields are filled on the first query; while the server URL is still null, later queries
	 * keep retrying the lookup.
	 */
	private String myServerUrl;
	private String myLanguage;

	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		while (true) {
			int byteCount = in.read(buffer);
			if (byteCount == -1) {
				break;
			}
			out.write(buffer, 0, byteCount);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		AppLog.log("LocationSuggestionProvider.query()");
		if (myServerUrl == null) {
			myServerUrl = YoServer.locationServerUrl;
			myLanguage = RsLocale.getLanguage(RsLocale.getLocale());
		}
		// Every row added below must supply values in exactly this column order: id, title,
		// subtitle, intent data, icon, card image, content type.
		String columns[] = new String[] {
		BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
				SearchManager.SUGGEST_COLUMN_INTENT_DATA, SearchManager.SUGGEST_COLUMN_ICON_1,
				SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, SearchManager.SUGGEST_COLUMN_CONTENT_TYPE };
		MatrixCursor cursor = new MatrixCursor(columns);
		// When the framework queries with no typed text, the last segment is the bare query path
		// itself, so it is mapped to an empty search.
		String locationName = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
		if (SearchManager.SUGGEST_URI_PATH_QUERY.equals(locationName)) {
			locationName = "";
		}
		
		// An authority containing ".tv" selects TV mode, which only changes how failures and empty
		// results are reported.
		boolean tv = uri.getAuthority().indexOf(".tv") != -1;

		try {
			URLEncoder.encode(locationName, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			AppLog.logException(e);
			return null;
		}
		if (myServerUrl == null) {
			AppLog.logWarning("serverUrl is null");
			return null;
		}
		boolean noIdeographs = !StringUtil.hasIdeographs(locationName);
		// Input of two characters or fewer returns an empty cursor without any request, e.g. "pa",
		// but a single ideographic character is still searched.
		if (noIdeographs && locationName.length() <= 2) {
			return cursor;
		}
		// Asks for at most 20 results in "full_search" mode.
		String urlString = LocationServer.geti().composeLocationSearchUrl(myServerUrl, locationName, myLanguage, 20,
				"full_search");
		InputStream in = null;
		ByteArrayOutputStream out = null;
		Exception error = null;
		JSONArray data = null;
		boolean isNetworkAvailable = false;
		try {
			// The lock is checked before network state, so a locked query leaves
			// isNetworkAvailable false and the status row later reads "Network not available".
			boolean isInternetAccessLocked = InternetLock.isLocked();
			if (isInternetAccessLocked) {
				error = new RsError("internetAccessLocked", "No connection");
				((RsError) error).setDetails("InternetAccessLock");
			}
			if (error != null)
				throw error;
			isNetworkAvailable = App.getInstance().isNetworkAvailable();
			if (!isNetworkAvailable) {
				throw new RsError("noConnection", "No connection");
			}

			AppLog.log("LocationSuggestionProvider.query(): urlString=" + urlString);
			OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
			// Short timeouts of 2 s to connect and 5 s to read or write keep suggestion lookups
			// from stalling the search UI.
			httpClientBuilder.connectTimeout(2, TimeUnit.SECONDS);
			httpClientBuilder.readTimeout(5, TimeUnit.SECONDS);
			httpClientBuilder.writeTimeout(5, TimeUnit.SECONDS);
			OkHttpClient httpClient = httpClientBuilder.build();
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(urlString);
			Response response = httpClient.newCall(requestBuilder.build()).execute();
			if (response == null) {
				AppLog.log("LocationSuggestionProvider.query(): response null!");
				throw new Exception("response null!");
			}

			AppLog.log(String.format("LocationSuggestionProvider.query(): response code=%d, success=%b", response.code(),
					response.isSuccessful()));
			if (!response.isSuccessful()) {
				throw new RsError("httpError", "Http error " + response.code());
			}
			in = new BufferedInputStream(response.body().byteStream());
			out = new ByteArrayOutputStream();
			copy(in, out);

			// The whole body is buffered before decoding, so it is parsed as UTF-8 in one piece.
			byte[] body = out.toByteArray();
			AppLog.log(String.format("LocationSuggestionProvider.query(): response bytes read %d", body.length));

			String jsonString = new String(body, "UTF-8");
			data = new JSONArray(jsonString);
		}
		catch (RsError e) {
			error = e;
		}
		catch (RuntimeException e) {
			throw e;
		}
		catch (Exception e) {
			error = e;
		}
		finally {
			// Streams are closed whether or not the request succeeded; a close failure is only
			// printed.
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// When error is null the try block ran to its end, so data is set here.
		if (error == null && data.length() != 0) {
			int n = data.length();
			for (int i = 0; i < n; i++) {
				try {
					// The geoname id becomes the row _ID and the whole JSON object becomes the
					// intent data, so the selection handler receives the complete record.
					JSONObject item = (JSONObject) data.get(i);
					String locationId = item.getString("geoname_id");
					String name = item.getString("name");

					if (DebugConfig.debug) {
						name += " \"" + locationId + "\"";
					}

					String address = "";
					String value = item.getString("value");
					// The subtitle is everything after the first ", " in value, e.g. "Paris,
					// Ile-de-France, France" gives "Ile-de-France, France"; with no separator it
					// stays empty.
					int comaIndex = value.indexOf(", ");
					if (comaIndex != -1) {
						address = value.substring(comaIndex+2);
					}
					cursor.addRow(new Object[] { locationId, name, address, JsonUtil.toStr(item), R.drawable.ic_empty, R.drawable.ic_yowindow_card, "application/mime" });
				}
				catch (JSONException e) {
					AppLog.logException(e);
					break;
				}
			}
		}
		else if (tv) {
			// The TV version gets no status rows
			return cursor;
		}
		else if (error != null) {
			// Status rows use id "0" and intent data "error" so they can be told apart from real
			// locations.
			String status = RsLocale.get("Network error");
			if (!isNetworkAvailable) {
				status = RsLocale.get("Network not available");
			}
			cursor.addRow(new Object[] { "0", status, "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime" });
		}
		else {
			// Reached with no error and an empty array, so the typed text is echoed in the
			// message.
			cursor.addRow(new Object[] { "0", RsLocale.format("Nothing was found for \"{0}\"", locationName), "", "error", R.drawable.ic_action_about, R.drawable.ic_yowindow_card, "application/mime" });
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
