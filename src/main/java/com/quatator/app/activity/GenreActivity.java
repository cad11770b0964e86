/*
 * Shows a paged grid of posters for the category, app category or OTT list named by the launching
 * intent, with a spinner that picks the sort order. The spinner listener, swipe-to-refresh, the
 * retry button and the scroll listener all reset or advance shared paging state (offSet, limit,
 * isLoaded, isPreviewListEmpty) and then call loadPosters or, for the shuffle order,
 * loadShufflePosters. Those build a JSON body, enqueue a Retrofit call and pass the body or error
 * text to onResponseReceived with a request code: 8, 17 or 18 by endpoint, 111 for failures.
 * onResponseReceived appends the posters to posterArrayListSearch, and sortData then rebuilds
 * posterArrayList, the adapter's list, adding ad placeholders for non-subscribers.
 */
package com.quatator.app.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.material.snackbar.Snackbar;
import com.quatator.app.R;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ResponseListener;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.ApiResponse.BaseRSNew;
import com.quatator.app.ApiResponse.GenerRS;
import com.quatator.app.adapter.PosterAdapter;
import com.quatator.app.utils.PrefManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements ResponseListener so that every Retrofit callback below, whether success or failure,
 * ends in onResponseReceived.
 */
public class GenreActivity extends AppCompatActivity implements ResponseListener {
    /**
     * The list the adapter was built on. It holds posters plus "adview" placeholder items, and
     * sortData rebuilds it completely after each successful page.
     */
    ArrayList<GenerRS.Poster> posterArrayList = new ArrayList<>();
    /**
     * All posters loaded since the last first-page reset, in arrival order and without
     * placeholders; sortData uses it as the source when rebuilding posterArrayList.
     */
    ArrayList<GenerRS.Poster> posterArrayListSearch = new ArrayList<>();
    LinearLayout layoutLoading,layoutEmpty,layoutError;
    LinearLayout layoutLoadingGenreActivity;
    RelativeLayout mainLayout;
    PosterAdapter adapter;
    SwipeRefreshLayout refreshLayout;
    Button buttonTryAgain;
    ImageView imageViewEmptyList;
    RecyclerView rvGenre;
    String genre, from, type;
    ProgressBar progressBar;
    GridLayoutManager gridLayoutManager;
    RelativeLayout relativeLayoutFiltresButton;
    CardView cardViewFiltresLayout;
    /**
     * Poster i values collected from responses and sent as shuffleIds by loadShufflePosters; only
     * a first page of the shuffle order replaces it with an empty array.
     */
    JSONArray movieIds = new JSONArray();
    /**
     * limit is the page size sent with each request; offSet is the page number to ask for next. It
     * starts at 1, grows by one after each enqueue and drops back by one when a page fails or
     * comes back empty.
     */
    long limit = 40;
    long offSet = 1;
    /**
     * Written by the scroll listener on each downward scroll and read only there.
     */
    int visibleItemCount, pastVisiblesItems, totalItemCount;
    /**
     * Gate for follow-up pages: it is set false right after a request is enqueued and true again
     * at the end of onResponseReceived, so while a later page is pending, further scroll triggers
     * send nothing. A first-page load forces it true.
     */
    boolean isLoaded = false;
    /**
     * Set true only by a category (code 8) response with an empty page, which stops the scroll
     * listener from loading more until a later category page is non-empty.
     */
    boolean isPreviewListEmpty = false;

