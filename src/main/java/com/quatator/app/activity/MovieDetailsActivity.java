/*
 * Shows the details screen for one movie. onCreate reads the movie_id extra and posts a detail
 * request. The shared onResponseReceived callback then routes each result by request code: 2 for
 * details, 20 for related movies, 21 for favorites, and any other code to the error view. Once
 * details arrive they fill the header, genres, cast and related rows, set the favorite icon and
 * emit a recent-view event over the socket. The play, trailer, share, favorite and download
 * buttons all act on the loaded posterMain, with login and subscription strings from preferences
 * deciding which path runs. A socket listener keeps the latest server-status JSON, which WatchNow
 * reads to pick the link whose server reports the lowest status.
 */
package com.quatator.app.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.quatator.app.R;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ResponseListener;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.Api.WebService;
import com.quatator.app.ApiResponse.ActorRS;
import com.quatator.app.ApiResponse.BaseRSNew;
import com.quatator.app.ApiResponse.FavoritesResponse;
import com.quatator.app.ApiResponse.GenerRS;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.ApiResponse.RelatedMoviesResponse;
import com.quatator.app.adapter.ActorMovieDetailsAdapter;
import com.quatator.app.adapter.GenreAdapter;
import com.quatator.app.adapter.PosterAdapter;
import com.quatator.app.download.Download_Foregound_Service;
import com.quatator.app.download.Downloaded_Data;
import com.quatator.app.download.Downloading_Data;
import com.quatator.app.download.P_Download;
import com.quatator.app.model.PosterMain;
import com.quatator.app.player.PlayerActivity;
import com.quatator.app.utils.DeviceUtils;
import com.quatator.app.utils.PrefManager;
import com.quatator.app.utils.SocketManager;
import com.squareup.picasso.Picasso;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MovieDetailsActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Storage permissions requested before a download on platforms below API 33; permissions()
     * returns this set there.
     */
    public static String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Media permissions used from API 33 (TIRAMISU) onward, where the granular READ_MEDIA_*
     * permissions replace the storage pair.
     */
    public static String[] storagePermissions33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
    };
    /**
     * Last detail response. posterMain is taken from it, and every button handler reads
     * posterMain, so it stays null until the detail request succeeds.
     */
    BaseRSNew baseRs;
    PosterMain posterMain;
    RelativeLayout main_layout;
    LinearLayout moviealldata, LayoutLoading, LayoutError, LayoutImbd, LayoutShare, LayoutMoviePlay;
    ImageView ivposterFullImage, ivActivityBack, ivPlayIcon;
    TextView tvMovieTitle, tvMovieDescription, tvMovieImdb, tvMovieYear, tvMovieDuration;
    RatingBar movieRating;
    RecyclerView rvMovieGenres, rvMovieMoreMovies;
    GenreAdapter genreAdapter;
    LinearLayoutManager linearLayoutManagerGenre, linearLayoutManagerMoreMovies, linearLayoutManagerCast;
    RecyclerView rvMovieCast;
    LinearLayout LayoutMovieCast, LayoutTrailer, LayoutMyList, LayoutDownload;
    LinearLayoutCompat LayoutMoreMovie;
    /**
     * Backing list of the related-movies row; setRelatedMovie clears and refills this same list on
     * every call.
     */
    ArrayList<GenerRS.Poster> relatedPosters = new ArrayList<>();
    PosterAdapter adapter;
    ImageView ivMyList;
    ActorMovieDetailsAdapter actorAdapter;
    /**
     * In-memory copies of the stored downloading and downloaded lists, filled in initViews and
     * checked by the download button to block duplicates. queueDownload appends to
     * downloadingArray, so a second tap on the same screen is caught without re-reading storage.
     */
    ArrayList<HashMap<String, String>> downloadingArray = new ArrayList();
    ArrayList<HashMap<String, String>> downloadedArray = new ArrayList();
    // Helper method to check permissions in your activity context
    public static boolean hasPermissions(Context context, String... permissions) {
        // Needs a non-null context and array; with either one null the method falls through to the
        // final return. Every permission must be granted, and the first one that is not ends the
        // loop with false; an empty array yields true.
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return true; // assume granted
    }

    /**
     * Picks the permission set by platform level: on API 33 or higher it returns the three media
     * permissions, and on API 32 or lower the two storage ones.
     */
    public static String[] permissions() {
        String[] p;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            p = storagePermissions33;
        } else {
            p = storagePermissions;
        }
        return p;
    }

    String deviceid = "";
    /**
     * Compared against the exact lower-case string "true" in the download and play paths; filled
     * from preferences in initViews.
     */
    String subscribed = "false";
    /**
     * Login flag read from preferences. The click listeners compare it with "TRUE" exactly, while
     * WatchNow ignores case.
     */
    String Logged = "FALSE";
    /**
     * Base URLs that file names from the movie data are appended to. For example, moviethumbimg
     * plus the thumbnail file name gives the image used by the player and by the download entry.
     */
    String moviethumbimg = "";
    String movieposterimg = "";
    LinearLayout DownloadLayout;
    String movievideothumbimg = "";
    /**
     * Raw text of the last get_server_status payload, kept as a string and parsed again each time
     * WatchNow runs.
     */
    String ObjectServer;
    private SocketManager socketManager;
    PrefManager prf;
    /**
     * Stream URL and server subdomain chosen by WatchNow and passed to the player. They are
     * fields, so their values persist across calls.
     */
    String selectedUrl;
    String selectedSubdomain;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound and listeners set before getMovie runs, because getMovie switches to
        // the loading view straight away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);
        initViews();
        setClickListeners();
        // Without a movie_id extra no request is made, and the screen stays in its layout's
        // initial state.
        String movieId = getIntent().getStringExtra("movie_id");
        if (movieId != null) {
            getMovie(movieId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Tells the shared socket the app went to the background whenever this screen stops being
        // in front.
        super.onPause();
        if (socketManager != null) {
            socketManager.onAppBackground();
        }
    }

    @Override
    protected void onResume() {
        // Mirror of onPause: reports the return to the foreground to the shared socket.
        super.onResume();
        if (socketManager != null) {
            socketManager.onAppForeground();
        }
    }

    private void initViews() {
        prf = new PrefManager(getApplicationContext());
        // Image base URLs come from the stored APP_IMAGE_URLS map only when all three keys are
        // present. If any key is missing, all three fall back to the Const defaults, so stored and
        // default values are never mixed.
        Map<String, ImageBaseRS.ImageData> imageMap = prf.getJsonMap("APP_IMAGE_URLS");

        if (imageMap != null && imageMap.containsKey("mti") && imageMap.containsKey("mpi") && imageMap.containsKey("vti")) {
            moviethumbimg = imageMap.get("mti").getUrl();
            movieposterimg = imageMap.get("mpi").getUrl();
            movievideothumbimg = imageMap.get("vti").getUrl();
        } else {
            moviethumbimg = Const.MovieThumbnailImage;
            movieposterimg = Const.MoviePosterImage;
            movievideothumbimg = Const.VideoThumbnailImage;
        }

        // The device id is sent with the detail request in getMovie.
        deviceid = DeviceUtils.getDeviceId(this);
        downloadingArray = new ArrayList<>();
        downloadedArray = new ArrayList<>();
        // Copies of the stored lists taken once per screen, so changes made elsewhere while this
        // screen is open are not seen here.
        downloadingArray.addAll(Downloading_Data.getArray(getApplicationContext()));
        downloadedArray.addAll(Downloaded_Data.getArray(getApplicationContext()));

        LayoutLoading = findViewById(R.id.linear_layout_load_home_fragment);
        LayoutError = findViewById(R.id.linear_layout_page_error_home_fragment);
        moviealldata = findViewById(R.id.moviealldata);
        main_layout = findViewById(R.id.main_layout);
        LayoutImbd = findViewById(R.id.linear_layout_activity_movie_imdb);
        LayoutShare = findViewById(R.id.linear_layout_movie_activity_share);
        LayoutMoviePlay = findViewById(R.id.movie_play);


        ivposterFullImage = findViewById(R.id.image_view_activity_movie_cover);

        tvMovieTitle = findViewById(R.id.text_view_activity_movie_title);
        tvMovieDescription = findViewById(R.id.text_view_activity_movie_description);
        tvMovieDuration = findViewById(R.id.text_view_activity_movie_duration);
        tvMovieYear = findViewById(R.id.text_view_activity_movie_year);
        tvMovieImdb = findViewById(R.id.text_view_activity_movie_imdb);
        movieRating = findViewById(R.id.rating_bar_activity_movie_rating);
        rvMovieGenres = findViewById(R.id.recycle_view_activity_movie_genres);
        rvMovieMoreMovies = findViewById(R.id.recycle_view_activity_activity_movie_more_movies);
        rvMovieCast = findViewById(R.id.recycle_view_activity_activity_movie_cast);
        LayoutMovieCast = findViewById(R.id.linear_layout_activity_movie_cast);
        LayoutTrailer = findViewById(R.id.linear_layout_movie_activity_trailer_clicked);
        LayoutMoreMovie = findViewById(R.id.linear_layout_activity_movie_more_movies);
        LayoutMyList = findViewById(R.id.linear_layout_activity_movie_my_list);
        LayoutDownload = findViewById(R.id.linear_layout_movie_activity_download);
        ivMyList = findViewById(R.id.imageview_mylist);
        DownloadLayout = findViewById(R.id.download_layout);
        // Login and subscription flags are read only here; onResume does not read them again.
        subscribed = prf.getString("subscription_status");
        Logged = prf.getString("LOGGED");

        // The download section is always shown; the click handler does the login and subscription
        // gating.
        DownloadLayout.setVisibility(View.VISIBLE);

        ivActivityBack = findViewById(R.id.movie_back);

        ivPlayIcon = findViewById(R.id.play_image_icon);
        // Loads an animated GIF resource into the play icon through Glide.
        Glide.with(this).asGif().load(R.raw.iconsplaybuttoncircled_unscreen).into(ivPlayIcon);

        // Uses the shared socket instance. The listener registered here is removed by event name
        // in onDestroy.
        socketManager = SocketManager.getInstance(this);
        socketManager.connect();
        socketManager.on("get_server_status", onNewMessage);
    }

    /**
     * Socket.IO callbacks run on the library's own event thread. Hopping to the UI thread keeps
     * writes to ObjectServer on the same thread that reads it in WatchNow. Payloads that arrive
     * while the socket reports disconnected are dropped, and the first argument is cast to
     * JSONObject.
     */
    private final Emitter.Listener onNewMessage = args -> runOnUiThread(() -> {
        if (socketManager != null && socketManager.isConnected()) {
            JSONObject data = (JSONObject) args[0];
            ObjectServer = data.toString();
        }
    });


    public void setClickListeners() {

        // The play flow lives in WatchNow, which checks login and picks a stream link.
        LayoutMoviePlay.setOnClickListener(view -> WatchNow());

        LayoutTrailer.setOnClickListener(view -> {
            // The trailer opens the player with "watchtrailer" as the Screen extra, then finishes
            // this screen, so going back from the player does not return here.
            if (posterMain.getMovie_trailer() != null && !posterMain.getMovie_trailer().isEmpty()) {
                String trailerUrl = posterMain.getMovie_trailer();
                Intent intent = new Intent(MovieDetailsActivity.this, PlayerActivity.class);
                intent.setData(Uri.parse(trailerUrl));
                intent.putExtra("movie_id", posterMain.getId().toString());
                intent.putExtra("movie_name", posterMain.getName());
                intent.putExtra("movie_type", "0");
                intent.putExtra("Screen", "watchtrailer");
                startActivity(intent);
                finish();
            } else {
                Toast.makeText(this, "Trailer Not Available", Toast.LENGTH_SHORT).show();
            }
        });

        // Shares the movie name plus a web link built from the movie id as plain text, through the
        // system chooser.
        LayoutShare.setOnClickListener(view -> {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, posterMain.getName() + "\n" + "\n" + "Watch this movie from link below free:" + "\n" + "https://streaming.example/watch_movie=" + posterMain.getId());
            startActivity(Intent.createChooser(shareIntent, "Share Movie Link"));
        });

        LayoutMyList.setOnClickListener(view -> {
            // Toggling a favorite needs login; otherwise the login screen opens and nothing is
            // toggled.
            if ("TRUE".equals(Logged)) {
                addFavorite();
            } else {
                startActivity(new Intent(MovieDetailsActivity.this, LoginActivity.class));
            }
        });

        LayoutDownload.setOnClickListener(view -> {
            // Download gating runs in this order: logged in, then subscribed, then at least one
            // video, then the link must pass the duplicate checks against both the in-progress and
            // the finished lists.
            if ("TRUE".equals(Logged)) {
                if ("true".equals(subscribed)) {
                    // The permission request is asynchronous, so the checks below continue without
                    // waiting for the user's answer.
                    ActivityCompat.requestPermissions(this, permissions(), 1);
                    if (posterMain.getVideos().size() > 0) {
                        // Only the first video's link_2 serves as the download link, the same
                        // value queueDownload stores in the entry.
                        String downloadLink = posterMain.getVideos().get(0).getLink_2();
                        // isAllowDownload must return true for both lists. A false from the
                        // downloading list reports an active download, and a false from the
                        // downloaded list reports a finished one.
                        if (P_Download.isAllowDownload(downloadLink, downloadingArray)) {
                            if (P_Download.isAllowDownload(downloadLink, downloadedArray)) {
                                queueDownload(posterMain);
                            } else {
                                Toast.makeText(this, "Already Downloaded", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, "Download already in progress", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "Video not found", Toast.LENGTH_LONG).show();
                    }
                } else {
                    startActivity(new Intent(MovieDetailsActivity.this, SubscriptionActivity.class));
                }
            } else {
                startActivity(new Intent(MovieDetailsActivity.this, LoginActivity.class));
            }
        });

        ivActivityBack.setOnClickListener(view -> onBackPressed());

    }

    /**
     * Resolves a stream link and starts the player. Logged-out users go to login. Subscribers draw
     * from links_3 and everyone else from links; when the chosen list is empty, link_1 is the
     * single fallback.
     */
    private void WatchNow() {
        if (!"TRUE".equalsIgnoreCase(Logged)) {
            startActivity(new Intent(MovieDetailsActivity.this, LoginActivity.class));
            return;
        }

        if (posterMain == null || posterMain.getVideos().isEmpty()) {
            Toast.makeText(this, "No videos available to play.", Toast.LENGTH_SHORT).show();
            return;
        }

        PosterMain.PosterVideo video = posterMain.getVideos().get(0);
        List<PosterMain.PosterVideo.Link> linksToUse;

        if ("true".equalsIgnoreCase(subscribed)) {
            // Copies the list, so the iteration below works on this method's own list.
            linksToUse = (video.getLinks_3() != null) ? new ArrayList<>(video.getLinks_3()) : new ArrayList<>();
        } else {
            linksToUse = (video.getLinks() != null) ? new ArrayList<>(video.getLinks()) : new ArrayList<>();
        }

        if (linksToUse.isEmpty()) {
            if (video.getLink_1() != null && !video.getLink_1().isEmpty()) {
                selectedUrl = video.getLink_1();
            } else {
                Toast.makeText(this, "No playable links available.", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // Pick the link whose server reports the lowest status value
            if (ObjectServer != null && !ObjectServer.isEmpty()) {
                try {
                    JSONObject jsonObject = new JSONObject(ObjectServer);
                    jsonObject.keys();

                    // Starts at MAX_VALUE so any real status beats it, and the strict < keeps the
                    // first link on ties. Example: payload {"a":3,"b":1} with links for subdomains
                    // a then b. Link a sets the minimum to 3, then b's 1 is lower, so b's link and
                    // subdomain are chosen.
                    int minStatus = Integer.MAX_VALUE;

                    Iterator<PosterMain.PosterVideo.Link> iter = linksToUse.iterator();
                    while (iter.hasNext()) {
                        PosterMain.PosterVideo.Link linkItem = iter.next();
                        String subdomain = linkItem.getSubdomain();
                        // Links whose subdomain is not a key in the payload are skipped. A key
                        // holding a non-numeric value reads as MAX_VALUE, so it can never win.
                        if (jsonObject.has(subdomain)) {
                            int status = jsonObject.optInt(subdomain, Integer.MAX_VALUE);
                            if (status < minStatus) {
                                selectedSubdomain = subdomain;
                                selectedUrl = linkItem.getLink();
                                minStatus = status;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // When nothing has been selected, a link is picked uniformly at random. linksToUse is
            // non-empty in this branch, so nextInt always gets a positive bound.
            if (selectedUrl == null) {
                PosterMain.PosterVideo.Link chosen = linksToUse.get(new Random().nextInt(linksToUse.size()));
                selectedUrl = chosen.getLink();
                selectedSubdomain = chosen.getSubdomain();
            }
        }

        // The view is reported to the server before the stream request, so the report goes out
        // even if the player fails to open.
        if (selectedUrl != null && !selectedUrl.isEmpty()) {
            sendMovieViewResponse(String.valueOf(posterMain.getId()));
            // Posts the selected URL to WebService together with the given key string. The
            // callback receives processedUrl, which becomes the player's data URI.
            new WebService(
                    this,
                    selectedUrl,
                    "DECRYPTION_KEY_PLACEHOLDER",
                    processedUrl -> {
                        try {
                            Uri videoUri = Uri.parse(processedUrl);
                            Intent intent = new Intent(this, PlayerActivity.class);
                            intent.setData(videoUri);
                            // Null fields are replaced by empty strings, so every extra the player
                            // reads is present.
                            intent.putExtra("movie_name", posterMain.getName() != null ? posterMain.getName() : "");
                            intent.putExtra("movie_type", "0");
                            intent.putExtra("Screen", "Movieonline");
                            intent.putExtra("movie_thumb", moviethumbimg + (posterMain.getMovie_thumbnail_image() != null ? posterMain.getMovie_thumbnail_image() : ""));
                            intent.putExtra("movie_thumb_wifu_url", posterMain.getMovie_thumbnail_image() != null ? posterMain.getMovie_thumbnail_image() : "");
                            intent.putExtra("movie_poster_wifu_url", posterMain.getMovie_poster_image() != null ? posterMain.getMovie_poster_image() : "");
                            intent.putExtra("movie_id", posterMain.getId() != null ? posterMain.getId().toString() : "");
                            // Forwards the chosen subdomain, or an empty string when none was set.
                            intent.putExtra("SubDomain", selectedSubdomain != null ? selectedSubdomain : "");
                            startActivity(intent);
                            // Finishing here takes the details screen off the back stack once the
                            // player starts.
                            finish();
                        } catch (Exception e) {
                            Toast.makeText(this, "Error loading video.", Toast.LENGTH_SHORT).show();
                        }
                    }
            ).POST();
        } else {
            Toast.makeText(this, "Unable to determine a playable URL.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Shows the loading view and builds the detail request for one movie (limit 1, page 1) with
     * the device id. It then hands the body to request, with this activity as the listener.
     */
    private void getMovie(String movieId) {
        showLoadingView();
        JSONObject params = new JSONObject();
        try {
            params.put("limit", 1);
            params.put("page", 1);
            params.put("movie_id", movieId);
            params.put("device_id", deviceid);
        } catch (JSONException e) {
            e.printStackTrace();
            // If the body cannot be built, the error view replaces the loading view and no request
            // is sent.
            showErrorView();
            return;
        }
        request(params.toString(), this);
    }

    /**
     * Sends the JSON body with token headers through Retrofit. A usable body is delivered with
     * code 2. HTTP errors and network failures deliver their message string with code 111, which
     * onResponseReceived treats as an error.
     */
    private void request(String jsonBody, ResponseListener listener) {
        Call<BaseRSNew> call = ServiceGenerator.getApi().getMovieDetails(
                jsonBody,
                Const.getHeadersWithToken(this)
        );

        call.enqueue(new Callback<BaseRSNew>() {
            @Override
            public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                // A successful status with an empty body is reported as an error too.
                if (response.isSuccessful() && response.body() != null) {
                    listener.onResponseReceived(response.body(), 2);
                } else {
                    listener.onResponseReceived(response.message(), 111);
                }
            }

            @Override
            public void onFailure(Call<BaseRSNew> call, Throwable t) {
                // A failure with no message passes null, which onResponseReceived also maps to the
                // error view.
                listener.onResponseReceived(t.getMessage(), 111);
            }
        });
    }

    @Override
    public void onResponseReceived(Object responseObject, int requestCode) {
        if (responseObject == null) {
            showErrorView();
            return;
        }

        if (requestCode == 2) {
            baseRs = (BaseRSNew) responseObject;
            posterMain = baseRs.getData().getMovieDetail();

            // A response whose movie detail is null shows the error view instead of the content.
            if (posterMain != null) {
                // Runs in order: header and genres first, then cast, the related-movies request,
                // the favorite icon and the socket event. The content view is revealed one second
                // later.
                setMovie();

                // Cast
                if (posterMain.getActors() != null && !posterMain.getActors().isEmpty()) {
                    getPosterCastings(posterMain.getActors());
                }

                // Related Movies service
                if (posterMain.getId() != null) {
                    fetchRelatedMovies(posterMain.getId().toString());
                }

                // Favorite status
                checkFavorite();

                // Socket recent view
                if (socketManager != null && posterMain.getId() != null) {
                    // The recent-view event carries the id, the name, both image file names and
                    // "0", the same type value used in the player and download extras.
                    socketManager.emitRecentView(
                            posterMain.getId().toString(),
                            posterMain.getName() != null ? posterMain.getName() : "",
                            posterMain.getMovie_thumbnail_image() != null ? posterMain.getMovie_thumbnail_image() : "",
                            posterMain.getMovie_poster_image() != null ? posterMain.getMovie_poster_image() : "",
                            "0"
                    );
                }

                // This Handler binds to the main looper, since this callback runs on the main
                // thread. The 1000 ms delay keeps the loading view up for one more second before
                // the content appears.
                new Handler().postDelayed(() -> showListView(), 1000);
            } else {
                showErrorView();
            }

        } else if (requestCode == 20) {
            // Code 20 comes only from fetchRelatedMovies' success path. An empty list or a false
            // status still calls setRelatedMovie with an empty list, so the section is hidden.
            if (responseObject instanceof RelatedMoviesResponse) {
                RelatedMoviesResponse relatedResponse = (RelatedMoviesResponse) responseObject;
                if (relatedResponse.status && relatedResponse.data != null && relatedResponse.data.records != null && !relatedResponse.data.records.isEmpty()) {
                    ArrayList<GenerRS.Poster> relatedList = convertRelatedMoviesToPoster(relatedResponse.data.records);
                    setRelatedMovie(relatedList);
                } else {
                    setRelatedMovie(new ArrayList<>());
                    Toast.makeText(this, "No related movies found.", Toast.LENGTH_SHORT).show();
                }
            } else {
                setRelatedMovie(new ArrayList<>());
                Toast.makeText(this, "Error fetching related movies.", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 21) {
            // Code 21 is accepted but changes nothing here; favorite results are handled inside
            // addFavorite's own callback.
            if (responseObject instanceof FavoritesResponse) {
                FavoritesResponse favRs = (FavoritesResponse) responseObject;
            }
        } else {
            // Every other code, including 111 from request, shows the error view.
            showErrorView();
        }
    }

    /**
     * Requests up to 40 related movies for this movie, sorted by shuffle, with an empty shuffleIds
     * array and an empty search key, using headers without a token. Successful bodies go back
     * through onResponseReceived with code 20; every failure path empties the related row
     * directly.
     */
    private void fetchRelatedMovies(String movieId) {
        JSONObject params = new JSONObject();
        try {
            params.put("limit", 40);
            params.put("page", 1);
            params.put("sortColumn", "shuffle");
            params.put("sortOrder", "DESC");
            params.put("shuffleIds", new JSONArray());
            params.put("searchKey", "");
            // movie_id is sent as a number parsed from the id string, e.g. "42" becomes 42.
            params.put("movie_id", Integer.parseInt(movieId));
        } catch (JSONException e) {
            e.printStackTrace();
            setRelatedMovie(new ArrayList<>());
            Toast.makeText(this, "Error preparing related movies request.", Toast.LENGTH_SHORT).show();
            return;
        }

        Call<RelatedMoviesResponse> call = ServiceGenerator.getApi().getRelatedMovies(
                params.toString(),
                Const.getHeaders()
        );
        call.enqueue(new Callback<RelatedMoviesResponse>() {
            @Override
            public void onResponse(Call<RelatedMoviesResponse> call, Response<RelatedMoviesResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    onResponseReceived(response.body(), 20);
                } else {
                    setRelatedMovie(new ArrayList<>());
                    Toast.makeText(MovieDetailsActivity.this, "Failed to fetch related movies.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<RelatedMoviesResponse> call, Throwable t) {
                setRelatedMovie(new ArrayList<>());
                Toast.makeText(MovieDetailsActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps related records to the poster model that PosterAdapter shows. Records without an id are
     * dropped; a missing thumbnail becomes "" and a missing type becomes "0". Example: three
     * records with ids 5, null and 9 give two posters.
     */
    private ArrayList<GenerRS.Poster> convertRelatedMoviesToPoster(ArrayList<RelatedMoviesResponse.RelatedMovie> relatedMovies) {
        ArrayList<GenerRS.Poster> posterList = new ArrayList<>();
        for (RelatedMoviesResponse.RelatedMovie movie : relatedMovies) {
            if (movie.id == null) continue;
            GenerRS.Poster poster = new GenerRS.Poster();
            poster.setId(movie.id.toString());
            poster.setMovie_thumbnail_image(movie.thumbnailImage != null ? movie.thumbnailImage : "");
            poster.setMovie_type(movie.movieType != null ? movie.movieType.toString() : "0");
            posterList.add(poster);
        }
        return posterList;
    }

    private void setMovie() {
        // Prefers the first video's thumbnail under the video base URL; otherwise uses the movie
        // poster under the poster base URL.
        if (posterMain.getVideos() != null && !posterMain.getVideos().isEmpty() && posterMain.getVideos().get(0).getVideo_thumbnail_image() != null) {
            Picasso.get().load(movievideothumbimg + posterMain.getVideos().get(0).getVideo_thumbnail_image()).into(ivposterFullImage);
        } else {
            Picasso.get().load(movieposterimg + posterMain.getMovie_poster_image()).into(ivposterFullImage);
        }

        tvMovieTitle.setText(posterMain.getName() != null ? posterMain.getName() : "Unknown");
        tvMovieDescription.setText(posterMain.getPlot() != null ? posterMain.getPlot() : "");

        // The year, duration and rating rows are hidden rather than left blank when their value is
        // missing or empty.
        if (posterMain.getMovie_releasedate_full() != null && !posterMain.getMovie_releasedate_full().isEmpty()) {
            tvMovieYear.setText(posterMain.getMovie_releasedate_full());
            tvMovieYear.setVisibility(View.VISIBLE);
        } else {
            tvMovieYear.setVisibility(View.GONE);
        }

        if (posterMain.getMovie_runtime() != null && !posterMain.getMovie_runtime().isEmpty()) {
            tvMovieDuration.setText(posterMain.getMovie_runtime());
            tvMovieDuration.setVisibility(View.VISIBLE);
        } else {
            tvMovieDuration.setVisibility(View.GONE);
        }

        if (posterMain.getMovie_rating() != null && !posterMain.getMovie_rating().isEmpty()) {
            tvMovieImdb.setText(posterMain.getMovie_rating());
            LayoutImbd.setVisibility(View.VISIBLE);
            try {
                // The rating text is halved before it is set on the bar, so "7.4" gives 3.7 stars.
                // A value of zero hides the bar. Text that is not a number also hides the bar,
                // while the text row stays visible.
                float rating = Float.parseFloat(posterMain.getMovie_rating()) / 2;
                movieRating.setRating(rating);
                movieRating.setVisibility(rating > 0 ? View.VISIBLE : View.GONE);
            } catch (NumberFormatException e) {
                movieRating.setVisibility(View.GONE);
            }
        } else {
            LayoutImbd.setVisibility(View.GONE);
            movieRating.setVisibility(View.GONE);
        }

        List<String> rawGenres = posterMain.getGenres();
        // When the genre list is absent or empty, genres come from the comma-separated gen string
        // with blanks dropped, so "Action, Drama," yields Action and Drama. If both are empty,
        // rawGenres is passed on unchanged.
        if (rawGenres == null || rawGenres.isEmpty()) {
            String genStr = posterMain.getGen();
            if (genStr != null && !genStr.trim().isEmpty()) {
                rawGenres = new ArrayList<>();
                for (String g : genStr.split(",")) {
                    String trimmed = g.trim();
                    if (!trimmed.isEmpty()) {
                        rawGenres.add(trimmed);
                    }
                }
            }
        }
        List<PosterMain.MovieGenre> genresList = PosterMain.GenreConverter.convertGenres(rawGenres);
        // A new horizontal layout manager and adapter are built on each call, replacing any
        // earlier ones.
        linearLayoutManagerGenre = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvMovieGenres.setLayoutManager(linearLayoutManagerGenre);
        rvMovieGenres.setHasFixedSize(true);
        genreAdapter = new GenreAdapter(genresList, this);
        rvMovieGenres.setAdapter(genreAdapter);
        // The back arrow is shown only once the movie data has been set.
        ivActivityBack.setVisibility(View.VISIBLE);
    }

    /**
     * Reports a download of this movie for the stored user. An empty movie id, an empty user id,
     * or a user id that is not an integer stops with a toast and sends nothing.
     */
    private void sendDownloadResponse(String movieId) {
        if (movieId == null || movieId.trim().isEmpty()) {
            Toast.makeText(this, "Invalid movie ID", Toast.LENGTH_LONG).show();
            return;
        }

        String userId = prf.getString("userid");
        if (userId == null || userId.trim().isEmpty()) {
            Toast.makeText(this, "User not logged in", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // Parsed here only to validate the id; the value is parsed again when the body is
            // built.
            Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid user ID", Toast.LENGTH_LONG).show();
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("movie_id", movieId);
            postData.put("user_id", Integer.parseInt(userId));
            postData.put("download", 1);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error preparing request", Toast.LENGTH_LONG).show();
            return;
        }

        // Volley POST to the download endpoint with token headers. A reply whose status is not
        // "true" shows its error message, or a generic text when that message is empty.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                Const.DOWNLOAD_MOVIE,
                postData,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String serverResponseStatus = response.getString("status");
                            if (!serverResponseStatus.equalsIgnoreCase("true")) {
                                // A reply missing status, error or message throws JSONException,
                                // which is caught below as a parse error.
                                String responseMsg = response.getJSONObject("error").getString("message");
                                Toast.makeText(MovieDetailsActivity.this,
                                        responseMsg.isEmpty() ? "An error occurred, please try again" : responseMsg,
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MovieDetailsActivity.this, "Error parsing response", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = "Network error, please try again";
                        if (error.networkResponse != null) {
                            // A 500 reply may carry a JSON message that replaces the generic text;
                            // if its body does not parse, the generic text stays.
                            if (error.networkResponse.statusCode == 500) {
                                try {
                                    String data = new String(error.networkResponse.data, "UTF-8");
                                    JSONObject jsonObject = new JSONObject(data);
                                    errorMsg = jsonObject.getString("message");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (error.networkResponse.statusCode == 401) {
                                // Unauthorized: log out locally
                                handleForcedLogoutFromAnotherDevice();
                                // Returns without a toast, because the logout flow shows its own
                                // message.
                                return;
                            }
                        }
                        Toast.makeText(MovieDetailsActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Const.getHeadersWithToken(MovieDetailsActivity.this);
            }
        };

        // Two-minute (120000 ms) initial timeout per attempt, with Volley's default retry count
        // and backoff multiplier. The request then goes to the shared queue from Const.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        Const.getRequestQueue(getApplicationContext()).add(jsonObjectRequest);
    }

    /**
     * Same flow as sendDownloadResponse, but posts view 1 to the view endpoint. Called from
     * WatchNow just before the stream request.
     */
    private void sendMovieViewResponse(String movieId) {
        if (movieId == null || movieId.trim().isEmpty()) {
            Toast.makeText(this, "Invalid movie ID", Toast.LENGTH_LONG).show();
            return;
        }

        String userId = prf.getString("userid");
        if (userId == null || userId.trim().isEmpty()) {
            Toast.makeText(this, "User not logged in", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid user ID", Toast.LENGTH_LONG).show();
            return;
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("movie_id", movieId);
            postData.put("user_id", Integer.parseInt(userId));
            postData.put("view", 1);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error preparing request", Toast.LENGTH_LONG).show();
            return;
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                Const.VIEW_MOVIE,
                postData,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String serverResponseStatus = response.getString("status");
                            if (!serverResponseStatus.equalsIgnoreCase("true")) {
                                // As with downloads, a non-"true" status shows the server's
                                // message, and missing fields fall to the parse-error toast.
                                String responseMsg = response.getJSONObject("error").getString("message");
                                Toast.makeText(MovieDetailsActivity.this,
                                        responseMsg.isEmpty() ? "An error occurred, please try again" : responseMsg,
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MovieDetailsActivity.this, "Error parsing response", Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorMsg = "Network error, please try again";
                        if (error.networkResponse != null) {
                            if (error.networkResponse.statusCode == 500) {
                                try {
                                    String data = new String(error.networkResponse.data, "UTF-8");
                                    JSONObject jsonObject = new JSONObject(data);
                                    errorMsg = jsonObject.getString("message");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (error.networkResponse.statusCode == 401) {
                                // A 401 runs the forced-logout flow instead of showing a toast.
                                handleForcedLogoutFromAnotherDevice();
                                return;
                            }
                        }
                        Toast.makeText(MovieDetailsActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return Const.getHeadersWithToken(MovieDetailsActivity.this);
            }
        };

        // Same two-minute timeout and default retry settings as the download report.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        Const.getRequestQueue(getApplicationContext()).add(jsonObjectRequest);
    }

    /**
     * The icon follows the stored favorite flag: a favorite shows ic_close, otherwise ic_check.
     * Without a loaded movie it falls back to ic_check.
     */
    private void checkFavorite() {
        if (posterMain != null) {
            boolean isFav = posterMain.isIs_favourite();
            ivMyList.setImageDrawable(getResources().getDrawable(isFav ? R.drawable.ic_close : R.drawable.ic_check));
        } else {
            ivMyList.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
        }
    }

    /**
     * Toggles the favorite on the server for the loaded movie. The icon is disabled while the call
     * runs and re-enabled in both callbacks. Without an id, only a toast is shown.
     */
    private void addFavorite() {
        if (posterMain != null && posterMain.getId() != null) {
            ivMyList.setEnabled(false);

            JSONObject postData = new JSONObject();
            try {
                postData.put("movie_id", posterMain.getId());
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(MovieDetailsActivity.this, "Error preparing request", Toast.LENGTH_SHORT).show();
                ivMyList.setEnabled(true);
                return;
            }
            Call<FavoritesResponse> call = ServiceGenerator.getApi().toggleFavorite(
                    postData.toString(),
                    Const.getHeadersWithToken(this)
            );

            call.enqueue(new Callback<FavoritesResponse>() {
                @Override
                public void onResponse(Call<FavoritesResponse> call, Response<FavoritesResponse> response) {
                    ivMyList.setEnabled(true);
                    if (response.isSuccessful() && response.body() != null) {
                        FavoritesResponse responseBody = response.body();
                        if ("true".equalsIgnoreCase(responseBody.getStatus())) {
                            // The direction of the toggle is read from the message text: a message
                            // containing "added" marks the movie as a favorite, and one containing
                            // "deleted" clears it. Any other text is only shown.
                            if (responseBody.getMessage().contains("added")) {
                                if (posterMain != null) {
                                    posterMain.setIs_favourite(true);
                                }
                                ivMyList.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
                                Toast.makeText(MovieDetailsActivity.this, "Added to favorites", Toast.LENGTH_SHORT).show();
                            } else if (responseBody.getMessage().contains("deleted")) {
                                if (posterMain != null) {
                                    posterMain.setIs_favourite(false);
                                }
                                ivMyList.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                                Toast.makeText(MovieDetailsActivity.this, "Removed from favorites", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(MovieDetailsActivity.this, responseBody.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // A failed status shows the error's message when one is present, else
                            // "Unknown error".
                            String errorMessage = responseBody.getError() != null ? responseBody.getError().message : "Unknown error";
                            Toast.makeText(MovieDetailsActivity.this, "Error: " + errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MovieDetailsActivity.this, "Failed to update favorites", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<FavoritesResponse> call, Throwable t) {
                    ivMyList.setEnabled(true);
                    Toast.makeText(MovieDetailsActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    t.printStackTrace();
                }
            });
        } else {

            Toast.makeText(MovieDetailsActivity.this, "Cannot modify list: Movie ID is missing", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets up the horizontal cast row and makes its section visible; called only when the actor
     * list is non-empty.
     */
    private void getPosterCastings(List<ActorRS> actors) {
        linearLayoutManagerCast = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        actorAdapter = new ActorMovieDetailsAdapter(actors, this);
        rvMovieCast.setHasFixedSize(true);
        rvMovieCast.setAdapter(actorAdapter);
        rvMovieCast.setLayoutManager(linearLayoutManagerCast);
        LayoutMovieCast.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the related list contents and rebuilds the row with a new adapter on each call; an
     * empty list hides the whole section. Nested scrolling is turned off for this row.
     */
    private void setRelatedMovie(ArrayList<GenerRS.Poster> relatedMovies) {
        relatedPosters.clear();
        relatedPosters.addAll(relatedMovies);
        LayoutMoreMovie.setVisibility(relatedPosters.isEmpty() ? View.GONE : View.VISIBLE);
        adapter = new PosterAdapter(relatedPosters, this);
        linearLayoutManagerMoreMovies = new LinearLayoutManager(MovieDetailsActivity.this, LinearLayoutManager.HORIZONTAL, false);
        rvMovieMoreMovies.setLayoutManager(linearLayoutManagerMoreMovies);
        rvMovieMoreMovies.setHasFixedSize(true);
        rvMovieMoreMovies.setNestedScrollingEnabled(false);
        rvMovieMoreMovies.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds a download entry for the first video's link_2, stores it, emits the current list over
     * the socket and starts the download service. The download report is sent first, before the
     * link checks below.
     */
    public void queueDownload(PosterMain item) {
        String movieId = String.valueOf(item.getId());
        sendDownloadResponse(movieId);

        if (item.getVideos() == null || item.getVideos().isEmpty()) {
            Toast.makeText(this, "Download not available for this movie", Toast.LENGTH_SHORT).show();
            return;
        }

        String downloadUrl = item.getVideos().get(0).getLink_2();
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            Toast.makeText(this, "Download not available for this movie", Toast.LENGTH_SHORT).show();
            return;
        }

        HashMap<String, String> downloadEntry = new HashMap<>();
        // The entry ID is the current time in milliseconds at the moment of queueing.
        downloadEntry.put("ID", String.valueOf(System.currentTimeMillis()));
        downloadEntry.put("Title", item.getName() != null ? item.getName() : "");
        downloadEntry.put("URL", downloadUrl);
        // Size starts empty and IsPause starts at "0", so the new entry begins unpaused.
        downloadEntry.put("Size", "");
        downloadEntry.put("IsPause", "0");
        downloadEntry.put("ImageURL", moviethumbimg + (item.getMovie_thumbnail_image() != null ? item.getMovie_thumbnail_image() : ""));
        if (item.getId() != null) {
            downloadEntry.put("movie_id", item.getId().toString());
        }
        downloadEntry.put("Name", item.getName() != null ? item.getName() : "");
        downloadEntry.put("movieThumbnailImage", item.getMovie_thumbnail_image() != null ? item.getMovie_thumbnail_image() : "");
        downloadEntry.put("moviePosterImage", item.getMovie_poster_image() != null ? item.getMovie_poster_image() : "");
        // Type "0" matches the movie type value used in this screen's player and socket extras.
        downloadEntry.put("Type", "0");

        // The entry is stored first, then mirrored into downloadingArray, so the duplicate check
        // in the download button sees it at once.
        Downloading_Data.addDownload(getApplicationContext(), downloadEntry);
        downloadingArray.add(downloadEntry);

        try {
            SocketManager sm = SocketManager.getInstance(MovieDetailsActivity.this);
            if (sm != null) {
                // The snapshot is read back from storage, so it includes the entry just added. It
                // is handed to runAfterConnect together with the link and a pause value of 0.
                final ArrayList<HashMap<String, String>> currentDownloading = Downloading_Data.getArray(getApplicationContext());
                final int pause = 0;
                sm.runAfterConnect(() -> sm.emitDownloadDataSnapshot(currentDownloading, downloadUrl, pause));
            }
        } catch (Exception e) {
            // Socket errors are only logged; the entry stays queued and the service is still
            // started.
            Log.e("MovieDetailsActivity", "Socket emit error on download add: " + e.getMessage());
        }

        Toast.makeText(MovieDetailsActivity.this, "Added to download list.", Toast.LENGTH_SHORT).show();
        // The foreground service is started only after the entry has been stored.
        Download_Foregound_Service.start(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Removes the server-status listener registered in initViews. The shared socket itself is
        // not disconnected here.
        super.onDestroy();
        if (socketManager != null) {
            socketManager.off("get_server_status");
        }
    }

    /**
     * The three state views are exclusive: each show method makes one of them visible and hides
     * the other two.
     */
    private void showLoadingView() {
        LayoutLoading.setVisibility(View.VISIBLE);
        LayoutError.setVisibility(View.GONE);
        moviealldata.setVisibility(View.GONE);
    }

    private void handleForcedLogoutFromAnotherDevice() {
        // Skips the flow when the activity is already finishing, e.g. when a second 401 arrives
        // after logout has begun.
        if (isFinishing()) return;

        // Show message
        try {
            // Each step is wrapped on its own, so a failure in one does not stop the rest, and the
            // jump to login always happens.
            Toast.makeText(this, "You have been logged out because your account was logged in on another device.", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }

        // Emit socket disconnect for this user (best-effort)
        try {
            SocketManager sm = SocketManager.getInstance(this);
            if (sm != null) {
                // Reads the user's name, id and mobile from preferences before the session is
                // cleared below, which is why this step comes first.
                sm.emitDisconnectUser(prf.getString("username"), prf.getString("userid"), prf.getString("usermobile"));
            }
        } catch (Exception ignored) {
        }

        // Clear session and send to login
        try {
            // Resets the login and subscription flags and sets first to "true" before prf.logout()
            // runs.
            prf.setString("LOGGED", "FALSE");
            prf.setString("subscription_status", "false");
            prf.setString("first", "true");
            prf.logout();
        } catch (Exception ignored) {
        }

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the task, so going back from login cannot
        // reach this screen or any earlier ones.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showListView() {

        // Reached one second after the details load, through the delayed handler.
        LayoutLoading.setVisibility(View.GONE);
        LayoutError.setVisibility(View.GONE);
        moviealldata.setVisibility(View.VISIBLE);
    }

    private void showErrorView() {
        // Used for a failed request body, failed detail requests, null responses and unknown
        // request codes.
        LayoutLoading.setVisibility(View.GONE);
        moviealldata.setVisibility(View.GONE);
        LayoutError.setVisibility(View.VISIBLE);
    }
}
