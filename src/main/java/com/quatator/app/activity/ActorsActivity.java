/*
 * Shows actors in a four-column grid, loaded page by page, with a search box whose results replace
 * the grid. Page and search requests both go through request(), which keeps only one call in
 * flight and reports back through onResponseReceived with 666 for a successful HTTP reply and 111
 * for an error. isLoaded gates sending: it is cleared when a request goes out and set again when a
 * response is handled, so scroll events during a pending load send nothing. Each actor id received
 * is added to actorIds, sent back as shuffleIds with every page request, and saved to preferences
 * when the activity is destroyed.
 */
package com.quatator.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ResponseListener;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.ApiResponse.ActorRS;
import com.quatator.app.ApiResponse.BaseRSNew;
import com.quatator.app.R;
import com.quatator.app.adapter.ActorAdapter;
import com.quatator.app.adapter.AutoSuggestAdapter;
import com.quatator.app.model.ActorFliterPojo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActorsActivity extends AppCompatActivity implements ResponseListener {

    private RecyclerView Rvactor;
    private ActorAdapter adapter;
    private GridLayoutManager gridLayoutManager;

    private LinearLayout layoutError, layoutLoading;
    private Button btnTryAgain;
    private ImageView imgEmptyList,btnClearSearch;


    /**
     * limit is the page size and offSet is the number sent as "page". offSet 1 with limit 40 marks
     * a first request, which shows the full loading view instead of the bottom spinner.
     */
    long limit = 40, offSet = 1; // starting value of limit and offset for
    // services
    boolean isLoaded = false, isPreviewListEmpty = false;
    private boolean loading = true;
    /**
     * Recomputed on each downward scroll to decide whether the end of the list is on screen.
     */
    private int pastVisiblesItems, visibleItemCount, totalItemCount;

    /**
     * Backing list shared with ActorAdapter. It is cleared or appended in place, and the adapter
     * is notified after each change.
     */
    private ArrayList<ActorRS> actorList = new ArrayList<>();

    /**
     * Suggestion list shared with AutoSuggestAdapter and checked against the clicked position
     * before use.
     */
    private List<ActorFliterPojo> actorfliterList = new ArrayList<>();
    private AutoCompleteTextView searchView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar  progressBar;
    private AutoSuggestAdapter autoSuggestAdapter;
    /**
     * Each keystroke drops the pending message and schedules a new one 300 ms later. A search
     * therefore runs only after typing pauses for that long.
     */
    private static final int TRIGGER_AUTO_COMPLETE = 100;
    private static final long AUTO_COMPLETE_DELAY = 300;
    private Handler handler;
    /**
     * Grows with every response handled, including search results. resetPagination does not clear
     * it.
     */
    private JSONArray actorIds = new JSONArray();
    boolean isSearching = false;
    // The request in flight. A new request cancels it, so a page asked for before a refresh or a
    // search cannot land in the list that replaced it.
    private Call<BaseRSNew> pendingCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actors);
        setupToolbar();
        initViews();
        initAction();
        loadActors();

        // The Done key searches at once, without waiting for the debounce.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loadActorsSearch(searchView.getText().toString());
                    return true;
                }
                return false;
            }
        });

    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The back arrow is tinted white before it becomes the up indicator.
            Drawable drawable = getResources().getDrawable(R.drawable.ic_back);
            drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Store the actorIds JSON array when Activity ends
        SharedPreferences sharedPreferences =
                getSharedPreferences("actors_prefs", MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("actorIds", actorIds.toString());
        editor.apply();
    }

    private void initViews() {
        progressBar = findViewById(R.id.spin_kit);
        DoubleBounce doubleBounce = new DoubleBounce();
        progressBar.setIndeterminateDrawable(doubleBounce);

        btnClearSearch = findViewById(R.id.image_view_activity_actors_close);
        searchView = findViewById(R.id.edit_text_actors_activity_actors);
        layoutLoading = findViewById(R.id.linear_layout_load_actors_activity);
        refreshLayout =findViewById(R.id.swipe_refresh_layout_list_actors_search);
        btnTryAgain = findViewById(R.id.button_try_again);
        imgEmptyList = findViewById(R.id.image_view_empty_list);
        layoutError = findViewById(R.id.linear_layout_layout_error);
        Rvactor = findViewById(R.id.recycler_view_activity_actors);
        adapter = new ActorAdapter(actorList, ActorsActivity.this);
        // The grid has four columns. The scroll listener reads this same manager to detect the end
        // of the list.
        gridLayoutManager = new GridLayoutManager(ActorsActivity.this, 4);
        Rvactor.setHasFixedSize(true);
        Rvactor.setAdapter(adapter);
        Rvactor.setLayoutManager(gridLayoutManager);

        autoSuggestAdapter = new AutoSuggestAdapter(ActorsActivity.this, actorfliterList);

        // The suggestion dropdown opens only after two characters are typed.
        searchView.setThreshold(2);
        searchView.setAdapter(autoSuggestAdapter);

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == TRIGGER_AUTO_COMPLETE) {
                        // Clearing the box also schedules a message, but it finds empty text here
                        // and sends no search.
                        if (!TextUtils.isEmpty(searchView.getText())) {
                            loadActorsSearch(searchView.getText().toString());
                        }
            }
                return false;
            }
        });
    }

    private void initAction() {
        btnClearSearch.setOnClickListener(view -> {
            // This setText fires the text watcher. The resulting debounced message sees empty text
            // and does nothing.
            searchView.setText("");
            btnClearSearch.setVisibility(View.GONE);
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 makes loadActors send even while a request is pending, and
                // request() cancels that pending request. This path skips the isPreviewListEmpty
                // check the scroll listener uses.
                resetPagination();
                loadActors();
            }
        });
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPagination();
                loadActors();
            }
        });
        Rvactor.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger the next page.
                if (dy > 0) {

                    visibleItemCount = gridLayoutManager.getChildCount();
                    totalItemCount = gridLayoutManager.getItemCount();
                    pastVisiblesItems = gridLayoutManager.findFirstVisibleItemPosition();


                    // Example: with 40 items, the first visible at 32 and 8 on screen, 8 + 32 = 40
                    // ≥ 40, so the next page loads. Once a page comes back empty,
                    // isPreviewListEmpty stops further loads from scrolling.
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        if (!isPreviewListEmpty) {
                            limit = 40;
                            loadActors();

                        }
                    }
                }
            }
        });

        searchView.setOnItemClickListener((parent, view, position, id) -> {
            // The position check guards against a suggestion list that changed after the dropdown
            // was drawn.
            if (!isSearching && position < actorfliterList.size()) {
                try {
                    ActorFliterPojo actorFliterPojo = actorfliterList.get(position);
                    searchView.setText(actorFliterPojo.getActorName());

                    Intent intent = new Intent(this, ActorDetailsActivity.class);
                    intent.putExtra("actor", actorFliterPojo.getActorid());
                    // Clearing right after setting the name means the second setText removes the
                    // first one's pending debounce message. Its own message then finds empty text,
                    // so choosing a suggestion sends no search.
                    searchView.setText("");
                    startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, "Searching...", Toast.LENGTH_SHORT).show();
            }
        });

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard();
                }
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Removing before sending keeps at most one trigger queued, which gives the
                // debounce.
                handler.removeMessages(TRIGGER_AUTO_COMPLETE);
                handler.sendEmptyMessageDelayed(TRIGGER_AUTO_COMPLETE,
                        AUTO_COMPLETE_DELAY);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * Only paging state and the list are reset. actorIds and isPreviewListEmpty keep their values.
     */
    private void resetPagination() {
        limit = 40;
        offSet = 1;
        loading = true;
        actorList.clear();
        adapter.notifyDataSetChanged();
    }

    private void loadActors() {

        // The first-page branch forces isLoaded true so the request always goes out. Later pages
        // send only if the last response has already reopened the gate.
        if (limit == 40 && offSet == 1) {
            showLoadingView();
            isLoaded = true;
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (isLoaded) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("limit", limit);
                jo.put("page", offSet);
                // shuffleIds carries every actor id received so far in this activity.
                jo.put("shuffleIds", actorIds);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            request(jo.toString(), this);
            // offSet advances when the request is sent, not when it is answered. The next scroll
            // therefore asks for the following page whether or not this one succeeded.
            offSet += 1;
            isLoaded = false;
        }


    }

    private void loadActorsSearch(String searchkey) {
        btnClearSearch.setVisibility(View.VISIBLE);
        // Search results replace the current list instead of being appended. The search goes out
        // even while a page request is pending, which request() cancels.
        actorList.clear();
        adapter.notifyDataSetChanged();
        // Forcing the gate open means a search is sent even when a page load is pending.
        isLoaded = true;

        // A first search at offSet 1 shows the loading view and moves offSet to 2. After that,
        // later searches show only the bottom spinner until a refresh or retry resets it.
        if (limit == 40 && offSet == 1) {
            showLoadingView();
            isLoaded = true;
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (isLoaded) {
            JSONObject jsonObject = new JSONObject();
            try {
                // The search body holds only searchKey, without limit, page or shuffleIds.
                jsonObject.put("searchKey", searchkey);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            request(jsonObject.toString(), this);
            offSet += 1;
            isLoaded = false;
        }


    }

    private void request(String body, ResponseListener listener) {
        // Cancelling first means at most one call's results can reach the list.
        if (pendingCall != null) {
            pendingCall.cancel();
        }
        pendingCall = ServiceGenerator.getApi().getAllActor(body, Const.getHeaders());
        pendingCall.enqueue(new Callback<BaseRSNew>() {
            @Override
            public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                // A 2xx reply with a null body reaches onResponseReceived as null and shows the
                // error layout.
                if (response.isSuccessful()) {
                    listener.onResponseReceived(response.body(), 666);
                } else
                    listener.onResponseReceived(response.message(), 111);
            }

            @Override
            public void onFailure(Call<BaseRSNew> call, Throwable t) {
                // A cancelled call ends in onFailure. Skipping it keeps a replaced request from
                // showing the error layout.
                if (!call.isCanceled()) {
                    listener.onResponseReceived(t.getMessage(), 111);
                }
            }
        });

    }

    private void showLoadingView() {

        layoutLoading.setVisibility(View.VISIBLE);
        Rvactor.setVisibility(View.GONE);
        imgEmptyList.setVisibility(View.GONE);
    }

    @Override
    public void onResponseReceived(Object response, int from) {
        if (response != null) {

            // The error branch matches showErrorLayout, which hides the grid and stops both
            // spinners.
            if (from == 111) {
                Rvactor.setVisibility(View.GONE);
                layoutError.setVisibility(View.VISIBLE);
                imgEmptyList.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                layoutLoading.setVisibility(View.GONE);
            } else if (from == 666) {
                BaseRSNew brsn = (BaseRSNew) response;

                // Ids are recorded before the status check, so a response whose status is not
                // "true" still adds its actors' ids.
                for (ActorRS rs : brsn.getData().getActorRS()){
                    actorIds.put(rs.i);
                }



                // The status is compared as the string "true", not as a boolean.
                if (brsn.getStatus().equals("true")) {
                    if (brsn.getData().getActorRS().size() == 0) {

                        // An empty page marks the end of the list and stops scroll-triggered
                        // loading. The next non-empty page clears the flag.
                        isPreviewListEmpty = true;

                    } else {

                        isPreviewListEmpty = false;
                    }
                    // Results are appended. A search has already cleared the list, so its results
                    // replace what was shown.
                    actorList.addAll(brsn.getData().getActorRS());

                    layoutError.setVisibility(View.GONE);
                    Rvactor.setVisibility(View.VISIBLE);
                    imgEmptyList.setVisibility(View.GONE);
                    refreshLayout.setRefreshing(false);
                    layoutLoading.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                } else {
                    showErrorLayout();
                }
            } else {
                showErrorLayout();
            }
        } else {
            showErrorLayout();
        }
        // The gate reopens after every handled response, errors included, so the next scroll or
        // retry can send again.
        isLoaded = true;
        progressBar.setVisibility(View.GONE);
    }

    private void showErrorLayout() {
        layoutError.setVisibility(View.VISIBLE);
        Rvactor.setVisibility(View.GONE);
        imgEmptyList.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
        layoutLoading.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            // Up in the toolbar acts like the back button.
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden whenever the search box loses focus.
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }
}
