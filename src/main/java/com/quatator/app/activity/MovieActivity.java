/*
 * Shows a paged grid of movie posters fetched from the API in the order picked in a spinner, with
 * pull-to-refresh, retry and loading more on scroll. Each load builds a JSON body from limit,
 * page, sort column and sort order (plus the ids received so far in shuffle mode) and posts it
 * through request. The reply comes back to onResponseReceived through the ResponseListener
 * interface, with code 5 or 111. Received posters are appended to posterArrayListSearch, and
 * sortData then rebuilds posterArrayList, the list the adapter was built with, adding ad rows. All
 * loaders share the page counter offSet and the flag isLoaded: offSet 1 means a fresh list, and
 * isLoaded is false while a page is pending.
 */
package com.quatator.app.activity;

import android.os.Bundle;
import android.util.TypedValue;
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
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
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
 * The activity is its own ResponseListener, so every request made here reports back to
 * onResponseReceived.
 */
public class MovieActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Kept as a field because the scroll listener reads child count, item count and first visible
     * position from it.
     */
    GridLayoutManager gridLayoutManager;
    ProgressBar progressBar;
    /**
     * The list on screen: the posters plus the ad rows that sortData inserts. The adapter is built
     * on it.
     */
    ArrayList<GenerRS.Poster> posterArrayList = new ArrayList<GenerRS.Poster>();
    /**
     * Every poster received for the current order, without ad rows. sortData rebuilds the list on
     * screen from it, so new posters must be added here before sortData runs.
     */
    ArrayList<GenerRS.Poster> posterArrayListSearch = new ArrayList<GenerRS.Poster>();
    private PosterAdapter adapter;
    private Button button_try_again;
    private LinearLayout linear_layout_load_home_fragment,
            linear_layout_page_error_home_fragment,
            linear_layout_load_genre_activity;
    private LinearLayout linear_layout_layout_error;
    private RelativeLayout main_layout;
    private RecyclerView recycler_view_activity_genre;
    private ImageView image_view_empty_list, Back;
    private SwipeRefreshLayout swipe_refresh_layout_list_genre_search;
    /**
     * Page size sent as limit. Every reset puts it back to 40 and nothing else changes it.
     */
    long limit = 40;
    /**
     * One-based page number sent as page. The value 1 marks a fresh load that clears both lists.
     * Loaders raise it on each request, and error or empty replies lower it again.
     */
    long offSet = 1;
    private int pastVisiblesItems;
    private int visibleItemCount;
    private int totalItemCount;
    /**
     * Gates later pages: set false once a request is queued and true again when onResponseReceived
     * handles any reply.
     */
    boolean isLoaded = false;
    boolean isPreviewListEmpty = false;
    /**
     * Sort column and direction for the next request. The spinner sets them, and refresh and
     * scroll read orderBy to choose the loader.
     */
    String orderBy = "releasedate", sort = "desc";
    /**
     * Collects the ids sent as shuffleIds. Only a first shuffle page replaces it with an empty
     * array.
     */
    JSONArray movieIds = new JSONArray();
    // The request in flight. A new request cancels it, so a page asked for before an order change
    // or a refresh cannot land in the list that replaced it.
    private Call<BaseRSNew> pendingCall;

    private RelativeLayout relative_layout_movies_fragement_filtres_button;
    private CardView card_view_movies_fragement_filtres_layout;

    /**
     * Views are set up before their listeners, because initAction uses the recycler view, adapter
     * and layout manager that initView creates. The DoubleBounce drawable goes on the small
     * progress bar shown for later pages.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);
        progressBar = findViewById(R.id.spin_kit);
        DoubleBounce doubleBounce = new DoubleBounce();
        progressBar.setIndeterminateDrawable(doubleBounce);
        initView();
        initAction();
    }

    /**
     * Binds views and sets up the filter panel, back button, order spinner and poster grid. No
     * page is requested directly. The first load comes from the spinner's selection callback,
     * which Android delivers for the initial position after layout, by which time the adapter
     * below exists.
     */
    private void initView() {

        linear_layout_load_home_fragment = findViewById(R.id.linear_layout_load_home_fragment);
        linear_layout_page_error_home_fragment = findViewById(R.id.linear_layout_page_error_home_fragment);
        main_layout = findViewById(R.id.main_layout);
        linear_layout_load_genre_activity = findViewById(R.id.linear_layout_load_genre_activity);

        swipe_refresh_layout_list_genre_search = findViewById(R.id.swipe_refresh_layout_list_genre_search);
        button_try_again = findViewById(R.id.button_try_again);

        image_view_empty_list = findViewById(R.id.image_view_empty_list);
        linear_layout_layout_error = findViewById(R.id.linear_layout_layout_error);

        recycler_view_activity_genre = findViewById(R.id.recycler_view_activity_genre);
        Back = findViewById(R.id.back_activity);
        relative_layout_movies_fragement_filtres_button = findViewById(R.id.relative_layout_movies_fragement_filtres_button);
        card_view_movies_fragement_filtres_layout = findViewById(R.id.card_view_movies_fragement_filtres_layout);
        AppCompatSpinner spinner = findViewById(R.id.spinner_fragement_movies_orders_list);

        // Opening the filter card hides its button with INVISIBLE, so the button keeps its space
        // in the layout. The close icon reverses both.
        relative_layout_movies_fragement_filtres_button.setOnClickListener(view -> {
            card_view_movies_fragement_filtres_layout.setVisibility(View.VISIBLE);
            relative_layout_movies_fragement_filtres_button.setVisibility(View.INVISIBLE);
        });
        findViewById(R.id.image_view_movies_fragement_close_filtres).setOnClickListener(view -> {
            card_view_movies_fragement_filtres_layout.setVisibility(View.INVISIBLE);
            relative_layout_movies_fragement_filtres_button.setVisibility(View.VISIBLE);
        });

        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Spinner positions are matched to sort settings by index, so the order of this array
        // resource decides which sort each label starts.
        String[] orderNames = getResources().getStringArray(R.array.orders_list);
        ArrayAdapter<String> ordersAdapter = new ArrayAdapter<String>(this,
                R.layout.spinner_layout,
                R.id.textView,
                orderNames);

        ordersAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(ordersAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Every branch resets paging to page 1 with 40 items and empties both lists, and
                // notifies the adapter before loading so the old order is not left on screen.
                // Position 0 sorts by release date newest first, 1 by creation time newest first,
                // 2 by rating highest first and 3 by name A to Z. Positions past 4 do nothing.
                if (position == 0) {
                    orderBy = "releasedate";
                    sort = "desc";
                    limit = 40;
                    offSet = 1;
                    posterArrayList.clear();
                    posterArrayListSearch.clear();
                    adapter.notifyDataSetChanged();
                    loadPosters();
                } else if (position == 1) {
                    orderBy = "created_at";
                    sort = "desc";
                    limit = 40;
                    offSet = 1;
                    posterArrayList.clear();
                    posterArrayListSearch.clear();
                    adapter.notifyDataSetChanged();
                    loadPosters();
                } else if (position == 2) {
                    orderBy = "movie_rating";
                    sort = "desc";
                    limit = 40;
                    offSet = 1;
                    posterArrayList.clear();
                    posterArrayListSearch.clear();
                    adapter.notifyDataSetChanged();
                    loadPosters();
                } else if (position == 3) {
                    orderBy = "name";
                    sort = "asc";
                    limit = 40;
                    offSet = 1;
                    posterArrayList.clear();
                    posterArrayListSearch.clear();
                    adapter.notifyDataSetChanged();
                    loadPosters();
                } else if (position == 4) {
                    // The value "shuffle" is also what refresh and the scroll listener test to
                    // send later pages through loadShufflePosters.
                    orderBy = "shuffle";
                    sort = "asc";
                    limit = 40;
                    offSet = 1;
                    posterArrayList.clear();
                    posterArrayListSearch.clear();
                    adapter.notifyDataSetChanged();
                    // Only the shuffle entry goes through loadShufflePosters, which also sends the ids
                    // received so far.
                    loadShufflePosters();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        adapter = new PosterAdapter(posterArrayList, this, 1);

        GridLayoutManager.SpanSizeLookup gridLayoutManagerLookup;

        // Rows have 5 cells on tablets and 3 otherwise. An item whose adapter view type is 5 spans
        // the whole row, and every other item takes one cell.
        if (getResources().getBoolean(R.bool.isTablet)) {
            gridLayoutManager = new GridLayoutManager(this, 5);

            gridLayoutManagerLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter.getItemViewType(position) == 5) {
                        return 5;
                    } else {
                        return 1;
                    }
                }
            };
        } else {
            gridLayoutManager = new GridLayoutManager(this, 3);

            gridLayoutManagerLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter.getItemViewType(position) == 5) {
                        return 3;
                    } else {
                        return 1;
                    }
                }
            };
        }
        gridLayoutManager.setSpanSizeLookup(gridLayoutManagerLookup);
        recycler_view_activity_genre.setAdapter(adapter);
        recycler_view_activity_genre.setLayoutManager(gridLayoutManager);
    }

    /**
     * Wires pull-to-refresh, the retry button and loading the next page near the end of the grid.
     */
    private void initAction() {
        // A refresh reloads page 1 in the current order. It may run while a page is pending,
        // because offSet 1 bypasses the isLoaded gate and request cancels the older call.
        swipe_refresh_layout_list_genre_search.setOnRefreshListener(() -> {
            limit = 40;
            offSet = 1;
            isLoaded = true;
            posterArrayList.clear();
            posterArrayListSearch.clear();
            adapter.notifyDataSetChanged();
            if (orderBy.equals("shuffle")) {

                loadShufflePosters();
            } else {
                loadPosters();
            }
        });


        // Resets to page 1 and reloads through loadPosters, clearing the grid first.
        button_try_again.setOnClickListener(view -> {
            limit = 40;
            offSet = 1;
            posterArrayList.clear();
            posterArrayListSearch.clear();
            adapter.notifyDataSetChanged();
            loadPosters();
        });

        recycler_view_activity_genre.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Only downward scrolls are checked. The end is reached when the first visible
                // position plus the laid-out child count covers the item count, for example 31 + 9
                // >= 40. The isLoaded check stops a second page from being queued while one is
                // pending, since onScrolled fires on every scroll step.
                if (dy > 0) {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();

                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (!isPreviewListEmpty) {
                            if (isLoaded) {
                                if (orderBy.equals("shuffle")) {
                                    loadShufflePosters();
                                } else {
                                    loadPosters();
                                }
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * These three methods switch between the full-screen loading panel, the error panel and the
     * main content, leaving exactly one of the three visible.
     */
    private void showLoadingView() {
        linear_layout_load_home_fragment.setVisibility(View.VISIBLE);
        linear_layout_page_error_home_fragment.setVisibility(View.GONE);
        main_layout.setVisibility(View.GONE);
    }

    private void showListView() {
        linear_layout_load_home_fragment.setVisibility(View.GONE);
        linear_layout_page_error_home_fragment.setVisibility(View.GONE);
        main_layout.setVisibility(View.VISIBLE);
    }

    private void showErrorView() {
        linear_layout_load_home_fragment.setVisibility(View.GONE);
        linear_layout_page_error_home_fragment.setVisibility(View.VISIBLE);
        main_layout.setVisibility(View.GONE);
    }


    /**
     * Requests page offSet in the current order. Page 1 shows the loading panel, empties both
     * lists and forces isLoaded true, so it is always sent. A later page shows the small progress
     * bar and is sent only while isLoaded is true. A second page sends, for example, limit 40,
     * page 2, sortColumn releasedate, sortOrder desc.
     */
    private void loadPosters() {
        if (offSet == 1) {
            showLoadingView();
            posterArrayList.clear();
            posterArrayListSearch.clear();
            isLoaded = true;
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (isLoaded) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("limit", limit);
                jsonObject.put("page", offSet);
                jsonObject.put("sortColumn", orderBy);
                jsonObject.put("sortOrder", sort);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request(jsonObject.toString(), this);
            // The page advances as soon as the request is queued, not when the response arrives.
            // An empty or failed page later steps it back by one.
            offSet = offSet + 1;
            isLoaded = false;
        }

    }

    /**
     * Pages the same way as loadPosters and also sends shuffleIds. Page 1 starts an empty id
     * array, and later pages send every id received since that first page.
     */
    private void loadShufflePosters() {
        if (offSet == 1) {
            showLoadingView();
            posterArrayList.clear();
            posterArrayListSearch.clear();
            movieIds = new JSONArray();
            isLoaded = true;
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (isLoaded) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("limit", limit);
                jsonObject.put("page", offSet);
                jsonObject.put("sortColumn", orderBy);
                jsonObject.put("sortOrder", sort);
                jsonObject.put("shuffleIds", movieIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request(jsonObject.toString(), this);
            offSet = offSet + 1;
            isLoaded = false;
        }

    }


    /**
     * Posts the JSON body asynchronously. The listener receives code 5 with the parsed body on an
     * HTTP success, or code 111 with a message on an HTTP error or a transport failure. It cancels
     * the call still in flight, which then reports nothing.
     */
    private void request(String body, final ResponseListener listener) {
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        // The new call is stored before it is enqueued, so the next request can cancel it.
        // Const.getHeaders supplies the request headers.
        pendingCall = ServiceGenerator.getApi().getAllMovie(body, Const.getHeaders());
        pendingCall.
                enqueue(new Callback<BaseRSNew>() {
                    @Override
                    public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                        if (response.isSuccessful()) {
                            listener.onResponseReceived(response.body(), 5);
                        } else {
                            listener.onResponseReceived(response.message(), 111);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseRSNew> call, Throwable t) {
                        if (!call.isCanceled()) {
                            listener.onResponseReceived(t.getMessage(), 111);
                        }
                    }
                });

    }


    /**
     * Code 111 or a null result counts as a failure. With an empty list it shows the error panel.
     * Otherwise it shows a snackbar and lowers offSet. Code 5 with status "true" and posters
     * appends them. Every path ends by hiding the page progress bar and setting isLoaded, which
     * lets scrolling load again.
     */
    @Override
    public void onResponseReceived(Object result, int requestType) {
        // A null result arrives when a successful response has no body or a failure carries no
        // message.
        if (result != null) {
            if (requestType == 111) {
                if (posterArrayList.isEmpty()) {
                    showErrorView();
                } else {
                    Snackbar snackbar = Snackbar.make(recycler_view_activity_genre, "Failed to load data", Snackbar.LENGTH_LONG);
                    View snackbarView = snackbar.getView();

                    // The snackbar is lifted 65 dp off the bottom. applyDimension converts this by
                    // screen density, so at density 2.0 it gives 130 px. The cast holds only when
                    // the snackbar's parent is a CoordinatorLayout.
                    int dpHeight = 65;
                    int pixelHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, getResources().getDisplayMetrics()));
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();

                    params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, pixelHeight);
                    snackbarView.setLayoutParams(params);
                    snackbar.show();
                    // Steps back the page that failed, so the next scroll asks for it again.
                    offSet = offSet - 1;
                }
            } else if (requestType == 5) {
                BaseRSNew brsn = (BaseRSNew) result;
                // Status is compared as the string "true". Any other value is handled like an
                // empty page.
                if (brsn.getStatus().equals("true")) {
                    ArrayList<GenerRS.Poster> posters = brsn.getData().getAllMovie();
                    // An empty first page hides the grid and shows the error panel. An empty later
                    // page ends the list: if page 3 was asked for, offSet had become 4 and drops
                    // back to 3, so the next scroll asks for page 3 again.
                    if (posters.isEmpty()) {
                        if (posterArrayList.isEmpty()) {
                            linear_layout_layout_error.setVisibility(View.VISIBLE);
                            recycler_view_activity_genre.setVisibility(View.GONE);
                            image_view_empty_list.setVisibility(View.GONE);
                            swipe_refresh_layout_list_genre_search.setVisibility(View.GONE);
                            linear_layout_load_genre_activity.setVisibility(View.GONE);
                            showErrorView();
                        } else {
                            Snackbar snackbar = Snackbar.make(recycler_view_activity_genre, "No more data", Snackbar.LENGTH_LONG);
                            View snackbarView = snackbar.getView();

                            int dpHeight = 65;
                            int pixelHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, getResources().getDisplayMetrics()));
                            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();

                            params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, pixelHeight);
                            snackbarView.setLayoutParams(params);
                            snackbar.show();
                            offSet = offSet - 1;
                        }
                    } else {
                        for (GenerRS.Poster p : posters) {
                            // Every received id is appended here, and only a first shuffle page
                            // starts them afresh, so the shuffle request carries all ids loaded since.
                            movieIds.put(p.i);
                        }
                        isPreviewListEmpty = false;
                        posterArrayList.addAll(posters);
                        posterArrayListSearch.addAll(posters);
                        linear_layout_layout_error.setVisibility(View.GONE);
                        recycler_view_activity_genre.setVisibility(View.VISIBLE);
                        image_view_empty_list.setVisibility(View.GONE);
                        // sortData clears posterArrayList and refills it from
                        // posterArrayListSearch, so the list on screen ends up as all posters
                        // received so far plus ad rows.
                        sortData(posterArrayListSearch);
                        swipe_refresh_layout_list_genre_search.setRefreshing(false);
                        showListView();
                    }
                } else {
                    // A reply whose status is not "true" takes the same two paths as an empty
                    // page.
                    if (posterArrayList.isEmpty()) {
                        linear_layout_layout_error.setVisibility(View.VISIBLE);
                        recycler_view_activity_genre.setVisibility(View.GONE);
                        image_view_empty_list.setVisibility(View.GONE);
                        swipe_refresh_layout_list_genre_search.setVisibility(View.GONE);
                        linear_layout_load_genre_activity.setVisibility(View.GONE);
                        showErrorView();
                    } else {
                        Snackbar snackbar = Snackbar.make(recycler_view_activity_genre, "No more data", Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.getView();

                        int dpHeight = 65;
                        int pixelHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, getResources().getDisplayMetrics()));
                        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();

                        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, pixelHeight);
                        snackbarView.setLayoutParams(params);
                        snackbar.show();
                        offSet = offSet - 1;
                    }
                }
            }
        } else {
            if (posterArrayList.isEmpty()) {
                showErrorView();
            } else {
                Snackbar snackbar = Snackbar.make(recycler_view_activity_genre, "Failed to load data", Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();

                int dpHeight = 65;
                int pixelHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, getResources().getDisplayMetrics()));
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();

                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, pixelHeight);
                snackbarView.setLayoutParams(params);
                snackbar.show();
                offSet = offSet - 1;
            }
        }
        // Reached after every branch, including failures.
        progressBar.setVisibility(View.GONE);
        isLoaded = true;
    }

    // Rebuilds the visible list, inserting an ad placeholder after every 15 posters
    // unless the user is logged in with an active subscription.
    public void sortData(ArrayList<GenerRS.Poster> posterArrayListSearch1) {
        // The argument is the ad-free list of every poster received. The list on screen is rebuilt
        // from scratch on each call, so earlier ad rows never pile up. It must not be
        // posterArrayList itself, because that list is cleared first.
        posterArrayList.clear();
        PrefManager prefManager = new PrefManager(this);
        String isSubscribed = prefManager.getSubscriptionStatus();
        String isLoged = prefManager.getLoggedStatus();
        boolean adShow = false;

        // Ad rows are skipped only when the subscription status is exactly "true" and the logged
        // status exactly "TRUE". adShow set to true means no ad rows.
        if (isSubscribed.equals("true") && isLoged.equals("TRUE")) {
            adShow = true;
        } else {
            adShow = false;
        }
        // count is the list size after which the next ad row goes. After the 15th poster the size
        // is 15, the ad makes it 16, and count becomes 31, which the size reaches after 15 more
        // posters. So 40 posters give ad rows at indexes 15 and 31, 42 rows in all.
        int count = 15;

        for (int i = 0; i < posterArrayListSearch1.size(); i++) {

            GenerRS.Poster chklist = posterArrayListSearch1.get(i);
            posterArrayList.add(chklist);

            if (!adShow && count == posterArrayList.size()) {
                // The ad row is a Poster built from "adview", and the adapter decides how to draw
                // it.
                GenerRS.Poster adPoster = new GenerRS.Poster("adview");
                posterArrayList.add(adPoster);
                count = count + 16;
            }
        }

        // Visibility is restored here because an empty first page had hidden the grid and the
        // refresh layout. The refresh spinner is stopped once the rebuilt list is shown.
        linear_layout_layout_error.setVisibility(View.GONE);
        recycler_view_activity_genre.setVisibility(View.VISIBLE);
        swipe_refresh_layout_list_genre_search.setVisibility(View.VISIBLE);
        image_view_empty_list.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();

        swipe_refresh_layout_list_genre_search.setRefreshing(false);
    }
}
