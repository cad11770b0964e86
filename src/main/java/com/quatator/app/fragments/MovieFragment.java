/*
 * Shows movie posters in a server-fed grid that loads by pages, with a sort spinner,
 * pull-to-refresh, a retry button and loading of the next page at the end of scrolling. Each
 * trigger calls loadPosters, or loadShufflePosters for the shuffle order; both send a JSON body
 * through request, whose callback passes the outcome to onResponseReceived as type 5 on success or
 * 111 on failure. onResponseReceived appends the page and has sortData rebuild the shown list, or
 * it shows the error view or a snackbar and steps the page counter back. The isLoaded flag allows
 * one page request at a time, except that a page 1 load always goes through.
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
 * Implements ResponseListener so that request can route each answer back into onResponseReceived
 * with a type code; the fields below carry the paging and sort state shared by every trigger.
 */
public class MovieFragment extends Fragment implements ResponseListener {

    private Button button_try_again;
    ProgressBar progressBar;
    private ImageView image_view_empty_list;
    private LinearLayout linear_layout_layout_error;
    /**
     * The poster grid; its adapter and grid layout manager are attached at the end of initView.
     */
    private RecyclerView recycler_view_activity_genre;

    private PosterAdapter adapter;

    /**
     * Written only by the scroll listener and read within the same onScrolled call, as is
     * pastVisiblesItems.
     */
    private int totalItemCount;
    private int visibleItemCount;

    GridLayoutManager gridLayoutManager;
    /**
     * The list given to the adapter: after each page sortData clears it and refills it from
     * posterArrayListSearch with placeholders, so its size exceeds the poster count, for example
     * 42 items for 40 posters.
     */
    ArrayList<GenerRS.Poster> posterArrayList = new ArrayList<GenerRS.Poster>();
    /**
     * Posters only, in arrival order across all pages since the last page 1 load; sortData
     * rebuilds the shown list from it.
     */
    ArrayList<GenerRS.Poster> posterArrayListSearch = new ArrayList<GenerRS.Poster>();

    View view;
    MainActivity mainActivity;

    /**
     * limit is the page size sent to the server and offSet the page number of the next request,
     * starting at 1; the loaders add one after sending, and the failure and end-of-data paths in
     * onResponseReceived take one away so the same page is asked for again.
     */
    long limit = 40, offSet = 1;

    /**
     * isLoaded is true while a new page may be requested: it turns false when a request goes out
     * and true when onResponseReceived handles any answer. Scroll loading also needs
     * isPreviewListEmpty to be false.
     */
    boolean isLoaded = false, isPreviewListEmpty = false;

    /**
     * Sent as sortColumn and sortOrder; orderBy "shuffle" also makes refresh and scrolling use
     * loadShufflePosters.
     */
    String orderBy = "releasedate", sort = "desc";
    /**
     * Collects the id of every poster received, across pages, since loadShufflePosters last asked
     * for page 1. It is sent as shuffleIds by loadShufflePosters.
     */
    JSONArray movieIds = new JSONArray();
    /**
     * The page request in flight. A new request cancels it: the gate lets one through only when
     * page 1 is reloaded, and the old answer belongs to the list that was just cleared.
     */
    Call<BaseRSNew> call;
    /**
     * The filter button and filter card swap visibility: opening the card hides the button and the
     * close icon brings it back.
     */
    private RelativeLayout relative_layout_movies_fragement_filtres_button;
    private CardView card_view_movies_fragement_filtres_layout;
    /**
     * linear_layout_load_home_fragment, linear_layout_page_error_home_fragment and main_layout are
     * the loading, error and content containers switched by the show*View methods.
     */
    private LinearLayout linear_layout_load_home_fragment;
    private LinearLayout linear_layout_page_error_home_fragment;
    private RelativeLayout main_layout;
    private LinearLayout linear_layout_load_genre_activity;
    private SwipeRefreshLayout swipe_refresh_layout_list_genre_search;
    private int pastVisiblesItems;

    public MovieFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be a MainActivity or this cast throws ClassCastException on attach; it
        // then serves as the Context for the spinner adapter, poster adapter and layout manager.
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because initView and initAction look up children through it, so both
        // must run after the inflate.
        view = inflater.inflate(R.layout.fragment_movie, container, false);
        progressBar = view.findViewById(R.id.spin_kit);
        // This small indicator shows only while a page after the first loads; page 1 uses the full
        // loading view instead.
        progressBar.setIndeterminateDrawable(new DoubleBounce());
        initView();
        // initAction must follow initView: it attaches listeners to views and reads the adapter
        // and gridLayoutManager that initView creates.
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

