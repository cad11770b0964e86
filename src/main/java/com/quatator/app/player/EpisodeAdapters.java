/*
 * Shows a list of poster videos as episode rows in a RecyclerView. Each row gets the one shared
 * thumbnail URL passed to the constructor and that video's title. A tap passes the row's adapter
 * position to the OnClick callback, which indexes the same posterVideos list. The list is stored
 * by reference rather than copied, so later changes to it show up in getItemCount and binding.
 */
package com.quatator.app.player;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quatator.app.R;
import com.quatator.app.model.PosterMain;

import java.util.ArrayList;

public class EpisodeAdapters extends RecyclerView.Adapter<EpisodeAdapters.ViewHolder> {
    Activity activity;
    String movie_thumb;
    ArrayList<PosterMain.PosterVideo> posterVideos;
    OnClick onClick;

    public EpisodeAdapters(Activity activity, ArrayList<PosterMain.PosterVideo> posterVideos, String movie_thumb, OnClick onClick) {
        this.posterVideos = posterVideos;
        this.movie_thumb = movie_thumb;
        this.onClick = onClick;
        this.activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_episodes, null);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        PosterMain.PosterVideo video = posterVideos.get(holder.getAdapterPosition());
        // Every row loads the same movie_thumb rather than a per-episode image.
        // DiskCacheStrategy.NONE keeps the image out of Glide's disk cache.
        Glide.with(activity)
                .load(movie_thumb)
                .placeholder(R.drawable.placeholder)
                .centerCrop().fitCenter().diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(holder.episode_img);

        holder.episode_name.setText(video.getTitle());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so it
                // still matches the row if items moved after binding.
                onClick.onEpisodeClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list's current size.
        return posterVideos.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView episode_img;
        TextView episode_name;

        public ViewHolder(View itemView) {
            super(itemView);
            episode_img = itemView.findViewById(R.id.episode_img);
            episode_name = itemView.findViewById(R.id.episode_name);
        }
    }

    public interface OnClick {
        void onEpisodeClick(int position);
    }
}
