/*
 * Feeds an actor suggestion dropdown in which each row shows a name and a round photo. setData
 * swaps in the matched actors without notifying. The Filter then reports that same list, and its
 * publish step refreshes the dropdown, or invalidates it when nothing is reported.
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
import com.quatator.app.Api.Const;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.R;
import com.quatator.app.model.ActorFliterPojo;
import com.quatator.app.utils.PrefManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dropdown adapter for actor suggestions. The rows (count, item and image URL) come from
 * actorListFull, which is filled by setData, not from the list handed to the superclass.
 */
public class AutoSuggestAdapter extends ArrayAdapter<ActorFliterPojo> {

    private List<ActorFliterPojo> actorListFull = new ArrayList<>();
    private String actorimg = "";

    Activity activity;

    public AutoSuggestAdapter(Activity activity, List<ActorFliterPojo> actorList) {
        super(activity, 0, actorList);
        this.activity = activity;

        PrefManager prefManager = new PrefManager(activity);
        Map<String, ImageBaseRS.ImageData> prefMap = prefManager.getJsonMap("APP_IMAGE_URLS");

        // The stored "ai" entry gives the photo base, otherwise Const.ActorImg; getActorimage is
        // appended to it with no separator.
        if(prefMap != null && prefMap.containsKey("ai")){
            actorimg = prefMap.get("ai").getUrl();
        }else{
            actorimg = Const.ActorImg;
        }
    }

    // The list is supplied already filtered through setData, so the filter only republishes it.
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null constraint leaves count at 0, which makes publishResults invalidate the
                // dropdown; any non-null text, even one character, reports the whole current list.
                if (constraint != null) {
                    results.values = actorListFull;
                    results.count = actorListFull.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // performFiltering runs on a worker thread and this method runs on the main
                // thread; any exception from notifyDataSetChanged is caught and dropped.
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
     * Refills the same list object in place, so the filter keeps handing out current data; nothing
     * is notified here, so the dropdown changes on the next filter publish.
     */
    public void setData(List<ActorFliterPojo> list){
        actorListFull.clear();
        actorListFull.addAll(list);
    }

    @Override
    public int getCount() {
        return actorListFull.size();
    }

    @Override
    public ActorFliterPojo getItem(int position) {
        return actorListFull.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.autocomplete_row, parent,false);
        }
        TextView textViewName = convertView.findViewById(R.id.text_view_name);
        TextView textViewId = convertView.findViewById(R.id.text_view_id);
        CircleImageView circleImageView = convertView.findViewById(R.id.actor_image);

        ActorFliterPojo actorItem = getItem(position);

        if (actorItem != null) {
            textViewName.setText(actorItem.getActorName());

            // DiskCacheStrategy.NONE keeps suggestion photos out of Glide's disk cache, so any
            // photo not held in memory is fetched again.
            Glide.with(activity).load(
                    actorimg + actorListFull.get(position).getActorimage()).
                    placeholder(R.drawable.placeholder).
                    centerCrop().
                    fitCenter().
                    diskCacheStrategy(DiskCacheStrategy.NONE).
                    into(circleImageView);
        }
        return convertView;
    }
}
