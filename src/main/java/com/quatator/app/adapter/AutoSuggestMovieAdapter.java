/*
 * Feeds a movie suggestion dropdown from movieListFull and reuses the actor suggestion row layout
 * for each movie's name and picture. setData swaps in the matched movies without notifying. The
 * Filter reports that same list for any non-null constraint, and its publish step refreshes the
 * dropdown, or invalidates it when nothing is reported.
 */
package com.quatator.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quatator.app.R;
import com.quatator.app.model.MovieFliterPojo;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Dropdown adapter for movie suggestions. The rows (count, item and image) come from
 * movieListFull, which setData fills.
 */
public class AutoSuggestMovieAdapter extends ArrayAdapter<MovieFliterPojo> {

    private List<MovieFliterPojo> movieListFull = new ArrayList<>();

    Activity activity;

    public AutoSuggestMovieAdapter(Activity activity, List<MovieFliterPojo> movieList) {
        super(activity, 0, movieList);

        this.activity = activity;
    }

    // The list is supplied already filtered through setData, so the filter only republishes it.
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // For a null constraint the results keep a count of 0, so publishResults calls
                // notifyDataSetInvalidated.
                if (constraint != null) {
                    results.values = movieListFull;
                    results.count = movieListFull.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Any exception thrown by notifyDataSetChanged is caught and dropped.
                if(results != null && results.count > 0){
                    try {
                        notifyDataSetChanged();
                    }catch (Exception e){}
                }else{
                    notifyDataSetInvalidated();
                }

            }
        };
    }

    /**
     * Clears and refills the same list in place, so the list the filter returns always holds the
     * latest data; nothing is notified here.
     */
    public void setData(List<MovieFliterPojo> list){
        movieListFull.clear();
        movieListFull.addAll(list);
    }

    @Override
    public int getCount() {
        return movieListFull.size();
    }

    @Override
    public MovieFliterPojo getItem(int position) {
        // Indexes movieListFull rather than the list given to the superclass, so positions line up
        // with getCount.
        return movieListFull.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.autocomplete_row, parent,false);
        }
        TextView textViewName = convertView.findViewById(R.id.text_view_name);
        TextView textViewId = convertView.findViewById(R.id.text_view_id);
        CircleImageView circleImageView = convertView.findViewById(R.id.actor_image);

        MovieFliterPojo movieItem = getItem(position);

        if (movieItem != null) {
            textViewName.setText(movieItem.getMovieName());

            // The movie image value is loaded as given, with no base URL in front, unlike the
            // actor suggestions; NONE skips Glide's disk cache.
            Glide.with(activity).load(
                    movieListFull.get(position).getMovieimage()).
                    placeholder(R.drawable.placeholder).
                    centerCrop().
                    fitCenter().
                    diskCacheStrategy(DiskCacheStrategy.NONE).
                    into(circleImageView);
        }
        return convertView;
    }
}
