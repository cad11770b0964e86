/*
 * Shows a list of poster items in a RecyclerView, each as a thumbnail, an optional tag label and
 * an image that opens a details screen when tapped. The constructor resolves a thumbnail base URL
 * once from saved preferences, and every bind prefixes that base to the item's thumbnail path
 * before handing it to Glide. Taps read the item again at click time, and its movie type picks one
 * of two detail activities, which receive the type and id as extras.
 */
package com.quatator.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quatator.app.ApiResponse.GenerRS;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.R;
import com.quatator.app.activity.MovieDetailsActivity;
import com.quatator.app.activity.WebShowDetailsActivity;
import com.quatator.app.utils.PrefManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PosterAdapterActor extends RecyclerView.Adapter<PosterAdapterActor.PosterHolder> {

    List<GenerRS.Poster> posterList;
    Activity activity;
    /**
     * Stays empty when no saved "mti" entry exists, so thumbnails then load from the bare path the
     * item supplies.
     */
    String movieThumbnailBaseUrl = "";

    public PosterAdapterActor(ArrayList<GenerRS.Poster> posterList, Activity activity) {
        this.posterList = posterList;
        this.activity = activity;
        // Reads the map saved under "APP_IMAGE_URLS"; a missing map and a missing "mti" key both
        // leave the base URL empty.
        Map<String, ImageBaseRS.ImageData> jsonMap = new PrefManager(activity).getJsonMap("APP_IMAGE_URLS");
        if (jsonMap != null) {
            if (jsonMap.containsKey("mti")) {
                movieThumbnailBaseUrl = jsonMap.get("mti").getUrl();
            }
        }
    }

    @Override
    public PosterHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poster, null);
            return new PosterHolder(view);

    }

    @Override
    public void onBindViewHolder(final PosterHolder holder, final int position) {
        // Options are rebuilt on every bind: a placeholder shows while loading and on error,
        // fetched source data is kept in the disk cache, and the request runs at high priority
        // with no fade.
        RequestOptions requestOptions = new RequestOptions();
        requestOptions = requestOptions.centerCrop();
        requestOptions.placeholder(R.drawable.placeholder);
        requestOptions.error(R.drawable.placeholder);
        requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
        requestOptions = requestOptions.priority(Priority.HIGH);
        requestOptions = requestOptions.dontAnimate();
        requestOptions = requestOptions.dontTransform();
        requestOptions = requestOptions.encodeFormat(Bitmap.CompressFormat.PNG);
        requestOptions = requestOptions.format(DecodeFormat.DEFAULT);
        // The full URL is the base followed by the item path, e.g. base "B/" with path "a.jpg"
        // gives "B/a.jpg".
        Glide.with(this.activity)
                .load(movieThumbnailBaseUrl + posterList.get(holder.getAdapterPosition()).getMovie_thumbnail_image())
                .apply(requestOptions)
                .into(holder.image_view_item_poster_image);

        // The tag view may be absent from the layout, so this block is skipped when the lookup
        // returned null.
        if (holder.text_view_item_tag != null) {
            String tag = null;
            // Any failure reading the tag leaves it null, which hides the label instead of failing
            // the bind.
            try {
                tag = this.posterList.get(holder.getAdapterPosition()).getTag();
            } catch (Exception e) {
            }
            // Whitespace-only tags count as empty; a tag such as "HD" shows as "hd".
            if (tag != null && !tag.trim().isEmpty()) {
                holder.text_view_item_tag.setText(tag.toLowerCase());
                holder.text_view_item_tag.setVisibility(View.VISIBLE);
            } else {
                holder.text_view_item_tag.setVisibility(View.GONE);
            }
        }

        // The delete overlay is hidden on every bind, including recycled rows that may have shown
        // it elsewhere.
        holder.relative_layout_item_poster_delete.setVisibility(View.GONE);
        holder.image_view_item_poster_image.setOnClickListener(view -> {
            try {
                // A movie type of "0" opens the movie screen; any other value, such as "1", opens
                // the show screen.
                if (posterList.get(holder.getAdapterPosition()).getMovie_type().equals("0")) {
                    Intent moviedetails = new Intent(activity, MovieDetailsActivity.class);
                    moviedetails.putExtra("movie_type", posterList.get(holder.getAdapterPosition()).getMovie_type());
                    moviedetails.putExtra("movie_id", posterList.get(holder.getAdapterPosition()).getId());
                    activity.startActivity(moviedetails);
                } else {
                    Intent moviedetails = new Intent(activity, WebShowDetailsActivity.class);
                    moviedetails.putExtra("movie_type", posterList.get(holder.getAdapterPosition()).getMovie_type());
                    moviedetails.putExtra("movie_id", posterList.get(holder.getAdapterPosition()).getId());
                    activity.startActivity(moviedetails);
                }
            }catch (Exception e){
                // A null movie type or a stale position lands here, and the user sees a short
                // notice instead of a crash.
                e.printStackTrace();
                Toast.makeText(activity, "Movie type not coming", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return posterList.size();
    }


    /**
     * Caches the row views once per inflated row; the root view itself is kept as poster_layout.
     */
    public static class PosterHolder extends RecyclerView.ViewHolder {

        public View poster_layout;
        public RoundedImageView image_view_item_poster_image;
        public RelativeLayout relative_layout_item_poster_delete;
        public TextView text_view_item_tag;

        public PosterHolder(View itemView) {
            super(itemView);
            this.image_view_item_poster_image = itemView.findViewById(R.id.image_view_item_poster_image);
            this.relative_layout_item_poster_delete = itemView.findViewById(R.id.relative_layout_item_poster_delete);
            this.poster_layout = itemView;
            this.text_view_item_tag = itemView.findViewById(R.id.text_view_item_tag);
        }
    }

}
