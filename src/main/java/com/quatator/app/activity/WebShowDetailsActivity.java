/*
 * Shows the detail screen for a multi-season series. onCreate reads a movie id from the intent,
 * getSerie posts it to the movie-details endpoint, and onResponseReceived fills in the header,
 * season spinner, favourite icon and related-titles row from the reply. Picking a season replaces
 * posterMain with that season and rebuilds the episode row through the inner EpisodeAdapter, whose
 * holders play episodes, queue downloads and report views and downloads to the server. The header
 * play button and each episode pick a stream link by ranking link subdomains against the server
 * table last pushed over the socket into ObjectServer, resolve it through WebService, then open
 * PlayerActivity and close this screen.
 */
package com.quatator.app.activity;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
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
import com.quatator.app.ApiResponse.SeasonRS;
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
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own ResponseListener: code 2 carries the details reply, 20 carries related titles,
 * 21 carries a favourites reply, and 111 carries a failure message, which falls through to the
 * error branch of onResponseReceived.
 */
public class WebShowDetailsActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Only one of these is meant to show at a time; showLoadingView, showListView and
     * showErrorView switch between them and the more-titles row.
     */
    LinearLayout layoutLoading, layoutError;
    ImageView ivActivityBack , ivList  , ivPlayIcon;
    LinearLayout layoutImdbRating , layoutSerieShare, layoutSerieSeasons , layoutSerieList;
    LinearLayoutCompat layoutMoreMovies;
    RecyclerView rvMoreMovies;
    TextView tvImdbRating;
    AppCompatSpinner spinnerSeasonList;
    // Movie Details
    LinearLayout playButton;
    LinearLayout layoutSerieCast, layoutTrailer;
    ImageView ivPoster;
    TextView tvTitle;
    TextView tvDescription;
    TextView tvDuration;
    TextView tvYear;
    RatingBar ratingBarSerie;
    RecyclerView rvSerieGenres, rvSerieCast;
    // Episdes
    RecyclerView rvSerieEpisodes;
    /**
     * Each adapter and layout manager below is created fresh every time its list is rebuilt,
     * rather than being reused.
     */
    GenreAdapter genreAdapter;
    ActorMovieDetailsAdapter actorAdapter;
    LinearLayoutManager linearLayoutManagerGenre, linearLayoutManagerCast , linearLayoutManagerEpisodes , linearLayoutManagerMoreMovies;
    EpisodeAdapter episodeAdapter;
    PosterAdapter adapter;
    /**
     * Shared instance from SocketManager.getInstance. It is connected in initViews, told about
     * background and foreground moves in onPause and onResume, and its listener is removed in
     * onDestroy.
     */
    private SocketManager socketManager;
    /**
     * Latest successful details reply, kept so onResponseReceived can read the sessions list after
     * setSerie has run.
     */
    BaseRSNew baseRs;
    /**
     * Holds the series detail at first, then whichever season the spinner last picked. Share,
     * play, episode thumbnails and favourites all read the current value.
     */
    PosterMain posterMain;
    PrefManager prf;
    /**
     * selectedUrl and selectedSubdomain are cleared and worked out again on every play tap. The
     * WebService callback reads selectedSubdomain for the SubDomain extra. videoUrl holds the
     * series trailer.
     */
    String selectedUrl, selectedSubdomain, videoUrl;

    /**
     * Positions match the spinner entries one to one, so spinner position i selects
     * seasonList.get(i).
     */
    ArrayList<SeasonRS> seasonList = new ArrayList<>();
    /**
     * Backing list for the related-titles PosterAdapter. Whether it is empty decides if the
     * more-titles row is shown.
     */
    ArrayList<GenerRS.Poster> relatedPosters= new ArrayList<>();
    /**
     * Storage permission set requested before downloads on API levels below 33; see permissions().
     */
    public static String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Media permission set used on API 33 (TIRAMISU) and above, where the broad storage
     * permissions no longer apply.
     */
    public static String[] storagePermissions33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    /**
     * Both are replaced from PrefManager in initViews. Logged is compared with "TRUE" and
     * subscribed with "true"; some checks ignore case and others do not.
     */
    String Logged = "FALSE" ,  subscribed ="false" ;
    /**
     * Base URL prefixes. The server sends relative image paths that are appended to these, so a
     * prefix P and path "a.jpg" load from P + "a.jpg".
     */
    String moviethumbimg="", movieposterimg="" ,movievideothumbimg="";
    /**
     * JSON text of the most recent get_server_status socket payload, and null until the first one
     * arrives. The play code reads it as a map from subdomain to a number where the lower value
     * wins.
     */
    String ObjectServer;
    /**
     * Sent as device_id in the details request body.
     */
    String deviceid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webshow_details);

        // initViews must run before setClickListeners, because the listeners are attached to views
        // that initViews looks up.
        initViews();
        setClickListeners();

        // Without a movie_id extra no request is made, and the loading and error views keep their
        // layout defaults.
        String id = getIntent().getStringExtra("movie_id");
        if (id != null) {
            getSerie(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (socketManager != null) {
            // Lets the shared socket know the app went to the background while this screen was in
            // front.
            socketManager.onAppBackground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (socketManager != null) {
            // Mirrors onPause so the socket learns the app is in the foreground again.
            socketManager.onAppForeground();
        }
    }

    /**
     * Reads device id, image prefixes and login state, binds all views, and starts the socket.
     * Everything later in the class depends on these fields being set.
     */
    private void initViews() {
        deviceid = DeviceUtils.getDeviceId(this);
        prf = new PrefManager(getApplicationContext());
        Map<String, ImageBaseRS.ImageData> imageUrls = prf.getJsonMap("APP_IMAGE_URLS");

        // All three keys must be present for the stored prefixes to be used. Otherwise all three
        // fall back to the Const defaults together, so prefixes from two sources are never mixed.
        if (imageUrls != null && imageUrls.containsKey("mti") && imageUrls.containsKey("mpi") && imageUrls.containsKey("vti")) {
            moviethumbimg = imageUrls.get("mti").getUrl();
            movieposterimg = imageUrls.get("mpi").getUrl();
            movievideothumbimg = imageUrls.get("vti").getUrl();
        } else {
            moviethumbimg = Const.MovieThumbnailImage;
            movieposterimg = Const.MoviePosterImage;
            movievideothumbimg = Const.VideoThumbnailImage;
        }

        layoutLoading = findViewById(R.id.linear_layout_load_home_fragment);
        layoutError = findViewById(R.id.linear_layout_page_error_home_fragment);
        ivActivityBack = findViewById(R.id.webshow_back);
        layoutImdbRating = findViewById(R.id.linear_layout_activity_serie_imdb_rating);
        rvMoreMovies = findViewById(R.id.recycle_view_activity_activity_movie_more_movies);
        layoutMoreMovies = findViewById(R.id.linear_layout_activity_movie_more_movies);

        tvImdbRating = findViewById(R.id.text_view_activity_serie_imdb_rating);
        spinnerSeasonList = findViewById(R.id.spinner_activity_serie_season_list);
        layoutSerieShare = findViewById(R.id.linear_layout_serie_activity_share);
        playButton = findViewById(R.id.movie_play);
        // Movie Details
        ivPoster = findViewById(R.id.image_view_activity_serie_cover);
        tvTitle = findViewById(R.id.text_view_activity_serie_title);
        tvDescription = findViewById(R.id.text_view_activity_serie_description);
        tvDuration = findViewById(R.id.text_view_activity_serie_duration);
        tvYear = findViewById(R.id.text_view_activity_serie_year);
        ratingBarSerie = findViewById(R.id.rating_bar_activity_serie_rating);
        rvSerieGenres = findViewById(R.id.recycle_view_activity_serie_genres);
        rvSerieCast = findViewById(R.id.recycle_view_activity_activity_serie_cast);
        // Episodes
        rvSerieEpisodes = findViewById(R.id.recycle_view_activity_activity_serie_episodes);
        layoutSerieCast = findViewById(R.id.linear_layout_activity_serie_cast);
        layoutTrailer = findViewById(R.id.linear_layout_serie_activity_trailer_clicked);
        layoutSerieSeasons = findViewById(R.id.linear_layout_activity_serie_seasons);
        layoutSerieList = findViewById(R.id.linear_layout_activity_serie_my_list);
        ivList = findViewById(R.id.imageview_mylist);
        ivPlayIcon = findViewById(R.id.imageview_play_icon);

        // Loads the animated play icon from a raw GIF resource; asGif makes Glide decode it as an
        // animation instead of a still frame.
        Glide.with(this)
                .asGif()
                .load(R.raw.iconsplaybuttoncircled_unscreen)
                .into(ivPlayIcon);

        // Read once at creation; nothing else in this class reads these preference values again
        // while the screen is alive.
        subscribed = prf.getString("subscription_status");
        Logged = prf.getString("LOGGED");

        socketManager = SocketManager.getInstance(this);
        // Connects before registering the listener; onNewMessage keeps ObjectServer up to date for
        // the link ranking in the play handlers.
        socketManager.connect();
        socketManager.on("get_server_status", onNewMessage);
    }

    /**
     * Wires the back arrow, season spinner, share, my-list, trailer and play actions. Most of them
     * read posterMain, which is set only after the details reply arrives.
     */
    private void setClickListeners() {
        ivActivityBack.setOnClickListener(view -> onBackPressed());
        spinnerSeasonList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes seasonList, which onResponseReceived fills before it sets
                // the spinner adapter, so the two stay aligned.
                SeasonRS season = seasonList.get(i);
                // Replaces the series-level posterMain with this season, so the header, share text
                // and play button then refer to the season.
                posterMain = new PosterMain(season);

                // Renders the header again from the season: poster, title, plot, rating, genres
                // and cast.
                setSerie();
                linearLayoutManagerEpisodes = new LinearLayoutManager(WebShowDetailsActivity.this, LinearLayoutManager.HORIZONTAL, false);
                // Each season gets a new adapter, which also takes a fresh snapshot of the stored
                // downloading and downloaded lists.
                episodeAdapter = new EpisodeAdapter(season);
                rvSerieEpisodes.setHasFixedSize(true);
                rvSerieEpisodes.setAdapter(episodeAdapter);
                rvSerieEpisodes.setLayoutManager(linearLayoutManagerEpisodes);
                rvSerieEpisodes.setNestedScrollingEnabled(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The shared text uses the current posterMain, so after a season pick it carries that
        // season's name and id.
        layoutSerieShare.setOnClickListener(view -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    posterMain.getName() +"\n\n" +
                            "Watch this web series from link below free:"
                            + "\n" + "https://streaming.example/watch_series=" + posterMain.getId());
            startActivity(Intent.createChooser(shareIntent, "Share Series Link"));
        });
        layoutSerieList.setOnClickListener(view -> {
            // An exact "TRUE" match sends a toggle request. Anything else, including a null value,
            // opens the login screen.
            if("TRUE".equals(Logged)){
                addFavorite();
            }
            else {
                Intent intent = new Intent(WebShowDetailsActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
        layoutTrailer.setOnClickListener(v -> {
        // videoUrl comes from the series-level trailer set in onResponseReceived, so picking a
        // season does not change which trailer plays.
        if (videoUrl != null && !videoUrl.isEmpty()) {
            Intent intent = new Intent(WebShowDetailsActivity.this, PlayerActivity.class);
            intent.setData(Uri.parse(videoUrl));
            intent.putExtra("movie_id", posterMain.getId().toString());
            intent.putExtra("movie_name", posterMain.getName());
            // Opens the player in trailer mode and closes this screen, so returning from the
            // player does not come back here.
            intent.putExtra("movie_type", "1");
            intent.putExtra("Screen", "watchtrailer");
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(WebShowDetailsActivity.this, "Trailer Not Available", Toast.LENGTH_SHORT).show();
        }
    });
        playButton.setOnClickListener(view -> {
        // Unlike the list toggle, this login check ignores case.
        if (!"TRUE".equalsIgnoreCase(Logged)) {
            startActivity(new Intent(WebShowDetailsActivity.this, LoginActivity.class));
            return;
        }

        // Covers both a tap before the details reply has arrived and a season with no videos.
        if (posterMain == null || posterMain.getVideos().isEmpty()) {
            Toast.makeText(WebShowDetailsActivity.this, "No videos available to play.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The header button always plays the first video of the current posterMain; single
        // episodes are played from the episode list.
        PosterMain.PosterVideo video = posterMain.getVideos().get(0);

        List<PosterMain.PosterVideo.Link> candidateLinks = new ArrayList<>();

        // Subscribers choose from the links_3 set and everyone else from the links set; a missing
        // set counts as empty.
        if ("true".equalsIgnoreCase(subscribed)) {
            if (video.getLinks_3() != null) {
                candidateLinks.addAll(video.getLinks_3());
            }
        } else {
            if (video.getLinks() != null) {
                candidateLinks.addAll(video.getLinks());
            }
        }

        // Start from a clean choice so an earlier selection is not reused
        selectedUrl = null;
        selectedSubdomain = null;

        // With no candidate links the single link_1 field is used, and the subdomain stays null.
        if (candidateLinks.isEmpty()) {
            if (video.getLink_1() != null && !video.getLink_1().isEmpty()) {
                selectedUrl = video.getLink_1();
            } else {
                Toast.makeText(WebShowDetailsActivity.this, "No playable links available.", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // Ranking example: with ObjectServer {"a":3,"b":1} and candidates on subdomains a and
            // b, b wins because 1 < 3. Links whose subdomain is not a key are skipped.
            if (ObjectServer != null && !ObjectServer.isEmpty()) {
                try {
                    // The table is parsed again on each tap, so the latest socket payload is
                    // always used.
                    JSONObject serverObj = new JSONObject(ObjectServer);
                    int best = Integer.MAX_VALUE;
                    for (PosterMain.PosterVideo.Link link : candidateLinks) {
                        String subdomain = link.getSubdomain();
                        if (serverObj.has(subdomain)) {
                            // optInt returns Integer.MAX_VALUE for a value that is not numeric,
                            // and that can never beat the starting best. The strict less-than
                            // keeps the earliest link when two share a value.
                            int value = serverObj.optInt(subdomain, Integer.MAX_VALUE);
                            if (value < best) {
                                best = value;
                                selectedSubdomain = subdomain;
                                selectedUrl = link.getLink();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed table only shows a toast. Execution continues to the random
                    // fallback below, so play still goes ahead.
                    e.printStackTrace();
                    Toast.makeText(WebShowDetailsActivity.this, "Error parsing server configuration.", Toast.LENGTH_SHORT).show();
                }
            }

            // Reached when no table has arrived yet or none of the candidate subdomains are
            // ranked. nextInt(size) returns 0 to size-1, so with three links any one of them may
            // be chosen.
            if (selectedUrl == null) {
                Random random = new Random();
                PosterMain.PosterVideo.Link randomLink = candidateLinks.get(random.nextInt(candidateLinks.size()));
                selectedUrl = randomLink.getLink();
                selectedSubdomain = randomLink.getSubdomain();
            }
        }

        // Also catches a chosen link whose URL field is blank or null.
        if (selectedUrl == null || selectedUrl.isEmpty()) {
            Toast.makeText(WebShowDetailsActivity.this, "Unable to determine a playable URL.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The view is reported before the link is resolved, so it is counted even if resolution or
        // player start fails later.
        sendMovieViewResponse(String.valueOf(posterMain.getId()));

        // WebService is given the chosen link and returns a result string through the callback.
        // That string is parsed as the URI the player opens, and POST() starts the call.
        new WebService(this, selectedUrl, "YOUR_WEB_SERVICE_KEY", result -> {
            try {
                Uri uri = Uri.parse(result);
                Intent intent = new Intent(WebShowDetailsActivity.this, PlayerActivity.class);
                intent.setData(uri);
                // The whole video list of the current posterMain goes to the player together with
                // the resolved URI.
                intent.putParcelableArrayListExtra("video_list", posterMain.getVideos());
                intent.putExtra("movie_type", "1");
                intent.putExtra("Screen", "seasononline");
                intent.putExtra("movie_name", video.getTitle());
                intent.putExtra("movie_id", posterMain.getId().toString());

                intent.putExtra("episod_name", posterMain.getName());
                // movie_thumb is a full URL built from the prefix, while the two _wifu_url extras
                // carry only the raw relative paths.
                intent.putExtra("movie_thumb", moviethumbimg + (posterMain.getMovie_thumbnail_image() != null ? posterMain.getMovie_thumbnail_image() : ""));
                intent.putExtra("movie_thumb_wifu_url", posterMain.getMovie_thumbnail_image() != null ? posterMain.getMovie_thumbnail_image() : "");
                intent.putExtra("movie_poster_wifu_url", posterMain.getMovie_poster_image() != null ? posterMain.getMovie_poster_image() : "");
                // The extra is empty when link_1 was used, because no subdomain was chosen in that
                // case.
                intent.putExtra("SubDomain", selectedSubdomain != null ? selectedSubdomain : "");
                startActivity(intent);
                finish();
            } catch (Exception e) {
                Toast.makeText(WebShowDetailsActivity.this, "Error starting video player.", Toast.LENGTH_SHORT).show();
            }
        }).POST();
    });
    }

    /**
     * Shows the loader and asks for a single record (limit 1, page 1) for the given id; the reply
     * comes back through onResponseReceived.
     */
    private void getSerie(String seriesId) {
        showLoadingView();
        JSONObject params = new JSONObject();
        try {
            params.put("limit", 1);
            params.put("page", 1);
            params.put("movie_id", seriesId);
            params.put("device_id", deviceid);
        } catch (JSONException e) {
            // put only fails here on invalid values; in that case the error view replaces the
            // loader and no request is sent.
            e.printStackTrace();
            showErrorView();
            return;
        }
        request(params.toString(), this);
    }

    private void request(String body, final ResponseListener listener) {
        // Retrofit call that sends the JSON text as the body and adds token headers from Const.
        // enqueue runs it off the main thread and, on Android, delivers the callbacks on the main
        // thread, so they may touch views.
        Call<BaseRSNew> call = ServiceGenerator.getApi().getMovieDetails(body,Const.getHeadersWithToken(this));
        call.enqueue(new Callback<BaseRSNew>() {
            @Override
            public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                // Only a 2xx reply with a parsed body counts as data. Any other status sends its
                // HTTP reason text with code 111, which the listener treats as an error.
                if (response.isSuccessful() && response.body() != null) {
                    listener.onResponseReceived(response.body(), 2);
                } else {
                    listener.onResponseReceived(response.message(), 111);
                }
            }

            @Override
            public void onFailure(Call<BaseRSNew> call, Throwable t) {
                // The throwable message can be null. The null check at the top of
                // onResponseReceived then shows the error view.
                listener.onResponseReceived(t.getMessage(), 111);
            }
        });
    }

    @Override
    public void onResponseReceived(Object response, int requestCode) {
        if (response == null) {
            layoutSerieSeasons.setVisibility(View.GONE);
            showErrorView();
            return;
        }
        if (requestCode == 2) {
            // Keeps the loader visible while views are filled; the delayed showListView at the end
            // of this branch removes it.
            showLoadingView();
            baseRs = (BaseRSNew) response;

            if (baseRs != null && baseRs.getData() != null) {
                posterMain = baseRs.getData().getMovieDetail();
            }
            // A reply without a movie detail is treated like a failed request.
            if (posterMain == null) {
                layoutSerieSeasons.setVisibility(View.GONE);
                showErrorView();
                return;
            }
            videoUrl = posterMain.getMovie_trailer();
            // The header is drawn from the series detail first; the spinner selection below may
            // redraw it for a season.
            setSerie();
            ArrayList<SeasonRS> sessions = baseRs.getData().getMovieDetail().getSessions();
            String[] seasons;
            if (sessions != null && !sessions.isEmpty()) {
                // Seasons are appended to seasonList, and the spinner labels are built in the same
                // order so positions match.
                seasonList.addAll(sessions);
                seasons = new String[sessions.size()];
                for (int i = 0; i < sessions.size(); i++) {
                    // Labels come from position, not from season names: three sessions give
                    // "Season 1", "Season 2" and "Season 3".
                    seasons[i] = "Season " + (i + 1);
                }
            } else {
                // With no sessions, the series itself is wrapped as a single season, so its own
                // videos fill the episode row under "Season 1".
                seasonList.add(new SeasonRS(baseRs.getData().getMovieDetail()));
                seasons = new String[]{"Season 1"};
            }
            int selectedIndex = 0;
            // Selects the season whose name equals the series name, and otherwise keeps position
            // 0. Example: series "X" with seasons "A" and "X" selects index 1.
            for(int i = 0; i < seasonList.size(); i++){
                if(seasonList.get(i).getName().equals(posterMain.getName())){
                    selectedIndex = i;
                    break;
                }
            }

            ArrayAdapter seasonAdapter = new ArrayAdapter<>(WebShowDetailsActivity.this, R.layout.spinner_layout_season ,R.id.textView, seasons);
            seasonAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_season_item);
            spinnerSeasonList.setAdapter(seasonAdapter);
            // Setting the adapter and selection makes the spinner report a selection, and its
            // listener builds the episode row for that season.
            spinnerSeasonList.setSelection(selectedIndex);
            layoutSerieSeasons.setVisibility(View.VISIBLE);

            checkFavorite();
            // Related titles are requested only when the detail has an id, because
            // fetchRelatedMovies parses that id as an int.
            if(posterMain.getId() != null) {
                fetchRelatedMovies(posterMain.getId().toString());
            }
            checkFavorite();
            if (socketManager == null) {
                // Socket manager not available; skip emitting recent view.
            } else if (posterMain.getId() != null) {
                // Records this series in the recent-views feed over the socket. Null name and
                // image paths are sent as empty strings, and the type is "1".
                socketManager.emitRecentView(
                        String.valueOf(posterMain.getId()),
                        posterMain.getName() != null ? posterMain.getName() : "",
                        posterMain.getMovie_thumbnail_image() != null ? posterMain.getMovie_thumbnail_image() : "",
                        posterMain.getMovie_poster_image() != null ? posterMain.getMovie_poster_image() : "",
                        "1"
                );
            }
            // Removes the loader one second later. showListView then shows the more-titles row
            // only if relatedPosters already holds items; setRelatedMovie sets that visibility
            // again when the related reply lands.
            new Handler(Looper.getMainLooper()).postDelayed(this::showListView, 1000);
        }
        else if (requestCode == 21) {
            if (response instanceof FavoritesResponse) {
                FavoritesResponse favoritesResponse = (FavoritesResponse) response;
            }
        }
        else if (requestCode == 20) {
            // Code 20 is sent only from fetchRelatedMovies, which passes the parsed
            // RelatedMoviesResponse body.
            if (response instanceof RelatedMoviesResponse) {
                RelatedMoviesResponse relatedResponse = (RelatedMoviesResponse) response;
                // The reply must have status true and a non-empty records list; otherwise the row
                // is cleared and hidden, and a toast explains why.
                if (relatedResponse.status && relatedResponse.data != null &&
                        relatedResponse.data.records != null && !relatedResponse.data.records.isEmpty()) {
                    setRelatedMovie(convertRelatedMoviesToPoster(relatedResponse.data.records));
                } else {
                    setRelatedMovie(new ArrayList<>());
                    Toast.makeText(this, "No related series found.", Toast.LENGTH_SHORT).show();
                }
            } else {
                setRelatedMovie(new ArrayList<>());
                Toast.makeText(this, "Error fetching related series.", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            // Reached for code 111 failures and any unknown code.
            layoutSerieSeasons.setVisibility(View.GONE);
            showErrorView();
        }
    }

    /**
     * Draws the current posterMain into the header. It runs for the series detail and again for
     * each season picked, so each field is shown or hidden on every call.
     */
    private void setSerie() {
        // A null poster path loads the bare prefix URL.
        Picasso.get()
                .load(movieposterimg +(posterMain.getMovie_poster_image() != null ? posterMain.getMovie_poster_image() : ""))
                .into(ivPoster);

        tvTitle.setText(posterMain.getName() != null ? posterMain.getName() : "Unknown");
        tvDescription.setText(posterMain.getPlot() != null ? posterMain.getPlot() : "");
        // Limits the plot to three lines with a "More" toggle; this has to follow setText because
        // it works on the text already set.
        Const.makeTextViewResizable(tvDescription, 3, "More", true);
        if (posterMain.getMovie_releasedate_full() != null && !posterMain.getMovie_releasedate_full().isEmpty()) {
            tvYear.setText(posterMain.getMovie_releasedate_full());
            tvYear.setVisibility(View.VISIBLE);
        } else {
            tvYear.setVisibility(View.GONE);
        }

        if (posterMain.getMovie_runtime() != null && !posterMain.getMovie_runtime().isEmpty()) {
            tvDuration.setText(posterMain.getMovie_runtime());
            tvDuration.setVisibility(View.VISIBLE);
        } else {
            tvDuration.setVisibility(View.GONE);
        }

        // An empty or missing rating hides both the text and the star bar.
        if (posterMain.getMovie_rating() != null && !posterMain.getMovie_rating().isEmpty()) {
            tvImdbRating.setText(posterMain.getMovie_rating());
            layoutImdbRating.setVisibility(View.VISIBLE);
            try {
                // The score is halved for the bar, so "8.0" becomes 4.0 stars.
                float rating = Float.parseFloat(posterMain.getMovie_rating()) / 2;
                ratingBarSerie.setRating(rating);
                // A score of 0 or less hides the bar but leaves the rating text shown.
                ratingBarSerie.setVisibility( rating > 0 ? View.VISIBLE : View.GONE);
            } catch (NumberFormatException e) {
                // Non-numeric text such as "N/A" hides only the bar; the text above it was already
                // set.
                ratingBarSerie.setVisibility(View.GONE);
            }
        } else {
            layoutImdbRating.setVisibility(View.GONE);
            ratingBarSerie.setVisibility(View.GONE);
        }
        // Set up genres
        List<String> genreStrings = posterMain.getGenres();
        // Falls back to the comma-separated gen string. For example "Drama, ,Crime" becomes
        // ["Drama", "Crime"], because blank pieces are dropped after trimming.
        if (genreStrings == null || genreStrings.isEmpty()) {
            String fallback = posterMain.getGen();
            if (fallback != null && !fallback.trim().isEmpty()) {
                genreStrings = new ArrayList<>();
                String[] parts = fallback.split(",");
                for (String part : parts) {
                    String clean = part.trim();
                    if (!clean.isEmpty()) {
                        genreStrings.add(clean);
                    }
                }
            }
        }

        List<PosterMain.MovieGenre> genres = PosterMain.GenreConverter.convertGenres(genreStrings);
        linearLayoutManagerGenre = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        genreAdapter = new GenreAdapter(genres, this);
        rvSerieGenres.setHasFixedSize(true);
        rvSerieGenres.setAdapter(genreAdapter);
        rvSerieGenres.setLayoutManager(linearLayoutManagerGenre);
        // The genre row is hidden when the converted list is empty.
        rvSerieGenres.setVisibility(genres.isEmpty() ? View.GONE : View.VISIBLE);
        genreAdapter.notifyDataSetChanged();
        // Set up cast
        if (posterMain.getActors() != null && !posterMain.getActors().isEmpty()) {
            getPosterCastings(posterMain.getActors());
        }
        ivActivityBack.setVisibility(View.VISIBLE);
    }

    /**
     * ic_close marks a title already in the list, so a tap removes it, and ic_check marks one that
     * can be added. With no posterMain the add icon is shown.
     */
    private void checkFavorite() {
        if (posterMain != null) {
            boolean isFavourite = posterMain.isIs_favourite();
            ivList.setImageDrawable(getResources().getDrawable(isFavourite ? R.drawable.ic_close : R.drawable.ic_check));
        } else {
            ivList.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
        }
    }

    /**
     * Sends a toggle request; the server decides whether the title is added or removed, and its
     * message decides the new icon.
     */
    private void addFavorite() {
        if (posterMain == null || posterMain.getId() == null) {
            Toast.makeText(this, "Cannot modify list: Series ID is missing", Toast.LENGTH_SHORT).show();
            return;
        }

        // ivList stays disabled while the call is in flight and is enabled again in both
        // callbacks.
        ivList.setEnabled(false);

        JSONObject params = new JSONObject();
        try {
            params.put("movie_id", posterMain.getId());
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error preparing request", Toast.LENGTH_SHORT).show();
            ivList.setEnabled(true);
            return;
        }

        Call<FavoritesResponse> call = ServiceGenerator.getApi().toggleFavorite(params.toString(), Const.getHeadersWithToken(this));

        call.enqueue(new Callback<FavoritesResponse>() {
            @Override
            public void onResponse(Call<FavoritesResponse> call, Response<FavoritesResponse> response) {
                ivList.setEnabled(true);
                if (response.isSuccessful() && response.body() != null) {
                    FavoritesResponse favoritesResponse = response.body();

                    // Status is compared as the string "true". The words "added" or "deleted" in
                    // the message then choose the new state and icon, and any other message is
                    // shown as it stands.
                    if ("true".equalsIgnoreCase(favoritesResponse.getStatus())) {
                        if (favoritesResponse.getMessage().contains("added")) {
                            if (posterMain != null) {
                                posterMain.setIs_favourite(true);
                            }
                            ivList.setImageDrawable(getResources().getDrawable(R.drawable.ic_close));
                            Toast.makeText(WebShowDetailsActivity.this, "Added to favorites", Toast.LENGTH_SHORT).show();
                        } else if (favoritesResponse.getMessage().contains("deleted")) {
                            if (posterMain != null) {
                                posterMain.setIs_favourite(false);
                            }
                            ivList.setImageDrawable(getResources().getDrawable(R.drawable.ic_check));
                            Toast.makeText(WebShowDetailsActivity.this, "Removed from favorites", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(WebShowDetailsActivity.this, favoritesResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A false status shows the server's error message, or "Unknown error" when
                        // no error object was sent.
                        String errorMessage = favoritesResponse.getError() != null ? favoritesResponse.getError().message : "Unknown error";
                        Toast.makeText(WebShowDetailsActivity.this, "Error: " + errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(WebShowDetailsActivity.this, "Failed to update favorites", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<FavoritesResponse> call, Throwable t) {
                ivList.setEnabled(true);
                Toast.makeText(WebShowDetailsActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                t.printStackTrace();
            }
        });

    }

    /**
     * Builds a horizontal cast row from the actor list and reveals the cast block.
     */
    private void getPosterCastings(List<ActorRS> actorRS) {
        linearLayoutManagerCast = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        actorAdapter = new ActorMovieDetailsAdapter(actorRS, this);
        rvSerieCast.setHasFixedSize(true);
        rvSerieCast.setAdapter(actorAdapter);
        rvSerieCast.setLayoutManager(linearLayoutManagerCast);
        layoutSerieCast.setVisibility(View.VISIBLE);
    }

    /**
     * Loading state: loader on, error and more-titles row off.
     */
    private void showLoadingView() {
        layoutLoading.setVisibility(View.VISIBLE);
        layoutError.setVisibility(View.GONE);
        layoutMoreMovies.setVisibility(View.GONE);
    }

    /**
     * Ready state: loader and error off, and the more-titles row shown only when related titles
     * exist.
     */
    private void showListView() {
        layoutLoading.setVisibility(View.GONE);
        layoutError.setVisibility(View.GONE);
        layoutMoreMovies.setVisibility(relatedPosters.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Error state: error view on, and loader and more-titles row off.
     */
    private void showErrorView() {
        layoutLoading.setVisibility(View.GONE);
        layoutError.setVisibility(View.VISIBLE);
        layoutMoreMovies.setVisibility(View.GONE);
    }

    /**
     * Records one view (view = 1) for the given movie id and the stored user id by posting to
     * Const.VIEW_MOVIE through Volley. Each bad input stops with a toast before any request is
     * made.
     */
    private void sendMovieViewResponse(String movieId) {
        if (movieId == null || movieId.trim().isEmpty()) {
            Toast.makeText(this, "Invalid movie ID", Toast.LENGTH_LONG).show();
            return;
        }

        // The stored user id must parse as an int: "42" is sent as 42, while "abc" stops with a
        // toast.
        String userId = prf.getString("userid");
        if (userId == null || userId.trim().isEmpty()) {
            Toast.makeText(this, "User not logged in", Toast.LENGTH_LONG).show();
            return;
        }
        int userIdInt;
        try {
            userIdInt = Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid user ID", Toast.LENGTH_LONG).show();
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("movie_id", movieId);
            params.put("user_id", userIdInt);
            params.put("view", 1);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "Error preparing request", Toast.LENGTH_LONG).show();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, Const.VIEW_MOVIE, params,
                response -> {
                    try {
                        // A status that is not "true" (case ignored) shows error.message. An empty
                        // message is replaced with a generic one, and a missing field is caught
                        // below as a parse error.
                        String status = response.getString("status");
                        if (!status.equalsIgnoreCase("true")) {
                            JSONObject error = response.getJSONObject("error");
                            String errorMessage = error.getString("message");
                            if (errorMessage.isEmpty()) {
                                errorMessage = "An error occurred, please try again";
                            }
                            Toast.makeText(WebShowDetailsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(WebShowDetailsActivity.this, "Error parsing response", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    String errorMessage = "Network error, please try again";
                    // networkResponse is null when no HTTP reply came back, for example on a
                    // timeout, so the generic network message is kept.
                    if (error.networkResponse != null) {
                        if (error.networkResponse.statusCode == 500) {
                            try {
                                // A 500 reply is read as UTF-8 JSON for its message field. If that
                                // fails, the generic text stays.
                                String responseBody = new String(error.networkResponse.data, "UTF-8");
                                JSONObject errorObj = new JSONObject(responseBody);
                                errorMessage = errorObj.getString("message");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (error.networkResponse.statusCode == 401) {
                            errorMessage = "Unauthenticated, please log in again";
                        }
                    }
                    Toast.makeText(WebShowDetailsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built at send time, so the token current at that moment is used.
                return Const.getHeadersWithToken(WebShowDetailsActivity.this);
            }
        };

        // Sets a 120000 ms (two-minute) timeout per attempt, with Volley's default retry count and
        // backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        // Goes through the app-wide queue that Const provides, tied to the application context
        // rather than this activity.
        Const.getRequestQueue(getApplicationContext()).add(request);
    }

    /**
     * Shows the videos of one season as a horizontal row. Each row can play its episode or queue
     * its download, and its holder reports views and downloads to the server.
     */
    public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeHolder> {
        private final SeasonRS seasonRS;
        ArrayList<PosterMain.PosterVideo> episodeList;
        /**
         * Snapshots of the stored in-progress and finished downloads taken when the adapter is
         * built. downloadingArray also grows with each download queued here, so repeat taps see it
         * as in progress.
         */
        ArrayList<HashMap<String, String>> downloadingArray = new ArrayList<>();
        ArrayList<HashMap<String, String>> downloadedArray = new ArrayList<>();
        public EpisodeAdapter(SeasonRS seasonRS) {
            this.seasonRS = seasonRS;
            // episodeList is the same list the season returns, so positions here match
            // seasonRS.getVideos() in the download code.
            this.episodeList = seasonRS.getVideos();
            downloadingArray.addAll(Downloading_Data.getArray(getApplicationContext()));
            downloadedArray.addAll(Downloaded_Data.getArray(getApplicationContext()));
        }

        @NonNull
        @Override
        public EpisodeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.webshow_episod_item, parent, false);
            return new EpisodeHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull EpisodeHolder holder, int position) {
            // Every row gets the animated play icon, decoded as a GIF like the header icon.
            Glide.with(WebShowDetailsActivity.this)
                    .asGif()
                    .load(R.raw.web_show_play_icon)
                    .into(holder.image_view_item_episode_play);

            // Uses the episode's own thumbnail when present. Otherwise it falls back to the poster
            // of the current posterMain, which after a season pick is that season's poster.
            if (episodeList.get(position).getVideo_thumbnail_image() != null && !episodeList.get(position).getVideo_thumbnail_image().isEmpty()) {
                Glide.with(WebShowDetailsActivity.this)
                        .load(movievideothumbimg + episodeList.get(position).getVideo_thumbnail_image())
                        .placeholder(R.drawable.placeholder)
                        .into(holder.image_view_item_episode_thumbail);
            } else {
                Glide.with(WebShowDetailsActivity.this)
                        .load(movieposterimg +(posterMain.getMovie_poster_image() != null ? posterMain.getMovie_poster_image() : ""))
                        .placeholder(R.drawable.placeholder)
                        .into(holder.image_view_item_episode_thumbail);
            }

            // Untitled episodes are named by position, so position 0 shows "Episode 1".
            holder.text_view_item_episode_title.setText(
                    episodeList.get(position).getTitle() != null ? episodeList.get(position).getTitle() : "Episode " + (position + 1)
            );
            holder.image_view_item_episode_download.setOnClickListener(view -> {
                // Three gates in order: not logged in opens login, not subscribed (exact "true")
                // opens the subscription screen, and only then is a download considered.
                if (!"TRUE".equals(Logged)) {
                    Intent intent = new Intent(WebShowDetailsActivity.this, LoginActivity.class);
                    startActivity(intent);
                }

                else if (!"true".equals(subscribed)) {
                    Intent intent = new Intent(WebShowDetailsActivity.this, SubscriptionActivity.class);
                    startActivity(intent);
                }

                else if("TRUE".equals(Logged)){
                    // Asks for the permission set that permissions() picks for the running API
                    // level.
                    ActivityCompat.requestPermissions(WebShowDetailsActivity.this , permissions() , 1);
                    String downloadLink = seasonRS.getVideos().get(holder.getAdapterPosition()).getLink_2() ;

                    // Queues only when P_Download.isAllowDownload passes for both the in-progress
                    // list and the finished list. Failing the first shows "in progress", and
                    // failing the second shows "Already Downloaded".
                    if(P_Download.isAllowDownload(downloadLink, downloadingArray)){

                        if(P_Download.isAllowDownload(downloadLink, downloadedArray)){

                            holder.queueDownload(seasonRS);
                        }
                        else {
                            Toast.makeText(WebShowDetailsActivity.this,"Already Downloaded" , Toast.LENGTH_LONG).show();
                        }
                    }
                    else{
                        Toast.makeText(WebShowDetailsActivity.this,"Download already in progress" , Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Per-episode play follows the same link choice as the header button, but uses the
            // tapped episode instead of the first video.
            holder.image_view_item_episode_play.setOnClickListener(v -> {
                if (!"TRUE".equalsIgnoreCase(Logged)) {
                    startActivity(new Intent(WebShowDetailsActivity.this, LoginActivity.class));
                    return;
                }

                // getAdapterPosition returns -1 (NO_POSITION) for a holder that is not bound, and
                // that case is rejected here along with any index past the list.
                int adapterPos = holder.getAdapterPosition();
                if (adapterPos < 0 || adapterPos >= episodeList.size()) {
                    Toast.makeText(WebShowDetailsActivity.this, "Invalid episode selection.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The lambda captures this video and adapterPos, so the player callback later uses
                // the episode that was tapped.
                PosterMain.PosterVideo video = episodeList.get(adapterPos);

                List<PosterMain.PosterVideo.Link> candidateLinks = new ArrayList<>();
                if ("true".equalsIgnoreCase(subscribed)) {
                    if (video.getLinks_3() != null) {
                        candidateLinks.addAll(video.getLinks_3());
                    }
                } else {
                    if (video.getLinks() != null) {
                        candidateLinks.addAll(video.getLinks());
                    }
                }

                // Start from a clean choice so an earlier episode's link is not reused
                selectedUrl = null;
                selectedSubdomain = null;

                if (candidateLinks.isEmpty()) {
                    if (video.getLink_1() != null && !video.getLink_1().isEmpty()) {
                        selectedUrl = video.getLink_1();
                    } else {
                        Toast.makeText(WebShowDetailsActivity.this, "No playable links available.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    // Choose the best subdomain by lowest priority number
                    if (ObjectServer != null && !ObjectServer.isEmpty()) {
                        try {
                            JSONObject serverObj = new JSONObject(ObjectServer);
                            int bestPriority = Integer.MAX_VALUE;
                            for (PosterMain.PosterVideo.Link l : candidateLinks) {
                                String subdomain = l.getSubdomain();
                                if (serverObj.has(subdomain)) {
                                    int priority = serverObj.optInt(subdomain, Integer.MAX_VALUE);
                                    if (priority < bestPriority) {
                                        bestPriority = priority;
                                        selectedSubdomain = subdomain;
                                        selectedUrl = l.getLink();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Unlike the header button, a malformed table is only logged here, and
                            // the random fallback below takes over without a toast.
                            e.printStackTrace();
                        }
                    }

                    // Fallback to random link if best not found
                    if (selectedUrl == null) {
                        Random random = new Random();
                        PosterMain.PosterVideo.Link randomLink = candidateLinks.get(random.nextInt(candidateLinks.size()));
                        selectedUrl = randomLink.getLink();
                        selectedSubdomain = randomLink.getSubdomain();
                    }
                }

                if (selectedUrl == null || selectedUrl.isEmpty()) {
                    Toast.makeText(WebShowDetailsActivity.this, "Unable to determine a playable URL.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Register view server-side
                holder.sendMovieViewResponse(posterMain.getId().toString());

                // Fetch resolved video URL then launch player
                new WebService(WebShowDetailsActivity.this, selectedUrl, "YOUR_WEB_SERVICE_KEY", result -> {
                    try {
                        Uri uri = Uri.parse(result);
                        Intent intent = new Intent(WebShowDetailsActivity.this, PlayerActivity.class);
                        intent.setData(uri);
                        intent.putParcelableArrayListExtra("video_list", posterMain.getVideos());
                        // Passes the tapped index together with video_list so the player can tell
                        // which entry of the list was chosen.
                        intent.putExtra("position", adapterPos);
                        intent.putExtra("movie_name", video.getTitle() != null ? video.getTitle() : "");
                        intent.putExtra("episod_name", posterMain.getName());
                        intent.putExtra("movie_type", "1");
                        intent.putExtra("Screen", "seasononline");
                        intent.putExtra("movie_id", posterMain.getId().toString());
                        intent.putExtra("movie_thumb", moviethumbimg + (posterMain.getMovie_thumbnail_image() != null ? posterMain.getMovie_thumbnail_image() : ""));
                        intent.putExtra("movie_thumb_wifu_url", posterMain.getMovie_thumbnail_image() != null ? posterMain.getMovie_thumbnail_image() : "");
                        intent.putExtra("movie_poster_wifu_url", posterMain.getMovie_poster_image() != null ? posterMain.getMovie_poster_image() : "");
                        intent.putExtra("SubDomain", selectedSubdomain != null ? selectedSubdomain : "");
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        Toast.makeText(WebShowDetailsActivity.this, "Error starting video player.", Toast.LENGTH_SHORT).show();
                    }
                }).POST();
            });

        }

        @Override
        public int getItemCount() {
            // One row per video in this season.
            return episodeList.size();
        }

        /**
         * Holds the row views and the per-row download and reporting logic; it uses the adapter's
         * position and the activity's fields.
         */
        public class EpisodeHolder extends RecyclerView.ViewHolder {
            private final ImageView image_view_item_episode_play, image_view_item_episode_download, image_view_item_episode_thumbail;
            private final TextView text_view_item_episode_title;

            public EpisodeHolder(@NonNull View itemView) {
                super(itemView);
                image_view_item_episode_play = itemView.findViewById(R.id.image_view_item_episode_play);
                image_view_item_episode_download = itemView.findViewById(R.id.image_view_item_episode_download);
                image_view_item_episode_thumbail = itemView.findViewById(R.id.image_view_item_episode_thumbail);
                text_view_item_episode_title = itemView.findViewById(R.id.text_view_item_episode_title);
            }

            /**
             * Reports the download against the season id first, then validates the row and builds
             * the stored record. An invalid row or missing link_2 stops after that report has been
             * sent.
             */
            public void queueDownload(SeasonRS seasonRS) {
                sendDownloadResponse(String.valueOf(seasonRS.getId()));
                int adapterPos = getAdapterPosition();

                // Guards against a holder that is no longer bound (position -1) or a position past
                // the season's video list.
                if (adapterPos < 0 || adapterPos >= seasonRS.getVideos().size()) {
                    Toast.makeText(WebShowDetailsActivity.this, "Invalid episode for download.", Toast.LENGTH_SHORT).show();
                    return;
                }

                String downloadLink = seasonRS.getVideos().get(adapterPos).getLink_2();
                if (downloadLink == null || downloadLink.isEmpty()) {
                    Toast.makeText(WebShowDetailsActivity.this, "Download not available for this episode", Toast.LENGTH_SHORT).show();
                    return;
                }

                HashMap<String, String> item = new HashMap<>();
                // The record ID is a millisecond timestamp taken when the download is queued.
                item.put("ID", String.valueOf(System.currentTimeMillis()));
                item.put("Title", seasonRS.getVideos().get(adapterPos).getTitle() != null ? seasonRS.getVideos().get(adapterPos).getTitle() : "Episode " + (adapterPos + 1));
                item.put("URL", downloadLink);
                // New records start with a blank size and IsPause "0".
                item.put("Size", "");
                item.put("IsPause", "0");
                // ImageURL is a full URL (prefix plus the season's mti path), while
                // movieThumbnailImage stores only the raw path.
                item.put("ImageURL", moviethumbimg + (seasonRS.getMti() != null ? seasonRS.getMti() : ""));
                if(posterMain != null && posterMain.getId() != null)
                    item.put("movie_id", posterMain.getId().toString());
                item.put("Name", seasonRS.getVideos().get(adapterPos).getTitle() != null ? seasonRS.getVideos().get(adapterPos).getTitle() : "Episode " + (adapterPos + 1));
                item.put("s_name", seasonRS.getName());
                item.put("movieThumbnailImage", seasonRS.getMti() != null ? seasonRS.getMti() : "");
                item.put("moviePosterImage", posterMain.getMovie_poster_image() != null ? posterMain.getMovie_poster_image() : "");
                item.put("Type", "1");
                item.put("season_id", String.valueOf(seasonRS.getId()));
                // episode_id and episode_name are written only when present, so readers of the
                // record must allow these keys to be missing.
                if (seasonRS.getVideos().get(adapterPos).getId() != null) {
                    item.put("episode_id", String.valueOf(seasonRS.getVideos().get(adapterPos).getId()));
                }
                String epName = seasonRS.getVideos().get(adapterPos).getTitle();
                if (epName != null && !epName.isEmpty()) {
                    item.put("episode_name", epName);
                }

                // Stores the record persistently first, then adds it to the local snapshot so the
                // in-progress check here rejects a second tap.
                Downloading_Data.addDownload(getApplicationContext(), item);
                downloadingArray.add(item);

                try {
                    SocketManager manager = SocketManager.getInstance(WebShowDetailsActivity.this);
                    if (manager != null) {
                        // Reads the list after the add, so the snapshot includes the new item.
                        // runAfterConnect defers the emit until the socket is connected, and the
                        // trailing 0 goes with the new link.
                        ArrayList<HashMap<String,String>> currentDownloading = Downloading_Data.getArray(getApplicationContext());
                        manager.runAfterConnect(() -> manager.emitDownloadDataSnapshot(currentDownloading, downloadLink, 0));
                    }
                } catch (Exception e) {
                    // Socket failures are only logged; the download stays queued and the service
                    // still starts.
                    Log.e("WebShowDetailsActivity", "Socket emit error on download add: " + e.getMessage());
                }

                Toast.makeText(WebShowDetailsActivity.this, "Added to download list.", Toast.LENGTH_SHORT).show();
                // Starts the foreground download service after the record is stored.
                Download_Foregound_Service.start(getApplicationContext());
            }

            /**
             * Same checks and reply handling as sendMovieViewResponse, but it posts download = 1
             * to Const.DOWNLOAD_MOVIE.
             */
            private void sendDownloadResponse(String movieId) {
                if (movieId == null || movieId.trim().isEmpty()) {
                    Toast.makeText(WebShowDetailsActivity.this, "Invalid movie ID", Toast.LENGTH_LONG).show();
                    return;
                }

                String userId = prf.getString("userid");
                if (userId == null || userId.trim().isEmpty()) {
                    Toast.makeText(WebShowDetailsActivity.this, "User not logged in", Toast.LENGTH_LONG).show();
                    return;
                }
                int userIdInt;
                try {
                    userIdInt = Integer.parseInt(userId);
                } catch (NumberFormatException e) {
                    Toast.makeText(WebShowDetailsActivity.this, "Invalid user ID", Toast.LENGTH_LONG).show();
                    return;
                }

                JSONObject params = new JSONObject();
                try {
                    params.put("movie_id", movieId);
                    params.put("user_id", userIdInt);
                    params.put("download", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(WebShowDetailsActivity.this, "Error preparing request", Toast.LENGTH_LONG).show();
                    return;
                }

                JsonObjectRequest request = new JsonObjectRequest(
                        Request.Method.POST, Const.DOWNLOAD_MOVIE, params,
                        response -> {
                            try {
                                String status = response.getString("status");
                                if (!status.equalsIgnoreCase("true")) {
                                    JSONObject error = response.getJSONObject("error");
                                    String errorMessage = error.getString("message");
                                    if (errorMessage.isEmpty()) {
                                        errorMessage = "An error occurred, please try again";
                                    }
                                    Toast.makeText(WebShowDetailsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(WebShowDetailsActivity.this, "Error parsing response", Toast.LENGTH_LONG).show();
                            }
                        },
                        error -> {
                            String errorMessage = "Network error, please try again";
                            if (error.networkResponse != null) {
                                if (error.networkResponse.statusCode == 500) {
                                    try {
                                        String responseBody = new String(error.networkResponse.data, "UTF-8");
                                        JSONObject errorObj = new JSONObject(responseBody);
                                        errorMessage = errorObj.getString("message");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (error.networkResponse.statusCode == 401) {
                                    errorMessage = "Unauthenticated, please log in again";
                                }
                            }
                            Toast.makeText(WebShowDetailsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return Const.getHeadersWithToken(WebShowDetailsActivity.this);
                    }
                };

                request.setRetryPolicy(new DefaultRetryPolicy(
                        120000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));

                Const.getRequestQueue(getApplicationContext()).add(request);
            }

            /**
             * Same request as the activity's sendMovieViewResponse (view = 1 to Const.VIEW_MOVIE),
             * but called from episode rows.
             */
            private void sendMovieViewResponse(String movieId) {
                if (movieId == null || movieId.trim().isEmpty()) {
                    Toast.makeText(WebShowDetailsActivity.this, "Invalid movie ID", Toast.LENGTH_LONG).show();
                    return;
                }

                String userId = prf.getString("userid");
                if (userId == null || userId.trim().isEmpty()) {
                    Toast.makeText(WebShowDetailsActivity.this, "User not logged in", Toast.LENGTH_LONG).show();
                    return;
                }
                int userIdInt;
                try {
                    userIdInt = Integer.parseInt(userId);
                } catch (NumberFormatException e) {
                    Toast.makeText(WebShowDetailsActivity.this, "Invalid user ID", Toast.LENGTH_LONG).show();
                    return;
                }

                JSONObject params = new JSONObject();
                try {
                    params.put("movie_id", movieId);
                    params.put("user_id", userIdInt);
                    params.put("view", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(WebShowDetailsActivity.this, "Error preparing request", Toast.LENGTH_LONG).show();
                    return;
                }

                JsonObjectRequest request = new JsonObjectRequest(
                        Request.Method.POST, Const.VIEW_MOVIE, params,
                        response -> {
                            try {
                                String status = response.getString("status");
                                if (!status.equalsIgnoreCase("true")) {
                                    JSONObject error = response.getJSONObject("error");
                                    String errorMessage = error.getString("message");
                                    if (errorMessage.isEmpty()) {
                                        errorMessage = "An error occurred, please try again";
                                    }
                                    Toast.makeText(WebShowDetailsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(WebShowDetailsActivity.this, "Error parsing response", Toast.LENGTH_LONG).show();
                            }
                        },
                        error -> {
                            String errorMessage = "Network error, please try again";
                            if (error.networkResponse != null) {
                                if (error.networkResponse.statusCode == 500) {
                                    try {
                                        String responseBody = new String(error.networkResponse.data, "UTF-8");
                                        JSONObject errorObj = new JSONObject(responseBody);
                                        errorMessage = errorObj.getString("message");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (error.networkResponse.statusCode == 401) {
                                    errorMessage = "Unauthenticated, please log in again";
                                }
                            }
                            Toast.makeText(WebShowDetailsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return Const.getHeadersWithToken(WebShowDetailsActivity.this);
                    }
                };

                request.setRetryPolicy(new DefaultRetryPolicy(
                        120000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));

                Const.getRequestQueue(getApplicationContext()).add(request);
            }
        }
    }

    /**
     * Picks the permission set for the running device: storagePermissions33 on API 33 and above,
     * storagePermissions below that.
     */
    public static String[] permissions(){
        return  Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? storagePermissions33:storagePermissions ;
    }

    /**
     * Replaces the related list contents, sets the row's visibility from the result, and attaches
     * a new PosterAdapter. A null or empty input leaves the row hidden.
     */
    private void setRelatedMovie(ArrayList<GenerRS.Poster> relatedMovies) {
        relatedPosters.clear();
        if (relatedMovies != null && !relatedMovies.isEmpty()) {
            relatedPosters.addAll(relatedMovies);
        }
        layoutMoreMovies.setVisibility(relatedPosters.isEmpty() ? View.GONE : View.VISIBLE);
        adapter = new PosterAdapter(relatedPosters, this);
        linearLayoutManagerMoreMovies = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvMoreMovies.setLayoutManager(linearLayoutManagerMoreMovies);
        rvMoreMovies.setHasFixedSize(true);
        rvMoreMovies.setNestedScrollingEnabled(false);
        rvMoreMovies.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    /**
     * Asks for up to 40 related titles on page 1 in shuffle order, with no search key. The movie
     * id is sent as an int, so the id string must be numeric.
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
            params.put("movie_id", Integer.parseInt(movieId));
        } catch (JSONException e) {
            e.printStackTrace();
            setRelatedMovie(new ArrayList<>());
            Toast.makeText(this, "Error preparing related series request.", Toast.LENGTH_SHORT).show();
            return;
        }

        Call<RelatedMoviesResponse> call = ServiceGenerator.getApi().getRelatedMovies(params.toString(),Const.getHeadersWithToken(this));
        call.enqueue(new Callback<RelatedMoviesResponse>() {
            @Override
            public void onResponse(Call<RelatedMoviesResponse> call, Response<RelatedMoviesResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Success goes through onResponseReceived with code 20. Failures clear the row
                    // here directly.
                    onResponseReceived(response.body(), 20);
                } else {
                    setRelatedMovie(new ArrayList<>());
                    Toast.makeText(WebShowDetailsActivity.this, "Failed to fetch related series.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<RelatedMoviesResponse> call, Throwable t) {
                setRelatedMovie(new ArrayList<>());
                Toast.makeText(WebShowDetailsActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps related records to GenerRS.Poster items. Records with a null id are skipped, a missing
     * thumbnail becomes "", and a missing type defaults to "1".
     */
    private ArrayList<GenerRS.Poster> convertRelatedMoviesToPoster(ArrayList<RelatedMoviesResponse.RelatedMovie> relatedMovies) {
        ArrayList<GenerRS.Poster> posters = new ArrayList<>();
        for (RelatedMoviesResponse.RelatedMovie movie : relatedMovies) {
            if (movie.id == null) continue;
            GenerRS.Poster poster = new GenerRS.Poster();
            poster.setId(movie.id.toString());
            poster.setMovie_thumbnail_image(movie.thumbnailImage != null ? movie.thumbnailImage : "");
            poster.setMovie_type(movie.movieType != null ? movie.movieType.toString() : "1");
            posters.add(poster);
        }
        return posters;
    }

    /**
     * Socket callbacks arrive off the UI thread, so the update is posted to it. The payload is
     * kept only while the socket reports connected, and the first argument is cast to a
     * JSONObject.
     */
    private final Emitter.Listener onNewMessage = args -> runOnUiThread(() -> {
        if (args != null && args.length > 0 && socketManager != null && socketManager.isConnected()) {
            JSONObject data = (JSONObject) args[0];
            ObjectServer = data.toString();
        }
    });
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (socketManager != null) {
            socketManager.off("get_server_status");
        }
    }
}
