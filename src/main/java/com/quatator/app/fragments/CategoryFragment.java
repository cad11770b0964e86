/*
 * Loads the category list into a three-column grid, but only after two gates: the device must
 * report a connected network, and a HEAD request to the API base URL must answer with a 2xx or 3xx
 * code. The reachability probe runs on a small thread pool and hands its result back to the main
 * thread through a main-looper handler. If the server cannot be reached, the user is sent to the
 * update screen instead of fetching. The Retrofit result comes back through onResponseReceived
 * with request code 4 for a usable body or 111 for any failure, and each outcome switches between
 * the loading, content and error views.
 */
package com.quatator.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quatator.app.Api.Const;
import com.quatator.app.Api.ResponseListener;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.ApiResponse.BaseRSNew;
import com.quatator.app.R;
import com.quatator.app.activity.AppUpdteActivity;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.adapter.CategoryAdapter2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoryFragment extends Fragment implements ResponseListener {

    private View view;
    private RecyclerView recyclerView;
    private CategoryAdapter2 categoryAdapter;
    private MainActivity mainActivity;
    private TextView errorText;
    private LinearLayout errorLayout;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout loadingLayout;
    private Button tryAgainButton;
    /**
     * Bound to the main looper so that results from the executor and from Retrofit touch views
     * only on the UI thread; onDestroyView clears its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreateView, shut down and nulled in onDestroyView, and rebuilt on demand by
     * checkConnectivityAndProceed.
     */
    private ExecutorService executorService;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            // If the host is not a MainActivity, mainActivity stays null and every load attempt
            // ends in the "Application error" view instead of a crash.
            mainActivity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_category,
                container, false);

        // Initialize ExecutorService for network checks
        executorService = Executors.newFixedThreadPool(3);

        // If any view is missing, the inflated layout is returned as it is, with no listeners
        // attached and no load started.
        if (!initializeViews()) {
            return view;
        }

        setupListeners();
        checkConnectivityAndProceed();
        return view;
    }

    /**
     * errorText and tryAgainButton are looked up inside errorLayout, so a missing errorLayout
     * makes those lookups throw a NullPointerException, which the catch turns into false.
     */
    private boolean initializeViews() {
        try {
            recyclerView = view.findViewById(R.id.category);
            refreshLayout = view.findViewById(R.id.swipe_refresh_layout_list_genre_search);
            loadingLayout = view.findViewById(R.id.linear_layout_load_home_fragment);
            errorLayout = view.findViewById(R.id.linear_layout_page_error_home_fragment);
            errorText = errorLayout.findViewById(R.id.errortext);
            tryAgainButton = errorLayout.findViewById(R.id.button_try_again);

            return recyclerView != null &&
                    refreshLayout != null &&
                    loadingLayout != null &&
                    errorLayout != null &&
                    errorText != null &&
                    tryAgainButton != null;

        } catch (Exception e) {
            return false;
        }
    }

    private void setupListeners() {
        if (refreshLayout != null) {
            // Pull-to-refresh clears its spinner at once because showLoadingView shows its own
            // loading layout; the pull then reruns the whole network and server check, not just
            // the fetch.
            refreshLayout.setOnRefreshListener(() -> {
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                checkConnectivityAndProceed();
            });
        }

        if (tryAgainButton != null) {
            tryAgainButton.setOnClickListener(v -> checkConnectivityAndProceed());
        }
    }

    /**
     * Every load goes through here, whether it is the first display, a pull-to-refresh or the
     * try-again button, in this order: host, device network, server probe, fetch. The cheap local
     * checks come first, so no thread is used when offline.
     */
    private void checkConnectivityAndProceed() {
        if (mainActivity == null) {
            showErrorView("Application error, please restart");
            return;
        }
        if (!isNetworkAvailable()) {
            showErrorView("No Internet Connection");
            return;
        }
        showLoadingView();

        // Submit the task to executor
        // Ensure executorService is initialized
        if (executorService == null || executorService.isShutdown()) {
            // Covers a pool that onDestroyView has already shut down and cleared.
            executorService = Executors.newFixedThreadPool(3);
        }

        executorService.submit(() -> {
            try {
                // This is a blocking network call, so it must stay off the main thread; the
                // decision is posted back because getCategories and startActivity touch views and
                // the host.
                boolean isServerAvailable = isBaseUrlReachable(Const.BASE_URL);
                handler.post(() -> {
                    if (isServerAvailable) {
                        getCategories();
                    } else {
                        // Any answer outside 200–399, or an I/O error, for example a 503, is
                        // treated as a need to update rather than as a network error.
                        openAppUpdateActivity();
                    }
                });
            } catch (Exception e) {
                // Only exceptions other than IOException reach this point, because
                // isBaseUrlReachable turns an IOException into false.
                handler.post(() -> showErrorView("Failed to check server status"));
            }
        });
    }

    private boolean isBaseUrlReachable(String baseUrl) {
        // A null or empty base URL counts as unreachable, which leads to the update screen.
        if (baseUrl == null || baseUrl.isEmpty()) {
            return false;
        }
        try {
            URL url = new URL(baseUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // HEAD asks only for the status and headers, so the probe downloads no body.
            connection.setRequestMethod("HEAD");
            // The 10 000 ms limit applies only to establishing the connection.
            connection.setConnectTimeout(10000);
            connection.connect();

            int responseCode = connection.getResponseCode();
            connection.disconnect();
            // Accepts 200 through 399, so a redirect such as 302 counts as reachable while 404 or
            // 500 does not.
            return (responseCode >= 200 && responseCode < 400);
        } catch (IOException e) {
            return false;
        }
    }

    private void openAppUpdateActivity() {
        if (mainActivity == null) {
            showErrorView("Application error, please restart");
            return;
        }

        try {
            Intent intent = new Intent(mainActivity, AppUpdteActivity.class);
            // Fragment.startActivity throws if the fragment is no longer attached; the catch turns
            // that into the error view.
            startActivity(intent);
        } catch (Exception e) {
            showErrorView("Failed to open update screen");
        }
    }

    private void getCategories() {
        showLoadingView();
        JSONObject requestData = new JSONObject();
        try {
            // Asks only for page 1, with up to 40 categories ordered by position_number ascending;
            // nothing here requests further pages.
            requestData.put("limit", 40);
            requestData.put("page", 1);
            requestData.put("sortColumn", "position_number");
            requestData.put("sortOrder", "ASC");
        } catch (JSONException e) {
            showErrorView("Failed to prepare request");
            return;
        }

        // Passes this fragment as the listener, so the result lands in onResponseReceived.
        requestCategories(requestData.toString(), this);
    }

    private void requestCategories(String body, ResponseListener responseListener) {
        if (body == null || body.isEmpty()) {
            showErrorView("Invalid request data");
            return;
        }
        if (responseListener == null) {
            showErrorView("Internal error, please try again");
            return;
        }

        // The JSON body is sent as a string together with the shared headers from Const.
        Call<BaseRSNew> baseRSCall = ServiceGenerator.getApi()
                .getAllCategory(body, Const.getHeaders());

        if (baseRSCall == null) {
            showErrorView("Failed to initiate request");
            return;
        }

        // The call runs asynchronously, and both callbacks re-post to the handler. Any result
        // still queued there when onDestroyView runs is discarded.
        baseRSCall.enqueue(new Callback<BaseRSNew>() {
            @Override
            public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                handler.post(() -> {
                    if (response == null) {
                        responseListener.onResponseReceived("Something went wrong", 111);
                        return;
                    }
                    // A successful HTTP code with a null body is reported as failure 111, the same
                    // as a non-2xx status.
                    if (response.isSuccessful() && response.body() != null) {
                        responseListener.onResponseReceived(response.body(), 4);
                    } else {
                        responseListener.onResponseReceived("Something went wrong", 111);
                    }
                });
            }

            @Override
            public void onFailure(Call<BaseRSNew> call, Throwable throwable) {
                handler.post(() -> responseListener.onResponseReceived("Something went wrong", 111));
            }
        });
    }

    /**
     * Every result clears the refresh spinner first. Code 111 then shows its message as the error
     * text, 4 is the only other code handled, and any other code changes nothing further.
     */
    @Override
    public void onResponseReceived(Object response, int requestCode) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }

        // 111 marks a failed request
        if (requestCode == 111) {
            showErrorView(response != null ? response.toString() : "Something went wrong");
            return;
        }

        switch (requestCode) {
            case 4: // getCategories response
                if (response == null) {
                    showErrorView("No data received");
                    return;
                }

                BaseRSNew categoriesResponse = (BaseRSNew) response;
                // Status is compared as the string "true", so a status of "false" or null leads to
                // "Failed to load categories".
                if (categoriesResponse.getStatus() != null && categoriesResponse.getStatus().equals("true")) {
                    // Null data, a null list and an empty list all end in the same "No categories
                    // available" message.
                    if (categoriesResponse.getData() == null ||
                            categoriesResponse.getData().getCategoryRs() == null ||
                            categoriesResponse.getData().getCategoryRs().isEmpty()) {
                        showErrorView("No categories available");
                        return;
                    }

                    // The fragment may have detached while the request was in flight, and building
                    // the adapter needs both the activity and the context.
                    if (getContext() == null || getActivity() == null) {
                        showErrorView("Application error, please restart");
                        return;
                    }

                    try {
                        categoryAdapter = new CategoryAdapter2(
                                categoriesResponse.getData().getCategoryRs(), getActivity());

                        // Three columns per row; the layout manager and adapter are replaced on
                        // every successful load.
                        recyclerView.setLayoutManager(new GridLayoutManager(
                                getContext(), 3));
                        recyclerView.setAdapter(categoryAdapter);
                        showContentView();

                    } catch (Exception e) {
                        showErrorView("Failed to display categories");
                    }
                } else {
                    showErrorView("Failed to load categories");
                }
                break;
        }
    }

    private void showLoadingView() {
        if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
        if (errorLayout != null) errorLayout.setVisibility(View.GONE);
        if (refreshLayout != null) {
            // Hiding and disabling the swipe layout while loading keeps a second pull from
            // starting a parallel check.
            refreshLayout.setVisibility(View.GONE);
            refreshLayout.setEnabled(false);
        }
    }

    private void showContentView() {
        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
        if (errorLayout != null) errorLayout.setVisibility(View.GONE);
        if (refreshLayout != null) {
            refreshLayout.setVisibility(View.VISIBLE);
            refreshLayout.setEnabled(true);
        }
    }

    private void showErrorView(String message) {
        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
        if (errorLayout != null) errorLayout.setVisibility(View.VISIBLE);
        // The swipe layout stays hidden though enabled, so retrying goes through the try-again
        // button; a null message leaves the previous text in place.
        if (refreshLayout != null) {
            refreshLayout.setVisibility(View.GONE);
            refreshLayout.setEnabled(true);
        }
        if (errorText != null && message != null) {
            errorText.setText(message);
        }
    }

    /**
     * Reports only whether the active network is connected, not whether the server answers; the
     * HEAD probe covers that.
     */
    private boolean isNetworkAvailable() {
        if (mainActivity == null) return false;

        ConnectivityManager connectivityManager =
                (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) return false;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (executorService != null && !executorService.isShutdown()) {
            // shutdown() refuses new tasks but lets a running probe finish; handler posts that are
            // already queued are removed on the next line.
            executorService.shutdown();
            executorService = null;
        }
        handler.removeCallbacksAndMessages(null);
    }
}
