/*
 * Builds the home screen: a slider that pages itself, horizontal rows of actors, OTT entries,
 * favorites and continue-watch items, and a vertical list of categories, all inside one
 * swipe-to-refresh scroll view. When the view is created it checks connectivity and probes the
 * base URL on a background executor, then either starts loading or opens the update screen. A
 * refresh clears the shared lists and sets a counter of four pending requests, then sends the
 * slider, OTT, actor and category requests; their callbacks post results to the main-thread
 * handler and count down, and at zero the content replaces the loading view. Favorites and
 * continue-watch lists are fetched only for a logged-in user, on refresh and again on each resume,
 * and each section hides when its list is empty. onDestroyView cancels the slider timer, shuts
 * down the executor, drops queued handler work and clears adapters and lists, so a new view loads
 * from scratch.
 */
package com.quatator.app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.github.vivchar.viewpagerindicator.ViewPagerIndicator;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ResponseListener;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.ApiResponse.BaseRSNew;
import com.quatator.app.ApiResponse.ContinueWatchListResponse;
import com.quatator.app.ApiResponse.FavoritesListResponse;
import com.quatator.app.ApiResponse.GenerRS;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.R;
import com.quatator.app.activity.ActorsActivity;
import com.quatator.app.activity.AppUpdteActivity;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.activity.MovieActivity;
import com.quatator.app.activity.OttActivity;
import com.quatator.app.activity.WebShowActivity;
import com.quatator.app.adapter.ActorAdapter;
import com.quatator.app.adapter.ContinueWatchAdapter;
import com.quatator.app.adapter.FavoritesAdapter;
import com.quatator.app.adapter.HomeAdapter2;
import com.quatator.app.adapter.OttAdapter;
import com.quatator.app.adapter.SlideAdapter;
import com.quatator.app.model.Data;
import com.quatator.app.utils.DeviceUtils;
import com.quatator.app.utils.PrefManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ResponseListener so that results delivered through onResponseReceived go through the
 * same processResponse dispatch as the Retrofit callbacks.
 */
public class HomePageFragment extends Fragment implements ResponseListener {

    private View view;
    /**
     * Taken from the "mti" entry of the stored image URL map in initializeViews, or from
     * Const.MovieThumbnailImage when the map or the key is absent.
     */
    private String movieThumbImg = "";
    private MainActivity mainActivity;

    private ViewPager viewPagerSlide;
    private ViewPagerIndicator viewPagerIndicator;
    private SlideAdapter slideAdapter;
    /**
     * Runs on its own Timer thread, so it keeps firing until cancelled; it is cancelled before
     * every slider rebuild, in clearAllData and in onDestroyView.
     */
    private Timer slideTimer;
    private ActorAdapter actorAdapter;
    private OttAdapter ottAdapter;

    private HomeAdapter2 homeAdapter;

    /**
     * The same list instance is handed to homeAdapter, so it is cleared and refilled in place and
     * a notifyDataSetChanged is enough for the adapter to see the change.
     */
    private ArrayList<Data> dataList = new ArrayList<>();

    private RecyclerView recyclerViewHome;
    private RecyclerView recyclerViewActors;
    private RecyclerView recyclerViewOtt;
    private RecyclerView recyclerViewContinueWatch;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout loadingLayout;
    private LinearLayout errorLayout;
    private Button tryAgainButton;
    private NestedScrollView scrollView;

    private View actorsMoreButton;
    private TextView ottMoreButton;

    private CardView bottomFloatingMenu;
    private TextView bottomFloatingMenuMovies, bottomFloatingMenuWebSeries;

    /**
     * Set only when the category response arrives, and reset by clearAllData;
     * setupHomeContentIfReady builds the category list only while this is true.
     */
    private boolean homeDataLoaded = false;
    /**
     * Holds the last category response so setupHomeContent can read it after the flag check;
     * cleared to null on each refresh.
     */
    private BaseRSNew cachedHomeData = null;

    /**
     * Runs the base URL reachability probe off the main thread; recreated on demand because
     * onDestroyView shuts it down and a shut-down executor rejects new tasks.
     */
    private ExecutorService executorService;
    /**
     * Bound to the main looper, so every post runs on the UI thread; onDestroyView removes all of
     * its pending work in one call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Must equal the number of callbacks made by createCallback in startDataLoadingFlow (slider,
     * OTT, actors, categories), or the counter never reaches zero or reaches it early.
     */
    private static final int TOTAL_REQUESTS = 4;
    private static final int REQUEST_SLIDER = 1;
    private static final int REQUEST_ACTOR = 2;
    private static final int REQUEST_OTT = 3;
    private static final int REQUEST_HOME = 4;
    /**
     * Kept outside the 1 to 4 range of the real request codes, so processResponse can tell an
     * error from a result by code alone.
     */
    private static final int REQUEST_ERROR = 111;
    /**
     * Reset to TOTAL_REQUESTS before each load and decremented once per finished shared request;
     * atomic because decrements and resets can come from separate callbacks.
     */
    private AtomicInteger pendingRequests = new AtomicInteger(0);

    private String deviceId = "";
    /**
     * Guards initializeData so the automatic first load runs once per view; set after refreshData
     * and reset in onDestroyView.
     */
    private boolean hasInitiallyLoaded = false;

