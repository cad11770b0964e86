/*
 * Shows categories as rows with a rounded image and a name, and opens GenreActivity for the tapped
 * category. The image base URL is chosen once in the constructor, from the stored "ci" entry of
 * APP_IMAGE_URLS or else Const.CategoryImage. Each bind appends the row's category_image to that
 * base. The list is held by reference and read by getItemCount and on every bind and click.
 */
package com.quatator.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quatator.app.Api.Const;
import com.quatator.app.ApiResponse.CategoryRs;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.R;
import com.quatator.app.activity.GenreActivity;
import com.quatator.app.utils.PrefManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoryAdapter2 extends RecyclerView.Adapter<CategoryAdapter2.CategoryHolder> {
    private List<CategoryRs> categoryList;
    private int lastposition=-1;
    private Activity activity;
    /**
     * Prefix for each category_image value, joined as is: a base B and a name "c.png" load B
     * followed by "c.png".
     */
    private String categoryimg = "";

    public CategoryAdapter2(ArrayList<CategoryRs> categoryList, Activity activity) {
        this.categoryList = categoryList;
        this.activity = activity;

        PrefManager prefManager = new PrefManager(activity);
        Map<String, ImageBaseRS.ImageData> prefMap = prefManager.getJsonMap("APP_IMAGE_URLS");

        if(prefMap != null && prefMap.containsKey("ci")){
            categoryimg = prefMap.get("ci").getUrl();
        }else{
            categoryimg = Const.CategoryImage;
        }
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, null);
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CategoryHolder holder, final int position) {
        // fitCenter, set after centerCrop, is the transform that takes effect; DATA keeps the
        // downloaded bytes in Glide's disk cache.
        Glide.with(activity).load(
                categoryimg + categoryList.get(position).getCategory_image()).
                placeholder(R.drawable.placeholder).
                centerCrop().
                fitCenter().
                diskCacheStrategy(DiskCacheStrategy.DATA).
                into(holder.category_image);

        holder.category_name.setText(categoryList.get(position).getName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras carry the category id as "id" and its name as "genre", plus the fixed
                // strings "0" for "type" and "category" for "from".
                Intent intent = new Intent(activity, GenreActivity.class);
                // The position is read at tap time, so a row that has moved since binding still
                // opens its own category.
                intent.putExtra("id", categoryList.get(holder.getAdapterPosition()).getId());
                intent.putExtra("genre", categoryList.get(holder.getAdapterPosition()).getName());
                intent.putExtra("type", "0");
                intent.putExtra("from", "category");
                activity.startActivity(intent);

            }
        });

    }

    @Override
    public int getItemCount() {
        return categoryList.size();
    }

    /**
     * Holds the category_image and category_name views.
     */
    public static class CategoryHolder extends RecyclerView.ViewHolder {
        RoundedImageView category_image;
        TextView category_name;

        public CategoryHolder(@NonNull View itemView) {
            super(itemView);
            category_image=itemView.findViewById(R.id.category_image);
            category_name=itemView.findViewById(R.id.category_name);
        }
    }
}
