/*
 * Shows the actors of a movie as photo-and-name rows and opens ActorDetailsActivity with the
 * tapped actor's id. The photo base URL is chosen once in the constructor, from the stored "ai"
 * entry of APP_IMAGE_URLS or else Const.ActorImg. Each bind appends the row's image name to that
 * base and loads it with Glide into the item_actor layout.
 */
package com.quatator.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.quatator.app.Api.Const;
import com.quatator.app.ApiResponse.ActorRS;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.R;
import com.quatator.app.activity.ActorDetailsActivity;
import com.quatator.app.utils.PrefManager;

import java.util.List;
import java.util.Map;

public class ActorMovieDetailsAdapter extends RecyclerView.Adapter<ActorMovieDetailsAdapter.ActorHolder> {
    private List<ActorRS> actorList;
    private Activity activity;

    private String actorimg = "";

    public ActorMovieDetailsAdapter(List<ActorRS> actorList, Activity activity) {
        this.actorList = actorList;
        this.activity = activity;

        PrefManager prefManager = new PrefManager(activity);
        Map<String, ImageBaseRS.ImageData> prefMap = prefManager.getJsonMap("APP_IMAGE_URLS");

        // Without the stored map or its "ai" key, the constant base applies; image names are
        // appended with no separator added, so the base must end with whatever the path needs.
        if(prefMap != null && prefMap.containsKey("ai")){
            actorimg = prefMap.get("ai").getUrl();
        }else{
            actorimg = Const.ActorImg;
        }
    }

    @NonNull
    @Override
    public ActorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_actor, null);
        return new ActorHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ActorHolder holder, final int position) {

        // fitCenter, set after centerCrop, replaces it as the bitmap transform Glide applies; with
        // no error drawable set, Glide shows the placeholder when a load fails as well as while it
        // loads.
        Glide.with(activity).load(
                actorimg + actorList.get(position).getActor_image()).
                placeholder(R.drawable.placeholder).
                centerCrop().
                fitCenter().
                diskCacheStrategy(DiskCacheStrategy.DATA).
                into(holder.circle_image_view_item_actor);

        holder.text_view_item_actor_name.setText(actorList.get(position).getNames());

        holder.linear_layout_item_actor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, ActorDetailsActivity.class);
                // getAdapterPosition gives the row's current place at tap time, which can differ
                // from the bind-time position after the list shifts.
                intent.putExtra("actor", actorList.get(holder.getAdapterPosition()).getId());
                activity.startActivity(intent);

            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the list passed in by reference, so changes to it show once the caller notifies
        // the adapter.
        return actorList.size();
    }

    public static class ActorHolder extends RecyclerView.ViewHolder {
        private final ImageView circle_image_view_item_actor;
        private final TextView text_view_item_actor_name;
        private final View linear_layout_item_actor;

        public ActorHolder(@NonNull View itemView) {
            super(itemView);
            circle_image_view_item_actor = itemView.findViewById(R.id.circle_image_view_item_actor);
            text_view_item_actor_name = itemView.findViewById(R.id.text_view_item_actor_name);
            linear_layout_item_actor = itemView.findViewById(R.id.linear_layout_item_actor);
        }
    }
}