        relative_layout_movies_fragement_filtres_button =
                view.findViewById(R.id.relative_layout_movies_fragement_filtres_button);
        card_view_movies_fragement_filtres_layout =
                view.findViewById(R.id.card_view_movies_fragement_filtres_layout);

        Spinner spinner_fragement_movies_orders_list =
                view.findViewById(R.id.spinner_fragement_movies_orders_list);

        relative_layout_movies_fragement_filtres_button.setOnClickListener(v -> {
            card_view_movies_fragement_filtres_layout.setVisibility(View.VISIBLE);
            relative_layout_movies_fragement_filtres_button.setVisibility(View.INVISIBLE);
        });

        view.findViewById(R.id.image_view_movies_fragement_close_filtres).setOnClickListener(v -> {
            card_view_movies_fragement_filtres_layout.setVisibility(View.INVISIBLE);
            relative_layout_movies_fragement_filtres_button.setVisibility(View.VISIBLE);
        });

        // The spinner's entries come from the orders_list array; onItemSelected maps positions 0
        // to 4 to sort orders and ignores any later position.
        String[] orderNames = getResources().getStringArray(R.array.orders_list);
        ArrayAdapter ordersAdapter = new ArrayAdapter(mainActivity, R.layout.spinner_layout, R.id.textView,
                orderNames);
        ordersAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        //Setting the ArrayAdapter data on the Spinner
        spinner_fragement_movies_orders_list.setAdapter(ordersAdapter);

