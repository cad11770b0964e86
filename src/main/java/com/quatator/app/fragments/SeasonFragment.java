/*
 * Shows a grid of season posters fetched page by page from the getAllSeason API, with an order
 * spinner, pull-to-refresh, a retry button and load-more on scroll. Each trigger resets or
 * advances the shared paging state (offSet, limit, orderBy, sort) and then calls loadPosters, or
 * loadShufflePosters for the shuffle order; both build a JSON body and pass it to request. request
 * runs the Retrofit call and hands the result to onResponseReceived with code 6 for success and
 * 111 for failure. onResponseReceived appends the page, rebuilds the adapter's list through
 * sortData with an "adview" entry every sixteenth slot, switches between the loading, list and
 * error views, and reopens the isLoaded gate so the next page can be asked for.
 */
package com.quatator.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.android.material.snackbar.Snackbar;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ResponseListener;
import com.quatator.app.Api.ServiceGeneratorNew;
import com.quatator.app.ApiResponse.BaseRSNew;
import com.quatator.app.ApiResponse.GenerRS;
import com.quatator.app.R;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.adapter.PosterAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Must be attached to a MainActivity (see onAttach). It implements ResponseListener so that
 * request can route every call result back to onResponseReceived on this fragment.
 */
public class SeasonFragment extends Fragment implements ResponseListener {
    ProgressBar progressBar;
    private SwipeRefreshLayout swipe_refresh_layout_list_genre_search;
    private Button button_try_again;
    private ImageView image_view_empty_list;
    private LinearLayout linear_layout_layout_error;
    private RecyclerView recycler_view_activity_genre;
    private RelativeLayout relative_layout_movies_fragement_filtres_button;
    private CardView card_view_movies_fragement_filtres_layout;
    private Spinner spinner_fragement_movies_orders_list;
    /**
     * Filled on each downward scroll from the grid layout manager and read only there, to decide
     * whether the end of the list is on screen.
     */
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    private boolean loading = true;
    private GridLayoutManager gridLayoutManager;
    private PosterAdapter adapter;
    /**
     * The list given to PosterAdapter: every loaded poster plus the "adview" entries that sortData
     * inserts. It is cleared whenever paging restarts at page 1.
     */
    ArrayList<GenerRS.Poster> posterArrayList = new ArrayList<>();
    /**
     * Every loaded poster in the order the server sent it, with no "adview" entries; sortData
     * rebuilds posterArrayList from this list after each page.
     */
    ArrayList<GenerRS.Poster> posterArrayListSearch = new ArrayList<>();
    /**
     * Page size sent as "limit"; every reset puts it back to 40.
     */
    long limit = 40;
    /**
     * Number of the next page to request, starting at 1. It is incremented as soon as a request is
     * sent and stepped back when a later page comes back empty; a value of 1 means a fresh list
     * and the full-screen loader.
     */
    long offSet = 1;
    /**
     * Paging gate, true when no page request is waiting. The load methods send only while it is
     * true and clear it after sending; onResponseReceived sets it again at the end of every
     * answer, error or not.
     */
    boolean isLoaded = false;
    /**
     * Checked by the scroll listener; while it is true, scrolling asks for no further page.
     */
    boolean isPreviewListEmpty = false;
    /**
     * Sort column and direction sent with each page; the spinner sets both, and "shuffle" in
     * orderBy routes every load to loadShufflePosters.
     */
    String orderBy = "releasedate";
    String sort = "desc";
    /**
     * Collects poster.i from every successful page, whatever the order; only loadShufflePosters
     * resets it, on page 1, and it is sent only as shuffleIds.
     */
    JSONArray movieIds = new JSONArray();
    /**
     * The page request in flight. A new request cancels it: the gate lets one through only when
     * page 1 is reloaded, and the old answer belongs to the list that was just cleared.
     */
    Call<BaseRSNew> call;
    private LinearLayout linear_layout_page_error_home_fragment;
    private LinearLayout linear_layout_load_home_fragment;
    private LinearLayout linear_layout_load_genre_activity;
    private RelativeLayout main_layout;
    View view;
    MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host is not a MainActivity; mainActivity
        // then serves as the Context for the poster adapter, the spinner adapter and the grid
        // manager.
        mainActivity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView and initAction look up children of this view, so it has to be inflated and
        // stored before they run.
        view = inflater.inflate(R.layout.fragment_seassion, container, false);
        progressBar = view.findViewById(R.id.spin_kit);
        progressBar.setIndeterminateDrawable(new DoubleBounce());
        initView();
        initAction();
        return view;
    }

    private void initView() {
        linear_layout_load_home_fragment = view.findViewById(R.id.linear_layout_load_home_fragment);
        linear_layout_page_error_home_fragment = view.findViewById(R.id.linear_layout_page_error_home_fragment);
        main_layout = view.findViewById(R.id.main_layout);
        linear_layout_load_genre_activity = view.findViewById(R.id.linear_layout_load_genre_activity);
        swipe_refresh_layout_list_genre_search = view.findViewById(R.id.swipe_refresh_layout_list_genre_search);
        button_try_again = view.findViewById(R.id.button_try_again);
        image_view_empty_list = view.findViewById(R.id.image_view_empty_list);
        linear_layout_layout_error = view.findViewById(R.id.linear_layout_layout_error);
        recycler_view_activity_genre = view.findViewById(R.id.recycler_view_activity_genre);
        // Built before the layout manager below, because both span lookups call
        // adapter.getItemViewType.
        adapter = new PosterAdapter(posterArrayList, mainActivity, 1);
        relative_layout_movies_fragement_filtres_button = view.findViewById(R.id.relative_layout_movies_fragement_filtres_button);
        card_view_movies_fragement_filtres_layout = view.findViewById(R.id.card_view_movies_fragement_filtres_layout);
        ImageView image_view_movies_fragement_close_filtres = view.findViewById(R.id.image_view_movies_fragement_close_filtres);
        spinner_fragement_movies_orders_list = view.findViewById(R.id.spinner_fragement_movies_orders_list);
        relative_layout_movies_fragement_filtres_button.setOnClickListener(v -> {
            card_view_movies_fragement_filtres_layout.setVisibility(View.VISIBLE);
            relative_layout_movies_fragement_filtres_button.setVisibility(View.INVISIBLE);
        });

        image_view_movies_fragement_close_filtres.setOnClickListener(v -> {
            card_view_movies_fragement_filtres_layout.setVisibility(View.INVISIBLE);
            relative_layout_movies_fragement_filtres_button.setVisibility(View.VISIBLE);
        });
        String[] orderNames = getResources().getStringArray(R.array.orders_list);
        ArrayAdapter<String> ordersAdapter = new ArrayAdapter<>(mainActivity, R.layout.spinner_layout, R.id.textView, orderNames);
        ordersAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner_fragement_movies_orders_list.setAdapter(ordersAdapter);
        // Each position sets orderBy and sort, resets paging to page 1 with 40 items and empties
        // both lists before loading. A Spinner also reports its initial selection once it is
        // shown, which lands on position 0; nothing else in onCreateView starts a load.
        spinner_fragement_movies_orders_list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    orderBy = "releasedate";
                    sort = "desc";
                    limit = 40;
                    offSet = 1;
                    // Clearing both lists and notifying keeps the grid from showing items of the
                    // old order while page 1 of the new one loads.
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
                    orderBy = "shuffle";
                    sort = "asc";
                    limit = 40;
                    offSet = 1;
                    posterArrayList.clear();
                    posterArrayListSearch.clear();
                    adapter.notifyDataSetChanged();
                    // The shuffle order goes through loadShufflePosters, which also sends the ids
                    // collected from every loaded page.
                    loadShufflePosters();

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Tablets get five columns and phones three. In both cases an item whose view type is 5
        // takes a whole row by itself, and every other item takes one cell.
        if (mainActivity.getResources().getBoolean(R.bool.isTablet)) {
            gridLayoutManager = new GridLayoutManager(mainActivity, 5);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter.getItemViewType(position) == 5) {
                        return 5;
                    } else {
                        return 1;
                    }
                }
            });
        } else {
            gridLayoutManager = new GridLayoutManager(mainActivity, 3);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter.getItemViewType(position) == 5) {
                        return 3;
                    } else {
                        return 1;
                    }
                }
            });
        }
        recycler_view_activity_genre.setAdapter(adapter);
        recycler_view_activity_genre.setLayoutManager(gridLayoutManager);
    }

    private void initAction() {
        // Pull-to-refresh restarts at page 1 in the current order, picking the shuffle loader when
        // orderBy is "shuffle" so that movieIds starts over as well.
        swipe_refresh_layout_list_genre_search.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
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
            }
        });
        // Restarts from page 1 through loadPosters with the current orderBy and sort.
        button_try_again.setOnClickListener(view -> {
            limit = 40;
            offSet = 1;
            loading = true;
            posterArrayList.clear();
            posterArrayListSearch.clear();
            adapter.notifyDataSetChanged();
            loadPosters();
        });

        recycler_view_activity_genre.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll can reach the end; upward scrolls and the dy of 0
                // reported after a layout pass are ignored.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();

                    // True once the last visible item reaches the end of the adapter. Example: 12
                    // children on screen with the first visible at 30 and 42 items in all gives 12
                    // + 30 = 42 ≥ 42, so the next page is asked for. isLoaded keeps the repeated
                    // scroll events from sending a second request while one is waiting.
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        if (!isPreviewListEmpty && isLoaded) {
                            if (orderBy.equals("shuffle")) {
                                loadShufflePosters();
                            } else {
                                loadPosters();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Each of these three methods leaves exactly one of loader, error page and main_layout visible
     * and hides the other two.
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
     * Page 1 shows the full-screen loader, clears both lists and forces the gate open, so a fresh
     * list always sends. Later pages show only the small progressBar and send only when the
     * previous answer has arrived.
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

        // Skipped while a page is in flight; a progressBar shown above then stays until that
        // earlier answer's onResponseReceived hides it.
        if (isLoaded) {
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("limit", limit);
                jsonBody.put("page", offSet);
                jsonBody.put("sortColumn", orderBy);
                jsonBody.put("sortOrder", sort);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // offSet moves on to the next page at once, so the answer handler must undo this when
            // the page is empty. Example: page 3 is sent and offSet becomes 4; an empty answer
            // sets it back to 3, so the next scroll asks for page 3 again.
            request(jsonBody.toString(), this);
            offSet = offSet + 1;
            isLoaded = false;
        }
    }

    /**
     * Pages exactly like loadPosters but adds the shuffleIds array to the body. Page 1 starts
     * movieIds afresh, so ids from an earlier list or order are not sent.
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
            JSONObject jsonBody = new JSONObject();
            try {
                jsonBody.put("limit", limit);
                jsonBody.put("page", offSet);
                jsonBody.put("sortColumn", orderBy);
                jsonBody.put("sortOrder", sort);
                jsonBody.put("shuffleIds", movieIds);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request(jsonBody.toString(), this);
            offSet = offSet + 1;
            isLoaded = false;
        }
    }

    /**
     * Cancels any earlier call before starting the new one, then reports through listener: the
     * body with type 6 for an HTTP success, otherwise the HTTP message or the failure's message
     * with type 111.
     */
    private void request(String body, ResponseListener listener) {
        if (call != null) {
            call.cancel();
        }
        call = ServiceGeneratorNew.getApi().getAllSeason(body, Const.getHeaders());
        call.enqueue(new Callback<BaseRSNew>() {
            @Override
            public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                // A success code with an empty body passes null here, and onResponseReceived
                // handles null as an error.
                if (response.isSuccessful())
                    listener.onResponseReceived(response.body(), 6);
                else
                    listener.onResponseReceived(response.message(), 111);
            }

            @Override
            public void onFailure(Call<BaseRSNew> call, Throwable t) {
                // A cancelled request reports nothing.
                if (!call.isCanceled())
                    listener.onResponseReceived(t.getMessage(), 111);
            }
        });
    }

    /**
     * Type 111 shows the error page. Type 6 with status "true" either appends the page or, when it
     * has no posters, shows the error layout for an empty list and a "No more data" snackbar
     * otherwise; any other status is handled like an empty page. Every path ends by stopping the
     * refresh indicator, hiding progressBar and reopening the gate.
     */
    @Override
    public void onResponseReceived(Object responseObject, int requestType) {
        // An answer that lands after the screen was left has no view to show it.
        if (getView() == null) {
            return;
        }
        if (responseObject != null) {
            if (requestType == 111) {
                showErrorView();
            } else if (requestType == 6) {
                BaseRSNew baseRs = (BaseRSNew) responseObject;
                // Only the exact string "true" counts as a successful status.
                if (baseRs.getStatus().equals("true")) {
                    try {
                        // Any exception while reading the data, such as a null data object, lands
                        // in the catch below and shows the error layout.
                        ArrayList<GenerRS.Poster> posters = baseRs.getData().getAllSession();
                        if (posters.isEmpty()) {
                            // With nothing loaded yet the whole list is empty, so the error layout
                            // replaces the grid; otherwise this answer was a page past the end.
                            if (posterArrayList.isEmpty()) {
                                linear_layout_layout_error.setVisibility(View.VISIBLE);
                                recycler_view_activity_genre.setVisibility(View.GONE);
                                image_view_empty_list.setVisibility(View.GONE);
                                swipe_refresh_layout_list_genre_search.setVisibility(View.GONE);
                                linear_layout_load_genre_activity.setVisibility(View.GONE);
                                showErrorView();
                            } else {
                                // 65 dp is turned into pixels for the bottom margin, for example
                                // 130 px at a density of 2.0.
                                int margin = 65;
                                // Snackbar.make attaches to a parent found from the grid; the
                                // CoordinatorLayout.LayoutParams cast below holds only when that
                                // parent is a CoordinatorLayout.
                                Snackbar snackbar = Snackbar.make(recycler_view_activity_genre, "No more data", Snackbar.LENGTH_SHORT);
                                View snackbarView = snackbar.getView();
                                // Calculate the dynamic bottom margin
                                int bottomMargin =
                                        Math.round(TypedValue.applyDimension(
                                                TypedValue.COMPLEX_UNIT_DIP,
                                                margin,
                                                getResources().getDisplayMetrics()));

                                // Get the layout parameters of the snackbar view
                                CoordinatorLayout.LayoutParams snackbarParams = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();

                                // Set the bottom margin to create space at the bottom
                                snackbarParams.setMargins(
                                        snackbarParams.leftMargin,
                                        snackbarParams.topMargin,
                                        snackbarParams.rightMargin,
                                        bottomMargin
                                );
                                // Update the snackbar view with the new layout parameters
                                snackbarView.setLayoutParams(snackbarParams);
                                // Show the snackbar
                                snackbar.show();
                                // offSet had already moved past this empty page; stepping it back
                                // makes the next scroll ask for the same page again.
                                offSet = offSet - 1;
                            }

                        } else {
                            // Each poster's i goes into movieIds, so the next shuffle request
                            // carries it in shuffleIds.
                            for (GenerRS.Poster poster : posters) {
                                movieIds.put(poster.i);
                            }
                            // posterArrayList gets these posters too, but sortData clears it and
                            // rebuilds it from posterArrayListSearch, which now holds every loaded
                            // page.
                            posterArrayList.addAll(posters);
                            posterArrayListSearch.addAll(posters);
                            linear_layout_layout_error.setVisibility(View.GONE);
                            recycler_view_activity_genre.setVisibility(View.VISIBLE);
                            image_view_empty_list.setVisibility(View.GONE);
                            sortData(posterArrayListSearch);
                            swipe_refresh_layout_list_genre_search.setVisibility(View.VISIBLE);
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
                    // Same split as an empty page: the error layout when nothing is loaded,
                    // otherwise the snackbar and the offSet step-back.
                    if (posterArrayList.isEmpty()) {
                        linear_layout_layout_error.setVisibility(View.VISIBLE);
                        recycler_view_activity_genre.setVisibility(View.GONE);
                        image_view_empty_list.setVisibility(View.GONE);
                        swipe_refresh_layout_list_genre_search.setVisibility(View.GONE);
                        linear_layout_load_genre_activity.setVisibility(View.GONE);
                        showErrorView();
                    } else {
                        int margin = 65;
                        Snackbar snackbar = Snackbar.make(recycler_view_activity_genre, "No more data", Snackbar.LENGTH_SHORT);
                        View snackbarView = snackbar.getView();
                        // Calculate the dynamic bottom margin
                        int bottomMargin =
                                Math.round(TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        margin,
                                        getResources().getDisplayMetrics()));

                        // Get the layout parameters of the snackbar view
                        CoordinatorLayout.LayoutParams snackbarParams = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();

                        // Set the bottom margin to create space at the bottom
                        snackbarParams.setMargins(
                                snackbarParams.leftMargin,
                                snackbarParams.topMargin,
                                snackbarParams.rightMargin,
                                bottomMargin
                        );
                        // Update the snackbar view with the new layout parameters
                        snackbarView.setLayoutParams(snackbarParams);
                        // Show the snackbar
                        snackbar.show();
                        // Undoes the advance made when the request was sent, so this page is asked
                        // for again on the next scroll.
                        offSet = offSet - 1;
                    }

                }
            }
        } else {
            // Reached for a successful call with no body, or for a failure or HTTP error whose
            // message is null.
            linear_layout_layout_error.setVisibility(View.VISIBLE);
            recycler_view_activity_genre.setVisibility(View.GONE);
            image_view_empty_list.setVisibility(View.GONE);
            swipe_refresh_layout_list_genre_search.setVisibility(View.GONE);
            linear_layout_load_genre_activity.setVisibility(View.GONE);
            showErrorView();
        }

        // Runs after every answer that reaches the view. Setting isLoaded here is what lets the
        // scroll listener request the next page, even after an error.
        swipe_refresh_layout_list_genre_search.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        isLoaded = true;
    }

    /**
     * Rebuilds posterArrayList from the given posters in order, adding an "adview" poster after
     * every fifteen real ones, then shows the grid and notifies the adapter once.
     */
    public void sortData(ArrayList<GenerRS.Poster> posters) {
        posterArrayList.clear();
        // The first "adview" entry goes in after 15 posters and each later one 16 items further
        // on, so these entries sit at indexes 15, 31, 47 and so on.
        int nextAdIndex = 15;
        for (int i = 0; i < posters.size(); i++) {
            GenerRS.Poster poster = posters.get(i);
            posterArrayList.add(poster);

            // Compares with the size after the real poster is added. Example: 40 posters give 15
            // posters, an "adview" entry, 15 more, another at index 31, then the last 10, which is
            // 42 items in all.
            if (nextAdIndex == posterArrayList.size()) {
                poster = new GenerRS.Poster("adview");
                posterArrayList.add(poster);
                nextAdIndex += 16; // Move to the next 16 positions for the next ad
            }
        }
        linear_layout_layout_error.setVisibility(View.GONE);
        recycler_view_activity_genre.setVisibility(View.VISIBLE);
        image_view_empty_list.setVisibility(View.GONE);
        // One notify after the full clear and refill, since every position may have changed.
        adapter.notifyDataSetChanged();
        swipe_refresh_layout_list_genre_search.setRefreshing(false);
    }
}
