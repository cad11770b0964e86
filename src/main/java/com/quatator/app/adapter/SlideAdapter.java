/*
 * Builds slider pages on demand. instantiateItem inflates item_slide, loads the slide's thumbnail
 * using the base URL fixed in the constructor, sets the tap handler and adds the view to the
 * container; destroyItem removes it again. The page key is the view itself, which isViewFromObject
 * depends on.
 */
package com.quatator.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.quatator.app.Api.Const;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.ApiResponse.SliderRS;
import com.quatator.app.R;
import com.quatator.app.activity.MovieDetailsActivity;
import com.quatator.app.activity.WebShowDetailsActivity;
import com.quatator.app.utils.PrefManager;

import java.util.List;
import java.util.Map;

/**
 * The home slider's pages: one image per slide. A tap opens movie details when the slide's movie
 * type is "0", series details otherwise, as the poster adapters do.
 */
public class SlideAdapter extends PagerAdapter {

    private final Activity activity;
    private final List<SliderRS> slides;
    /**
     * Base URL put in front of every slide's thumbnail path; it is read once, when the adapter is
     * built.
     */
    private final String sliderImg;

    public SlideAdapter(Activity activity, List<SliderRS> slides) {
        this.activity = activity;
        this.slides = slides;
        Map<String, ImageBaseRS.ImageData> imageMap = new PrefManager(activity).getJsonMap("APP_IMAGE_URLS");
        // Uses the stored image-URL map's "sti" entry when the map has one, otherwise
        // Const.SliderImage.
        sliderImg = imageMap != null && imageMap.containsKey("sti") ? imageMap.get("sti").getUrl() : Const.SliderImage;
    }

    @Override
    public int getCount() {
        // A null slide list counts as zero pages.
        return slides == null ? 0 : slides.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view as its key, so an identity check is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        SliderRS slide = slides.get(position);
        View view = LayoutInflater.from(activity).inflate(R.layout.item_slide, container, false);
        ImageView image = view.findViewById(R.id.image_view_item_slide);
        // The thumbnail URL is the base and the slide's path joined with no separator added.
        Glide.with(activity).load(sliderImg + slide.getSlider_thumbnail_image()).centerCrop()
                .placeholder(R.drawable.placeholder).into(image);
        view.setOnClickListener(v -> {
            // Any movie type other than "0", null included, opens WebShowDetailsActivity.
            Class<?> screen = "0".equals(slide.getMovie_type()) ? MovieDetailsActivity.class : WebShowDetailsActivity.class;
            activity.startActivity(new Intent(activity, screen).putExtra("movie_id", slide.getMovie_id()));
        });
        // The view has to be in the container before it is returned as the page.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // object is the view that instantiateItem returned for this page.
        container.removeView((View) object);
    }
}
