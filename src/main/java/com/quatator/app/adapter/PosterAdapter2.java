/*
 * Shows saved poster entries as tappable thumbnails, each with a delete button. Binding loads the
 * thumbnail with Glide. A tap checks the stored login flag, asks WebService for a playback address
 * built from the poster's path, and opens PlayerActivity with it. Delete removes the row from the
 * Room table through VideoDao and then from the list. The list is the caller's own object, so
 * removals here are seen by the caller too, and every index is read from the holder's current
 * adapter position rather than from the bound position argument.
 */
package com.quatator.app.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quatator.app.R;
import com.quatator.app.activity.LoginActivity;
import com.quatator.app.database.DatabaseHelper;
import com.quatator.app.database.PosterVideoData;
import com.quatator.app.download.Encrypt;
import com.quatator.app.download.WebService;
import com.quatator.app.player.PlayerActivity;
import com.quatator.app.utils.PrefManager;

import java.util.ArrayList;
import java.util.List;

public class PosterAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * The list object the caller passed in, not a copy of it; delete removes items from it in
	 * place, and getItemCount reads its size.
	 */
	private List<PosterVideoData> posterList;
	private Activity activity;
	private DatabaseHelper databaseHelper;

	// Constructor
	public PosterAdapter2(ArrayList<PosterVideoData> posterList, Activity activity) {
		this.posterList = posterList;
		this.activity = activity;
		// Used only by the delete button, to drop a poster's row by id.
		databaseHelper = DatabaseHelper.getDatabase(activity);
	}
	
	// Creating PosterHolder
	public static class PosterHolder extends RecyclerView.ViewHolder {
		public ImageView image_view_item_poster_image;
		public RelativeLayout relative_layout_item_poster_delete;
		private ImageView image_view_item_poster_delete;
		public View poster_layout; //the full layout describing the custom design of the item

		public PosterHolder(View view) {
			super(view);
			image_view_item_poster_image = view.findViewById(R.id.image_view_item_poster_image);
			relative_layout_item_poster_delete = view.findViewById(R.id.relative_layout_item_poster_delete);
			image_view_item_poster_delete = view.findViewById(R.id.image_view_item_poster_delete);
			poster_layout = view;
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Writing the newly created row into PosterHolder view, from XML
		View v = null;
		// Inflated without a parent, so the row is not attached here; RecyclerView attaches the
		// returned holder's view itself.
		v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_poster, null);
		return new PosterHolder(v);
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
		// Download & writing the image (from URL)
		PosterHolder holder = (PosterHolder) viewHolder;

		// The index comes from getAdapterPosition rather than the position argument; the
		// placeholder drawable shows until Glide has the thumb.
		Glide.with(activity)
				.load(posterList.get(viewHolder.getAdapterPosition()).getThumb())
				.centerCrop()
				.placeholder(R.drawable.placeholder)
				.into(holder.image_view_item_poster_image);
		// Set on every bind, so a recycled row always has its delete control visible.
		holder.relative_layout_item_poster_delete.setVisibility(View.VISIBLE);

		// Clicking code for the layout
		holder.image_view_item_poster_image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				PrefManager prefManager = new PrefManager(activity);

				// Only a logged-in user plays; anyone else is sent to the login screen
				if (prefManager.getString("LOGGED").equals("TRUE")){
					// The poster is taken at tap time: by the reply the holder may show another one
					PosterVideoData poster = posterList.get(viewHolder.getAdapterPosition());
					// Date3 is passed to WebService unchanged together with the poster's path; the
					// listener below runs with the reply once WebService delivers it.
					new WebService(activity, poster.getPath(), Encrypt.Date3, new WebService.onResultListener() {
						@Override
						public void onResult(String sResult) {
							// The whole reply string becomes the player's data URI, and the extras
							// carry the poster's stored type, thumb, id, watch time, title and
							// subdomain along with it.
							Uri uri = Uri.parse(sResult);
							Intent intent = new Intent(activity, PlayerActivity.class);
							intent.setData(uri);
							intent.putExtra("Screen", "watchmovie");
							intent.putExtra("movie_type", poster.getType());
							intent.putExtra("movie_thumb", poster.getThumb());
							intent.putExtra("movie_id", poster.getId());
							intent.putExtra("seek_to", poster.getWatchTime());
							intent.putExtra("movie_name", poster.getTitle());
							intent.putExtra("SubDomain", poster.getSubdomain());
							activity.startActivity(intent);
						}
					}).POST();

				}else {
					Intent intent = new Intent(activity, LoginActivity.class);
					activity.startActivity(intent);
				}

			}
		});

		holder.image_view_item_poster_delete.setOnClickListener(view -> {
			// The row is deleted by id before the list changes. remove runs before
			// notifyItemRemoved, so both getAdapterPosition calls return the same index: no update
			// is pending yet when the second call is made.
			databaseHelper.videoDao().deleteVideo(posterList.get(viewHolder.getAdapterPosition()).getId());
			posterList.remove(holder.getAdapterPosition());
			notifyItemRemoved(holder.getAdapterPosition());
		});
	}
	
	@Override
	public int getItemCount() {
		return this.posterList.size();
	}
}
