/*
 * Shows a horizontal strip of OTT providers, each with a logo and a name, and opens GenreActivity
 * for the provider that was tapped. The logo base URL is resolved once in the constructor from the
 * saved image URL map, falling back to Const.OttImage. Each row appends its provider's image path
 * to that base.
 */
package com.quatator.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.quatator.app.Api.Const;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.ApiResponse.OttRS;
import com.quatator.app.R;
import com.quatator.app.activity.GenreActivity;
import com.quatator.app.utils.PrefManager;

import java.util.List;
import java.util.Map;

public class OttAdapter extends RecyclerView.Adapter<OttAdapter.OttHolder>{

    private Activity activity;
    private List<OttRS> ottList;
    private String ottimg= "";

    public OttAdapter(List<OttRS> ottdata, Activity activity) {
        // The list is kept by reference and must not be null, because getItemCount calls size on
        // it.
        this.ottList = ottdata;
        this.activity = activity;
        PrefManager prefManager = new PrefManager(activity);
        Map<String, ImageBaseRS.ImageData> imageMap = prefManager.getJsonMap("APP_IMAGE_URLS");
        // The "oi" entry of the saved map wins; a missing map or key falls back to the constant.
        if (imageMap != null && imageMap.containsKey("oi")) {
            ottimg = imageMap.get("oi").getUrl();
        } else {
            ottimg = Const.OttImage;
        }
    }

    @Override
    public OttHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without a parent, so layout parameters from the root of item_ott are
        // not applied.
        View view = View.inflate(activity, R.layout.item_ott, null);
        return new OttHolder(view);
    }

    @Override
    public void onBindViewHolder(OttHolder holder, int position) {
        // A failed load also shows the placeholder. DiskCacheStrategy.DATA caches the downloaded
        // source bytes, and dontAnimate shows the image without a fade.
        RequestOptions requestOptions = new RequestOptions().centerCrop()
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .priority(Priority.HIGH)
                .dontAnimate()
                .dontTransform();
        Glide.with(activity)
                .load(ottimg + ottList.get(position).getOtt_image())
                .apply(requestOptions)
                .into(holder.circle_image_view_item_ott);
        holder.text_view_item_ott_name.setText(ottList.get(position).getNames());
        holder.linear_layout_item_ott.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, GenreActivity.class);
                // At tap time the extras read the provider at the holder's current adapter
                // position. "type" is always "0" and "from" is "ott", which GenreActivity
                // receives.
                intent.putExtra("id", ottList.get(holder.getAdapterPosition()).getId());
                intent.putExtra("genre", ottList.get(holder.getAdapterPosition()).getNames());
                intent.putExtra("type", "0");
                intent.putExtra("from","ott");
                activity.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return ottList.size();
    }

    /**
     * A non-static inner class, so each holder keeps a reference to its adapter. The three views
     * are looked up once per inflated row.
     */
    public class OttHolder extends RecyclerView.ViewHolder{
        ImageView circle_image_view_item_ott;
        TextView text_view_item_ott_name;        
        View linear_layout_item_ott;
        public OttHolder(View itemView) {
            super(itemView);
            circle_image_view_item_ott = itemView.findViewById(R.id.circle_image_view_item_ott);
            text_view_item_ott_name = itemView.findViewById(R.id.text_view_item_actor_name);            
            linear_layout_item_ott = itemView.findViewById(R.id.linear_layout_item_ott);
        }
    }


}
