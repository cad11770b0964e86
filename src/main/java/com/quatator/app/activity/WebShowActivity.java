/*
 * Shows a grid of posters fetched page by page from the server's getAllSeason endpoint, with a
 * spinner to pick the order, pull-to-refresh, a retry button and loading on scroll. A reset in the
 * spinner, refresh or retry handler sets offSet back to 1 and empties both poster lists. The reset
 * then calls loadPosters or loadShufflePosters, which build a JSON body and hand it to request().
 * request() keeps only the newest call and reports back through onResponseReceived. That method
 * appends the page and has sortData rebuild the displayed list with ad entries. The fields offSet,
 * isLoaded, orderBy and movieIds carry paging state between these calls, and isLoaded stops a
 * second page request from going out while one is pending.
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
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.material.snackbar.Snackbar;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ResponseListener;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.ApiResponse.BaseRSNew;
import com.quatator.app.ApiResponse.GenerRS;
import com.quatator.app.R;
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
 * Implements ResponseListener so that request() can pass this activity as the listener and get
 * every result back through onResponseReceived.
 */
public class WebShowActivity extends AppCompatActivity implements ResponseListener {
    private LinearLayout linear_layout_load_home_fragment;
    private LinearLayout linear_layout_page_error_home_fragment;
    private RelativeLayout main_layout;
    ImageView Back;
    private SwipeRefreshLayout swipe_refresh_layout_list_genre_search;
    private RecyclerView recycler_view_activity_genre;
    private Button button_try_again;
    private ImageView image_view_empty_list;
    private RelativeLayout relative_layout_movies_fragement_filtres_button;
    private CardView card_view_movies_fragement_filtres_layout;
    private Spinner spinner_fragement_movies_orders_list;
    private PosterAdapter adapter;
    private LinearLayout linear_layout_layout_error;
    private LinearLayout linear_layout_load_genre_activity;
    private GridLayoutManager gridLayoutManager;
    private boolean loading = true;
    private int pastVisiblesItems;
    private int visibleItemCount;
    private int totalItemCount;
    ProgressBar progressBar;
    /**
     * The list handed to the adapter. sortData clears it and refills it from
     * posterArrayListSearch, so besides posters it can hold inserted "adview" entries.
     */
    ArrayList<GenerRS.Poster> posterArrayList = new ArrayList<>();
    /**
     * Holds every poster received since the last reset, in arrival order and without ad entries;
     * sortData rebuilds the displayed list from it after each page.
     */
    ArrayList<GenerRS.Poster> posterArrayListSearch = new ArrayList<>();

