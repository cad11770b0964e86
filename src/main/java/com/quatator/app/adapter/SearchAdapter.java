/*
 * Lists search results, each row showing an image loaded with Glide straight from the item's image
 * address, the item's name, and a tap area that opens the matching details screen. The destination
 * is chosen from the item's type text, and only the item id is passed on.
 */
package com.quatator.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quatator.app.R;
import com.quatator.app.activity.MovieDetailsActivity;
import com.quatator.app.activity.WebShowDetailsActivity;
import com.quatator.app.model.MovieFliterPojo;

import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder>{

    List<MovieFliterPojo>searchList;
    Context context;

    public SearchAdapter(List<MovieFliterPojo> searchList, Context context) {
        this.searchList = searchList;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_image_item_search, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // No base URL is added, unlike the poster adapters, so the image value must already be a
        // loadable address.
        Glide.with(context).load(searchList.get(position).getMovieimage()).into(holder.searchImage);
        holder.searchName.setText(searchList.get(holder.getAbsoluteAdapterPosition()).getMovieName());
        // The listener re-reads the position on tap, so it follows the row's current item rather
        // than the one first bound.
        holder.itemClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The match is exact and case-sensitive: "Movie" opens the movie screen, while
                // "movie" or any other value opens the show screen.
                if (searchList.get(holder.getAbsoluteAdapterPosition()).getType().equals("Movie")) {
                    Intent intent = new Intent(context, MovieDetailsActivity.class);
                    // Only the id is sent; no movie_type extra is added here.
                    intent.putExtra("movie_id", searchList.get(holder.getAbsoluteAdapterPosition()).getMovieid());
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, WebShowDetailsActivity.class);
                    intent.putExtra("movie_id", searchList.get(holder.getAbsoluteAdapterPosition()).getMovieid());
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return searchList.size();
    }

    /**
     * Non-static inner class, so each holder keeps a reference to its adapter instance.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView searchImage;
        TextView searchName;
        RelativeLayout itemClick;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            searchImage = itemView.findViewById(R.id.search_image);
            searchName = itemView.findViewById(R.id.search_name);
            itemClick = itemView.findViewById(R.id.item_click);
        }
    }
}
