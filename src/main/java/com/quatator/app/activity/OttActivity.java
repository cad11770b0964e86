/*
 * Shows a four-column grid of items fetched page by page from the OTT list endpoint, and loads
 * more as the user scrolls to the end. loadOttList builds each page request, request sends it, and
 * onResponseReceived either appends the page to the shared ottArrayList or shows the error layout.
 * The isLoaded flag is shared between sending and receiving so that only one page request is in
 * flight at a time. Pull-to-refresh and the try-again button both reset paging to page 1, empty
 * the list and load again.
 */
package com.quatator.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.quatator.app.R;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ResponseListener;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.ApiResponse.BaseRSNew;
import com.quatator.app.ApiResponse.OttRS;
import com.quatator.app.adapter.OttAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OttActivity extends AppCompatActivity implements ResponseListener {
    private GridLayoutManager gridLayoutManager;
    private LinearLayout linear_layout_layout_error;
    private SwipeRefreshLayout refreshLayout;
    private Button button_try_again;
    private ImageView image_view_empty_list,back_activity;
    private LinearLayout linear_layout_load_actors_activity;
    /**
     * limit is the page size sent as "limit", and offSet is the next page number sent as "page".
     * The pair 40 and 1 marks a fresh load, which loadOttList uses to choose the full-screen
     * loading view over the bottom progress bar.
     */
    long limit = 40;
    long offSet = 1;
    private int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * isLoaded is cleared when a request is sent and set again when any response arrives, which
     * keeps page requests one at a time. isPreviewListEmpty records that the last page came back
     * with no items, and it stops scroll-triggered loads.
     */
    boolean isLoaded = false, isPreviewListEmpty = false;
    private RecyclerView RvOtt;
    /**
     * The adapter is given this same list, so every add or clear here must be followed by a notify
     * call for the grid to match it.
     */
    ArrayList<OttRS> ottArrayList = new ArrayList<>();
    private OttAdapter adapter;
    private boolean loading = true;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ott);

        //progress_bar
        progressBar = findViewById(R.id.spin_kit);
        DoubleBounce doubleBounce = new DoubleBounce();
        progressBar.setIndeterminateDrawable(doubleBounce);

        // initViews must run first, because initAction and loadOttList use the views and the
        // adapter it assigns.
        initViews();
        initAction();
        loadOttList();
    }


    private void initViews() {
        linear_layout_load_actors_activity = findViewById(R.id.linear_layout_load_actors_activity);
        refreshLayout = findViewById(R.id.swipe_refresh_layout_list_actors_search);
        button_try_again = findViewById(R.id.button_try_again);
        image_view_empty_list = findViewById(R.id.image_view_empty_list);
        linear_layout_layout_error = findViewById(R.id.linear_layout_layout_error);
        RvOtt = findViewById(R.id.recycler_view_activity_actors);
        back_activity = findViewById(R.id.back_activity);
        adapter = new OttAdapter(ottArrayList,this);
        // The scroll listener reads its child, item and first-visible counts from this same
        // manager.
        gridLayoutManager = new GridLayoutManager(OttActivity.this,4);
        RvOtt.setHasFixedSize(true);
        RvOtt.setAdapter(adapter);
        RvOtt.setLayoutManager(gridLayoutManager);
    }

    private void initAction() {
        back_activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 makes loadOttList treat this as a fresh load. The list is
                // cleared and the adapter notified before the request, so the new page 1 is not
                // appended after the old items.
                limit = 40;
                offSet = 1;
                loading = true;
                ottArrayList.clear();
                adapter.notifyDataSetChanged();
                loadOttList();
            }
        });

        // This does the same reset as pull-to-refresh. It is the way out of the error layout,
        // which replaces the grid after any failed page.
        button_try_again.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                limit = 40;
                offSet = 1;
                loading = true;
                ottArrayList.clear();
                adapter.notifyDataSetChanged();
                loadOttList();
            }
        });

        RvOtt.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked. For example, with 40 items loaded, 8 children
                // visible and the first visible at position 32, 8 + 32 >= 40, so the next page is
                // requested.
                if (dy > 0) {
                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (!isPreviewListEmpty) {
                            loadOttList();
                        }
                    }
                }
            }
        });

    }


    private void loadOttList() {
        // Example: the first call has offSet 1, so it shows the loading view and opens the gate. A
        // later call has offSet 2, so it only shows the bottom progress bar, and it sends a
        // request only if the previous response has already reopened the gate.
        if (limit == 40 && offSet == 1) {
            showLoadingView();
            isLoaded = true;
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (isLoaded) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("limit", limit);
                jsonObject.put("page", offSet);
                // Pages are sorted ascending by position_number, so appending each page keeps the
                // whole grid in that order.
                jsonObject.put("sortColumn", "position_number");
                jsonObject.put("sortOrder", "ASC");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            request(jsonObject.toString(), OttActivity.this);
            // The page number advances as soon as the request is sent. The next call asks for the
            // following page whatever this one returns, until a refresh or try-again sets it back
            // to 1.
            offSet += 1;
            isLoaded = false;
        }
    }

    private void request(String req, final ResponseListener listener) {
        // Retrofit delivers these callbacks on the main thread, so the listener may change views.
        // Code 666 carries the parsed body, and code 111 carries an HTTP error message or a
        // failure message.
        ServiceGenerator.getApi().getOttList(req, Const.getHeaders()).enqueue(new Callback<BaseRSNew>() {
            @Override
            public void onResponse(Call<BaseRSNew> call, final Response<BaseRSNew> response) {
                if (response.isSuccessful()) {
                    listener.onResponseReceived(response.body(), 666);
                } else {
                    listener.onResponseReceived(response.message(), 111);
                }
            }

            @Override
            public void onFailure(Call<BaseRSNew> call, Throwable t) {
                listener.onResponseReceived(t.getMessage(), 111);
            }
        });
    }

    private void showLoadingView() {
        linear_layout_load_actors_activity.setVisibility(View.VISIBLE);
        RvOtt.setVisibility(View.GONE);
        image_view_empty_list.setVisibility(View.GONE);
    }

    @Override
    public void onResponseReceived(Object responseObject, int requestType) {
        // A failure code, a status other than "true", an unknown code or a null object all end
        // with the error layout and no change to the list.
        if (responseObject != null) {
            if (requestType == 111) {
                RvOtt.setVisibility(View.GONE);
                linear_layout_layout_error.setVisibility(View.VISIBLE);
                image_view_empty_list.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                linear_layout_load_actors_activity.setVisibility(View.GONE);
            } else if (requestType == 666) {
                BaseRSNew basers = (BaseRSNew) responseObject;
                if (basers.getStatus().equals("true")) {
                    // Emptiness is taken from this page alone. An empty page blocks further scroll
                    // loads until a refresh brings a non-empty page 1.
                    isPreviewListEmpty = basers.getData().getOttRS().size() == 0;
                    ottArrayList.addAll(basers.getData().getOttRS());
                    adapter.notifyDataSetChanged();
                    linear_layout_layout_error.setVisibility(View.GONE);
                    RvOtt.setVisibility(View.VISIBLE);
                    image_view_empty_list.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    linear_layout_load_actors_activity.setVisibility(View.GONE);
                } else {
                    showErrorLayout();
                }
            } else {
                showErrorLayout();
            }
        } else {
            showErrorLayout();
        }
        // This runs on every outcome, reopening the gate and hiding the bottom progress bar so the
        // next scroll, refresh or retry can send again.
        isLoaded = true;
        progressBar.setVisibility(View.GONE);
    }

    private void showErrorLayout() {
        linear_layout_layout_error.setVisibility(View.VISIBLE);
        RvOtt.setVisibility(View.GONE);
        image_view_empty_list.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        linear_layout_load_actors_activity.setVisibility(View.GONE);
    }
}