    // Favorites and continue-watch sections
    private RecyclerView recyclerViewFavorites;
    private LinearLayout favoritesSection;
    private TextView favoritesCountText;
    private FavoritesAdapter favoritesAdapter;
    /**
     * Passed to FavoritesAdapter when the adapter is created, but fetches and the logged-out path
     * replace it with new ArrayList instances, which updateFavoritesUI then hands to the adapter.
     */
    private List<FavoritesListResponse.FavoriteRecord> favoritesList = new ArrayList<>();
    private LinearLayout continueWatchSection;
    private ContinueWatchAdapter continueWatchAdapter;
    private TextView continueWatchCountText;
    private List<ContinueWatchListResponse.ContinueWatchRecord> continueWatchList = new ArrayList<>();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must be a MainActivity; any other host throws ClassCastException here
        // at attach time.
        mainActivity = (MainActivity) context;
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up and listeners set before the connectivity check, because that check
        // immediately switches between the loading and error layouts.
        view = inflater.inflate(R.layout.fragment_home_page, container, false);
        initializeViews();
        setupListeners();

        checkConnectivityAndProceed();
        return view;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void initializeViews() {
        // Reads the stored image URL map once per view creation; a missing map or key falls back
        // to the constant thumbnail URL.
        PrefManager prefManager = new PrefManager(mainActivity);
        deviceId = DeviceUtils.getDeviceId(getContext());
        Map<String, ImageBaseRS.ImageData> map = prefManager.getJsonMap("APP_IMAGE_URLS");
        if (map != null && map.containsKey("mti")) {
            movieThumbImg = map.get("mti").getUrl();
        } else {
            movieThumbImg = Const.MovieThumbnailImage;
        }

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_home_fragment);
        loadingLayout = view.findViewById(R.id.linear_layout_load_home_fragment);
        errorLayout = view.findViewById(R.id.linear_layout_page_error_home_fragment);
        scrollView = view.findViewById(R.id.scroll_view);
        recyclerViewHome = view.findViewById(R.id.recycler_view_home_fragment);
        tryAgainButton = view.findViewById(R.id.button_try_again);

        // Initialize all views
        viewPagerSlide = view.findViewById(R.id.view_pager_slide);
        // Keeps one page on each side of the current slide alive, so a swipe to a neighbour does
        // not need to rebuild it.
        viewPagerSlide.setOffscreenPageLimit(1);
        viewPagerSlide.setOverScrollMode(View.OVER_SCROLL_NEVER);

        viewPagerIndicator = view.findViewById(R.id.view_pager_indicator);
        recyclerViewActors = view.findViewById(R.id.recycle_view_actors_item_actors);
        actorsMoreButton = view.findViewById(R.id.image_view_item_actors_more);
        recyclerViewOtt = view.findViewById(R.id.recycle_view_item_ott);
        ottMoreButton = view.findViewById(R.id.image_view_item_ott_more);

        recyclerViewFavorites = view.findViewById(R.id.recycler_view_favorites);
        favoritesSection = view.findViewById(R.id.linear_layout_favorites_section);
        favoritesCountText = view.findViewById(R.id.text_view_favorites_count);

        recyclerViewContinueWatch = view.findViewById(R.id.recycler_view_continue_watch);
        continueWatchSection = view.findViewById(R.id.linear_layout_continue_watch_section);
        continueWatchCountText = view.findViewById(R.id.text_view_continue_watch_count);

        bottomFloatingMenu = view.findViewById(R.id.bottom_floting_menu);
        bottomFloatingMenuMovies = view.findViewById(R.id.bottom_floting_menu_movies);
        bottomFloatingMenuWebSeries = view.findViewById(R.id.bottom_floting_menu_web_series);