    /**
     * Sent as sortColumn and sortOrder. The value "shuffle" also makes refresh, retry and scroll
     * go through loadShufflePosters instead of loadPosters.
     */
    String orderBy = "releasedate";
    String sort = "desc";
    // The request in flight. A first-page load cancels it, so a page asked for before an order
    // change or a refresh cannot land in the list that replaced it.
    Call<BaseRSNew> pendingCall;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genre);

        // This bar is shown only while pages after the first load; the first page uses
        // layoutLoading instead. DoubleBounce from the SpinKit library supplies its animation.
        progressBar = findViewById(R.id.spin_kit);
        DoubleBounce doubleBounce = new DoubleBounce();
        progressBar.setIndeterminateDrawable(doubleBounce);

        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
        }

        // readExtras must run first because initViews uses genre for the title and type for the
        // filter button; initAction must follow initViews because it attaches listeners to views
        // found there.
        readExtras();
        initViews();
        initAction();

    }

    private void readExtras() {
        Intent i = getIntent();
        // genre becomes the toolbar title, from picks the endpoint in the loaders and type can
        // hide the filter button. The "id" extra is not stored; the loaders read it from the
        // intent on every request.
        genre = i.getStringExtra("genre");
        from = i.getStringExtra("from");
        type = i.getStringExtra("type");
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is set before setSupportActionBar so the toolbar shows it once it becomes the
        // action bar.
        toolbar.setTitle(genre);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The back icon is tinted white with SRC_ATOP, which recolours its opaque pixels and keeps
        // its transparency.
        Drawable draw = getResources().getDrawable(R.drawable.ic_back);
        draw.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(draw);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        layoutLoading = findViewById(R.id.linear_layout_load_home_fragment);
        layoutEmpty = findViewById(R.id.linear_layout_page_empty);
        mainLayout = findViewById(R.id.main_layout);
        layoutLoadingGenreActivity = findViewById(R.id.linear_layout_load_genre_activity);
        refreshLayout = findViewById(R.id.swipe_refresh_layout_list_genre_search);
        buttonTryAgain = findViewById(R.id.button_try_again);
        imageViewEmptyList = findViewById(R.id.image_view_empty_list);
        layoutError = findViewById(R.id.linear_layout_layout_error);

        rvGenre = findViewById(R.id.recycler_view_activity_genre);
        adapter = new PosterAdapter(posterArrayList, this, 1);

        // Ad items (view type 5) span the whole row
        if (getResources().getBoolean(R.bool.isTablet)) {
            // Five columns on tablets, three on phones; the span lookup below must return the same
            // count for ad items, or they would not fill a row.
            gridLayoutManager = new GridLayoutManager(this, 5);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.getItemViewType(position) == 5 ? 5 : 1;
                }
            });
        } else {
            gridLayoutManager = new GridLayoutManager(this, 3);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return adapter.getItemViewType(position) == 5 ? 3 : 1;
                }
            });
        }
        rvGenre.setAdapter(adapter);
        rvGenre.setLayoutManager(gridLayoutManager);

        relativeLayoutFiltresButton = findViewById(R.id.relative_layout_movies_fragement_filtres_button);
        cardViewFiltresLayout = findViewById(R.id.card_view_movies_fragement_filtres_layout);
        AppCompatSpinner spinner = findViewById(R.id.spinner_fragement_movies_orders_list);

        // Opening the filter card hides the button with INVISIBLE, so it keeps its place in the
        // layout; the close icon below reverses both changes.
        relativeLayoutFiltresButton.setOnClickListener(view -> {
            cardViewFiltresLayout.setVisibility(View.VISIBLE);
            relativeLayoutFiltresButton.setVisibility(View.INVISIBLE);
        });

        findViewById(R.id.image_view_movies_fragement_close_filtres).setOnClickListener(view -> {
            cardViewFiltresLayout.setVisibility(View.INVISIBLE);
            relativeLayoutFiltresButton.setVisibility(View.VISIBLE);
        });

        // The spinner positions come from this resource array, so the array must stay in the order
        // the listener below expects: release date, creation date, rating, name, shuffle.
        String[] orderNames = getResources().getStringArray(R.array.orders_list);
        ArrayAdapter ordersAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout, R.id.textView, orderNames);
        ordersAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(ordersAdapter);

        // A type of "1" hides the filter button, so the ordering stays at the default release
        // date.
        if (type != null && type.equals("1")) {
            relativeLayoutFiltresButton.setVisibility(View.GONE);
        }

        // Apart from refresh, retry and scroll, only this listener starts a load, so the first
        // page depends on it running for the spinner's first selection.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Each branch sets the order, goes back to page 1 with a limit of 40, empties both
                // lists and notifies the adapter before loading, so the grid is empty while the
                // first page of the new order is fetched.
                if (i == 0) {
                    orderBy = "releasedate";
                    sort = "desc";
                    limit = 40;
                    offSet = 1;
                    posterArrayList.clear();
                    posterArrayListSearch.clear();
                    adapter.notifyDataSetChanged();

                    loadPosters();
                } else if (i == 1) {
                    orderBy = "created_at";
                    sort = "desc";
                    limit = 40;
                    offSet = 1;
                    posterArrayList.clear();
                    posterArrayListSearch.clear();
                    adapter.notifyDataSetChanged();
                    loadPosters();
                } else if (i == 2) {
                    orderBy = "movie_rating";
                    sort = "desc";
                    limit = 40;
                    offSet = 1;
                    posterArrayList.clear();
                    posterArrayListSearch.clear();
                    adapter.notifyDataSetChanged();
                    loadPosters();
                } else if (i == 3) {
                    orderBy = "name";
                    sort = "asc";
                    limit = 40;
                    offSet = 1;
                    posterArrayList.clear();
                    posterArrayListSearch.clear();
                    adapter.notifyDataSetChanged();
                    loadPosters();
                } else if (i == 4) {
                    orderBy = "shuffle";
                    sort = "asc";
                    limit = 40;
                    offSet = 1;
                    posterArrayList.clear();
                    posterArrayListSearch.clear();
                    adapter.notifyDataSetChanged();
                    // Only the shuffle order goes through loadShufflePosters, which also sends the
                    // collected ids as shuffleIds.
                    loadShufflePosters();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    private void initAction() {
        // Pull-to-refresh restarts from page 1 in the current order. Clearing the lists here as
        // well as in the loaders lets the adapter show the empty list at once.
        refreshLayout.setOnRefreshListener(() -> {
            limit = 40;
            offSet = 1;
            posterArrayList.clear();
            posterArrayListSearch.clear();
            adapter.notifyDataSetChanged();
            if(orderBy.equals("shuffle")){
                loadShufflePosters();
            }else{
                loadPosters();
            }
        });

        // Retry does the same reset as pull-to-refresh and keeps the current order.
        buttonTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                limit = 40;
                offSet = 1;
                posterArrayList.clear();
                posterArrayListSearch.clear();
                adapter.notifyDataSetChanged();
                if(orderBy.equals("shuffle")){
                    loadShufflePosters();
                }else{
                    loadPosters();
                }
            }
        });

        // Infinite scroll: only downward scrolls are checked, and a load starts once the last item
        // is on screen.
        rvGenre.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {

                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();

                    // For example, with 43 items, the first visible at position 34 and 9 on
                    // screen, 34 + 9 = 43 >= 43, so the next page is requested. The isLoaded gate
                    // in the loaders drops repeat triggers while that page is pending.
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        if (!isPreviewListEmpty) {
                            if(orderBy.equals("shuffle")){
                                loadShufflePosters();
                            }else{
                                loadPosters();
                            }
                        }
                    }
                }
            }
        });
    }

    // Shuffle mode: sends the ids already shown so the server can exclude them
    private void loadShufflePosters() {

        // A first page always goes out: isLoaded is forced true and the call still pending is
        // cancelled. Its onFailure then sees isCanceled and reports nothing, so it cannot change
        // offSet or isLoaded afterwards.
        if (offSet == 1) {
            showLoadingView();
            isLoaded = true;
            if (pendingCall != null) {
                pendingCall.cancel();
            }

            posterArrayList.clear();
            posterArrayListSearch.clear();
            // Starting a fresh array means page 1 of a shuffle excludes nothing, and later pages
            // send only the ids gathered since then.
            movieIds = new JSONArray();
        } else {
            // The bar is shown even when isLoaded is false and no request follows; the response
            // that is still pending hides it again.
            progressBar.setVisibility(View.VISIBLE);
        }

        // Requires a non-null "from" extra, because equals is called on it, and an "id" extra that
        // parses as an int. Integer.parseInt throws NumberFormatException, which the JSONException
        // catch does not handle.
        if (from.equals("category")) {
            if (isLoaded) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("category_id",Integer.parseInt(getIntent().getStringExtra("id")));
                    jsonObject.put("limit",limit);
                    jsonObject.put("page",offSet);
                    jsonObject.put("sortColumn",orderBy);
                    jsonObject.put("sortOrder",sort);
                    jsonObject.put("shuffleIds",movieIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                (pendingCall = ServiceGenerator.getApi().getMovieByCategory(jsonObject.toString(), Const.getHeaders())).enqueue(new Callback<BaseRSNew>() {
                    @Override
                    public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                        if (response.isSuccessful()) {
                            onResponseReceived(response.body(), 8);
                        } else {
                            onResponseReceived(response.message(), 111);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseRSNew> call, Throwable t) {
                        // A cancelled call reaches onFailure too; skipping it keeps a superseded
                        // page from showing an error or stepping offSet back.
                        if (!call.isCanceled()) {
                            onResponseReceived(t.getMessage(), 111);
                        }
                    }
                });
                // The page number moves on as soon as the request is queued, not when it succeeds;
                // onResponseReceived steps it back if the page fails or is empty.
                offSet += 1;
                isLoaded = false;
            }

        }
        // This check is separate from the category one above, so for "category" control also
        // reaches the else below. Only the isLoaded = false just set keeps that branch from
        // sending a second, app-category request.
        if (from.equals("ott")) {
            if (isLoaded) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("ottId",Integer.parseInt(getIntent().getStringExtra("id")));
                    jsonObject.put("limit",limit);
                    jsonObject.put("page",offSet);
                    jsonObject.put("sortColumn",orderBy);
                    jsonObject.put("sortOrder",sort);
                    jsonObject.put("shuffleIds",movieIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                (pendingCall = ServiceGenerator.getApi().getAllMovieByOttList(jsonObject.toString(), Const.getHeaders())).enqueue(new Callback<BaseRSNew>() {
                    @Override
                    public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                        if (response.isSuccessful()) {
                            onResponseReceived(response.body(), 18);
                        } else {
                            onResponseReceived(response.message(), 111);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseRSNew> call, Throwable t) {
                        if (!call.isCanceled()) {
                            onResponseReceived(t.getMessage(), 111);
                        }
                    }
                });
                offSet += 1;
                isLoaded = false;
            }
        } else {
            if (isLoaded) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("appcategoryId",Integer.parseInt(getIntent().getStringExtra("id")));
                    jsonObject.put("limit",limit);
                    jsonObject.put("page",offSet);
                    jsonObject.put("sortColumn",orderBy);
                    jsonObject.put("sortOrder",sort);
                    jsonObject.put("shuffleIds",movieIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                (pendingCall = ServiceGenerator.getApi().getAllMovieByAppCategory(jsonObject.toString(), Const.getHeaders())).enqueue(new Callback<BaseRSNew>() {
                    @Override
                    public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                        if (response.isSuccessful()) {
                            onResponseReceived(response.body(), 17);
                        } else {
                            onResponseReceived(response.message(), 111);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseRSNew> call, Throwable t) {
                        if (!call.isCanceled()) {
                            onResponseReceived(t.getMessage(), 111);
                        }
                    }
                });
                offSet += 1;
                isLoaded = false;
            }
        }
    }



    /**
     * Same request flow as loadShufflePosters, but without shuffleIds. The same preconditions on the
     * "from" and "id" extras apply.
     */
    private void loadPosters() {

        // Like loadShufflePosters, a first page forces the request and cancels the pending one.
        // movieIds is not reset here, and the responses still add to it.
        if (offSet == 1) {
            showLoadingView();
            isLoaded = true;
            if (pendingCall != null) {
                pendingCall.cancel();
            }

            posterArrayList.clear();
            posterArrayListSearch.clear();
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        // A single if/else chain: "category" uses code 8, "ott" code 18 and any other value the
        // app-category endpoint with code 17, so exactly one request goes out when isLoaded is
        // true.
        if (from.equals("category")) {
            if (isLoaded) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("category_id",Integer.parseInt(getIntent().getStringExtra("id")));
                    jsonObject.put("limit",limit);
                    jsonObject.put("page",offSet);
                    jsonObject.put("sortColumn",orderBy);
                    jsonObject.put("sortOrder",sort);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                (pendingCall = ServiceGenerator.getApi().getMovieByCategory(jsonObject.toString(), Const.getHeaders())).enqueue(new Callback<BaseRSNew>() {
                    @Override
                    public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                        if (response.isSuccessful()) {
                            onResponseReceived(response.body(), 8);
                        } else {
                            onResponseReceived(response.message(), 111);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseRSNew> call, Throwable t) {
                        if (!call.isCanceled()) {
                            onResponseReceived(t.getMessage(), 111);
                        }
                    }
                });
                offSet += 1;
                isLoaded = false;
            }

        } else {
            if (from.equals("ott")) {
                if (isLoaded) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("ottId",Integer.parseInt(getIntent().getStringExtra("id")));
                        jsonObject.put("limit",limit);
                        jsonObject.put("page",offSet);
                        jsonObject.put("sortColumn",orderBy);
                        jsonObject.put("sortOrder",sort);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    (pendingCall = ServiceGenerator.getApi().getAllMovieByOttList(jsonObject.toString(), Const.getHeaders())).enqueue(new Callback<BaseRSNew>() {
                        @Override
                        public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                            if (response.isSuccessful()) {
                                onResponseReceived(response.body(), 18);
                            } else {
                                onResponseReceived(response.message(), 111);
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseRSNew> call, Throwable t) {
                            if (!call.isCanceled()) {
                                onResponseReceived(t.getMessage(), 111);
                            }
                        }
                    });
                    offSet += 1;
                    isLoaded = false;
                }
            } else {
                if (isLoaded) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("appcategoryId",Integer.parseInt(getIntent().getStringExtra("id")));
                        jsonObject.put("limit",limit);
                        jsonObject.put("page",offSet);
                        jsonObject.put("sortColumn",orderBy);
                        jsonObject.put("sortOrder",sort);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    (pendingCall = ServiceGenerator.getApi().getAllMovieByAppCategory(jsonObject.toString(), Const.getHeaders())).enqueue(new Callback<BaseRSNew>() {
                        @Override
                        public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                            if (response.isSuccessful()) {
                                onResponseReceived(response.body(), 17);
                            } else {
                                onResponseReceived(response.message(), 111);
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseRSNew> call, Throwable t) {
                            if (!call.isCanceled()) {
                                onResponseReceived(t.getMessage(), 111);
                            }
                        }
                    });
                    offSet += 1;
                    isLoaded = false;
                }
            }
        }
    }

    /**
     * Handles every response. The code chooses the parser: 8 reads getMovieByCategory, 17 reads
     * getGetCategoryMovies().getMovies(), 18 reads getAllMovieByOttMovies().getMovies(), and 111
     * carries only a message. Any other code changes nothing except the final isLoaded and
     * progress bar updates.
     */
    @Override
    public void onResponseReceived(Object responseObject, int requestType) {



        // A null object, such as a successful response with no body or a failure without a
        // message, takes the generic failure path at the bottom.
        if (responseObject != null) {
            if (requestType == 111) {
                // Whether anything is shown decides the reaction: with an empty grid the whole
                // page switches to the error state; otherwise a snackbar appears and the posters
                // already loaded stay.
                if (posterArrayList.isEmpty()) {
                    showErrorView();
                } else {
                    Snackbar.make(rvGenre, "Failed to load data", Snackbar.LENGTH_LONG).show();
                    // Steps back the page that failed, so the next scroll asks for it again.
                    offSet -= 1;
                }
            } else if(requestType==8){
                BaseRSNew brsn = (BaseRSNew) responseObject;
                // Status is compared as a string; any value other than "true" counts as the server
                // having no data for this page.
                if (brsn.getStatus().equals("true")) {
                    ArrayList<GenerRS.Poster> moviesBycategory = brsn.getData().getMovieByCategory();

                    // Ids are collected before the empty check, which is harmless because an empty
                    // page adds nothing.
                    for (GenerRS.Poster poster : moviesBycategory) {
                        // Every poster's i value is appended, so later shuffle requests send all
                        // values collected since the last first page of the shuffle order, which
                        // starts movieIds afresh.
                        movieIds.put(poster.i);
                    }

                    // Only this code path sets isPreviewListEmpty, so an empty category page stops
                    // the scroll listener. The other two codes answer an empty page with the "No
                    // more data" snackbar instead.
                    if (moviesBycategory.isEmpty()) {
                        isPreviewListEmpty = true;
                    } else {
                        isPreviewListEmpty = false;
                        posterArrayList.addAll(moviesBycategory);
                        posterArrayListSearch.addAll(moviesBycategory);
                    }

                    layoutError.setVisibility(View.GONE);
                    rvGenre.setVisibility(View.VISIBLE);
                    imageViewEmptyList.setVisibility(View.GONE);
                    // sortData clears posterArrayList and rebuilds it from posterArrayListSearch,
                    // so the addAll on posterArrayList just above is replaced at once; the isEmpty
                    // checks elsewhere therefore see placeholders as well as posters.
                    sortData(posterArrayListSearch);
                    refreshLayout.setRefreshing(false);
                    showListView();
                } else {
                    if (posterArrayList.isEmpty()) {
                        layoutError.setVisibility(View.VISIBLE);
                        rvGenre.setVisibility(View.GONE);
                        imageViewEmptyList.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.GONE);
                        layoutLoadingGenreActivity.setVisibility(View.GONE);
                        showErrorView();
                    } else {
                        Snackbar.make(rvGenre, "No more data", Snackbar.LENGTH_LONG).show();
                        // For example, if page 3 was requested, offSet became 4 after enqueue;
                        // stepping back to 3 makes the next scroll ask for page 3 again.
                        offSet -= 1;
                    }
                }
            }else if (requestType==17){
                BaseRSNew brsn = (BaseRSNew) responseObject;
                if (brsn.getStatus().equals("true")){
                    ArrayList<GenerRS.Poster> postersList = brsn.getData().getGetCategoryMovies().getMovies();

                    // An empty app-category page leaves isPreviewListEmpty unchanged, so further
                    // scrolls keep requesting the same page number and getting this snackbar.
                    if (postersList.isEmpty()) {
                        if (posterArrayList.isEmpty()) {
                            layoutError.setVisibility(View.VISIBLE);
                            rvGenre.setVisibility(View.GONE);
                            imageViewEmptyList.setVisibility(View.GONE);
                            refreshLayout.setVisibility(View.GONE);
                            layoutLoadingGenreActivity.setVisibility(View.GONE);
                            showErrorView();
                        } else {
                            Snackbar.make(rvGenre, "No more data", Snackbar.LENGTH_LONG).show();
                            offSet -= 1;
                        }
                    } else {

                        // Ids of every loaded page feed the next shuffleIds request.
                        for (GenerRS.Poster poster : postersList) {
                            movieIds.put(poster.i);
                        }

                        isPreviewListEmpty = false;
                        posterArrayList.addAll(postersList);
                        posterArrayListSearch.addAll(postersList);
                        layoutError.setVisibility(View.GONE);
                        rvGenre.setVisibility(View.VISIBLE);
                        imageViewEmptyList.setVisibility(View.GONE);
                        sortData(posterArrayListSearch);
                        refreshLayout.setRefreshing(false);
                        showListView();
                    }
                }else {
                    if (posterArrayList.isEmpty()) {
                        layoutError.setVisibility(View.VISIBLE);
                        rvGenre.setVisibility(View.GONE);
                        imageViewEmptyList.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.GONE);
                        layoutLoadingGenreActivity.setVisibility(View.GONE);
                        showErrorView();
                    } else {
                        Snackbar.make(rvGenre, "No more data", Snackbar.LENGTH_LONG).show();
                        offSet -= 1;
                    }
                }
            }else if (requestType==18){
                BaseRSNew brsn = (BaseRSNew) responseObject;
                if (brsn.getStatus().equals("true")){
                    // Same handling as code 17, reading the OTT movie list instead.
                    ArrayList<GenerRS.Poster> postersList = brsn.getData().getAllMovieByOttMovies().getMovies();
                    if (postersList.isEmpty()) {
                        if (posterArrayList.isEmpty()) {
                            layoutError.setVisibility(View.VISIBLE);
                            rvGenre.setVisibility(View.GONE);
                            imageViewEmptyList.setVisibility(View.GONE);
                            refreshLayout.setVisibility(View.GONE);
                            layoutLoadingGenreActivity.setVisibility(View.GONE);
                            showErrorView();
                        } else {
                            Snackbar.make(rvGenre, "No more data", Snackbar.LENGTH_LONG).show();
                            offSet -= 1;
                        }
                    } else {

                        for (GenerRS.Poster poster : postersList) {
                            movieIds.put(poster.i);
                        }

                        isPreviewListEmpty = false;
                        posterArrayList.addAll(postersList);
                        posterArrayListSearch.addAll(postersList);
                        layoutError.setVisibility(View.GONE);
                        rvGenre.setVisibility(View.VISIBLE);
                        imageViewEmptyList.setVisibility(View.GONE);
                        sortData(posterArrayListSearch);
                        refreshLayout.setRefreshing(false);
                        showListView();
                    }
                }else {
                    if (posterArrayList.isEmpty()) {
                        layoutError.setVisibility(View.VISIBLE);
                        rvGenre.setVisibility(View.GONE);
                        imageViewEmptyList.setVisibility(View.GONE);
                        refreshLayout.setVisibility(View.GONE);
                        layoutLoadingGenreActivity.setVisibility(View.GONE);
                        showErrorView();
                    } else {
                        Snackbar.make(rvGenre, "No more data", Snackbar.LENGTH_LONG).show();
                        offSet -= 1;
                    }
                }
            }


        } else {
            if (posterArrayList.isEmpty()) {
                showErrorView();

            } else {
                // Same rule as code 111: keep the loaded grid, report the failure and step offSet
                // back so the failed page is requested again.
                Snackbar.make(rvGenre, "Failed to load data", Snackbar.LENGTH_LONG).show();
                offSet -= 1;
            }
        }

        // Runs after every outcome, including errors, so the gate always reopens and the next
        // scroll can start a request.
        isLoaded = true;
        progressBar.setVisibility(View.GONE);
    }


    // Rebuilds the displayed list, inserting an ad placeholder after every 15 posters for non-subscribers
    public void sortData(ArrayList<GenerRS.Poster> posterList) {

        // posterList is expected to be posterArrayListSearch; the whole displayed list is rebuilt
        // from it, so placeholder positions depend only on the total number of posters and not on
        // page boundaries.
        posterArrayList.clear();

        // count is the posterArrayList size at which the next placeholder goes in.
        int count = 15;
        PrefManager prefManager = new PrefManager(this);
        String subscriptionStatus = prefManager.getSubscriptionStatus();
        String logged_status = prefManager.getLoggedStatus();


        // The two preferences are compared in different case, "true" against "TRUE"; both must
        // match for the placeholders to be left out.
        boolean subscribed = subscriptionStatus.equals("true") && logged_status.equals("TRUE");



        for (int i = 0; i < posterList.size(); i++) {

            GenerRS.Poster mModel = posterList.get(i);
            posterArrayList.add(mModel);

            // Trace: after the 15th poster the size is 15, so a placeholder goes in at index 15
            // and count becomes 31; after 15 more posters the size is 31 and the next one follows.
            // A list of exactly 15 posters therefore ends with a placeholder.
            if (!subscribed && count == posterArrayList.size()) {

                posterArrayList.add(new GenerRS.Poster("adview"));

                count += 16;
            }
        }

        // The success path shows the grid and the refresh layout again, since error responses set
        // the refresh layout to GONE.
        layoutError.setVisibility(View.GONE);
        rvGenre.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        imageViewEmptyList.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);



    }

    /**
     * Shows the full-page loader; only first-page loads call it, and showListView or showErrorView
     * hides it.
     */
    private void showLoadingView() {
        layoutLoading.setVisibility(View.VISIBLE);
        layoutEmpty.setVisibility(View.GONE);
    }

    private void showListView() {
        layoutLoading.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.GONE);
        mainLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The error state is shown through layoutEmpty. The code 8, 17 and 18 error paths also set
     * layoutError visible before calling this.
     */
    private void showErrorView() {
        layoutLoading.setVisibility(View.GONE);
        layoutEmpty.setVisibility(View.VISIBLE);
    }
}
