/*
 * Retrofit call definitions. Each method returns an unexecuted Call whose body is parsed as
 * ServerLandscapeInfo, and the short id fills {id} in the path.
 */
package yo.lib.model.landscape.api.common;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo;

/** The landscape API: a landscape's info by its short id, and a user's like or dislike of it. */
public interface LandscapeWebService {
    @GET("landscape/{id}")
    Call<ServerLandscapeInfo> getInfo(@Path("id") String shortId);

    @FormUrlEncoded
    @POST("landscape/{id}/like")
    Call<ServerLandscapeInfo> postLike(@Field("user") String userId, @Path("id") String shortId);

    @FormUrlEncoded
    @POST("landscape/{id}/dislike")
    Call<ServerLandscapeInfo> postDislike(@Field("user") String userId, @Path("id") String shortId);
}
