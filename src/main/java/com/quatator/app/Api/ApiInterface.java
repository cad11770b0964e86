package com.quatator.app.Api;

import com.quatator.app.ApiResponse.ActorRSMain;
import com.quatator.app.ApiResponse.BaseRSNew;
import com.quatator.app.ApiResponse.ContinueWatchListResponse;
import com.quatator.app.ApiResponse.ContinueWatchResponse;
import com.quatator.app.ApiResponse.FavoritesListResponse;
import com.quatator.app.ApiResponse.FavoritesResponse;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.ApiResponse.RelatedMoviesResponse;
import com.quatator.app.model.UpdateMain;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Declares the Retrofit endpoints of the app's backend. Each method maps to a relative path,
 * resolved against the base URL of the Retrofit instance, and returns a Call that the caller must
 * execute or enqueue. Most list and detail calls share BaseRSNew as their reply type. Image-url,
 * continue-watch, favourites, related-movies, actor and app-update calls have their own types.
 */
public interface ApiInterface {
        /**
         * Takes no body and no header map, so this request carries only the fixed Content-type
         * header and no caller data.
         */
        @POST("advertisments")
        @Headers("Content-type: application/json")
        Call<BaseRSNew> getAdvertisment();

        /**
         * Like most methods here, it is a POST with a caller-built String body. The per-call
         * header map is sent alongside the fixed Content-type header.
         */
        @POST("actors")
        @Headers("Content-type: application/json")
        Call<BaseRSNew> getAllActor(@Body String body,@HeaderMap Map<String, String> headers);

        @POST("app-categories")
        @Headers("Content-type: application/json")
        Call<BaseRSNew> getAllAppCategory(@Body String body,@HeaderMap Map<String, String> headers);

        @POST("categories")
        @Headers("Content-type: application/json")
        Call<BaseRSNew> getAllCategory(@Body String body,@HeaderMap Map<String, String> headers);

        @POST("movies/movies")
        @Headers("Content-type: application/json")
        Call<BaseRSNew> getAllMovie(@Body String body,@HeaderMap Map<String, String> headers);

        /**
         * The extra Connection: close header asks the server to drop the connection after this
         * reply instead of keeping it for reuse.
         */
        @POST("app-categories/movies")
        @Headers({"Content-type: application/json", "Connection: close"})
        Call<BaseRSNew> getAllMovieByAppCategory(@Body String body, @HeaderMap Map<String, String> headers);

        @POST("ott/movies")
        @Headers("Content-type: application/json")
        Call<BaseRSNew> getAllMovieByOttList(@Body String body,@HeaderMap Map<String, String> headers);

        @POST("movies/sessions")
        @Headers("Content-type: application/json")
        Call<BaseRSNew> getAllSeason(@Body String body,@HeaderMap Map<String, String> headers);

        @POST("auth/settings/image-url")
        @Headers("Content-type: application/json")
        Call<ImageBaseRS> getAppImageUrl(@Body String body, @HeaderMap Map<String, String> headers);

        @POST("movies/continue-watch")
        @Headers("Content-type: application/json")
        Call<ContinueWatchListResponse> getContinueWatchList(@Body String body, @HeaderMap Map<String, String> headers);

        @POST("movies/favourites")
        @Headers("Content-type: application/json")
        Call<FavoritesListResponse> getFavoritesList(@Body String body, @HeaderMap Map<String, String> headers);

        @POST("categories/movies")
        @Headers("Content-type: application/json")
        Call<BaseRSNew> getMovieByCategory(@Body String body,@HeaderMap Map<String, String> headers);

        @POST("movies/detail")
        @Headers("Content-type: application/json")
        Call<BaseRSNew> getMovieDetails(@Body String body,@HeaderMap Map<String, String> headers);

        @POST("ott")
        @Headers("Content-type: application/json")
        Call<BaseRSNew> getOttList(@Body String body,@HeaderMap Map<String, String> headers);

        @POST("movies/search-movies-sessions")
        @Headers("Content-type: application/json")
        Call<BaseRSNew> getSearchMovieSessions(@Body String body,@HeaderMap Map<String, String> headers);

        @POST("sliders")
        @Headers("Content-type: application/json")
        Call<BaseRSNew> getSlider(@Body String body,@HeaderMap Map<String, String> headers);

        /**
         * The only GET. The actor id goes into the path, so no body is sent. The fixed headers
         * also ask for a JSON reply and a kept-alive connection.
         */
        @GET("actors/detail/{actorId}")
        @Headers({
                "Content-Type: application/json",
                "Accept: application/json",
                "Connection: keep-alive"
        })
        Call<ActorRSMain> getActorDetails(
                @Path("actorId") int id,
                @HeaderMap Map<String, String> headers
        );

        /**
         * Adds a continue-watch entry under a create path. The matching removal is the DELETE on
         * the base continue-watch path below.
         */
        @POST("movies/continue-watch/create")
        @Headers("Content-type: application/json")
        Call<ContinueWatchResponse> createContinueWatch(@Body String body,@HeaderMap Map<String, String> headers);

        @HTTP(method = "DELETE", path = "movies/continue-watch", hasBody = true)
        @Headers("Content-type: application/json")
        Call<ContinueWatchResponse> removeContinueWatch(@Body String body,@HeaderMap Map<String, String> headers);

        @POST("movies/favourites/create")
        @Headers("Content-type: application/json")
        Call<FavoritesResponse> toggleFavorite(@Body String body,@HeaderMap Map<String, String> headers);

        @POST("movies/detail/related-movies")
        @Headers("Content-type: application/json")
        Call<RelatedMoviesResponse> getRelatedMovies(@Body String body,@HeaderMap Map<String, String> headers);

        /**
         * Parsed into UpdateMain from the model package rather than an ApiResponse type.
         */
        @POST("app-update")
        @Headers("Content-type: application/json")
        Call<UpdateMain> checkUpdate(@Body String body, @HeaderMap Map<String, String> headers);
}
