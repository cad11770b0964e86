/*
 * Shows poster search results as rows with a thumbnail, name, optional tag and a tap target
 * leading to a details screen. The constructor fixes a thumbnail base URL once, taken from saved
 * preferences or else from an app constant, and each bind prefixes it to the item's thumbnail path
 * for Glide. On tap the item is fetched again by its current position, and its movie type decides
 * which of two detail activities starts, with the id as the only extra.
 */
package com.quatator.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quatator.app.Api.Const;
import com.quatator.app.ApiResponse.GenerRS;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.R;
import com.quatator.app.activity.MovieDetailsActivity;
import com.quatator.app.activity.WebShowDetailsActivity;
import com.quatator.app.utils.PrefManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Declared over the generic ViewHolder, so each bind casts to PosterHolder; the cast holds because
 * onCreateViewHolder only ever builds that type.
 */
public class SearchPoster extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<GenerRS.Poster> posterList;
    Activity activity;
    /**
     * Set once in the constructor and reused as the prefix of every row's thumbnail URL.
     */
    String searchimg = "";
    public SearchPoster(ArrayList<GenerRS.Poster> posterList, Activity activity) {
        this.posterList = posterList;
        this.activity = activity;
        Map<String, ImageBaseRS.ImageData> jsonMap = new PrefManager(activity).getJsonMap("APP_IMAGE_URLS");
        // Both conditions must hold; a saved map without the "mti" key falls back to the constant
        // just like a missing map.
        if (jsonMap != null && jsonMap.containsKey("mti")) {
            searchimg = jsonMap.get("mti").getUrl();
        } else {
            searchimg = Const.MovieThumbnailImage;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item_poster, null);
            return new PosterHolder(view);

    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vholder, final int position) {
        PosterHolder holder = (PosterHolder) vholder;
        // Same request options as the poster adapter: placeholder on load and error, source data
        // kept in the disk cache, high priority and no animation.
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
        Glide.with(this.activity)
                .load(searchimg + posterList.get(vholder.getAdapterPosition()).getMovie_thumbnail_image())
                .apply(requestOptions)
                .into(holder.image_view_item_poster_image);

        // The name is set on every bind, so a null name clears any text left over from a recycled
        // row.
        holder.text_view_name.setText(posterList.get(vholder.getAdapterPosition()).getName());
        // Skipped when the layout has no tag view; whitespace-only tags hide the label, and others
        // show lowercased, e.g. "NEW" as "new".
        if (holder.text_view_item_tag != null) {
            String tag = null;
            // A failed read is swallowed and treated as no tag.
            try {
                tag = this.posterList.get(vholder.getAdapterPosition()).getTag();
            } catch (Exception e) {
            }
            if (tag != null && !tag.trim().isEmpty()) {
                holder.text_view_item_tag.setText(tag.toLowerCase());
                holder.text_view_item_tag.setVisibility(View.VISIBLE);
            } else {
                holder.text_view_item_tag.setVisibility(View.GONE);
            }
        }


        // The whole row is the tap target here, not just the image.
        holder.poster_layout.setOnClickListener(view -> {
            try {
                // Type "0" opens the movie screen and every other value the show screen; a null
                // type or a stale position throws into the catch below, which shows a notice.
                if (posterList.get(holder.getAdapterPosition()).getMovie_type().equals("0")) {
                    Intent moviedetails = new Intent(activity, MovieDetailsActivity.class);
                    moviedetails.putExtra("movie_id", posterList.get(holder.getAdapterPosition()).getId());
                    activity.startActivity(moviedetails);
                } else {
                    Intent moviedetails = new Intent(activity, WebShowDetailsActivity.class);
                    moviedetails.putExtra("movie_id", posterList.get(holder.getAdapterPosition()).getId());
                    activity.startActivity(moviedetails);
                }
            }catch (Exception e){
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
     * Holds the row's views; poster_layout is looked up by id rather than being the root view.
     */
    public static class PosterHolder extends RecyclerView.ViewHolder {


        LinearLayout poster_layout;
        RoundedImageView image_view_item_poster_image;
        TextView text_view_name;
        TextView text_view_item_tag;

        public PosterHolder(View itemView) {
            super(itemView);
            this.image_view_item_poster_image = itemView.findViewById(R.id.image_view_item_poster_image);
            this.text_view_name = itemView.findViewById(R.id.text_view_name);
            this.poster_layout = itemView.findViewById(R.id.poster_layout);
            this.text_view_item_tag = itemView.findViewById(R.id.text_view_item_tag);
        }
    }

}
