/*
 * Searches movie sessions as the user types and lists the matching posters. A TextWatcher
 * debounces input: each edit drops the pending search, and trimmed text of at least two characters
 * schedules loadPosters 500 ms later. loadPosters clears the results, shows the loader and builds
 * a searchKey JSON body. It passes that body to request, which cancels any earlier call and
 * reports to onResponseReceived with code 7 and the body on success, or code 111 and a message
 * otherwise. The clear button cancels the call and puts the screen back to its empty state.
 */
package com.quatator.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatator.app.Api.Const;
import com.quatator.app.Api.ResponseListener;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.ApiResponse.BaseRSNew;
import com.quatator.app.ApiResponse.GenerRS;
import com.quatator.app.R;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.adapter.SearchPoster;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchFragment extends Fragment implements ResponseListener{
    private MainActivity mainActivity;
    public LinearLayout no_data;
    public View linear_layout_load_genre_activity;
    public android.widget.ImageView image_view_activity_home_close_search;
    public RecyclerView rvsearchlist;
    private SearchPoster adapter;
    /**
     * Shared with the adapter and changed in place, so every change is followed by
     * notifyDataSetChanged.
     */
    ArrayList<GenerRS.Poster> posterArrayList = new ArrayList<>();
    AutoCompleteTextView edit_text_home_activity_search;
    /**
     * Bound to the main looper, so the delayed search runs on the UI thread and can touch views
     * directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the most recently scheduled search, so the next edit can remove it before it runs.
     */
    private Runnable searchRunnable;
    /**
     * The search request in flight. A new search or a clear cancels it, so its answer is dropped.
     */
    private Call<BaseRSNew> call;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        // Initialize views
        linear_layout_load_genre_activity = view.findViewById(R.id.linear_layout_load_genre_activity);
        rvsearchlist = view.findViewById(R.id.search_list);
        edit_text_home_activity_search = view.findViewById(R.id.edit_text_home_activity_search);
        image_view_activity_home_close_search = view.findViewById(R.id.image_view_activity_home_close_search);
        no_data = view.findViewById(R.id.no_data);
        // Before any search, the screen shows the no-data view.
        no_data.setVisibility(View.VISIBLE);

        // Setup adapter
        adapter = new SearchPoster(posterArrayList, mainActivity);
        rvsearchlist.setHasFixedSize(true);
        rvsearchlist.setLayoutManager(new LinearLayoutManager(mainActivity));
        rvsearchlist.setAdapter(adapter);

        // Search text watcher with 500ms delay
        edit_text_home_activity_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "ba" and then "bat" within 500 ms removes the "ba" search, so only "bat"
                // is sent.
                String searchKey = s.toString().trim();

                // Remove previous search callbacks
                if (searchRunnable != null) {
                    handler.removeCallbacks(searchRunnable);
                }

                // Only search if keyword is 2+ characters
                if (searchKey.length() >= 2) {
                    // The lambda captures the key from this edit, so a later edit cannot change
                    // what this runnable searches for.
                    searchRunnable = () -> loadPosters(searchKey);
                    handler.postDelayed(searchRunnable, 500);
                }
            }
        });

        // Close/Clear search button
        image_view_activity_home_close_search.setOnClickListener(v -> {
            if (call != null) {
                call.cancel();
            }
            posterArrayList.clear();
            adapter.notifyDataSetChanged();
            // Clearing the text fires afterTextChanged with an empty key, which removes any
            // pending search and schedules nothing.
            edit_text_home_activity_search.setText("");
            linear_layout_load_genre_activity.setVisibility(View.GONE);
            rvsearchlist.setVisibility(View.GONE);
            no_data.setVisibility(View.VISIBLE);

        });

        return view;
    }

    public void loadPosters(String searchKey) {
        // Old results are cleared before the request, so a failed search never leaves stale
        // posters visible.
        posterArrayList.clear();
        adapter.notifyDataSetChanged();
        linear_layout_load_genre_activity.setVisibility(View.VISIBLE);
        no_data.setVisibility(View.GONE);
        rvsearchlist.setVisibility(View.GONE);
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("searchKey", searchKey);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        request(jsonBody.toString(), SearchFragment.this);
    }

    private void request(String json, ResponseListener responseListener) {
        // Retrofit reports a cancelled call through onFailure, where the isCanceled check keeps it
        // away from the listener.
        if (call != null) {
            call.cancel();
        }
        call = ServiceGenerator.getApi().getSearchMovieSessions(json, Const.getHeaders());
        call.enqueue(new Callback<BaseRSNew>() {
            @Override
            public void onResponse(@NonNull Call<BaseRSNew> call, @NonNull Response<BaseRSNew> response) {
                if (response.isSuccessful()) {
                    responseListener.onResponseReceived(response.body(), 7);
                } else {
                    // A non-2xx reply passes the HTTP message with code 111, which the listener
                    // treats like a failure.
                    responseListener.onResponseReceived(response.message(), 111);
                }
            }

            @Override
            public void onFailure(@NonNull Call<BaseRSNew> call, @NonNull Throwable t) {
                // A cancelled search reports nothing.
                if (!call.isCanceled()) {
                    responseListener.onResponseReceived(t.getMessage(), 111);
                }
            }
        });
    }

    @Override
    public void onResponseReceived(Object object, int responseCode) {
        // The loader is hidden in every case, and then exactly one of no_data or the result list
        // is shown.
        linear_layout_load_genre_activity.setVisibility(View.GONE);
        if (object != null) {
            if (responseCode == 7) {
                BaseRSNew response = (BaseRSNew) object;
                // Status is compared as the string "true". A true status with an empty result list
                // falls through to the no-data view below.
                if (response.getStatus().equals("true")) {
                    posterArrayList.addAll(response.getData().getSearchResult());
                    adapter.notifyDataSetChanged();

                    if (posterArrayList.isEmpty()) {
                        no_data.setVisibility(View.VISIBLE);
                        rvsearchlist.setVisibility(View.GONE);
                    } else {
                        no_data.setVisibility(View.GONE);
                        rvsearchlist.setVisibility(View.VISIBLE);
                    }
                } else {
                    no_data.setVisibility(View.VISIBLE);
                    rvsearchlist.setVisibility(View.GONE);
                }
            } else {
                no_data.setVisibility(View.VISIBLE);
                rvsearchlist.setVisibility(View.GONE);
            }
        } else {
            no_data.setVisibility(View.VISIBLE);
            rvsearchlist.setVisibility(View.GONE);
        }
    }

}
