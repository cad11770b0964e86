/*
 * Shows the user's favourite titles as poster cells and lets each cell open its details screen or
 * be removed from favourites. The cell layout depends on the parent: a grid gets the grid cell,
 * and any other layout manager gets the fixed-size poster. The constructor resolves the thumbnail
 * base URL once, and each bound cell appends its record's thumbnail path to it. A delete tap calls
 * removeFromFavorites, which sends a toggle request. Only when the server answers with status
 * "true" does it drop the record from favoritesList on the UI thread and tell the optional
 * OnFavoriteRemovedListener.
 */
package com.quatator.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.ApiResponse.FavoritesListResponse;
import com.quatator.app.ApiResponse.FavoritesResponse;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.R;
import com.quatator.app.activity.MovieDetailsActivity;
import com.quatator.app.activity.WebShowDetailsActivity;
import com.quatator.app.utils.PrefManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoritesViewHolder> {

    /**
     * Backs every adapter position and is never null after construction or updateFavoritesList.
     * The constructor keeps the caller's list itself, so confirmed removals also shrink that list;
     * updateFavoritesList stores a copy instead.
     */
    private List<FavoritesListResponse.FavoriteRecord> favoritesList;
    private Activity activity;
    private OnFavoriteRemovedListener favoriteRemovedListener;

    /**
     * Called only after the server confirms a removal. It receives the record's id and the index
     * the record held in favoritesList just before it was removed.
     */
    public interface OnFavoriteRemovedListener {
        void onFavoriteRemoved(int movieId, int position);
    }

    /**
     * Base URL that each record's thumbnail path is appended to; it is set once in the constructor
     * and stays fixed afterwards.
     */
    private String movieThumbnailimg="";


    public FavoritesAdapter(List<FavoritesListResponse.FavoriteRecord> favoritesList, Activity activity) {
        this.favoritesList = favoritesList != null ? favoritesList : new ArrayList<>();
        this.activity = activity;

        PrefManager prefManager = new PrefManager(activity);
        // Uses the "mti" entry of the saved image URL map when present, and falls back to
        // Const.MovieThumbnailImage when the map is missing or has no such key.
        Map<String, ImageBaseRS.ImageData> imageMap = prefManager.getJsonMap("APP_IMAGE_URLS");
        if (imageMap != null && imageMap.containsKey("mti")) {
            movieThumbnailimg = imageMap.get("mti").getUrl();
        } else {
            movieThumbnailimg = Const.MovieThumbnailImage;
        }
    }

    /**
     * The listener may stay null; the removal callback checks for null before calling it.
     */
    public void setOnFavoriteRemovedListener(OnFavoriteRemovedListener listener) {
        this.favoriteRemovedListener = listener;
    }

    /**
     * Update the favorites list and refresh the RecyclerView
     */
    public void updateFavoritesList(List<FavoritesListResponse.FavoriteRecord> newFavoritesList) {
        // The copy means later changes to the caller's list don't reach the adapter until this is
        // called again. A null argument yields an empty list, so getItemCount returns 0.
        this.favoritesList = newFavoritesList != null ? new ArrayList<>(newFavoritesList) : new ArrayList<>();
        // Every row is rebound, because the new list may differ from the old one at any index.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FavoritesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // My List's grid takes the grid cell (inflated without a parent, so as wide as its column);
        // the home strip keeps the fixed-size poster of the rows.
        View itemView = ((RecyclerView) parent).getLayoutManager() instanceof GridLayoutManager
                ? LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poster2, null)
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poster, parent, false);
        return new FavoritesViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoritesViewHolder holder, int position) {
        // Safety check for position
        if (position < 0 || position >= favoritesList.size()) {
            return;
        }

        // A null entry is skipped, so a recycled holder keeps whatever the earlier bind put in its
        // views.
        FavoritesListResponse.FavoriteRecord favorite = favoritesList.get(position);

        // Safety check for null data
        if (favorite == null) {
            return;
        }

        // Load movie thumbnail image using Glide
        String thumbnail = favorite.getMovieThumbnailImage();
        if (thumbnail != null && !thumbnail.isEmpty()) {
            // No separator is inserted. With base B and path p.jpg the request is for Bp.jpg, so
            // any slash must already be at the end of the base or the start of the path.
            String imageUrl = movieThumbnailimg + thumbnail;
            Glide.with(activity)
                .load(imageUrl)
                .centerCrop()
                .placeholder(R.drawable.placeholder)
                .into(holder.imageView);
        } else {
            // A recycled holder must be reset here, or it would keep the poster of the record it
            // showed before.
            holder.imageView.setImageResource(R.drawable.placeholder);
        }

        // Show tag if available
        if (holder.textTag != null) {
            String tag = favorite.getTag();
            if (tag != null && !tag.trim().isEmpty()) {
                holder.textTag.setText(tag.toLowerCase()); // Convert to lowercase
                holder.textTag.setVisibility(View.VISIBLE);
            } else {
                // GONE rather than INVISIBLE, so a cell without a tag reserves no space for it.
                holder.textTag.setVisibility(View.GONE);
            }
        }

        // Show delete button since these are favorites
        holder.deleteButton.setVisibility(View.VISIBLE);

        holder.imageView.setOnClickListener(v -> {
            try {
                // A movieType of 0 opens the movie screen and any other value opens the series
                // screen. Both screens get the id as a String under "movie_id".
                if(favorite.getMovieType() == 0){
                    Intent intent = new Intent(activity, MovieDetailsActivity.class);
                    intent.putExtra("movie_id", String.valueOf(favorite.getId()));
                    activity.startActivity(intent);
                } else {
                    // Open series details activity
                    Intent intent = new Intent(activity, WebShowDetailsActivity.class);
                    intent.putExtra("movie_id", String.valueOf(favorite.getId()));
                    activity.startActivity(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "Error opening movie details", Toast.LENGTH_SHORT).show();
            }
        });

        // Remove from favorites
        holder.deleteButton.setOnClickListener(v -> {
            // The current adapter position is checked, not the bound one, because the holder may
            // have moved or left the list since binding. NO_POSITION means it is pending layout or
            // already removed.
            int adapterPosition = holder.getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < favoritesList.size()) {
                // The record itself is passed, not its index, so the callback can find it again
                // after other rows have shifted.
                removeFromFavorites(favorite.getId(), favorite);
            } else {
                Toast.makeText(activity, "Error: Invalid position", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // The list is never null here, but the check keeps the count at 0 if it ever were.
        return favoritesList != null ? favoritesList.size() : 0;
    }

    /**
     * Remove movie from favorites via API
     */
    private void removeFromFavorites(int movieId, FavoritesListResponse.FavoriteRecord favorite) {
        Toast.makeText(activity, "Removing from favorites...", Toast.LENGTH_SHORT).show();

        // Create JSON request body
        JSONObject jsonObject = new JSONObject();
        try {
            // The body has a single key; for id 42 it is {"movie_id":42}.
            jsonObject.put("movie_id", movieId);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, "Error preparing request", Toast.LENGTH_SHORT).show();
            return;
        }

        // Call API to toggle favorite
        Call<FavoritesResponse> call = ServiceGenerator.getApi().toggleFavorite(jsonObject.toString(), Const.getHeadersWithToken(activity));

        // The request runs asynchronously. The cell stays on screen until the callback below
        // confirms success.
        call.enqueue(new Callback<FavoritesResponse>() {
            @Override
            public void onResponse(Call<FavoritesResponse> call, Response<FavoritesResponse> response) {
                // A non-2xx response or an empty body falls to the else branch, which shows the
                // HTTP reason phrase or "Network error".
                if (response.isSuccessful() && response.body() != null) {
                    FavoritesResponse favoritesResponse = response.body();

                    // The status is compared as the string "true". Any other value, including
                    // null, shows the server's message or a default text.
                    if (favoritesResponse.getStatus() != null && favoritesResponse.getStatus().equals("true")) {
                        if (activity != null) {
                            activity.runOnUiThread(() -> {
                                // The row is looked up again, since other removals may have
                                // shifted it since the tap.
                                int position = favoritesList.indexOf(favorite);
                                if (position >= 0) {
                                    // Remove from adapter's list
                                    favoritesList.remove(position);
                                    notifyDataSetChanged();

                                    Toast.makeText(activity, "Removed from favorites", Toast.LENGTH_SHORT).show();

                                    // Notify listener that item was removed
                                    if (favoriteRemovedListener != null){
                                        // The position reported is the record's index before
                                        // removal; for a record that sat at index 2, the listener
                                        // gets 2 even though the list is now shorter.
                                        favoriteRemovedListener.onFavoriteRemoved(movieId, position);
                                    }
                                } else {
                                    // Position is no longer valid
                                    Toast.makeText(activity, "Error: Invalid position", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        String errorMessage = favoritesResponse.getMessage() != null ?
                                favoritesResponse.getMessage() : "Failed to remove from favorites";
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String errorMessage = response.message() != null ? response.message() : "Network error";
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<FavoritesResponse> call, Throwable t) {
                // Transport failures such as timeouts land here. The toast shows the exception
                // message, or "Network error" when there is none.
                String errorMessage = t.getMessage() != null ? t.getMessage() : "Network error";
                Toast.makeText(activity, "Network error: " + errorMessage, Toast.LENGTH_SHORT).show();
                t.printStackTrace();
            }
        });
    }

    /**
     * Holds the views of one poster cell. imageView and deleteButton are used in onBindViewHolder
     * without null checks, so both cell layouts need those ids; textTag is checked before use.
     */
    public static class FavoritesViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView imageView;
        RelativeLayout deleteLayout;
        ImageView deleteButton;
        TextView textTag;

        public FavoritesViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view_item_poster_image);
            deleteButton = itemView.findViewById(R.id.image_view_item_poster_delete);
            deleteLayout = itemView.findViewById(R.id.relative_layout_item_poster_delete);
            textTag = itemView.findViewById(R.id.text_view_item_tag);
        }
    }
}
