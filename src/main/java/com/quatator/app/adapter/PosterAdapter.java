/*
 * Shows movie and show posters, together with optional ad slots, in a RecyclerView.
 * getItemViewType gives each Poster a numeric type. Entries marked "adview" become an empty row
 * for subscribed, logged-in users and an ad row for everyone else; every other entry takes a type
 * fixed by the constructor's viewType. onBindViewHolder fills poster rows through Glide with a
 * thumbnail, a lowercase tag, a click that opens a movie or show details screen, and an optional
 * delete button. Ad rows request advertisements through ServiceGenerator and show one picked at
 * random.
 */
package com.quatator.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;
import com.quatator.app.Api.Const;
import com.quatator.app.Api.ResponseListener;
import com.quatator.app.Api.ServiceGenerator;
import com.quatator.app.ApiResponse.BaseRSNew;
import com.quatator.app.ApiResponse.BaseRs;
import com.quatator.app.ApiResponse.GenerRS;
import com.quatator.app.ApiResponse.ImageBaseRS;
import com.quatator.app.R;
import com.quatator.app.activity.MovieDetailsActivity;
import com.quatator.app.activity.WebShowDetailsActivity;
import com.quatator.app.utils.PrefManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PosterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * When true, poster types 1, 3 and 4 show the delete control; type 66 always hides it.
     */
    private Boolean deletable = false;
    private List<GenerRS.Poster> posterList;
    private Activity activity;
    /**
     * A layout mode chosen by the constructor, not a RecyclerView view type. getItemViewType maps
     * it as 1 to 3, 4 to 4, 66 to 66, and anything else to 1.
     */
    private int viewType = 0;
    /**
     * A prefix placed directly before each thumbnail path, with no separator added. Each
     * constructor sets it from the stored image map, or from the constant when that map has no
     * "mti" entry.
     */
    private String movieThumbnailimg = "";

    /**
     * Leaves viewType at 0 and deletable false, so every poster that is not an ad uses type 1.
     */
    public PosterAdapter(ArrayList<GenerRS.Poster> posterList, Activity activity) {
        this.posterList = posterList;
        this.activity = activity;
        PrefManager pm = new PrefManager(activity);
        Map<String, ImageBaseRS.ImageData> imageMap = pm.getJsonMap("APP_IMAGE_URLS");
        if (imageMap != null && imageMap.containsKey("mti")) {
            movieThumbnailimg = imageMap.get("mti").getUrl();
        } else {
            movieThumbnailimg = Const.MovieThumbnailImage; // fallback
        }
    }

    /**
     * This constructor does not set viewType, so posters take type 1 unless they are ad entries.
     */
    public PosterAdapter(List<GenerRS.Poster> posterList, Activity activity, boolean deletable) {
        this.posterList = posterList;
        this.activity = activity;
        this.deletable = deletable;
        // Same thumbnail-prefix lookup as in the other constructors. A missing or null map, or a
        // missing "mti" key, selects the constant.
        PrefManager pm = new PrefManager(activity);
        Map<String, ImageBaseRS.ImageData> imageMap = pm.getJsonMap("APP_IMAGE_URLS");
        if (imageMap != null && imageMap.containsKey("mti")) {
            movieThumbnailimg = imageMap.get("mti").getUrl();
        } else {
            movieThumbnailimg = Const.MovieThumbnailImage; // fallback
        }
    }

    public PosterAdapter(ArrayList<GenerRS.Poster> posterListAdded, Activity activity, int viewType) {
        this.posterList = posterListAdded;
        this.activity = activity;
        // For example, passing 1 gives type 3 rows (item_poster2), and passing 2 falls through to
        // type 1.
        this.viewType = viewType;
        PrefManager pm = new PrefManager(activity);
        Map<String, ImageBaseRS.ImageData> imageMap = pm.getJsonMap("APP_IMAGE_URLS");
        if (imageMap != null && imageMap.containsKey("mti")) {
            movieThumbnailimg = imageMap.get("mti").getUrl();
        } else {
            movieThumbnailimg = Const.MovieThumbnailImage; // fallback
        }


    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // getItemViewType only returns 1, 2, 3, 4, 5 or 66, and each of those is handled below.
        RecyclerView.ViewHolder holder = null;

        if (viewType == 1) {
            // Types 1 and 66 share item_poster, and types 3 and 4 share item_poster2. These are
            // inflated without a parent, while types 2 and 5 are inflated against the parent with
            // attachToRoot false.
            View v = layoutInflater.inflate(R.layout.item_poster, null);
            holder = new PosterHolder(v);
        } else if (viewType == 2) {
            // A row with nothing bound to it, used in ad slots for subscribed, logged-in users.
            View v = layoutInflater.inflate(R.layout.item_empty, parent, false);
            return new EmptyHolder(v);
        } else if (viewType == 3) {
            View v = layoutInflater.inflate(R.layout.item_poster2, null);
            holder = new PosterHolder(v);
        } else if (viewType == 4) {
            View v = layoutInflater.inflate(R.layout.item_poster2, null);
            holder = new PosterHolder(v);
        } else if (viewType == 5) {
            View v = layoutInflater.inflate(R.layout.item_admob_native_ads, parent, false);
            return new AdmobNativeHolder(v);


        } else if (viewType == 66) {
            View v = layoutInflater.inflate(R.layout.item_poster, null);
            holder = new PosterHolder(v);
        }
        return holder;
    }

    /**
     * A non-static inner class, so it can use the adapter's activity for Glide and for starting
     * the link intent. It gets its own network results through ResponseListener.
     */
    public class AdmobNativeHolder extends RecyclerView.ViewHolder implements ResponseListener{
        private ImageView adImageView;
        private View ad_layout;
        private View ad_call_to_action;

        public AdmobNativeHolder(@NonNull View itemView) {
            super(itemView);
            adImageView = itemView.findViewById(R.id.ad_media);
            ad_call_to_action = itemView.findViewById(R.id.ad_call_to_action);
            ad_layout = itemView.findViewById(R.id.ad_layout);
        }

        @Override
        public void onResponseReceived(Object responseObject, int requestType) {
            // The ad is shown only when a non-null response arrives with request type 13 and
            // carries a non-empty advertisement list. Every other path hides ad_layout. For
            // example, a failure with a null message arrives as null and is hidden.
            if (responseObject != null) {
                if (requestType == 13) {
                    BaseRSNew dataResponse = (BaseRSNew) responseObject;
                    // getData must be non-null on a successful body, because it is dereferenced
                    // before the list check.
                    if (dataResponse.getData().getAdvertisement() != null && dataResponse.getData().getAdvertisement().size() > 0) {
                        List<BaseRs.Advertisement> advertisementList = dataResponse.getData().getAdvertisement();
                        // The picked ad is captured by the click listener below, so the click
                        // opens the link of the ad that is shown.
                        BaseRs.Advertisement ad = getRandomAdvertisement(advertisementList);
                        Glide.with(activity)
                                .load(ad.getAdvertisement_image())
                                .centerCrop()
                                .into(adImageView);

                        ad_layout.setVisibility(View.VISIBLE);

                        // Opens the ad link with ACTION_VIEW, and the system resolves the app that
                        // handles it.
                        ad_call_to_action.setOnClickListener(v -> {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(ad.getAdvertisement_link()));
                            activity.startActivity(intent);
                        });
                    } else {
                        ad_layout.setVisibility(View.GONE);
                    }
                } else {
                    ad_layout.setVisibility(View.GONE);
                }
            } else {
                ad_layout.setVisibility(View.GONE);
            }
        }

        /**
         * Called on every bind of a type 5 row, so each rebind sends a new request and may show a
         * different ad. Retrofit delivers Android callbacks on the main thread, so the views can
         * be changed inside them.
         */
        private void loadAd(){
            ServiceGenerator.getApi().getAdvertisment().enqueue(new Callback<BaseRSNew>() {
                @Override
                public void onResponse(Call<BaseRSNew> call, Response<BaseRSNew> response) {
                    if (response.isSuccessful()) {
                        onResponseReceived(response.body(), 13);
                    } else {
                        // A non-2xx response passes its message string with 111, and
                        // onResponseReceived treats that as "hide the ad".
                        onResponseReceived(response.message(), 111);
                    }
                }

                @Override
                public void onFailure(Call<BaseRSNew> call, Throwable t) {
                    onResponseReceived(t.getMessage(), 111);
                }
            });
        }

        /**
         * items must be non-empty, which onResponseReceived checks before calling. nextInt(size)
         * gives 0 to size-1; for example, a size of 3 yields index 0, 1 or 2.
         */
        public BaseRs.Advertisement getRandomAdvertisement(List<BaseRs.Advertisement> items) {
            Random rand = new Random();
            int randomIndex = rand.nextInt(items.size());
            return items.get(randomIndex);
        }


    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // getItemViewType runs again here, so the ad check and its preference reads repeat on each
        // bind.
        if (getItemViewType(position) == 1) {
            final PosterHolder posterHolder = (PosterHolder) holder;

            // Built the same way in each poster branch: placeholder for both loading and error,
            // original data cached on disk, high priority, no animation.
            RequestOptions requestOptions = new RequestOptions();
            requestOptions = requestOptions.centerCrop();
            requestOptions = requestOptions.placeholder(R.drawable.placeholder);
            requestOptions = requestOptions.error(R.drawable.placeholder);
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
            requestOptions = requestOptions.priority(Priority.HIGH);
            requestOptions = requestOptions.dontAnimate();
            requestOptions = requestOptions.dontTransform();
            requestOptions = requestOptions.encodeFormat(Bitmap.CompressFormat.PNG);
            requestOptions = requestOptions.format(DecodeFormat.DEFAULT);
            // The URL is the prefix plus the thumbnail path; for example, prefix "B" and path
            // "p.jpg" load "Bp.jpg". The element is read through getAdapterPosition, not the bound
            // position.
            Glide.with(activity)
                    .load(movieThumbnailimg + posterList.get(holder.getAdapterPosition()).getMovie_thumbnail_image())
                    .apply(requestOptions)
                    .into(posterHolder.image_view_item_poster_image);

            // The tag view may be missing from the layout, hence the null check. An exception from
            // getTag leaves tag null, so the tag is hidden; otherwise it is lowercased, so "NEW"
            // becomes "new".
            if (posterHolder.text_view_item_tag != null) {
                String tag = null;

                try {
                    tag = posterList.get(holder.getAdapterPosition()).getTag();
                } catch (Exception e) {

                }

                if (tag == null || tag.trim().isEmpty()) {
                    posterHolder.text_view_item_tag.setVisibility(View.GONE);
                } else {
                    posterHolder.text_view_item_tag.setText(tag.toLowerCase());
                    posterHolder.text_view_item_tag.setVisibility(View.VISIBLE);
                }
            }

            // The position is read when the click happens, so it follows any later removals. Movie
            // type "0" opens MovieDetailsActivity and any other value opens
            // WebShowDetailsActivity, each with the id under "movie_id". A null movie type throws,
            // is caught, and shows the toast.
            posterHolder.image_view_item_poster_image.setOnClickListener(view -> {
                try {
                    if (posterList.get(posterHolder.getAdapterPosition()).getMovie_type().equals("0")) {
                        Intent intent = new Intent(activity, MovieDetailsActivity.class);
                        intent.putExtra("movie_id", posterList.get(posterHolder.getAdapterPosition()).getId());
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, WebShowDetailsActivity.class);
                        intent.putExtra("movie_id", posterList.get(posterHolder.getAdapterPosition()).getId());
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Movie type not coming", Toast.LENGTH_SHORT).show();
                }
            });
            // Set both ways on every bind, because recycled holders keep the visibility from
            // earlier rows.
            if (deletable) {
                posterHolder.relative_layout_item_poster_delete.setVisibility(View.VISIBLE);
            } else {
                posterHolder.relative_layout_item_poster_delete.setVisibility(View.GONE);
            }

            // Removes the element at the position captured at bind time and notifies the single
            // removal. notifyDataSetChanged then rebinds every row, so later rows capture their
            // new positions.
            posterHolder.image_view_item_poster_delete.setOnClickListener(view -> {
                posterList.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();
            });
        } else if (getItemViewType(position) == 3) {
            // The same as type 1, except that the holder was inflated from item_poster2.
            final PosterHolder posterHolder = (PosterHolder) holder;

            RequestOptions requestOptions = new RequestOptions();
            requestOptions = requestOptions.centerCrop();
            requestOptions = requestOptions.placeholder(R.drawable.placeholder);
            requestOptions = requestOptions.error(R.drawable.placeholder);
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
            requestOptions = requestOptions.priority(Priority.HIGH);
            requestOptions = requestOptions.dontAnimate();
            requestOptions = requestOptions.dontTransform();
            requestOptions = requestOptions.encodeFormat(Bitmap.CompressFormat.PNG);
            requestOptions = requestOptions.format(DecodeFormat.DEFAULT);
            Glide.with(activity)
                    .load(movieThumbnailimg + posterList.get(holder.getAdapterPosition()).getMovie_thumbnail_image())
                    .apply(requestOptions)
                    .into(posterHolder.image_view_item_poster_image);
            if (posterHolder.text_view_item_tag != null) {
                String tag = null;

                try {
                    tag = posterList.get(holder.getAdapterPosition()).getTag();
                } catch (Exception e) {

                }

                if (tag == null || tag.trim().isEmpty()) {
                    posterHolder.text_view_item_tag.setVisibility(View.GONE);
                } else {
                    posterHolder.text_view_item_tag.setText(tag.toLowerCase());
                    posterHolder.text_view_item_tag.setVisibility(View.VISIBLE);
                }
            }

            posterHolder.image_view_item_poster_image.setOnClickListener(view -> {
                try {
                    if (posterList.get(posterHolder.getAdapterPosition()).getMovie_type().equals("0")) {
                        Intent intent = new Intent(activity, MovieDetailsActivity.class);
                        intent.putExtra("movie_id", posterList.get(posterHolder.getAdapterPosition()).getId());
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, WebShowDetailsActivity.class);
                        intent.putExtra("movie_id", posterList.get(posterHolder.getAdapterPosition()).getId());
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Movie type not coming", Toast.LENGTH_SHORT).show();
                }
            });
            if (deletable) {
                posterHolder.relative_layout_item_poster_delete.setVisibility(View.VISIBLE);
            } else {
                posterHolder.relative_layout_item_poster_delete.setVisibility(View.GONE);
            }

            posterHolder.image_view_item_poster_delete.setOnClickListener(view -> {
                posterList.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();
            });
        }else if (getItemViewType(position) == 66) {
            // Type 66 reads the nested movie object when it is present and falls back to the
            // poster's own fields only for the thumbnail and tag.
            final PosterHolder posterHolder = (PosterHolder) holder;

            RequestOptions requestOptions = new RequestOptions();
            requestOptions = requestOptions.centerCrop();
            requestOptions = requestOptions.placeholder(R.drawable.placeholder);
            requestOptions = requestOptions.error(R.drawable.placeholder);
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
            requestOptions = requestOptions.priority(Priority.HIGH);
            requestOptions = requestOptions.dontAnimate();
            requestOptions = requestOptions.dontTransform();
            requestOptions = requestOptions.encodeFormat(Bitmap.CompressFormat.PNG);
            requestOptions = requestOptions.format(DecodeFormat.DEFAULT);
            // When movie is null, the thumbnail falls back to the poster's own, as the tag does.
            GenerRS.Poster poster = posterList.get(holder.getAdapterPosition());
            Glide.with(activity)
                    .load(movieThumbnailimg + (poster.movie == null ? poster.getMovie_thumbnail_image() : poster.movie.mti))
                    .apply(requestOptions)
                    .into(posterHolder.image_view_item_poster_image);

            if (posterHolder.text_view_item_tag != null) {
                String tag = null;

                try {
                    if (posterList.get(holder.getAdapterPosition()).movie == null) {
                        tag = posterList.get(holder.getAdapterPosition()).getTag();
                    } else {
                        tag = posterList.get(holder.getAdapterPosition()).movie.getTag();
                    }
                } catch (Exception e) {

                }

                if (tag == null || tag.trim().isEmpty()) {
                    posterHolder.text_view_item_tag.setVisibility(View.GONE);
                } else {
                    posterHolder.text_view_item_tag.setText(tag.toLowerCase());
                    posterHolder.text_view_item_tag.setVisibility(View.VISIBLE);
                }
            }

            posterHolder.image_view_item_poster_image.setOnClickListener(view -> {
                try {
                    // The click reads movie.mt and movie.i, so an entry with a null movie throws
                    // inside the try and shows the toast. The movie branch passes the poster's own
                    // getMovie_type as "movie_type", while the other branch passes movie.mt.
                    if (posterList.get(posterHolder.getAdapterPosition()).movie.mt.equals("0")) {
                        Intent intent = new Intent(activity, MovieDetailsActivity.class);
                        intent.putExtra("movie_type", posterList.get(posterHolder.getAdapterPosition()).getMovie_type());

                        intent.putExtra("movie_id", posterList.get(posterHolder.getAdapterPosition()).movie.i);
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, WebShowDetailsActivity.class);
                        intent.putExtra("movie_type", posterList.get(posterHolder.getAdapterPosition()).movie.mt);
                        intent.putExtra("movie_id", posterList.get(posterHolder.getAdapterPosition()).movie.i);
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Movie type not coming", Toast.LENGTH_SHORT).show();
                }
            });
            // Type 66 ignores deletable and sets no delete listener.
            posterHolder.relative_layout_item_poster_delete.setVisibility(View.GONE);
        } else if (getItemViewType(position) == 4) {
            final PosterHolder posterHolder = (PosterHolder) holder;

            RequestOptions requestOptions = new RequestOptions();
            requestOptions = requestOptions.centerCrop();
            requestOptions = requestOptions.placeholder(R.drawable.placeholder);
            requestOptions = requestOptions.error(R.drawable.placeholder);
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.DATA);
            requestOptions = requestOptions.priority(Priority.HIGH);
            requestOptions = requestOptions.dontAnimate();
            requestOptions = requestOptions.dontTransform();
            requestOptions = requestOptions.encodeFormat(Bitmap.CompressFormat.PNG);
            requestOptions = requestOptions.format(DecodeFormat.DEFAULT);
            // Unlike the other poster types, the path is loaded without the prefix, so it must
            // already be a full URL.
            Glide.with(activity)
                    .load(posterList.get(holder.getAdapterPosition()).getMovie_thumbnail_image())
                    .apply(requestOptions)
                    .into(posterHolder.image_view_item_poster_image);
            if (posterHolder.text_view_item_tag != null) {
                String tag = null;

                try {
                    tag = posterList.get(holder.getAdapterPosition()).getTag();
                } catch (Exception e) {

                }

                if (tag == null || tag.trim().isEmpty()) {
                    posterHolder.text_view_item_tag.setVisibility(View.GONE);
                } else {
                    posterHolder.text_view_item_tag.setText(tag.toLowerCase());
                    posterHolder.text_view_item_tag.setVisibility(View.VISIBLE);
                }
            }
            posterHolder.image_view_item_poster_image.setOnClickListener(view -> {
                try {
                    if (posterList.get(posterHolder.getAdapterPosition()).getMovie_type().equals("0")) {
                        Intent intent = new Intent(activity, MovieDetailsActivity.class);
                        intent.putExtra("movie_id", posterList.get(posterHolder.getAdapterPosition()).getId());
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, WebShowDetailsActivity.class);
                        intent.putExtra("movie_id", posterList.get(posterHolder.getAdapterPosition()).getId());
                        activity.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Movie type not coming", Toast.LENGTH_SHORT).show();
                }
            });
            if (deletable) {
                posterHolder.relative_layout_item_poster_delete.setVisibility(View.VISIBLE);
            } else {
                posterHolder.relative_layout_item_poster_delete.setVisibility(View.GONE);
            }

            posterHolder.image_view_item_poster_delete.setOnClickListener(view -> {
                posterList.remove(position);
                notifyItemRemoved(position);
                notifyDataSetChanged();
            });
        }else if (getItemViewType(position) == 5) {
           ((AdmobNativeHolder) holder).loadAd();
        }

    }

    @Override
    public int getItemCount() {
        // Ad entries count as rows, so the total includes them.
        return posterList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The ad check comes before the layout mode. An exception, for example a null preference
        // value reaching equals, is caught, and the entry falls through to the mode-based type.
        try {

            if (posterList.get(position).getViewType() != null) {
                if (posterList.get(position).getViewType().equals("adview")) {
                    // A new PrefManager is created for each ad entry, on every call to this
                    // method.
                    PrefManager preferenceManager = new PrefManager(activity);
                    // The checks are exact and case-sensitive: subscription must be "true" and
                    // login must be "TRUE" to give 2; any other values give 5.
                    if (preferenceManager.getSubscriptionStatus().equals("true" ) && preferenceManager.getLoggedStatus().equals("TRUE")) {
                        return 2;
                    }else {
                        return 5;
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (viewType == 1) {
            return 3;
        } else if (viewType == 4) {
            return 4;
        } else if (viewType == 66) {
            return 66;
        }
        // Reached when viewType is 0 or any value other than 1, 4 or 66.
        return 1;
    }

    /**
     * Views come from findViewById, so any id missing from the inflated layout leaves that field
     * null. poster_layout holds the whole row.
     */
    public static class PosterHolder extends RecyclerView.ViewHolder {
        public View poster_layout;
        public RoundedImageView image_view_item_poster_image;
        public RelativeLayout relative_layout_item_poster_delete;
        private final ImageView image_view_item_poster_delete;
        TextView text_view_item_tag;
        TextView Moviename;


        public PosterHolder(View itemView)
        {
            super(itemView);
            image_view_item_poster_image = itemView.findViewById(R.id.image_view_item_poster_image);
            relative_layout_item_poster_delete = itemView.findViewById(R.id.relative_layout_item_poster_delete);
            image_view_item_poster_delete = itemView.findViewById(R.id.image_view_item_poster_delete);
            poster_layout = itemView;
            text_view_item_tag = itemView.findViewById(R.id.text_view_item_tag);
        }
    }

    /**
     * Has no views and no bind branch, so the row only takes up its layout's space.
     */
    public static class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

}