        setupRecyclerViews();
    }

    @SuppressLint("NotifyDataSetChanged")
    private void setupRecyclerViews() {

        // A grid with a span count of one lays out a single column; the override only swaps in a
        // slower smooth scroller.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mainActivity, 1) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(mainActivity) {
                    private static final float SPEED = 300f;

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Milliseconds per pixel grow as density falls: at 480 dpi this gives 300
                        // / 480 = 0.625 ms per pixel, well above the 25 / dpi rate of the library
                        // default.
                        return SPEED / displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };

        // The adapter shares dataList, so setupHomeContent and clearAllData change its contents
        // without creating a new adapter.
        homeAdapter = new HomeAdapter2(dataList, getActivity());
        recyclerViewHome.setLayoutManager(gridLayoutManager);
        recyclerViewHome.setAdapter(homeAdapter);
        // Nested scrolling is off so the outer NestedScrollView drives scrolling and the list
        // moves with the rest of the page.
        recyclerViewHome.setHasFixedSize(true);
        recyclerViewHome.setNestedScrollingEnabled(false);

        recyclerViewHome.setItemAnimator(null); // Disable item animations

        // Set overscroll
        recyclerViewHome.setOverScrollMode(View.OVER_SCROLL_NEVER);

        setupHorizontalRecyclerView(recyclerViewActors, "actors");
        setupHorizontalRecyclerView(recyclerViewOtt, "ott");
        setupHorizontalRecyclerView(recyclerViewFavorites, "favorites");
        setupHorizontalRecyclerView(recyclerViewContinueWatch, "continueWatch");
    }

    /**
     * Applies one horizontal layout manager with the slow smooth scroller and common scroll
     * settings, then picks an adapter by the type string; an unmatched string leaves the
     * RecyclerView without an adapter.
     */
    private void setupHorizontalRecyclerView(RecyclerView recyclerView, String type) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(mainActivity) {
                    private static final float SPEED = 300f;

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return SPEED / displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(position);
                startSmoothScroll(smoothScroller);
            }
        };

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setItemAnimator(null); // Disable item animations
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // With clipping off, items may draw into the padding and beyond their own bounds instead
        // of being cut at the list edge.
        recyclerView.setClipToPadding(false);
        recyclerView.setClipChildren(false);

        switch (type) {
            case "actors":
                // Starts empty; setupActors later replaces it with a new adapter built from the
                // server list.
                actorAdapter = new ActorAdapter(new ArrayList<>(), mainActivity);
                recyclerView.setAdapter(actorAdapter);
                break;
            case "ott":
                ottAdapter = new OttAdapter(new ArrayList<>(), mainActivity);
                recyclerView.setAdapter(ottAdapter);
                break;
            case "favorites":
                favoritesAdapter = new FavoritesAdapter(favoritesList, getActivity());
                // The bounds check stops a position from an older list from throwing; the UI
                // update is posted 100 ms later rather than run at once.
                favoritesAdapter.setOnFavoriteRemovedListener((movieId, position) -> {
                    if (favoritesList != null && position < favoritesList.size()) {
                        favoritesList.remove(position);
                        handler.postDelayed(() -> updateFavoritesUI(), 100);
                    }
                });
                recyclerView.setAdapter(favoritesAdapter);
                break;
            case "continueWatch":
                continueWatchAdapter = new ContinueWatchAdapter(continueWatchList, getActivity());
                // Same flow as favorites: the removed record is dropped from continueWatchList and
                // the section is refreshed 100 ms later, which also hides it when the list becomes
                // empty.
                continueWatchAdapter.setOnContinueWatchRemovedListener((movieId, position) -> {
                    if (continueWatchList != null && position < continueWatchList.size()) {
                        continueWatchList.remove(position);
                        handler.postDelayed(() -> updateContinueWatchUI(), 100);
                    }
                });
                recyclerView.setAdapter(continueWatchAdapter);
                break;
        }

    }

    private void setupListeners() {
        // Without a network the error view replaces the content and the spinner is stopped by
        // hand, because no request will finish to stop it.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            if (isNetworkAvailable()) {
                refreshData();
            } else {
                showErrorView("No Internet Connection");
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Same check as swipe-to-refresh; refreshData itself shows the loading view, so nothing
        // else is needed on success.
        tryAgainButton.setOnClickListener(v -> {
            if (isNetworkAvailable()) {
                refreshData();
            } else {
                showErrorView("No Internet Connection");
            }
        });

        // The clicked view is passed as the origin of the scale-up transition.
        actorsMoreButton.setOnClickListener(v -> {
            startActivityWithAnimation(new Intent(mainActivity, ActorsActivity.class), v);
        });

        ottMoreButton.setOnClickListener(v -> {
            startActivityWithAnimation(new Intent(mainActivity, OttActivity.class), v);
        });

        // These two open their screens with a plain startActivity and no transition.
        bottomFloatingMenuMovies.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), MovieActivity.class));
        });
        bottomFloatingMenuWebSeries.setOnClickListener(v -> {
            startActivity(new Intent(getActivity(), WebShowActivity.class));
        });

        setupScrollListener();

    }

    /**
     * The floating menu starts hidden and only the scroll listener below shows it again.
     */
    private void setupScrollListener() {
        if (bottomFloatingMenu != null) {
            bottomFloatingMenu.setVisibility(View.GONE);
        }

        if (scrollView != null) {
            scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                    (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                        // Horizontal-only changes report the same scrollY and are ignored.
                        if (scrollY != oldScrollY) {
                            if (bottomFloatingMenu != null) {
                                // Near the top (scrollY under 303 px) the menu slides down by its
                                // own height while fading out, then becomes GONE when the
                                // animation ends; at 303 or more it slides back in.
                                if (scrollY < 303) {
                                    bottomFloatingMenu.animate()
                                            .translationY(bottomFloatingMenu.getHeight())
                                            .alpha(0f)
                                            .setDuration(200)
                                            .withEndAction(() -> bottomFloatingMenu.setVisibility(View.GONE));
                                } else {
                                    // Made visible before animating, otherwise a GONE menu would
                                    // animate unseen.
                                    bottomFloatingMenu.setVisibility(View.VISIBLE);
                                    bottomFloatingMenu.animate()
                                            .translationY(0)
                                            .alpha(1f)
                                            .setDuration(200);
                                }
                            }
                        }
                    });
        }
    }

    private void startActivityWithAnimation(Intent intent, View view) {
        // The scale-up transition starts from the clicked view's position and size, taken from
        // getX, getY, width and height.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view,
                (int) view.getX(), (int) view.getY(), view.getWidth(), view.getHeight());
        mainActivity.startActivity(intent, options.toBundle());
    }

    private void initializeData() {
        // The first load happens once per view. Later loads come only from swipe-to-refresh or the
        // try-again button.
        if (!hasInitiallyLoaded) {
            refreshData();
        }
    }

    private void refreshData() {
        // onDestroyView may have shut the pool down, so a retry after recreation needs a fresh
        // one.
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(3);
        }

        // Order matters: the loading view hides old content, clearAllData resets the counter to
        // four before any new callback can decrement it, and only then are requests sent.
        showLoadingView();
        clearAllData();
        startDataLoadingFlow();
        hasInitiallyLoaded = true;
    }

    private void clearAllData() {
        dataList.clear();
        favoritesList.clear();
        continueWatchList.clear();
        homeDataLoaded = false;
        cachedHomeData = null;
        // Every load begins with four outstanding shared requests; the user-specific fetches are
        // not counted.
        pendingRequests.set(TOTAL_REQUESTS);

        // Only the fields are dropped here; the actor and OTT RecyclerViews keep showing their
        // previous adapters until setupActors and setupOtt set new ones.
        if (slideAdapter != null) slideAdapter = null;
        if (homeAdapter != null) homeAdapter.notifyDataSetChanged();
        if (actorAdapter != null) actorAdapter = null;
        if (ottAdapter != null) ottAdapter = null;
        // Favorites and continue-watch adapters are kept and emptied instead of dropped, since
        // they are not rebuilt when new data arrives.
        if (favoritesAdapter != null) favoritesAdapter.updateFavoritesList(new ArrayList<>());
        if (continueWatchAdapter != null) continueWatchAdapter.updateContinueWatchList(new ArrayList<>());

        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }

        // Detaching the slider adapter removes the old slides while the new slider response is
        // pending.
        if (viewPagerSlide != null) viewPagerSlide.setAdapter(null);
    }

    private void startDataLoadingFlow() {
        // Slider, OTT and actor requests each ask for page 1 with a limit of 10, so at most ten
        // entries per row are requested.
        fetchSliderData(createJsonBody(10, 1));
        fetchOttList(createJsonBody(10, 1));
        fetchActorList(createJsonBody(10, 1));
        fetchHomeData(createHomeJsonBody());
        // Runs alongside the four counted requests; its results update their own sections and
        // never affect when the loading view is replaced.
        loadUserSpecificData();
    }

    private void loadUserSpecificData() {
        PrefManager pref = new PrefManager(mainActivity);
        // The literal is on the left, so a missing LOGGED value gives false instead of throwing.
        if ("TRUE".equals(pref.getString("LOGGED"))) {
            fetchContinueWatchList();
            fetchFavoritesList();
        } else {
            // Fresh empty lists plus the UI updates hide both sections for a logged-out user.
            favoritesList = new ArrayList<>();
            continueWatchList = new ArrayList<>();
            updateFavoritesUI();
            updateContinueWatchUI();
        }
    }

    private void checkConnectivityAndProceed() {
        // Without a network the error view is shown and no load starts; the user can recover
        // through swipe-to-refresh or the try-again button.
        if (!isNetworkAvailable()) {
            showErrorView("No Internet Connection");
        } else {
            showLoadingView();
            if (executorService == null || executorService.isShutdown()) {
                executorService = Executors.newFixedThreadPool(3);
            }

            // The probe is a blocking network call, which Android does not allow on the main
            // thread, so it runs on the executor and its answer is posted back.
            executorService.submit(() -> {
                boolean isReachable = isBaseUrlReachable(Const.BASE_URL);
                handler.post(() -> {
                    // The view may be gone by the time the check answers.
                    if (getView() == null) return;
                    if (isReachable) {
                        initializeData();
                    } else {
                        // An unreachable base URL leads to the update screen instead of the home
                        // content.
                        openAppUpdateActivity();
                    }
                });
            });

        }
    }

    private boolean isBaseUrlReachable(String baseUrl) {
        try {
            URL url = new URL(baseUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A HEAD request fetches only the status line and headers; the connection attempt
            // gives up after 10 seconds.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(10000);
            connection.connect();
            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Any 2xx or 3xx status counts as reachable: 200 or 301 gives true, while 404 or 500
            // gives false.
            return (responseCode >= 200 && responseCode < 400);
        } catch (IOException e) {
            // Malformed URLs, timeouts and refused connections all end here as unreachable.
            return false;
        }
    }

    private void openAppUpdateActivity() {
        startActivity(new Intent(mainActivity, AppUpdteActivity.class));
    }

    /**
     * Builds a paging body such as {"limit":10,"page":1} for the list endpoints.
     */
    private String createJsonBody(int limit, int page) {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("limit", limit);
            jsonBody.put("page", page);
            return jsonBody.toString();
        } catch (JSONException e) {
            // JSONObject.put only throws for non-finite doubles or null keys, so this fallback of
            // an empty object is not reached with these int values.
            return "{}";
        }
    }

    private String createHomeJsonBody() {
        try {
            JSONObject jsonBody = new JSONObject();
            // Asks for categories in ascending position_number order, which is the order
            // setupHomeContent keeps when filling dataList.
            jsonBody.put("sortColumn", "position_number");
            jsonBody.put("sortOrder", "ASC");
            return jsonBody.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private void fetchSliderData(String jsonBody) {
        // Each fetch tags its callback with a request code so processResponse can route the body
        // to the matching setup method.
        ServiceGenerator.getApi().getSlider(jsonBody, Const.getHeaders()).enqueue(createCallback(REQUEST_SLIDER));
    }

    private void fetchOttList(String jsonBody) {
        ServiceGenerator.getApi().getOttList(jsonBody, Const.getHeaders()).enqueue(createCallback(REQUEST_OTT));
    }

    private void fetchActorList(String jsonBody) {
        ServiceGenerator.getApi().getAllActor(jsonBody, Const.getHeaders()).enqueue(createCallback(REQUEST_ACTOR));
    }

    private void fetchHomeData(String jsonBody) {
        // The category request is the one that fills the vertical home list through
        // setupHomeContentIfReady.
        ServiceGenerator.getApi().getAllAppCategory(jsonBody, Const.getHeaders()).enqueue(createCallback(REQUEST_HOME));
    }

    private String createFavoritesJsonBody() {
        try {
            JSONObject jsonBody = new JSONObject();
            // Newest favorites first, by descending id.
            jsonBody.put("sortColumn", "id");
            jsonBody.put("sortOrder", "DESC");
            return jsonBody.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private String createContinueWatchJsonBody() {
        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sortColumn", "id");
            jsonBody.put("sortOrder", "DESC");
            // The current time in milliseconds makes each continue-watch body different from the
            // previous one.
            jsonBody.put("timestamp", System.currentTimeMillis());

            // The device id is sent only when DeviceUtils returned a non-empty value; otherwise
            // the key is left out of the body.
            if (deviceId != null && !deviceId.isEmpty()) {
                jsonBody.put("device_id", this.deviceId);
            }
            return jsonBody.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private void fetchFavoritesList() {
        String jsonBody = createFavoritesJsonBody();
        // Unlike the four shared requests, this call uses the headers that carry the user token.
        ServiceGenerator.getApi()
                .getFavoritesList(jsonBody, Const.getHeadersWithToken(mainActivity))
                .enqueue(new Callback<FavoritesListResponse>() {
                    @Override
                    public void onResponse(Call<FavoritesListResponse> call, Response<FavoritesListResponse> response) {
                        // Work is posted to the handler, so list changes and UI updates happen on
                        // the main thread in posting order.
                        handler.post(() -> {
                            if (response.isSuccessful() && response.body() != null) {
                                FavoritesListResponse favoritesResponse = response.body();
                                // A false status, missing data or missing records all empty the
                                // list, so the section is hidden instead of showing stale entries.
                                if (favoritesResponse.getStatus() && favoritesResponse.getData() != null &&
                                        favoritesResponse.getData().records != null) {
                                    processFavoritesList(favoritesResponse.getData().records);
                                } else {
                                    favoritesList = new ArrayList<>();
                                    updateFavoritesUI();
                                }
                            } else {
                                favoritesList = new ArrayList<>();
                                updateFavoritesUI();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<FavoritesListResponse> call, Throwable t) {
                        // A network failure is treated like an empty result: the section
                        // disappears and no error view is shown.
                        handler.post(() -> {
                            favoritesList = new ArrayList<>();
                            updateFavoritesUI();
                        });
                    }
                });
    }

    /**
     * Both branches end in updateFavoritesUI; a non-empty result is copied into a new ArrayList so
     * later changes to the response list do not reach favoritesList.
     */
    private void processFavoritesList(List<FavoritesListResponse.FavoriteRecord> records) {
        if (records.isEmpty()) {
            favoritesList = new ArrayList<>();
            updateFavoritesUI();
            return;
        }

        favoritesList = new ArrayList<>(records);
        updateFavoritesUI();

    }

    private void updateFavoritesUI() {
        // Posted again even when already on the main thread, so it runs after any work queued
        // before it.
        handler.post(() -> {
            if (favoritesCountText != null) {
                int count = favoritesList.size();
                // Count text examples: 0 gives "0 items", 1 gives "1 item", 3 gives "3 items".
                String countText = count + " item" + (count != 1 ? "s" : "");
                favoritesCountText.setText(countText);
            }

            if (favoritesSection != null) {
                if (favoritesList.isEmpty()) {
                    favoritesSection.setVisibility(View.GONE);
                } else {
                    favoritesSection.setVisibility(View.VISIBLE);
                }
            }

            // A layout pass is requested after the adapter update so the horizontal row remeasures
            // for its new item count.
            if (favoritesAdapter != null) {
                favoritesAdapter.updateFavoritesList(favoritesList);
                if (recyclerViewFavorites != null) {
                    recyclerViewFavorites.post(() -> recyclerViewFavorites.requestLayout());
                }
            }
        });
    }

    private void fetchContinueWatchList() {
        String jsonBody = createContinueWatchJsonBody();

        ServiceGenerator.getApi()
                .getContinueWatchList(jsonBody, Const.getHeadersWithToken(mainActivity))
                .enqueue(new Callback<ContinueWatchListResponse>() {
                    @Override
                    public void onResponse(Call<ContinueWatchListResponse> call, Response<ContinueWatchListResponse> response) {
                        handler.post(() -> {
                            if (response.isSuccessful() && response.body() != null) {
                                ContinueWatchListResponse continueWatchResponse = response.body();

                                // Same rule as favorites: a false status, missing data or null
                                // records empty the list and hide the section.
                                if (continueWatchResponse.isStatus() && continueWatchResponse.getData() != null &&
                                        continueWatchResponse.getData().getRecords() != null) {
                                    processContinueWatchList(continueWatchResponse.getData().getRecords());
                                } else {
                                    continueWatchList = new ArrayList<>();
                                    updateContinueWatchUI();
                                }
                            } else {
                                // On an unsuccessful response the error body, if any, is read and
                                // the list is emptied the same way as for a failed call.
                                if (response.errorBody() != null) {
                                    try {
                                        response.errorBody().string();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                continueWatchList = new ArrayList<>();
                                updateContinueWatchUI();
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<ContinueWatchListResponse> call, Throwable t) {
                        handler.post(() -> {
                            t.printStackTrace();
                            continueWatchList = new ArrayList<>();
                            updateContinueWatchUI();
                        });
                    }
                });
    }

    /**
     * An empty record list and a non-empty one both end in updateContinueWatchUI; the non-empty
     * one is copied into a new ArrayList first.
     */
    private void processContinueWatchList(List<ContinueWatchListResponse.ContinueWatchRecord> records) {
        if (records.isEmpty()) {
            continueWatchList = new ArrayList<>();
            updateContinueWatchUI();
            return;
        }

        continueWatchList = new ArrayList<>(records);
        updateContinueWatchUI();

    }

    private void updateContinueWatchUI() {
        handler.post(() -> {
            if (continueWatchCountText != null) {
                int count = continueWatchList.size();
                String countText = count + " item" + (count != 1 ? "s" : "");
                continueWatchCountText.setText(countText);
            }

            if (continueWatchSection != null) {
                // The section is hidden for both a null and an empty list.
                if (continueWatchList == null || continueWatchList.isEmpty()) {
                    continueWatchSection.setVisibility(View.GONE);
                } else {
                    continueWatchSection.setVisibility(View.VISIBLE);
                }
            }

            if (continueWatchAdapter != null) {
                // The adapter is given a new copy, so later clears of continueWatchList in
                // clearAllData or onDestroyView do not empty the list it was given.
                ArrayList<ContinueWatchListResponse.ContinueWatchRecord> safeList =
                        continueWatchList != null ? new ArrayList<>(continueWatchList) : new ArrayList<>();

                continueWatchAdapter.updateContinueWatchList(safeList);
                if (recyclerViewContinueWatch != null) {
                    recyclerViewContinueWatch.post(() -> recyclerViewContinueWatch.requestLayout());
                }
            } else {
                // Reached when the view has been destroyed and the adapter field set to null; only
                // a warning is logged.
                Log.w("HomePageFragment", "Continue watch adapter is null, cannot update UI");
            }
        });
    }

    /**
     * One callback shape serves all four shared requests: a successful non-null body goes to
     * processResponse with its request code, anything else to the error path.
     */
    private Callback<BaseRSNew> createCallback(int requestType) {
        return new Callback<BaseRSNew>() {
            @Override
            public void onResponse(@NonNull Call<BaseRSNew> call, @NonNull Response<BaseRSNew> response) {
                if (response.isSuccessful() && response.body() != null) {
                    processResponse(response.body(), requestType);
                } else {
                    processResponse("Something went wrong", REQUEST_ERROR);
                }
                // Called on success and on error alike, so each request lowers the pending counter
                // exactly once.
                checkAllRequestsCompleted();
            }

            @Override
            public void onFailure(@NonNull Call<BaseRSNew> call, @NonNull Throwable t) {
                processResponse("Something went wrong", REQUEST_ERROR);
                // A failed request still counts as finished, so the loading view is replaced once
                // all four are done.
                checkAllRequestsCompleted();
            }
        };
    }

    private void checkAllRequestsCompleted() {
        // Example: after a refresh the counter is 4; the fourth completed callback brings it to 0
        // and only that call posts showListView.
        int remaining = pendingRequests.decrementAndGet();
        if (remaining == 0) {
            handler.post(() -> {
                showListView();
                // Stops the pull-to-refresh spinner once all four shared requests have finished.
                swipeRefreshLayout.setRefreshing(false);
            });
        }
    }

    @Override
    public void onResponseReceived(Object response, int requestType) {
        processResponse(response, requestType);
    }

    private void processResponse(Object response, int requestType) {
        // A null response or the error code shows the error view with the response text, or a
        // default message when the response is null.
        if (response == null || requestType == REQUEST_ERROR) {
            handler.post(() -> showErrorView(response != null ? response.toString() : "Something went wrong"));
            return;
        }
        // Any response that is not an error is expected to be a BaseRSNew; another type would
        // throw ClassCastException here.
        BaseRSNew baseRS = (BaseRSNew) response;

        handler.post(() -> {
            switch (requestType) {
                case REQUEST_SLIDER:
                    setupSlider(baseRS);
                    break;
                case REQUEST_ACTOR:
                    setupActors(baseRS);
                    break;
                case REQUEST_OTT:
                    setupOtt(baseRS);
                    break;
                case REQUEST_HOME:
                    // The body is cached and the flag set before calling setupHomeContentIfReady,
                    // which checks the flag.
                    cachedHomeData = baseRS;
                    homeDataLoaded = true;
                    setupHomeContentIfReady();
                    break;
            }
        });
    }

    private void setupHomeContentIfReady() {
        // Builds the home list only while the fragment is attached, its activity is alive and the
        // category data has arrived.
        if (isAdded() && mainActivity != null && !mainActivity.isFinishing() && homeDataLoaded) {
            setupHomeContent(cachedHomeData);
        }
    }

    private void setupSlider(BaseRSNew baseRS) {
        // A response that lands after onDestroyView would start a timer that nothing cancels.
        if (getView() == null) return;
        // The slider work is posted once more, so it runs in a later main-thread message than the
        // response dispatch.
        handler.post(() -> {
            // Stop any existing slider timer first
            if (slideTimer != null) {
                slideTimer.cancel();
                slideTimer = null;
            }

            // The previous adapter is detached before a new one is set, so old pages are not kept.
            if (viewPagerSlide.getAdapter() != null) {
                viewPagerSlide.setAdapter(null);
            }

            // A missing or empty slider list leaves the pager without an adapter and starts no
            // timer.
            if (baseRS.getData() != null && baseRS.getData().getSliderRS() != null &&
                    !baseRS.getData().getSliderRS().isEmpty()) {

                slideAdapter = new SlideAdapter(mainActivity, baseRS.getData().getSliderRS());
                viewPagerSlide.setAdapter(slideAdapter);
                viewPagerSlide.setOffscreenPageLimit(1);

                // Setup indicator
                if (viewPagerIndicator != null) {
                    // The indicator is bound after the adapter is set so it reflects the new page
                    // count.
                    viewPagerIndicator.setupWithViewPager(viewPagerSlide);
                }

                if (slideAdapter != null) {
                    slideAdapter.notifyDataSetChanged();
                }

                // Start auto-scroll timer
                if (slideAdapter.getCount() > 1) {
                    slideTimer = new Timer();
                    slideTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The check runs on the Timer thread; the page change is posted to the
                            // handler because views may only be changed on the main thread.
                            if (mainActivity != null && !mainActivity.isFinishing() && viewPagerSlide != null) {
                                handler.post(() -> {
                                    try {
                                        // Wraps to the first slide: with 3 slides, page 2 moves to
                                        // (2 + 1) % 3 = 0.
                                        int nextItem = (viewPagerSlide.getCurrentItem() + 1) % slideAdapter.getCount();
                                        viewPagerSlide.setCurrentItem(nextItem, true);
                                    } catch (Exception ignored) {
                                    }
                                });
                            }
                        }
                    }, 6000, 8000);
                }
            }
        });
    }

    private void setupActors(BaseRSNew baseRS) {
        // Responses that arrive after the fragment detached or while its activity is finishing are
        // dropped.
        if (!isAdded() || mainActivity == null || mainActivity.isFinishing()) return;

        if (baseRS.getData() != null && baseRS.getData().getActorRS() != null) {
            // A new adapter is created for every actor response and replaces the placeholder set
            // in setupHorizontalRecyclerView.
            actorAdapter = new ActorAdapter(baseRS.getData().getActorRS(), mainActivity);
            if (recyclerViewActors != null) {
                recyclerViewActors.setAdapter(actorAdapter);
            }
            if (actorAdapter != null) {
                actorAdapter.notifyDataSetChanged();
            }
        }
    }

    private void setupOtt(BaseRSNew baseRS) {
        if (!isAdded() || mainActivity == null || mainActivity.isFinishing()) return;

        // Same pattern as actors: a new OTT adapter is built and set only when the response
        // carries an OTT list.
        if (baseRS.getData() != null && baseRS.getData().getOttRS() != null) {
            ottAdapter = new OttAdapter(baseRS.getData().getOttRS(), mainActivity);
            if (recyclerViewOtt != null) {
                recyclerViewOtt.setAdapter(ottAdapter);
            }
            if (ottAdapter != null) {
                ottAdapter.notifyDataSetChanged();
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void setupHomeContent(BaseRSNew baseRS) {
        // homeAdapter is set to null in onDestroyView, so a category response that arrives after
        // the view is destroyed stops here.
        if (homeAdapter == null || !isAdded() || mainActivity == null || mainActivity.isFinishing()) return;

        // dataList is cleared before refilling so a repeated response does not duplicate rows; a
        // null or empty category list leaves the home list empty.
        dataList.clear();
        if (baseRS != null && baseRS.getData() != null && baseRS.getData().getAppCategory() != null) {
            for (GenerRS item : baseRS.getData().getAppCategory()) {
                // Categories with a null or empty poster are skipped: of five categories where two
                // lack posters, three rows are added.
                if (item.getPoster() != null && !item.getPoster().isEmpty()) {
                    Data data = new Data();
                    data.setGenerRS(item);
                    // Every row is tagged with view type 3, which HomeAdapter2 receives through
                    // each Data item.
                    data.setViewType(3);
                    dataList.add(data);
                }
            }

        }
        homeAdapter.notifyDataSetChanged();
    }

    private void showLoadingView() {
        // While loading, the content and error layouts are hidden and swipe-to-refresh is
        // disabled, so a second refresh cannot start mid-load.
        if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
        if (errorLayout != null) errorLayout.setVisibility(View.GONE);
        if (scrollView != null) scrollView.setVisibility(View.GONE);
        if (swipeRefreshLayout != null) swipeRefreshLayout.setEnabled(false);
    }

    private void showListView() {
        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
        if (errorLayout != null) errorLayout.setVisibility(View.GONE);

        // The scroll view becomes visible and fills the viewport only once all four shared
        // requests have finished.
        if (scrollView != null) {
            scrollView.setVisibility(View.VISIBLE);
            scrollView.setNestedScrollingEnabled(true);
            scrollView.setFillViewport(true);
        }

        if (swipeRefreshLayout != null) swipeRefreshLayout.setEnabled(true);

        // Keep nested scrolling off for the inner RecyclerViews
        handler.post(() -> {
            // The inner lists keep nested scrolling off even after the outer view is re-enabled,
            // so only the scroll view scrolls.
            if (recyclerViewHome != null) recyclerViewHome.setNestedScrollingEnabled(false);
            if (recyclerViewFavorites != null) recyclerViewFavorites.setNestedScrollingEnabled(false);
            if (recyclerViewContinueWatch != null) recyclerViewContinueWatch.setNestedScrollingEnabled(false);
            if (recyclerViewActors != null) recyclerViewActors.setNestedScrollingEnabled(false);
            if (recyclerViewOtt != null) recyclerViewOtt.setNestedScrollingEnabled(false);
        });
    }

    private void showErrorView(String message) {
        // The error view hides both loading and content but re-enables swipe-to-refresh, which is
        // one of the two ways to retry.
        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
        if (errorLayout != null) errorLayout.setVisibility(View.VISIBLE);
        if (scrollView != null) scrollView.setVisibility(View.GONE);
        if (swipeRefreshLayout != null) swipeRefreshLayout.setEnabled(true);
        if (errorLayout != null) {
            // The message goes into the error layout's text view when it exists; otherwise it is
            // shown as a short toast.
            TextView errorText = errorLayout.findViewById(R.id.errortext);
            if (errorText != null) {
                errorText.setText(message);
            } else {
                Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself connected.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public void onResume() {
        // The delayed reload runs on every resume; it checks no view, relying on onDestroyView
        // clearing the handler if the view goes first.
        super.onResume();

        // Reload user-specific lists after a short delay
        handler.postDelayed(() -> {
            PrefManager prefManager = new PrefManager(mainActivity);
            // Reads the login state through getLoggedStatus, while loadUserSpecificData reads the
            // "LOGGED" key with getString.
            if ("TRUE".equals(prefManager.getLoggedStatus())) {
                fetchContinueWatchList();
                fetchFavoritesList();
            } else {
                favoritesList = new ArrayList<>();
                continueWatchList = new ArrayList<>();
                updateFavoritesUI();
                updateContinueWatchUI();
            }
        }, 300);
    }

    @Override
    public void onDestroyView() {
        // Tears down view-bound state so late callbacks and timers find null adapters or no view
        // and stop early.
        super.onDestroyView();

        // Clean up slider timer
        if (slideTimer != null) {
            // The timer thread would keep posting page changes to a destroyed pager if it were
            // left running.
            slideTimer.cancel();
            slideTimer = null;
        }

        // Clean up executor
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown lets a running reachability probe finish; its posted result checks
            // getView() and returns when the view is gone.
            executorService.shutdown();
        }

        // Clean up handler
        if (handler != null) {
            // Removes every pending post and delayed runnable, including slider ticks, UI updates
            // and the resume reload.
            handler.removeCallbacksAndMessages(null);
        }

        // Clean up adapters
        if (slideAdapter != null) {
            // Setting homeAdapter to null is what makes setupHomeContent ignore late category
            // responses.
            slideAdapter = null;
        }
        if (homeAdapter != null) {
            homeAdapter = null;
        }
        if (actorAdapter != null) {
            actorAdapter = null;
        }
        if (ottAdapter != null) {
            ottAdapter = null;
        }
        if (favoritesAdapter != null) {
            favoritesAdapter = null;
        }
        if (continueWatchAdapter != null) {
            continueWatchAdapter = null;
        }

        // The lists are cleared below, so a new view loads them again.
        hasInitiallyLoaded = false;

        // Clear lists
        if (dataList != null) {
            // The list objects stay in place and are only emptied, so a new view can hand the same
            // instances to new adapters.
            dataList.clear();
        }
        if (favoritesList != null) {
            favoritesList.clear();
        }
        if (continueWatchList != null) {
            continueWatchList.clear();
        }
    }

    /**
     * Converts a colon-separated time string into milliseconds; null, empty or unparsable input
     * returns 0.
     */
    private long parseTimeToMillis(String timeStr) {
        if (timeStr == null || timeStr.isEmpty()) return 0;

        try {
            String[] parts = timeStr.split(":");
            long totalSeconds = 0;

            // Example: "1:02:03" splits into three parts and gives 1 * 3600 + 2 * 60 + 3 = 3723
            // seconds, returned as 3723000 ms.
            if (parts.length == 3) { // HH:mm:ss
                int hours = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                int seconds = Integer.parseInt(parts[2]);
                totalSeconds = hours * 3600 + minutes * 60 + seconds;
            } else if (parts.length == 2) { // mm:ss
                int minutes = Integer.parseInt(parts[0]);
                int seconds = Integer.parseInt(parts[1]);
                // Example: "2:30" gives 2 * 60 + 30 = 150 seconds, returned as 150000 ms.
                totalSeconds = minutes * 60 + seconds;
            } else if (parts.length == 1) { // seconds only
                // A plain number such as "45" is read as seconds and returned as 45000 ms.
                totalSeconds = Integer.parseInt(parts[0]);
            } else {
                // Four or more parts go to Long.parseLong on the whole string, which throws on the
                // colons and ends in the catch below with 0.
                return Long.parseLong(timeStr);
            }

            return totalSeconds * 1000;
        } catch (Exception e) {
            // Any NumberFormatException from a non-numeric part also yields 0 instead of
            // propagating.
            return 0;
        }
    }

}