    //Api
    long limit = 40;
    /**
     * Next page number to request, starting at 1. It goes up by one when a request is sent and
     * down by one when a later page comes back empty, so the same page is asked for again on the
     * next scroll.
     */
    long offSet = 1;
    /**
     * True when a next-page request may be sent. It is cleared when a request goes out and set
     * again at the end of onResponseReceived, which keeps scrolling from stacking up duplicate
     * requests.
     */
    boolean isLoaded = false;
    boolean isPreviewListEmpty = false;
    String orderBy = "releasedate";
    String sort = "desc";
    /**
     * Ids of every poster received, sent as "shuffleIds" by loadShufflePosters; only that method
     * resets it, on page 1.
     */
    JSONArray movieIds = new JSONArray();
    // The request in flight. A new request cancels it, so a page asked for before an order change
    // or a refresh cannot land in the list that replaced it.
    private Call<BaseRSNew> pendingCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, and initView must run before initAction,
        // because initAction attaches listeners to views that initView looks up.
        setContentView(R.layout.activity_web_show);
        progressBar=findViewById(R.id.spin_kit);
        DoubleBounce doubleBounce = new DoubleBounce();
        // Gives the progress bar the bouncing-dots animation from the SpinKit library; it is shown
        // only while a page after the first is loading.
        progressBar.setIndeterminateDrawable(doubleBounce);
        initView();
        initAction();

    }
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

        // Built before the spinner listener and the span lookups below, which both call into it.
        adapter = new PosterAdapter(posterArrayList, this, 1);

        relative_layout_movies_fragement_filtres_button = findViewById(R.id.relative_layout_movies_fragement_filtres_button);
        card_view_movies_fragement_filtres_layout = findViewById(R.id.card_view_movies_fragement_filtres_layout);
        ImageView image_view_movies_fragement_close_filtres = findViewById(R.id.image_view_movies_fragement_close_filtres);
        spinner_fragement_movies_orders_list = findViewById(R.id.spinner_fragement_movies_orders_list);
        // The filter button and the filter card swap visibility: opening shows the card and hides
        // the button, and the close icon does the reverse.
        relative_layout_movies_fragement_filtres_button.setOnClickListener(view -> {
            card_view_movies_fragement_filtres_layout.setVisibility(View.VISIBLE);
            relative_layout_movies_fragement_filtres_button.setVisibility(View.INVISIBLE);
        });
        image_view_movies_fragement_close_filtres.setOnClickListener(view -> {
            card_view_movies_fragement_filtres_layout.setVisibility(View.INVISIBLE);
            relative_layout_movies_fragement_filtres_button.setVisibility(View.VISIBLE);
        });
        Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        String[] orders_list = getResources().getStringArray(R.array.orders_list);

        // Fills the order spinner from the orders_list string array; the item position, not its
        // text, decides the order used below.
        ArrayAdapter spinnerArrayAdapterOrder = new ArrayAdapter(this, R.layout.spinner_layout, R.id.textView,orders_list);
        spinnerArrayAdapterOrder.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner_fragement_movies_orders_list.setAdapter(spinnerArrayAdapterOrder);

        // Nothing in onCreate calls loadPosters directly; the first load comes from this listener
        // when the Spinner reports its initial selection at position 0. Every branch resets the
        // page size, the page and both lists before loading, so the new order starts from page 1
        // with an empty grid.
        spinner_fragement_movies_orders_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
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
                }
                else if (position == 4) {
                    // Only this position uses loadShufflePosters; later refreshes and scroll loads
                    // also check orderBy for "shuffle" to keep using it.
                    orderBy = "shuffle";
                    sort = "asc";
                    limit = 40;
                    offSet = 1;
                    posterArrayList.clear();
                    posterArrayListSearch.clear();
                    adapter.notifyDataSetChanged();
                    loadShufflePosters();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The grid has 5 columns on tablets and 3 otherwise; an item whose view type is 5 spans a
        // full row, and every other item takes one cell.
        if (getResources().getBoolean(R.bool.isTablet)) {
            gridLayoutManager = new GridLayoutManager(this, 5);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (adapter.getItemViewType(position)) {
                        case 5:
                            return 5;
                        default:
                            return 1;
                    }
                }
            });
        } else {
            gridLayoutManager = new GridLayoutManager(this, 3);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (adapter.getItemViewType(position)) {
                        case 5:
                            return 3;
                        default:
                            return 1;
                    }
                }
            });
        }
        recycler_view_activity_genre.setAdapter(adapter);
        // The scroll listener in initAction reads child and item counts from this same
        // gridLayoutManager.
        recycler_view_activity_genre.setLayoutManager(gridLayoutManager);
    }

    private void initAction() {
        // Pull-to-refresh reloads page 1 in the current order. Setting isLoaded lets the request
        // go out even if an earlier one has not answered; request() cancels that one.
        swipe_refresh_layout_list_genre_search.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                limit = 40;
                offSet = 1;
                isLoaded = true;
                posterArrayList.clear();
                posterArrayListSearch.clear();
                adapter.notifyDataSetChanged();
                if(orderBy.equals("shuffle"))
                {
                    loadShufflePosters();
                }
                else    {
                    loadPosters();
                }
            }
        });
        // Retry after an error always reloads page 1 through loadPosters, whatever order is
        // selected.
        button_try_again.setOnClickListener((view) -> {
            limit = 40;
            offSet = 1;
            loading = true;
            posterArrayList.clear();
            posterArrayListSearch.clear();
            adapter.notifyDataSetChanged();
            loadPosters();
        });

        // Asks for the next page only while scrolling down and once the last item is on screen.
        // Example: 42 items, first visible position 33, 9 children on screen gives 33 + 9 = 42 >=
        // 42, so a load starts if isLoaded is true.
        recycler_view_activity_genre.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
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
     * Exactly one of the three containers is visible: the full-screen loading view, the error page
     * or the main list.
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

    private void loadPosters() {
        // Page 1 takes over the whole screen with the loading view and starts the lists empty.
        // Setting isLoaded here lets a first-page request go out even while an earlier one is
        // still pending, which request() cancels. Later pages only show the small progress bar.
        if (offSet == 1) {
            showLoadingView();
            posterArrayList.clear();
            posterArrayListSearch.clear();
            isLoaded = true;
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        // On later pages this is false while a request is pending, so a scroll that reaches the
        // end again does nothing.
        if (isLoaded) {
            JSONObject jsonObject = new JSONObject();
            try {
                // For page 1 in the default order the body is
                // {"limit":40,"page":1,"sortColumn":"releasedate","sortOrder":"desc"}.
                jsonObject.put("limit", limit);
                jsonObject.put("page", offSet);
                jsonObject.put("sortColumn", orderBy);
                jsonObject.put("sortOrder", sort);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request(jsonObject.toString(), this);
            // The page number advances as soon as the request is sent, not when it answers; the
            // empty-page branch in onResponseReceived steps it back.
            offSet++;
            isLoaded = false;
        }
    }
    private void loadShufflePosters() {
        // Same flow as loadPosters, but also sends the list of poster ids received so far in this
        // order.
        if (offSet == 1) {
            showLoadingView();
            posterArrayList.clear();
            posterArrayListSearch.clear();
            // Page 1 starts with an empty id list, so a refresh or a new order does not carry over
            // ids from the previous run.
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
                // For page 2 after a first page of 40 posters, this array holds those 40 ids.
                jsonObject.put("shuffleIds", movieIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request(jsonObject.toString(), this);
            offSet++;
            isLoaded = false;
        }
    }

    private void request(String body, ResponseListener listener) {
        // Cancelling the previous call means at most one response per request() call can reach
        // onResponseReceived; the cancelled call ends in onFailure, which skips it.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        // Retrofit delivers these callbacks on the main thread, so onResponseReceived can touch
        // views directly.
        pendingCall = ServiceGenerator.getApi().getAllSeason(body, Const.getHeaders());
        pendingCall.enqueue(new Callback<BaseRSNew>() {
                    @Override
                    public void onResponse(@NonNull Call<BaseRSNew> call, @NonNull Response<BaseRSNew> response) {
                        if (response.isSuccessful()) {
                            // requestType 6 marks a successful HTTP response and 111 a failed one. The
                            // body or the message passed here may be null, and onResponseReceived
                            // shows the error view for that.
                            listener.onResponseReceived(response.body(), 6);
                        } else {
                            listener.onResponseReceived(response.message(), 111);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<BaseRSNew> call, @NonNull Throwable t) {
                        // A cancelled call is skipped so that it does not replace the newer
                        // request's screen with the error view.
                        if (!call.isCanceled()) {
                            listener.onResponseReceived(t.getMessage(), 111);
                        }
                    }
                });
    }
    @Override
    public void onResponseReceived(Object responseObject, int requestType) {
        // A null result, such as a null body or error message, falls through to the error view at
        // the bottom.
        if (responseObject != null) {
            if (requestType == 111) {
                showErrorView();
            } else if (requestType == 6) {
                BaseRSNew baseRSNew = (BaseRSNew) responseObject;
                // Status "true" means the page was served; any other status takes the same
                // empty-page handling as a successful but empty page.
                if (baseRSNew.getStatus().equals("true")) {
                    try {
                        ArrayList<GenerRS.Poster> posterArrayListLocal = baseRSNew.getData().getAllSession();
                        // An empty page with nothing on screen shows the error page. An empty page
                        // after earlier pages only shows a "No more data" snackbar and keeps the
                        // grid.
                        if (posterArrayListLocal.isEmpty()) {
                            if (posterArrayList.isEmpty()) {
                                linear_layout_layout_error.setVisibility(View.VISIBLE);
                                recycler_view_activity_genre.setVisibility(View.GONE);
                                image_view_empty_list.setVisibility(View.GONE);
                                swipe_refresh_layout_list_genre_search.setVisibility(View.GONE);
                                linear_layout_load_genre_activity.setVisibility(View.GONE);
                                showErrorView();
                            } else {
                                Snackbar mSnackBar = Snackbar.make(recycler_view_activity_genre, "No more data", Snackbar.LENGTH_LONG);
                                View mView = mSnackBar.getView();
                                // Converts 65dp to pixels for the current screen; at density 2.0
                                // this is 130 px, which lifts the snackbar above the bottom of the
                                // screen.
                                int bottomMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics()));
                                CoordinatorLayout.LayoutParams mParams = (CoordinatorLayout.LayoutParams) mView.getLayoutParams();
                                mParams.setMargins(mParams.leftMargin, mParams.topMargin, mParams.rightMargin, bottomMargin);
                                mView.setLayoutParams(mParams);
                                mSnackBar.show();
                                // Undoes the increment made when this request was sent. Example:
                                // page 3 is requested and offSet becomes 4; an empty answer sets
                                // it back to 3, so the next scroll asks for page 3 again.
                                offSet = offSet - 1;
                            }
                        } else {
                            for (GenerRS.Poster poster : posterArrayListLocal
                            ) {
                                // movieIds keeps every id received since the last first page of
                                // the shuffle order.
                                movieIds.put(poster.i);
                            }
                            // Both lists grow, but sortData clears posterArrayList and rebuilds it
                            // from posterArrayListSearch, so only the second list's order and
                            // content count for display.
                            posterArrayList.addAll(posterArrayListLocal);
                            posterArrayListSearch.addAll(posterArrayListLocal);
                            linear_layout_layout_error.setVisibility(View.GONE);
                            recycler_view_activity_genre.setVisibility(View.VISIBLE);
                            image_view_empty_list.setVisibility(View.GONE);
                            // Rebuilds the whole displayed list, ads included, from every poster
                            // received so far, not just this page.
                            sortData(posterArrayListSearch);
                            showListView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        linear_layout_layout_error.setVisibility(View.VISIBLE);
                        recycler_view_activity_genre.setVisibility(View.GONE);
                        image_view_empty_list.setVisibility(View.GONE);
                        swipe_refresh_layout_list_genre_search.setVisibility(View.GONE);
                        linear_layout_load_genre_activity.setVisibility(View.GONE);
                        showErrorView();
                    }
                } else {
                    if (posterArrayList.isEmpty()) {
                        linear_layout_layout_error.setVisibility(View.VISIBLE);
                        recycler_view_activity_genre.setVisibility(View.GONE);
                        image_view_empty_list.setVisibility(View.GONE);
                        swipe_refresh_layout_list_genre_search.setVisibility(View.GONE);
                        linear_layout_load_genre_activity.setVisibility(View.GONE);
                        showErrorView();
                    } else {
                        Snackbar mSnackBar = Snackbar.make(recycler_view_activity_genre, "No more data", Snackbar.LENGTH_LONG);
                        View mView = mSnackBar.getView();
                        int bottomMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics()));
                        CoordinatorLayout.LayoutParams mParams = (CoordinatorLayout.LayoutParams) mView.getLayoutParams();
                        mParams.setMargins(mParams.leftMargin, mParams.topMargin, mParams.rightMargin, bottomMargin);
                        mView.setLayoutParams(mParams);
                        mSnackBar.show();
                        offSet = offSet - 1;
                    }
                }

            }
        } else {
            linear_layout_layout_error.setVisibility(View.VISIBLE);
            recycler_view_activity_genre.setVisibility(View.GONE);
            image_view_empty_list.setVisibility(View.GONE);
            swipe_refresh_layout_list_genre_search.setVisibility(View.GONE);
            linear_layout_load_genre_activity.setVisibility(View.GONE);
            showErrorView();
        }
        // Runs for every outcome, so the refresh spinner and the small progress bar always stop.
        // Setting isLoaded again lets the next scroll request a page.
        swipe_refresh_layout_list_genre_search.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        isLoaded = true;
    }

    public void sortData(ArrayList<GenerRS.Poster> posterArrayListLocal) {
        posterArrayList.clear();
        // Size of the displayed list at which the next ad entry goes in. It starts at 15 and grows
        // by 16 each time: 15 posters plus the ad just added.
        int adCheck1 = 15;

        PrefManager prm = new PrefManager(WebShowActivity.this);
        String planPurchased = prm.getSubscriptionStatus();
        String loggedStatus = prm.getLoggedStatus();
        boolean issub = false;
        // Only a purchased plan together with a logged-in status counts as subscribed; either
        // check failing turns the ad entries on.
        if(planPurchased.equals("true") && loggedStatus.equals("TRUE")){
            issub = true;
        }
        else {
            issub = false;
        }

        // Non-subscribers get an ad placeholder inserted after every 15 posters
        for (int i = 0; i < posterArrayListLocal.size(); i++) {
            GenerRS.Poster movieBrainSpins = posterArrayListLocal.get(i);
            posterArrayList.add(movieBrainSpins);

            if(!issub) {
                // Tracing 40 posters for a non-subscriber: after poster 15 the size is 15, so an
                // ad goes in and the next mark is 31. After poster 30 the size is 31, so a second
                // ad goes in and the mark becomes 47. The list ends with 42 entries.
                if (adCheck1 == posterArrayList.size()) {
                    GenerRS.Poster movieBrainSpinsAds = new GenerRS.Poster("adview");
                    posterArrayList.add(movieBrainSpinsAds);
                    adCheck1 = adCheck1 + 16;
                }
            }
        }

        // Shows the list and the swipe layout again, since the error paths in onResponseReceived
        // set the swipe layout to GONE.
        linear_layout_layout_error.setVisibility(View.GONE);
        recycler_view_activity_genre.setVisibility(View.VISIBLE);
        swipe_refresh_layout_list_genre_search.setVisibility(View.VISIBLE);
        image_view_empty_list.setVisibility(View.GONE);
        // One full refresh covers the whole rebuilt list, because ad entries may have shifted
        // positions throughout it.
        adapter.notifyDataSetChanged();
        swipe_refresh_layout_list_genre_search.setRefreshing(false);

    }
}