        // The spinner also reports its initial selection once laid out, and nothing else in this
        // class starts a load at creation, so position 0 here brings in the first page.
        spinner_fragement_movies_orders_list.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(final AdapterView<?> parent,
                                               final View view, final int position, final long id) {
                        // Position 0 is releasedate desc, 1 created_at desc, 2 movie_rating desc,
                        // 3 name asc, 4 shuffle asc; every branch sets the page back to 1 and
                        // empties both lists before loading, so a new order starts from an empty
                        // grid.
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
                            orderBy = "shuffle";
                            sort = "asc";
                            limit = 40;
                            offSet = 1;
                            posterArrayList.clear();
                            posterArrayListSearch.clear();
                            adapter.notifyDataSetChanged();
                            // Only the shuffle order sends the collected ids, through
                            // loadShufflePosters.
                            loadShufflePosters();
                        }
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> parent) {
                    }
                });

        // Both span lookups below ask this adapter for each position's view type, so it has to
        // exist before the grid lays out.
        adapter = new PosterAdapter(posterArrayList, mainActivity, 1);

        // The isTablet boolean resource picks 5 columns on tablets and 3 otherwise.
        if (mainActivity.getResources().getBoolean(R.bool.isTablet)) {
            gridLayoutManager = new GridLayoutManager(mainActivity, 5);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // ad rows take the full width
                    switch (adapter.getItemViewType(position)) {
                        case 5:
                            return 5;
                        default:
                            return 1;
                    }
                }
            });
        } else {
            // Same rule for 3 columns: view type 5 fills a whole row and any other type one cell,
            // so 15 items of other types fill 5 rows.
            gridLayoutManager = new GridLayoutManager(mainActivity, 3);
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
        recycler_view_activity_genre.setLayoutManager(gridLayoutManager);
    }

    private void initAction() {
        // Pull-to-refresh restarts from page 1 in the current order, choosing the shuffle loader
        // when orderBy is "shuffle" so that movieIds is reset too; the refresh spinner stops in
        // sortData once a page arrives.
        swipe_refresh_layout_list_genre_search.setOnRefreshListener(() -> {
            limit = 40;
            offSet = 1;
            isLoaded = true;
            posterArrayList.clear();
            posterArrayListSearch.clear();
            adapter.notifyDataSetChanged();
            if (orderBy.equals("shuffle"))
                loadShufflePosters();
            else
                loadPosters();
        });

        // Retry on the error page restarts from page 1 through loadPosters.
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
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolling can request more. Example: 42 items, first visible
                // position 30 and 12 children on screen give 30 + 12 >= 42, so the next page
                // loads.
                if (dy > 0) {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();

                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // isLoaded keeps repeated scroll events from sending a second request
                        // while one is still pending.
                        if (!isPreviewListEmpty && isLoaded) {
                            if (orderBy.equals("shuffle"))
                                loadShufflePosters();
                            else
                                loadPosters();
                        }
                    }
                }
            }
        });
    }

    /**
     * Each show*View makes exactly one of the loading, error and content containers visible.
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
     * Asks the server for the next page in the current order; the answer arrives later in
     * onResponseReceived.
     */
    private void loadPosters() {
        // On page 1 the gate is forced open, so a reset always sends even while an older page is
        // pending; request then cancels that older call.
        if (offSet == 1) {
            showLoadingView();
            posterArrayList.clear();
            posterArrayListSearch.clear();
            isLoaded = true;
        } else
            progressBar.setVisibility(View.VISIBLE);

        // When the gate is closed nothing is sent and offSet stays as it is.
        if (isLoaded) {
            JSONObject jsonObject = new JSONObject();
            try {
                // For the default order the first body carries limit 40, page 1, sortColumn
                // releasedate and sortOrder desc.
                jsonObject.put("limit", limit);
                jsonObject.put("page", offSet);
                jsonObject.put("sortColumn", orderBy);
                jsonObject.put("sortOrder", sort);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request(jsonObject.toString(), this);
            // The page number advances when the request is sent, not when it succeeds, so the next
            // scroll asks for the following page; failure paths in onResponseReceived step it
            // back.
            offSet = offSet + 1;
            isLoaded = false;
        }
    }

    /**
     * Works like loadPosters, but also sends movieIds as shuffleIds, and a page 1 load starts
     * movieIds afresh.
     */
    private void loadShufflePosters() {
        if (offSet == 1) {
            showLoadingView();
            posterArrayList.clear();
            posterArrayListSearch.clear();
            // A new JSONArray empties the id list, so page 1 goes out with an empty shuffleIds.
            movieIds = new JSONArray();
            isLoaded = true;
        } else
            progressBar.setVisibility(View.VISIBLE);

        if (isLoaded) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("limit", limit);
                jsonObject.put("page", offSet);
                jsonObject.put("sortColumn", orderBy);
                jsonObject.put("sortOrder", sort);
                // After page 1 returns 40 posters, the page 2 body carries those 40 ids.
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
     * Sends body to the getAllMovie endpoint with the common headers and reports the outcome to
     * listener; only the latest call is kept in the field.
     */
    private void request(String body, ResponseListener listener) {
        if (call != null)
            call.cancel();
        call = ServiceGeneratorNew.getApi().getAllMovie(body, Const.getHeaders());
        call.enqueue(
                new Callback<BaseRSNew>() {
                    @Override
                    public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                        // A 2xx response passes the parsed body as type 5; other statuses pass the
                        // HTTP status message as type 111.
                        if (response.isSuccessful()) {
                            listener.onResponseReceived(response.body(), 5);
                        } else {
                            listener.onResponseReceived(response.message(), 111);
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseRSNew> call, Throwable t) {
                        // A Throwable's message may be null. It then takes the null-object branch,
                        // which behaves like type 111. A cancelled request reports nothing.
                        if (!call.isCanceled())
                            listener.onResponseReceived(t.getMessage(), 111);
                    }
                });
    }

    /**
     * Single sink for every answer. A non-null type 111, a null object, an empty page and a status
     * other than "true" all end alike: the error view when nothing is shown yet, otherwise a
     * snackbar and one page step back. Only a non-empty page changes the list.
     */
    @Override
    public void onResponseReceived(Object object, int requestType) {
        // An answer that lands after the screen was left has no view to show it.
        if (getView() == null)
            return;
        if (object != null) {
            if (requestType == 111) {
                if (posterArrayList.isEmpty()) {
                    showErrorView();
                } else {
                    Snackbar snackbar = Snackbar.make(recycler_view_activity_genre, "Failed to load data", Snackbar.LENGTH_LONG);
                    View snackbarView = snackbar.getView();
                    // The snackbar is lifted 65dp above the bottom; on a screen of density 3.0
                    // that is a 195 pixel bottom margin.
                    int dp = 65;

                    // Convert the dp to pixels
                    int heightInPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            dp, getResources().getDisplayMetrics()));

                    // Set the snackbar layout params
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
                    params.setMargins(params.leftMargin, params.topMargin,
                            params.rightMargin, heightInPixels);
                    snackbarView.setLayoutParams(params);

                    snackbar.show();
                    // The failed page is asked for again on the next scroll.
                    offSet = offSet - 1;
                }
            } else {
                if (requestType == 5) {
                    BaseRSNew baseRs = (BaseRSNew) object;

                    // The status arrives as a string and only "true" counts as success; any other
                    // value is handled like a page with no data.
                    if (baseRs.getStatus().equals("true")) {
                        ArrayList<GenerRS.Poster> posters = baseRs.getData().getAllMovie();

                        // An empty page means there is nothing at all when the list is empty, and
                        // the end of the list otherwise.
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
                                int dp = 65;

                                // Convert the dp to pixels
                                int heightInPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                        dp, getResources().getDisplayMetrics()));

                                // Set the snackbar layout params
                                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
                                params.setMargins(params.leftMargin, params.topMargin,
                                        params.rightMargin, heightInPixels);
                                snackbarView.setLayoutParams(params);

                                snackbar.show();
                                // Step back so a later scroll asks for the same page again; after
                                // an empty page 3, offSet goes from 4 back to 3.
                                offSet = offSet - 1;
                            }
                        } else {
                            // Ids are collected in every order, though only loadShufflePosters
                            // sends them.
                            for (GenerRS.Poster poster : posters) {
                                movieIds.put(poster.i);
                            }

                            isPreviewListEmpty = false;
                            posterArrayList.addAll(posters);
                            posterArrayListSearch.addAll(posters);
                            linear_layout_layout_error.setVisibility(View.GONE);
                            recycler_view_activity_genre.setVisibility(View.VISIBLE);
                            image_view_empty_list.setVisibility(View.GONE);
                            // sortData rebuilds posterArrayList from all posters so far and
                            // refreshes the adapter; showListView then reveals the grid.
                            sortData(posterArrayListSearch);
                            swipe_refresh_layout_list_genre_search.setRefreshing(false);
                            swipe_refresh_layout_list_genre_search.setVisibility(View.VISIBLE);
                            showListView();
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
                            Snackbar snackbar = Snackbar.make(recycler_view_activity_genre, "No more data", Snackbar.LENGTH_LONG);
                            View snackbarView = snackbar.getView();
                            int dp = 65;

                            // Convert the dp to pixels
                            int heightInPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    dp, getResources().getDisplayMetrics()));

                            // Set the snackbar layout params
                            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
                            params.setMargins(params.leftMargin, params.topMargin,
                                    params.rightMargin, heightInPixels);
                            snackbarView.setLayoutParams(params);

                            snackbar.show();
                            offSet = offSet - 1;
                        }
                    }
                }
            }
        } else {
            // Reached when the answer object is null, for example a failure whose Throwable has no
            // message; handled like type 111.
            if (posterArrayList.isEmpty()) {
                showErrorView();
            } else {
                Snackbar snackbar = Snackbar.make(recycler_view_activity_genre, "Failed to load data", Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                int dp = 65;

                // Convert the dp to pixels
                int heightInPixels = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        dp, getResources().getDisplayMetrics()));

                // Set the snackbar layout params
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin,
                        params.rightMargin, heightInPixels);
                snackbarView.setLayoutParams(params);

                snackbar.show();
                offSet = offSet - 1;
            }
        }
        // Runs after every handled answer, success or not, so the small progress bar hides and the
        // gate reopens for the next load.
        progressBar.setVisibility(View.GONE);
        isLoaded = true;
    }

    /**
     * Rebuilds posterArrayList in order from the given posters, mixing in GenerRS.Poster objects
     * built from "adview", then refreshes the adapter and stops the pull-to-refresh spinner.
     */
    public void sortData(ArrayList<GenerRS.Poster> tempSortArrayList) {
        posterArrayList.clear();
        // count is the list size at which the next placeholder goes in. With 40 posters: after the
        // 15th the size is 15, a placeholder makes 16 and count becomes 31; after the 30th the
        // size is 31, another makes 32 and count becomes 47, which 40 posters never reach, so 42
        // items.
        int count = 15;
        // inserts an ad placeholder after every 15 posters
        for (int i = 0; i < tempSortArrayList.size(); i++) {
            GenerRS.Poster poster = tempSortArrayList.get(i);
            posterArrayList.add(poster);
            if (count == posterArrayList.size()) {
                posterArrayList.add(new GenerRS.Poster("adview"));
                // 16 rather than 15 because the placeholder just added takes a slot of its own.
                count = count + 16;
            }
        }
        linear_layout_layout_error.setVisibility(View.GONE);
        recycler_view_activity_genre.setVisibility(View.VISIBLE);
        image_view_empty_list.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        swipe_refresh_layout_list_genre_search.setRefreshing(false);
    }
}
