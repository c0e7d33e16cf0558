/*
 * Wraps a Retrofit service for landscape info and like or dislike votes. The constructor builds
 * the service once with a kotlinx Json converter and the shared HTTP client. Each public method
 * runs one call synchronously on the calling thread, logs the status code, and returns the parsed
 * body for a 2xx response. Any other code or any thrown exception makes it return null after
 * logging.
 */
package yo.lib.model.landscape.api.common;

import app.core.AppLog;

import account.user.Identity;

import retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;
import kotlin.Unit;

import okhttp3.MediaType;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import rs.lib.mp.BuildFlags;
import rs.lib.mp.network.HttpClientProvider;
import yo.lib.model.server.LandscapeServer;

import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo;

public final class LandscapeWebClient {
	private final LandscapeWebService webService;

	public LandscapeWebClient() {
		boolean debugEnabled = BuildFlags.debug;
		// Unknown keys are ignored so extra server fields do not fail decoding, and defaults are
		// encoded so request bodies carry every field.
		Json json = JsonKt.Json(Json.Default, builder -> {
			builder.setIgnoreUnknownKeys(true);
			builder.setPrettyPrint(true);
			builder.setEncodeDefaults(true);
			return Unit.INSTANCE;
		});
		MediaType mediaType = MediaType.get("application/json");
		Retrofit.Builder restBuilder = new Retrofit.Builder();
		// A fixed base URL is used when LandscapeServer.apiUrl is null.
		restBuilder.baseUrl(LandscapeServer.apiUrl != null ? LandscapeServer.apiUrl : "https://api.weatherapp.example/api/");
		restBuilder.addConverterFactory(KotlinSerializationConverterFactory.create(json, mediaType));
		restBuilder.client(HttpClientProvider.get());
		Object create = restBuilder.build().create(LandscapeWebService.class);
		this.webService = (LandscapeWebService) create;
	}

	public final ServerLandscapeInfo dislike(String shortId) {
		// Votes send the current user id along with the short id; getInfo sends only the short id.
		String userId = Identity.getUserId();
		Call<ServerLandscapeInfo> call = this.webService.postDislike(userId, shortId);
		try {
			// execute() blocks this thread until the response arrives or the call throws.
			Response<ServerLandscapeInfo> resp = call.execute();
			int code = resp.code();
			AppLog.infoFormat("LandscapeWebClient", "dislike: resp code=%d", Integer.valueOf(code));
			if (resp.isSuccessful()) {
				return resp.body();
			}
		} catch (SecurityException exception) {
			AppLog.exception(exception);
		} catch (Exception exception2) {
			AppLog.error("LandscapeWebClient", "getInfo: error " + exception2);
		}
		return null;
	}

	public final ServerLandscapeInfo getInfo(String shortId) {
		Call<ServerLandscapeInfo> call = this.webService.getInfo(shortId);
		try {
			Response<ServerLandscapeInfo> resp = call.execute();
			int code = resp.code();
			AppLog.infoFormat("LandscapeWebClient", "getInfo: resp code=%d", Integer.valueOf(code));
			if (resp.isSuccessful()) {
				return resp.body();
			}
		} catch (SecurityException exception) {
			AppLog.exception(exception);
		} catch (Exception exception2) {
			AppLog.error("LandscapeWebClient", "getInfo: error " + exception2);
		}
		return null;
	}

	public final ServerLandscapeInfo like(String shortId) {
		String userId = Identity.getUserId();
		Call<ServerLandscapeInfo> call = this.webService.postLike(userId, shortId);
		try {
			Response<ServerLandscapeInfo> resp = call.execute();
			int code = resp.code();
			AppLog.infoFormat("LandscapeWebClient", "like: resp code=%d", Integer.valueOf(code));
			if (resp.isSuccessful()) {
				return resp.body();
			}
		} catch (SecurityException exception) {
			AppLog.exception(exception);
		} catch (Exception exception2) {
			AppLog.error("LandscapeWebClient", "getInfo: error " + exception2);
		}
		return null;
	}
}
