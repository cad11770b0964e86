/*
 * Builds the home screen as a vertical list of mixed sections, where each Data item picks its row
 * type through getViewType. Type 1 binds a slide pager, 2 an actor strip, 6 an OTT strip and 3 a
 * genre poster strip. Types 0 and 5 are blank rows, and 4 and 7 inflate the genre layout but get
 * no binding in onBindViewHolder. Each section bind creates a fresh child adapter and horizontal
 * layout manager over the Data item's nested list. The slide section also starts a per-holder
 * Timer that pages the pager through the holder's Handler.
 */
package com.quatator.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.vivchar.viewpagerindicator.ViewPagerIndicator;
import com.quatator.app.R;
import com.quatator.app.activity.ActorsActivity;
import com.quatator.app.activity.GenreActivity;
import com.quatator.app.activity.OttActivity;
import com.quatator.app.model.Data;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HomeAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Kept by reference and read directly by getItemCount and getItemViewType, so it must not be
     * null and changes show up only after a notify call.
     */
    ArrayList<Data> dataList;
    private Activity activity;

    /**
     * Each of these fields is overwritten on every bind of its section type, so it holds only the
     * adapter or layout manager made for the most recently bound row of that type.
     */
    private SlideAdapter slide_adapter;
    private LinearLayoutManager linearLayoutManagerOttAdapter;
    private OttAdapter ottAdapter;
    private LinearLayoutManager linearLayoutManagerGenreAdapter;
    private PosterAdapter posterAdapter;
    private LinearLayoutManager linearLayoutManagerActorAdapter;
    private ActorAdapter actorAdapter;

    public HomeAdapter2(ArrayList<Data> dataList,  Activity activity) {
        this.dataList = dataList;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Types 0 and 5 share the blank layout, and 3, 4 and 7 share the genre layout; only the
        // types listed here get a holder.
        switch (viewType) {
            case 0: {
                View view = inflater.inflate(R.layout.item_empty, parent, false);
                holder = new EmptyHolder(view);
                break;
            }
            case 1: {
                View view = inflater.inflate(R.layout.item_slides, parent, false);
                holder = new SlideHolder(view);
                break;
            }
            case 2: {
                View view = inflater.inflate(R.layout.item_actors, parent, false);
                holder = new ActorHolder(view);
                break;
            }
            case 3:
            case 4:
            case 7: {
                View view = inflater.inflate(R.layout.item_genres, parent, false);
                holder = new GenreHolder(view);
                break;
            }
            case 5: {
                View view = inflater.inflate(R.layout.item_empty, parent, false);
                holder = new EmptyHolder(view);
                break;
            }
            case 6: {
                View view = inflater.inflate(R.layout.item_ott, parent, false);
                holder = new OttHolder(view);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder_parent, int position) {
        // The type is read from the data again rather than from the holder; the two match as long
        // as dataList has not changed since the holder was created.
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1: {
                final SlideHolder holder = (SlideHolder) holder_parent;
                // A new SlideAdapter is built on every bind, so a rebound row always shows the
                // current item's slides.
                slide_adapter = new SlideAdapter(activity, dataList.get(position).getSlides());
                
                holder.view_pager_slide.setAdapter(slide_adapter);
                // The pager keeps one page on each side of the visible one in memory.
                holder.view_pager_slide.setOffscreenPageLimit(1);
                holder.view_pager_slide.setClipToPadding(false);
                holder.view_pager_slide.setPageMargin(0);
                // The indicator is attached after the adapter, so it can read the page count.
                holder.view_pager_indicator.setupWithViewPager(holder.view_pager_slide);                
                slide_adapter.notifyDataSetChanged();
                final int numPages = slide_adapter.getCount();
                // A rebound holder drops the timer of its previous bind.
                if (holder.swipeTimer != null) holder.swipeTimer.cancel();
                // With one slide or none no timer is started, so the pager stays still.
                if(numPages > 1){
                    // The first tick comes 6000 ms after binding and repeats every 8000 ms. The
                    // timer thread must not touch views, so it posts update to the holder's
                    // Handler instead; it stops once the activity is destroyed.
                    Timer swipeTimer = new Timer();
                    holder.swipeTimer = swipeTimer;
                    swipeTimer.schedule(new TimerTask() {
                        @Override
                            public void run() {
                            // This check runs on the Timer thread. Once the activity is gone, the
                            // timer cancels itself and stops posting to the holder.
                            if (activity.isDestroyed()) {
                                swipeTimer.cancel();
                                return;
                            }
                            holder.handler.post(holder.update);
                        }
                    }, 6000, 8000);
                }
                // update is assigned after the schedule call, and the 6000 ms initial delay comes
                // before the first post. After the last page it wraps to page 0; with 3 slides the
                // order is 0, 1, 2, 0.
                holder.update = () -> {
                    if (holder.view_pager_slide.getCurrentItem() == slide_adapter.getCount() - 1) {
                        holder.view_pager_slide.setCurrentItem(0,true);
                    } else {
                        holder.view_pager_slide.setCurrentItem(holder.view_pager_slide.getCurrentItem() + 1,true);
                    }
                };
                break;
            }

            case 2: {
                final ActorHolder holder_actors = (ActorHolder) holder_parent;
                // Each strip gets its own new horizontal layout manager, because a layout manager
                // can serve only one RecyclerView.
                linearLayoutManagerActorAdapter = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                actorAdapter = new ActorAdapter(dataList.get(position).getActors(), activity);
                // setHasFixedSize tells the child RecyclerView that adapter changes won't alter
                // its own size, so it can skip relaying itself out.
                holder_actors.recycle_view_actors_item_actors.setHasFixedSize(true);
                holder_actors.recycle_view_actors_item_actors.setAdapter(actorAdapter);
                holder_actors.recycle_view_actors_item_actors.setLayoutManager(linearLayoutManagerActorAdapter);
                actorAdapter.notifyDataSetChanged();
                // Rebinding replaces the listener, so each holder has only one click handler.
                holder_actors.image_view_item_actors_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {                        
                        Intent intent = new Intent(activity.getApplicationContext(), ActorsActivity.class);                        
                        // The new screen scales up from a rectangle sized like the tapped view,
                        // starting at that view's x and y.
                        activity.startActivity(intent, ActivityOptionsCompat.makeScaleUpAnimation(v, (int) v.getX(), (int) v.getY(), v.getWidth(), v.getHeight()).toBundle());
                    }
                });
                break;
            }
            case 6: {//ott
                final OttHolder holder_ott = (OttHolder) holder_parent;
                linearLayoutManagerOttAdapter = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
                ottAdapter = new OttAdapter(dataList.get(position).getOttRS(), activity);
                holder_ott.recycle_view_item_ott.setHasFixedSize(true);
                holder_ott.recycle_view_item_ott.setAdapter(ottAdapter);
                holder_ott.recycle_view_item_ott.setLayoutManager(linearLayoutManagerOttAdapter);
                ottAdapter.notifyDataSetChanged();
                holder_ott.image_view_item_ott_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity.getApplicationContext(), OttActivity.class);
                        activity.startActivity(intent, ActivityOptionsCompat.makeScaleUpAnimation(v, (int) v.getX(), (int) v.getY(), v.getWidth(), v.getHeight()).toBundle());
                    }
                });
                break;
            }
            case 3:{
            final GenreHolder holder_genres = (GenreHolder) holder_parent;
            // The row title is the name of the item's GenerRS; the poster strip below is filled
            // from the same object.
            holder_genres.text_view_item_genre_title.setText(dataList.get(position).getGenerRS().getName());                
            holder_genres.image_view_item_genre_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {                        
                    Intent intent = new Intent(activity.getApplicationContext(), GenreActivity.class);                        
                    // The extras are read at tap time from the holder's current adapter position:
                    // the genre's id, name and type. "from" is fixed to "movie".
                    intent.putExtra("id", dataList.get(holder_genres.getAdapterPosition()).getGenerRS().getId());
                    intent.putExtra("genre", dataList.get(holder_genres.getAdapterPosition()).getGenerRS().getName());
                    intent.putExtra("type", dataList.get(holder_genres.getAdapterPosition()).getGenerRS().getType());
                    intent.putExtra("genretype", dataList.get(position).getGenerRS().getType());
                    intent.putExtra("from","movie");
                    activity.startActivity(intent, ActivityOptionsCompat.makeScaleUpAnimation(v, (int) v.getX(), (int) v.getY(), v.getWidth(), v.getHeight()).toBundle());
                }
            });
            linearLayoutManagerGenreAdapter = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            posterAdapter = new PosterAdapter(dataList.get(position).getGenerRS().getPoster(), activity);
            // A genre with no posters hides its whole block, so no empty strip or title is shown.
            // A holder reused for a non-empty genre is made visible again in the else branch.
            if(dataList.get(position).getGenerRS().getPoster().size() == 0){
                holder_genres.genre_layout.setVisibility(View.GONE);
            }else{
                holder_genres.genre_layout.setVisibility(View.VISIBLE);
            }
            
            holder_genres.recycle_view_posters_item_genre.setHasFixedSize(true);
            holder_genres.recycle_view_posters_item_genre.setAdapter(posterAdapter);
            holder_genres.recycle_view_posters_item_genre.setLayoutManager(linearLayoutManagerGenreAdapter);
            posterAdapter.notifyDataSetChanged();
            break;
        }
    }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The Data item's own value selects both the layout in onCreateViewHolder and the branch
        // in onBindViewHolder.
        return dataList.get(position).getViewType();
    }

    public static class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The Handler is created when the holder is constructed, on the thread that builds view
     * holders, so runnables posted from the Timer run there. The Timer is kept so the next bind
     * can cancel it.
     */
    private static class SlideHolder extends RecyclerView.ViewHolder {
        private final ViewPagerIndicator view_pager_indicator;
        private final ViewPager view_pager_slide;
        private Handler handler = new Handler();
        private Runnable update;
        private Timer swipeTimer;

        public SlideHolder(View itemView) {
            super(itemView);            
            view_pager_indicator = itemView.findViewById(R.id.view_pager_indicator);            
            view_pager_slide = itemView.findViewById(R.id.view_pager_slide);            
        }
    }    
    private static class ActorHolder extends RecyclerView.ViewHolder {
        private final RecyclerView recycle_view_actors_item_actors;
        private final View image_view_item_actors_more;

        public ActorHolder(View itemView) {
            super(itemView);
            recycle_view_actors_item_actors = itemView.findViewById(R.id.recycle_view_actors_item_actors);
            image_view_item_actors_more = itemView.findViewById(R.id.image_view_item_actors_more);
        }
    }    
    private static class OttHolder extends RecyclerView.ViewHolder {
        private final RecyclerView recycle_view_item_ott;
        /**
         * A TextView acts as the "more" button that opens the full OTT list.
         */
        private final TextView image_view_item_ott_more;

        public OttHolder(View itemView) {
            super(itemView);
            recycle_view_item_ott = itemView.findViewById(R.id.recycle_view_item_ott);
            image_view_item_ott_more = itemView.findViewById(R.id.image_view_item_ott_more);
        }
    }    
    private static class GenreHolder extends RecyclerView.ViewHolder {
        private final RecyclerView recycle_view_posters_item_genre;
        private final TextView text_view_item_genre_title;
        private final TextView image_view_item_genre_more;
        /**
         * Root of the genre block; onBindViewHolder hides it when the genre has no posters.
         */
        View genre_layout;

        public GenreHolder(View itemView) {
            super(itemView);
            recycle_view_posters_item_genre = itemView.findViewById(R.id.recycle_view_posters_item_genre);
            text_view_item_genre_title = itemView.findViewById(R.id.text_view_item_genre_title);
            image_view_item_genre_more = itemView.findViewById(R.id.image_view_item_genre_more);
            genre_layout = itemView.findViewById(R.id.genre_layout);
        }
    }
}
