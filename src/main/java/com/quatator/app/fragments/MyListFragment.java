/*
 * Shows the favorites list as a paged grid and keeps it current. onCreateView finds the views,
 * wires swipe-to-refresh and infinite scroll, then starts the first fetch; onStart and onResume
 * each refetch from page 1. Every fetch posts a JSON body with the page number and a fixed page
 * size, sent with token headers, and the callback passes the records to processFavoritesList. That
 * method replaces the shared favoritesList on page 1 and appends to it on later pages, then pushes
 * it to the adapter. currentPage and the loading flag are shared by the scroll listener and the
 * callbacks, and the four show* methods pick which screen state is visible.
 */
package com.quatator.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quatator.app.Api.Const;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.ApiResponse.FavoritesListResponse;
import com.quatator.app.R;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.adapter.FavoritesAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyListFragment extends Fragment {

    /**
     * Set in onAttach and used as the Context for the adapter, the layout manager and the auth
     * headers; the cast throws ClassCastException if the host activity is not a MainActivity.
     */
    MainActivity mainActivity;
    View view;
    private LinearLayout layoutLoading, layoutError;
    private RelativeLayout layoutLoadMore;
    private RecyclerView rvAllMyList;
    private SwipeRefreshLayout refreshLayout;
    private GridLayoutManager gridLayoutManager;
    /**
     * When true, the scroll listener may request the next page. It is cleared as that request
     * starts and set again only by processFavoritesList after a page with records arrives.
     */
    private boolean loading = true;
    private int pastVisiblesItems, visibleItemCount, totalItemCount;
    private ImageView ivListEmpty;
    private static final int LIMIT = 10;
    private FavoritesAdapter adapter;
    /**
     * The fragment owns this list and changes it in place; after each change it is handed back to
     * the adapter through updateFavoritesList.
     */
    private List<FavoritesListResponse.FavoriteRecord> favoritesList = new ArrayList<>();
    /**
     * Pages start at 1, and page 1 means a fresh load: only then is the list cleared, and only
     * then do errors or an empty answer replace the whole screen.
     */
    private int currentPage = 1;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in a field because initView looks up every child through it, so it must be set
        // before initView runs.
        view = inflater.inflate(R.layout.fragment_my_list, container, false);

        // initView must come first, since initAction uses the refresh layout and the grid layout
        // manager that initView creates.
        initView();
        initAction();
        loadPosters();
        return view;
    }

    private void initView() {
        layoutLoading = view.findViewById(R.id.linear_layout_load_genre_activity);
        layoutLoadMore = view.findViewById(R.id.relative_layout_load_more);
        refreshLayout = view.findViewById(R.id.swipe_refresh_layout_list_genre_search);
        ivListEmpty = view.findViewById(R.id.image_view_empty_list);
        layoutError = view.findViewById(R.id.linear_layout_layout_error);
        rvAllMyList = view.findViewById(R.id.recycler_view_activity_genre);

        // Initialize adapter with empty list
        adapter = new FavoritesAdapter(favoritesList, mainActivity);
        // The bounds check drops stale positions; with three items left, a removal reported at
        // position 3 is ignored rather than throwing.
        adapter.setOnFavoriteRemovedListener((favoriteId, position) -> {
            if (favoritesList != null && position < favoritesList.size()) {
                favoritesList.remove(position);
                adapter.updateFavoritesList(favoritesList);

                // Show empty state if no items left
                if (favoritesList.isEmpty()) {
                    showEmptyView();
                }
            }
        });

        // Tablets get 5 columns and phones 4. Items of view type 5 span the whole row and every
        // other item takes one cell, so a phone row holds four posters.
        if (getResources().getBoolean(R.bool.isTablet)) {
            gridLayoutManager = new GridLayoutManager(mainActivity, 5);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter.getItemViewType(position) == 5) {
                        return 5;
                    }
                    return 1;
                }
            });
        } else {
            gridLayoutManager = new GridLayoutManager(mainActivity, 4);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter.getItemViewType(position) == 5) {
                        return 4;
                    }
                    return 1;
                }
            });
        }
        rvAllMyList.setAdapter(adapter);
        rvAllMyList.setLayoutManager(gridLayoutManager);

    }

    @Override
    public void onStart() {
        super.onStart();
        refreshFavoritesListOnly();
    }

    public void onResume() {
        super.onResume();
        refreshFavoritesListOnly();
    }

    private void refreshFavoritesListOnly() {
        // Restart from the first page
        currentPage = 1;
        fetchFavoritesList();
    }

    private void initAction() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                currentPage = 1;
                refreshFavoritesListOnly();
            }
        });

        rvAllMyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging; upward scrolls and the layout pass
                // with dy 0 are ignored.
                if (dy > 0) {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();

                    if (loading) {
                        // Fires when the last loaded item is on screen: 8 visible children
                        // starting at position 12 with 20 items gives 8 + 12 >= 20, so page 3
                        // follows page 2.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            loading = false;
                            currentPage++;
                            fetchFavoritesList();
                        }
                    }
                }
            }
        });
    }

    private void loadPosters() {
        showLoadingView();
        refreshFavoritesListOnly();
    }

    private void fetchFavoritesList() {
        // Only the first page shows the full-screen loader; later pages load while the grid stays
        // visible.
        if (currentPage == 1) {
            showLoadingView();
        }

        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("limit", LIMIT);
            jsonBody.put("page", currentPage);
            jsonBody.put("sortColumn", "id");
            jsonBody.put("sortOrder", "DESC");
        } catch (JSONException e) {
            e.printStackTrace();
            showErrorView();
            return;
        }

        Call<FavoritesListResponse> call = ServiceGenerator.getApi().getFavoritesList(jsonBody.toString(), Const.getHeadersWithToken(mainActivity));
        call.enqueue(new Callback<FavoritesListResponse>() {
            @Override
            public void onResponse(@NonNull Call<FavoritesListResponse> call, @NonNull Response<FavoritesListResponse> response) {
                // A non-2xx reply or an empty body counts as an error. Like every other failure
                // here, it is shown only on page 1, so a failed later page leaves the loaded grid
                // untouched.
                if (response.isSuccessful() && response.body() != null) {
                    FavoritesListResponse favoritesResponse = response.body();

                    if (favoritesResponse.getStatus() && favoritesResponse.getData() != null && favoritesResponse.getData().records != null) {
                        processFavoritesList(favoritesResponse.getData().records);
                    } else {
                        if (currentPage == 1) {
                            showEmptyView();
                        }
                    }
                } else {
                    if (currentPage == 1) {
                        showErrorView();
                    }
                }
                // Every response path ends by stopping the pull-to-refresh spinner.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(@NonNull Call<FavoritesListResponse> call, @NonNull Throwable t) {
                if (currentPage == 1) {
                    showErrorView();
                }
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void processFavoritesList(List<FavoritesListResponse.FavoriteRecord> records) {
        // An empty later page marks the end of the data: loading stays false, so further scrolling
        // requests nothing until a page-1 reload succeeds.
        if (records.isEmpty()) {
            if (currentPage == 1) {
                showEmptyView();
            }
            return;
        }

        // Page 1 replaces the old contents, which is how swipe-to-refresh and the onStart and
        // onResume refetches avoid duplicate entries.
        if (currentPage == 1) {
            favoritesList.clear();
        }

        // Add new records to the list
        favoritesList.addAll(records);

        // Update adapter with new data
        adapter.updateFavoritesList(favoritesList);
        showListView();
        loading = true; // Allow loading more pages
    }

    /**
     * Each show method makes one of the four states visible, hides the other three plus the
     * load-more footer, and stops the refresh spinner.
     */
    private void showLoadingView() {
        layoutLoading.setVisibility(View.VISIBLE);
        layoutError.setVisibility(View.GONE);
        rvAllMyList.setVisibility(View.GONE);
        ivListEmpty.setVisibility(View.GONE);
        layoutLoadMore.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    private void showListView() {
        layoutLoading.setVisibility(View.GONE);
        layoutError.setVisibility(View.GONE);
        rvAllMyList.setVisibility(View.VISIBLE);
        ivListEmpty.setVisibility(View.GONE);
        layoutLoadMore.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    private void showEmptyView() {
        layoutLoading.setVisibility(View.GONE);
        layoutError.setVisibility(View.GONE);
        rvAllMyList.setVisibility(View.GONE);
        ivListEmpty.setVisibility(View.VISIBLE);
        layoutLoadMore.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    private void showErrorView() {
        layoutLoading.setVisibility(View.GONE);
        layoutError.setVisibility(View.VISIBLE);
        rvAllMyList.setVisibility(View.GONE);
        ivListEmpty.setVisibility(View.GONE);
        layoutLoadMore.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

}
