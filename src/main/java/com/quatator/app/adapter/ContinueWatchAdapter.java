/*
 * Shows continue-watch records as poster tiles, each with a delete control and a tap-to-play
 * action. A tap from a logged-in user starts a chain of async steps: fetch the movie details, pick
 * the video (by episode when the record has one), pick a link by subscription and server priority,
 * resolve it through WebService, then start PlayerActivity with a resume position and metadata. A
 * delete calls the removal API. On success it drops the record from the adapter's list on the UI
 * thread, refreshes, and tells the optional listener. Binding and the network callbacks share the
 * list and the thumbnail base URL.
 */
package com.quatator.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.Api.WebService;
import com.quatator.app.ApiResponse.BaseRSNew;
import com.quatator.app.ApiResponse.ContinueWatchListResponse;
import com.quatator.app.ApiResponse.ContinueWatchResponse;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.R;
import com.quatator.app.activity.LoginActivity;
import com.quatator.app.model.PosterMain;
import com.quatator.app.player.PlayerActivity;
import com.quatator.app.utils.PrefManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContinueWatchAdapter extends RecyclerView.Adapter<ContinueWatchAdapter.ContinueWatchViewHolder> {
    /**
     * Backing list; it is never null after construction or update, is replaced as a whole by
     * updateContinueWatchList, and is changed in place only by successful removals.
     */
    private List<ContinueWatchListResponse.ContinueWatchRecord> continueWatchList;
    private Activity activity;
    /**
     * Base prefix joined to each record's thumbnail path, both for the tile image and for the
     * player's movie_thumb extra; it is set once in the constructor.
     */
    private String movieThumbImg = "";

    // Interface for listening to continue watch removal events
    public interface OnContinueWatchRemovedListener {
        /**
         * movieId is the id sent to the removal API, and position is the index the record held
         * just before it was removed.
         */
        void onContinueWatchRemoved(int movieId, int position);
    }

    /**
     * Optional; when it is null, a successful removal only updates the list and shows the toast.
     */
    private OnContinueWatchRemovedListener continueWatchRemovedListener;

    public ContinueWatchAdapter(List<ContinueWatchListResponse.ContinueWatchRecord> continueWatchList, Activity activity) {
        // A null list becomes empty, so getItemCount and binding can read the list without a null
        // check.
        this.continueWatchList = continueWatchList != null ? continueWatchList : new ArrayList<>();
        this.activity = activity;

        // Load cached image base url, falling back to the default thumbnail base
        PrefManager pref = new PrefManager(activity);
        // The "mti" entry's url is used when present; otherwise the default below applies.
        Map<String, ImageBaseRS.ImageData> imageMap = pref.getJsonMap("APP_IMAGE_URLS");
        // Each test guards the next: a missing map, a missing key or a null url all leave the
        // field at its empty starting value.
        if (imageMap != null && imageMap.containsKey("mti") && imageMap.get("mti").getUrl() != null) {
            movieThumbImg = imageMap.get("mti").getUrl();
        }
        // Covers both the no-cache case and a cached url that is empty.
        if (movieThumbImg.isEmpty()) {
            movieThumbImg = Const.MovieThumbnailImage;
        }
    }


    /**
     * Set listener for continue watch removal events
     */
    public void setOnContinueWatchRemovedListener(OnContinueWatchRemovedListener listener) {
        this.continueWatchRemovedListener = listener;
    }

    /**
     * The given list is copied, so later changes by the caller don't reach the adapter and
     * removals here don't change the caller's list; null clears the adapter.
     */
    public void updateContinueWatchList(List<ContinueWatchListResponse.ContinueWatchRecord> newContinueWatchList) {
        if (newContinueWatchList == null) {
            this.continueWatchList = new ArrayList<>();
            notifyDataSetChanged();
            return;
        }

        // Update the list
        this.continueWatchList = new ArrayList<>(newContinueWatchList);

        // Refresh the entire list
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ContinueWatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, since RecyclerView attaches
        // item views itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_poster, parent, false);
        return new ContinueWatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ContinueWatchViewHolder holder, int position) {
        // Ignore positions outside the list bounds
        if (position < 0 || position >= continueWatchList.size()) {
            return;
        }

        ContinueWatchListResponse.ContinueWatchRecord continueWatchRecord = continueWatchList.get(position);
        // A null record leaves a recycled holder showing what it last displayed, with its old
        // click listeners still set.
        if (continueWatchRecord == null) {
            return;
        }

        // Load the thumbnail, center-cropped
        String imageUrl = movieThumbImg + continueWatchRecord.getMovieThumbnailImage();

        // No separator is added, so a base "imgs/" plus a path "a.jpg" loads "imgs/a.jpg"; the
        // base must end as the stored paths expect.
        RequestBuilder<Drawable> requestBuilder = Glide.with(activity).load(imageUrl).centerCrop();
        requestBuilder.placeholder(R.drawable.placeholder).into(holder.imageView);

        // Set tag text if available
        if (holder.textTag != null) {
            String tag = continueWatchRecord.getTag();
            // Because holders are recycled, a blank or whitespace-only tag must hide the view
            // explicitly, or a previous item's tag would stay visible.
            if (tag != null && !tag.trim().isEmpty()) {
                holder.textTag.setText(tag.toLowerCase());
                holder.textTag.setVisibility(View.VISIBLE);
            } else {
                holder.textTag.setVisibility(View.GONE);
            }
        }

        // Show delete button for continue watch items
        holder.deleteButton.setVisibility(View.VISIBLE);

        // Handle item click - login first if needed, otherwise load details and play
        holder.imageView.setOnClickListener(v -> {
            // Login state is read at click time, so logging in after binding takes effect without
            // a rebind; only the exact string "TRUE" counts as logged in.
            String loggedStatus = new PrefManager(activity).getString("LOGGED");
            if (!loggedStatus.equals("TRUE")) {
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
            } else {
                // Uses the record captured at bind time, not a fresh lookup by position.
                getMovieDetailsAndPlay(continueWatchRecord);
            }
        });

        // Delete button click with position validation
        holder.deleteButton.setOnClickListener(v -> {
            // The position is checked at click time because the item may have been removed since
            // binding; the removal itself goes by the captured record, not by this position.
            int currentPosition = holder.getAdapterPosition();
            if (currentPosition != RecyclerView.NO_POSITION && currentPosition < continueWatchList.size()) {
                removeFromContinueWatch(continueWatchRecord.getId(), continueWatchRecord);
            } else {
                Toast.makeText(activity, "Error: Invalid position", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return continueWatchList != null ? continueWatchList.size() : 0;
    }

    /**
     * Removes an item from continue watch through the API and updates the list
     */
    private void removeFromContinueWatch(int movieId, ContinueWatchListResponse.ContinueWatchRecord record) {
        Toast.makeText(activity, "Removing from continue watch...", Toast.LENGTH_SHORT).show();

        // Create JSON request body
        JSONObject jsonParams = new JSONObject();
        try {
            // The request body is a JSON object holding only movie_id.
            jsonParams.put("movie_id", movieId);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error preparing request", Toast.LENGTH_SHORT).show();
            return;
        }

        // Make API call
        Call<ContinueWatchResponse> call = ServiceGenerator.getApi().removeContinueWatch(
                jsonParams.toString(),
                Const.getHeadersWithToken(activity)
        );

        call.enqueue(new Callback<ContinueWatchResponse>() {
            @Override
            public void onResponse(Call<ContinueWatchResponse> call, Response<ContinueWatchResponse> response) {
                // HTTP errors, a false status and success each end in a toast; only success
                // changes the list.
                if (response.isSuccessful() && response.body() != null) {
                    ContinueWatchResponse continueWatchResponse = response.body();
                    if (continueWatchResponse.isStatus()) {
                        // Remove from list and update UI
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                // The record is looked up again, since other removals may have
                                // shifted it since the tap.
                                int removePosition = continueWatchList.indexOf(record);
                                // indexOf gives -1 when the record is no longer in the list, for
                                // example after updateContinueWatchList replaced it while the
                                // request was pending.
                                if (removePosition >= 0) {
                                    continueWatchList.remove(removePosition);
                                    // A full refresh is used, so positions held by other holders
                                    // are rebound too.
                                    notifyDataSetChanged();

                                    // Show success message
                                    Toast.makeText(activity, "Removed from continue watch",
                                            Toast.LENGTH_SHORT).show();

                                    // Notify listener
                                    if (continueWatchRemovedListener != null) {
                                        // The listener gets the position the item had just before
                                        // this removal.
                                        continueWatchRemovedListener.onContinueWatchRemoved(movieId, removePosition);
                                    }
                                } else {
                                    Toast.makeText(activity, "Error: Invalid position",
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        String message = continueWatchResponse.getMessage();
                        // A null server message falls back to a fixed text, so the toast always
                        // has content.
                        if (message == null) message = "Failed to remove from continue watch";
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String message = response.message();
                    // Same fallback for a null HTTP status message.
                    if (message == null) message = "Network error";
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ContinueWatchResponse> call, Throwable t) {
                String error = t.getMessage();
                // Same fallback when the Throwable carries no message.
                if (error == null) error = "Network error";
                Toast.makeText(activity, "Network error: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Get movie details from the API and play with resume functionality
     */
    private void getMovieDetailsAndPlay(ContinueWatchListResponse.ContinueWatchRecord continueWatchRecord) {
        // Create JSON params
        JSONObject jsonparams = new JSONObject();
        try {
            // Asks for one page holding one item; movie_id is sent as a string.
            jsonparams.put("limit", 1);
            jsonparams.put("page", 1);
            jsonparams.put("movie_id", String.valueOf(continueWatchRecord.getId()));

            // Add episode_id only if the record has one
            if (continueWatchRecord.hasEpisodeId()) {
                // episode_id is sent only for records that have one, so movie records send no
                // episode key.
                jsonparams.put("episode_id", continueWatchRecord.getEpisodeId());
            }

            // The device id is read from the platform's ANDROID_ID setting.
            String android_id = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            jsonparams.put("device_id", android_id);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error preparing request", Toast.LENGTH_SHORT).show();
            return;
        }

        // Make API call to get movie details
        Call<BaseRSNew> call = ServiceGenerator.getApi().getMovieDetails(
                jsonparams.toString(),
                Const.getHeadersWithToken(activity)
        );

        // On success the details feed into playMovie together with the original record; every
        // failure path ends in a toast and nothing is played.
        call.enqueue(new Callback<BaseRSNew>() {
            @Override
            public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                if (response.isSuccessful() && response.body() != null) {
                    BaseRSNew brsn = response.body();
                    // Both the data wrapper and the movie detail must be present; either one
                    // missing counts as not found.
                    if (brsn.getData() != null && brsn.getData().getMovieDetail() != null) {
                        PosterMain posterMain = brsn.getData().getMovieDetail();

                        // Play the movie with resume functionality
                        playMovie(posterMain, continueWatchRecord);
                    } else {
                        Toast.makeText(activity, "Movie details not found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(activity, "Error loading movie details", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseRSNew> call, Throwable t) {
                Toast.makeText(activity, "Network error: " + t.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Play movie with resume functionality from watchingTime
     */
    private void playMovie(PosterMain posterMain, ContinueWatchListResponse.ContinueWatchRecord continueWatchRecord) {
        // With no videos, neither episode matching nor the first-video default below has anything
        // to pick from.
        if (posterMain.getVideos() == null || posterMain.getVideos().isEmpty()) {
            Toast.makeText(activity, "No videos available to play", Toast.LENGTH_SHORT).show();
            return;
        }

        // Selection order is: exact episode id, then episode index, then episode number in the
        // title, then the first video.
        PosterMain.PosterVideo selectedVideo = null;

        if (continueWatchRecord.hasEpisodeId()) {
            // Try to find exact episode match
            for (PosterMain.PosterVideo v : posterMain.getVideos()) {
                // Three comparisons try the video id against the record's episode id in its raw,
                // string and int forms; the first video that matches in any form wins.
                if (v.getId() == continueWatchRecord.getEpisodeId() ||
                        String.valueOf(v.getId()).equals(continueWatchRecord.getEpisodeIdAsString()) ||
                        v.getId().equals(continueWatchRecord.getEpisodeIdAsInt())) {
                    selectedVideo = v;
                    break;
                }
            }

            // Fallback by index
            if (selectedVideo == null) {
                int idx = continueWatchRecord.getEpisodeIndex();
                // An index outside the list, such as -1 or one past the end, skips this fallback.
                if (idx >= 0 && idx < posterMain.getVideos().size()) {
                    selectedVideo = posterMain.getVideos().get(idx);
                }
            }

            // Fallback by episode number in title
            if (selectedVideo == null) {
                // The episode number is turned into text for the title regex below; for example, 3
                // becomes "3".
                String wantedEpNum = String.valueOf(continueWatchRecord.getEpisodeNumber());
                for (PosterMain.PosterVideo v : posterMain.getVideos()) {
                    if (v.getTitle() != null) {
                        // The number must stand whole in the title, so number 1 matches
                        // "Episode 1" but not "Episode 12". The first video in list order wins.
                        if (v.getTitle().matches("(?s)(.*\\D)?" + wantedEpNum + "(\\D.*)?")) {
                            selectedVideo = v;
                            break;
                        }
                    }
                }
            }
        }

        // Default to first video if no specific episode found
        if (selectedVideo == null) {
            // Records without an episode id always play the first video.
            selectedVideo = posterMain.getVideos().get(0);
        }

        // Pick the link list based on subscription
        PrefManager prefs = new PrefManager(activity);
        // Only a stored value equal to "true" in any letter case counts as premium; a missing or
        // other value means non-premium.
        boolean isPremium = "true".equalsIgnoreCase(prefs.getString("subscription_status"));

        List<PosterMain.PosterVideo.Link> linksList;
        // Premium users get only getLinks_3 and others only getLinks; neither falls back to the
        // other list, and a null list becomes empty.
        if (isPremium) {
            if (selectedVideo.getLinks_3() != null) {
                linksList = new ArrayList<>(selectedVideo.getLinks_3());
            } else {
                linksList = new ArrayList<>();
            }
        } else if (selectedVideo.getLinks() != null) {
            linksList = new ArrayList<>(selectedVideo.getLinks());
        } else {
            linksList = new ArrayList<>();
        }

        String selectedUrl = null;

        if (linksList.isEmpty()) {
            // Without links, only link_1 can be played
            if (selectedVideo.getLink_1() == null || selectedVideo.getLink_1().isEmpty()) {
                Toast.makeText(activity, "No playable links available", Toast.LENGTH_SHORT).show();
                return;
            }
            selectedUrl = selectedVideo.getLink_1();
        } else {
            // Parse server priorities
            PrefManager pref = new PrefManager(activity);
            // Expected to hold a JSON object that maps a subdomain to an order number, where lower
            // is preferred; JSON that fails to parse leaves the map null and the choice random.
            String serverPrioritiesJson = pref.getString("ObjectServer");

            JSONObject serverOrderMap = null;
            if (serverPrioritiesJson != null && !serverPrioritiesJson.isEmpty()) {
                try {
                    serverOrderMap = new JSONObject(serverPrioritiesJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Select the link whose server has the lowest order
            if (serverOrderMap != null) {
                // With orders {"a":2,"b":1} and links for a then b, b wins; on a tie the first
                // link seen is kept because the test is strict. Links with a null or unlisted
                // subdomain are skipped.
                int bestOrder = Integer.MAX_VALUE;
                for (PosterMain.PosterVideo.Link link : linksList) {
                    String sub = link.getSubdomain();
                    if (sub == null) continue;
                    if (serverOrderMap.has(sub)) {
                        // A non-numeric order yields MAX_VALUE, which never beats the starting
                        // value, so such a link is never picked here.
                        int order = serverOrderMap.optInt(sub, Integer.MAX_VALUE);
                        if (order < bestOrder) {
                            bestOrder = order;
                            selectedUrl = link.getLink();
                        }
                    }
                }
            }

            // Fallback: random link from the list
            if (selectedUrl == null) {
                // Reached when no link matched a listed server; the random link may still have a
                // null or empty URL, which the check below catches.
                PosterMain.PosterVideo.Link randomLink = linksList.get(new Random().nextInt(linksList.size()));
                selectedUrl = randomLink.getLink();
                randomLink.getSubdomain();
            }
        }

        // Covers a null or empty link_1 path result as well as a chosen link with no URL.
        if (selectedUrl == null || selectedUrl.isEmpty()) {
            Toast.makeText(activity, "Unable to determine a playable URL", Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // Final copies so the WebService callback lambda can capture them.
        final String playUrl = selectedUrl;
        final PosterMain.PosterVideo chosenVideo = selectedVideo;
        // WebService POSTs using the chosen link, and its callback gets the resolved URL string;
        // that result becomes the player's data URI, while the chosen link itself is used only for
        // SubDomain.
        new WebService(activity, selectedUrl, "yui27vg12", result -> {
            try {
                // A null or empty result means resolution failed, so the player is not started.
                if (result == null || result.isEmpty()) {
                    Toast.makeText(activity, "Error: Could not get video URL", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Play the movie
                Uri uri = Uri.parse(result);
                Intent player = new Intent(activity, PlayerActivity.class);

                player.setData(uri);
                player.putExtra("Screen", "watchmovie");
                player.putExtra("movie_type", String.valueOf(continueWatchRecord.getMovieType()));
                player.putExtra("movie_thumb", movieThumbImg + continueWatchRecord.getMovieThumbnailImage());
                player.putExtra("movie_id", String.valueOf(continueWatchRecord.getId()));
                // seek_to carries the saved watching time so the player resumes where the user
                // left off.
                player.putExtra("seek_to", continueWatchRecord.getWatchingTime());
                player.putExtra("movie_thumb_wifu_url", continueWatchRecord.getMovieThumbnailImage() != null ? continueWatchRecord.getMovieThumbnailImage() : "");
                player.putExtra("movie_poster_wifu_url", continueWatchRecord.getMoviePosterImage() != null ? continueWatchRecord.getMoviePosterImage() : "");
                player.putExtra("movie_name", continueWatchRecord.getName());
                // Pass the host of the chosen link as SubDomain
                String subDomainForPlayer = "";
                if (playUrl != null && !playUrl.isEmpty()) {
                    try {
                        Uri parsedUrl = Uri.parse(playUrl);
                        // getHost returns null for a URL without a scheme or authority, so the
                        // extra can be null; the split fallback runs only if parsing throws.
                        subDomainForPlayer = parsedUrl.getHost();
                    } catch (Exception e) {
                        if (playUrl.contains("://")) {
                            String[] parts = playUrl.split("://");
                            if (parts.length > 1) {
                                String[] domainParts = parts[1].split("/");
                                if (domainParts.length > 0) {
                                    subDomainForPlayer = domainParts[0];
                                }
                            }
                        }
                    }
                }
                player.putExtra("SubDomain", subDomainForPlayer);

                // Report the view for the episode or the movie
                if (continueWatchRecord.hasEpisodeId()) {
                    // The view is reported before the player starts: episodes by episode id,
                    // movies by movie id.
                    Const.sendMovieViewResponse(activity, String.valueOf(continueWatchRecord.getEpisodeId()), "episode");
                } else {
                    Const.sendMovieViewResponse(activity, String.valueOf(continueWatchRecord.getId()), "movie");
                }
                if (continueWatchRecord.hasEpisodeId()) {

                    // For episodes, movie_name is overwritten with the chosen video's title, and
                    // the record's name moves to episod_name.
                    player.putExtra("episode_id", chosenVideo.getId());
                    player.putExtra("episod_name", continueWatchRecord.getName() != null ? continueWatchRecord.getName() : "");
                    player.putExtra("movie_name", chosenVideo.getTitle() != null ? chosenVideo.getTitle() : "");
                    int posterposition = 0; // Safe default
                    if (posterMain.getVideos() != null) {
                        // Finds the chosen video's index in the list for the player's position
                        // extra; it stays 0 when no id matches.
                        for (int i = 0; i < posterMain.getVideos().size(); i++) {
                            if (posterMain.getVideos().get(i).getId() == chosenVideo.getId()) {
                                posterposition = i;
                                break;
                            }
                        }
                    }
                    player.putExtra("position", posterposition);
                }

                // For series, pass the video list
                if (continueWatchRecord.getMovieType() == 1) {
                    // Only movie type 1 gets the full video list, which the player receives as a
                    // parcelable list.
                    ArrayList<PosterMain.PosterVideo> videoList = posterMain.getVideos();
                    player.putParcelableArrayListExtra("video_list", videoList);
                }

                activity.startActivity(player);

            } catch (Exception e) {
                Toast.makeText(activity, "Error: Invalid video URL", Toast.LENGTH_SHORT)
                        .show();
            }
        }).POST();
    }

    /**
     * ViewHolder class for ContinueWatch items
     */
    public static class ContinueWatchViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView imageView;
        RelativeLayout deleteLayout;
        ImageView deleteButton;
        TextView textTag;

        public ContinueWatchViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view_item_poster_image);
            deleteButton = itemView.findViewById(R.id.image_view_item_poster_delete);
            deleteLayout = itemView.findViewById(R.id.relative_layout_item_poster_delete);
            // findViewById returns null when the layout lacks this id, which is why binding
            // null-checks textTag.
            textTag = itemView.findViewById(R.id.text_view_item_tag);
        }
    }
}
