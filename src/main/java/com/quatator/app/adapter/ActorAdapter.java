/*
 * Shows a list of actors as rows with a photo and a name, and opens ActorDetailsActivity for the
 * tapped actor. The constructor picks the photo base URL once, from the stored APP_IMAGE_URLS map
 * or else Const.ActorImg. Each bind joins that base to the row's image name and hands the result
 * to Glide. RecyclerView builds rows through onCreateViewHolder, fills them through
 * onBindViewHolder and sizes them through getItemCount, which reads the list held by reference.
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
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quatator.app.Api.Const;
import com.quatator.app.ApiResponse.ActorRS;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.R;
import com.quatator.app.activity.ActorDetailsActivity;
import com.quatator.app.utils.PrefManager;

import java.util.List;
import java.util.Map;

public class ActorAdapter extends RecyclerView.Adapter<ActorAdapter.ActorHolder> {
    private List<ActorRS> actorList;
    private Activity activity;

    /**
     * Base URL put in front of every actor_image value; it is set once in the constructor, so a
     * later change to the stored map only reaches adapters built after it.
     */
    private String actorimg = "";

    public ActorAdapter(List<ActorRS> actorList, Activity activity) {
        this.actorList = actorList;
        this.activity = activity;

        PrefManager prefManager = new PrefManager(activity);
        Map<String, ImageBaseRS.ImageData> prefMap = prefManager.getJsonMap("APP_IMAGE_URLS");

        // The stored "ai" entry is used when present; otherwise the constant base applies. The
        // join is plain string concatenation with no separator, so a base B and an image name
        // "a.jpg" load exactly B followed by "a.jpg".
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

        RequestOptions requestOptions = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .priority(Priority.HIGH)
                .dontAnimate()
                .dontTransform();
        // dontTransform, coming last in the options, clears the earlier centerCrop, so Glide draws
        // the photo without a transform; DATA keeps the downloaded source bytes in the disk cache.
        Glide.with(activity).load(
                actorimg + actorList.get(position).getActor_image()).apply(requestOptions).into(holder.circle_image_view_item_actor);

        holder.text_view_item_actor_name.setText(actorList.get(position).getNames());

        holder.linear_layout_item_actor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(activity, ActorDetailsActivity.class);
                // The position is read at click time rather than taken from the bind, because rows
                // can move after binding while this listener stays attached.
                intent.putExtra("actor", actorList.get(holder.getAdapterPosition()).getId());
                activity.startActivity(intent);

            }
        });
    }

    @Override
    public int getItemCount() {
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
