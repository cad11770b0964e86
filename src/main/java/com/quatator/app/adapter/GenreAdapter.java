/*
 * Shows genre names as plain text rows, one row per PosterMain.MovieGenre, with no click handling
 * and no way to change the list after construction.
 */
package com.quatator.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quatator.app.R;
import com.quatator.app.model.PosterMain;

import java.util.ArrayList;
import java.util.List;

public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {

    private final List<PosterMain.MovieGenre> genres;
    private final Context context;

    public GenreAdapter(List<PosterMain.MovieGenre> genres, Context context) {
        // The caller's list is kept by reference. A null list becomes an empty one, so
        // getItemCount returns 0 instead of failing.
        this.genres = genres != null ? genres : new ArrayList<>();
        this.context = context;
    }

    @NonNull
    @Override
    public GenreViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_genre, parent, false);
        return new GenreViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull GenreViewHolder holder, int position) {
        // The position comes from RecyclerView and lies within genres.size(), so get does not go
        // out of range. A null element would fail on getGenre_name.
        String genreName = genres.get(position).getGenre_name();

        // A null or empty name shows "Unknown". A name made only of spaces is shown as it is.
        if (genreName != null && !genreName.isEmpty()) {
            holder.text_view_item_genre_title.setText(genreName);
        } else {
            holder.text_view_item_genre_title.setText("Unknown");
        }
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    static class GenreViewHolder extends RecyclerView.ViewHolder {
        TextView text_view_item_genre_title;

        GenreViewHolder(@NonNull View itemView) {
            super(itemView);
            text_view_item_genre_title = itemView.findViewById(R.id.text_view_item_genre_title);
        }
    }
}
