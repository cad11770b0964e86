/*
 * Shows the user's finished downloads and lets each one be played or deleted. loadDownloadsList
 * prunes the stored records on an AsyncTasks task, then on the UI thread swaps the result into
 * downloadedArray, installs a fresh Downloaded_Adapter, and switches between the list and the
 * empty-list image. Loads are started on view creation, on start, when the fragment becomes
 * visible, on swipe, and from a main-looper timer that fires every 3000 ms between onResume and
 * onPause. The timer reloads only when the stored count differs from the shown count.
 * downloadedArray is shared by the loader, the adapter and the row click handlers, which all index
 * into it by row position. Playing builds a FileProvider URI plus player extras, and deleting
 * removes the record and files, then sends the current in-progress rows over the socket.
 */
package com.quatator.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quatator.app.R;
import com.quatator.app.download.AsyncTasks;
import com.quatator.app.download.Downloaded_Data;
import com.quatator.app.download.Downloading_Data;
import com.quatator.app.download.P_Download;
import com.quatator.app.player.PlayerActivity;
import com.quatator.app.utils.DownloadDataManager;
import com.quatator.app.utils.SocketManager;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DownloadsFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; initView looks up every child view from it.
     */
    View view;


    /**
     * The arguments bundle is empty; it is set so the fragment follows the usual newInstance
     * pattern.
     */
    public static DownloadsFragment newInstance() {
        Bundle args = new Bundle();
        DownloadsFragment fragment = new DownloadsFragment();
        fragment.setArguments(args);
        return fragment;
    }

   SwipeRefreshLayout swipe_refresh_layout_downloads_fragment;
    ImageView image_view_empty_list;
    ListView listView;

    BroadcastReceiver broadcastReceiverNetworkState;

    /**
     * Reloads whenever the hosting pager or parent marks this fragment as visible;
     * loadDownloadsList returns early if there is no activity yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            loadDownloadsList();
        }
    }
    
    // Status check configuration
    private static final int REFRESH_INTERVAL = 3000; // 3 seconds
    /**
     * Created in initPeriodicRefresh and stays null until then, which is why the lifecycle methods
     * null-check it before posting or removing.
     */
    private Handler periodicRefreshHandler;
    private Runnable periodicRefreshRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_download, container, false);

        // initView must run first, because initAction and loadDownloadsList both use the view
        // fields it assigns.
        initView();
        initAction();
        // The receiver registered here is unregistered in onDestroyView, so each created view
        // registers it once.
        initBroadcastReceiverNetworkStateChanged();
        initPeriodicRefresh();
        loadDownloadsList();

        return view;
    }

    private void initAction() {
     

        // The load is asynchronous, so the spinner is cleared right away, before the new list
        // arrives.
        swipe_refresh_layout_downloads_fragment.setOnRefreshListener(() -> {
            loadDownloadsList();

            swipe_refresh_layout_downloads_fragment.setRefreshing(false);
        });


    }

    private void initView() {
        swipe_refresh_layout_downloads_fragment = view.findViewById(R.id.swipe_refresh_layout_downloads_fragment);
        image_view_empty_list = view.findViewById(R.id.image_view_empty_list);
        listView = view.findViewById(R.id.listView);
    }
    
    /**
     * Initialize periodic refresh handler
     */
    private void initPeriodicRefresh() {
        // Bound to the main looper, so the runnable runs on the UI thread and loadDownloadsList
        // can be started from there.
        periodicRefreshHandler = new Handler(Looper.getMainLooper());
        periodicRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // A detached fragment skips the check but still reschedules below, so the loop
                // survives short detachments.
                if (getActivity() != null && isAdded()) {
                    ArrayList<HashMap<String, String>> freshArray = Downloaded_Data.getArray(getActivity());
                    // Only sizes are compared: one entry removed and another added within the same
                    // 3 s window leaves the count equal, so no reload happens.
                    if (freshArray.size() != downloadedArray.size()) {
                        loadDownloadsList();
                    }
                }
                
                // Schedule next refresh
                if (periodicRefreshHandler != null) {
                    // Reposting itself keeps the loop going; it stops only when removeCallbacks
                    // runs in onPause or onDestroy.
                    periodicRefreshHandler.postDelayed(this, REFRESH_INTERVAL);
                }
            }
        };
    }

    /**
     * Like loadDownloadsList, it swaps in a new array and adapter, but only when the size changed,
     * and it neither prunes missing files nor toggles the empty-list image.
     */
    public void refresh() {
        if (getActivity() == null)
            return;

        ArrayList<HashMap<String, String>> freshArray = new ArrayList<>();

        freshArray.addAll(Downloaded_Data.getArray(getActivity()));

        if (freshArray.size() != downloadedArray.size()) {
            downloadedArray = freshArray;
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> {
                    downloaded_adapter = new Downloaded_Adapter();
                    listView.setAdapter(downloaded_adapter);
                });
        }
    }

    /**
     * Replaced as a whole by the loaders, and edited in place by the delete handler; the adapter
     * reads this field at each call.
     */
    ArrayList<HashMap<String, String>> downloadedArray = new ArrayList<>();

    public void loadDownloadsList() {
        if (getActivity() == null)
            return;
        // The work happens in doInBackground; onPostExecute still hops through runOnUiThread
        // before touching any views.
        new AsyncTasks() {
            // Read in the background and swapped into downloadedArray on the UI thread, where the
            // adapter reads it.
            ArrayList<HashMap<String, String>> loaded = new ArrayList<>();

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {

                // Delete unwanted files.
                try {
                    // A separate list is walked, so removeDownload calls made inside the loop
                    // cannot shift the indices being iterated.
                    ArrayList<HashMap<String, String>> stored = new ArrayList<>();
                    stored.addAll(Downloaded_Data.getArray(getActivity()));

                    for (int i = 0; i < stored.size(); i++) {
                        String path = P_Download.getFilePath(getActivity(), stored.get(i).get("URL"));
                        String tempPath = P_Download.getTempFilePath(getActivity(), stored.get(i).get("URL"));
                        File tempFile = new File(tempPath);
                        // Entries here are finished downloads, so any temp file left for their URL
                        // is leftover data and is deleted.
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }

                        File finalFile = new File(path);
                        // A record whose final file is gone, for example deleted outside the app,
                        // is dropped from the store.
                        if (!finalFile.exists()) {
                            Downloaded_Data.removeDownload(getActivity(), stored.get(i).get("URL"));
                        }
                    }

                } catch (Exception e) {
                    // An exception stops the remaining pruning, but the list below is still read
                    // and shown.
                    android.util.Log.e("DownloadsFragment", "Error in loadDownloadsList: " + e.getMessage());
                }


                // Read after pruning, so removed records never reach the screen.
                loaded.addAll(Downloaded_Data.getArray(getActivity()));
            }

            @Override
            public void onPostExecute() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        // The assignment happens on the UI thread, so getView never sees a
                        // half-built list.
                        downloadedArray = loaded;
                        downloaded_adapter = new Downloaded_Adapter();
                        listView.setAdapter(downloaded_adapter);
                        // Empty: the list is hidden, and the check below then shows the image.
                        // Non-empty: the list is shown and the image hidden.
                        if (downloadedArray.size() < 1) {
                            listView.setVisibility(View.GONE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            image_view_empty_list.setVisibility(View.GONE);
                        }
                        if (listView.getVisibility() == View.GONE){
                            listView.setVisibility(View.GONE);
                            image_view_empty_list.setVisibility(View.VISIBLE);
                        }

                    });
            }
        }.execute();

    }

    /**
     * An inner class that reads the enclosing fragment's downloadedArray at each call, so a
     * replaced array is seen even by an adapter that already exists.
     */
    public class Downloaded_Adapter extends BaseAdapter {

        private LayoutInflater inflater = null;

        public Downloaded_Adapter() {

            if (getActivity() != null) {
                // Without an activity the inflater stays null.
                inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

        }

        @Override
        public int getCount() {
            return downloadedArray.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row's map; the handlers look data up in
            // downloadedArray instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MyHolderView holder;
            // Recycles row views: the holder is created once per inflated row and reused through
            // the view tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_downloaded, null);
                holder = new MyHolderView(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MyHolderView) convertView.getTag();
            }

            // downloadedArray can be replaced between count and bind, so rows past its end keep
            // their old content.
            if (downloadedArray.size() > position) {
                HashMap<String, String> data = downloadedArray.get(position);

                // Spaces are encoded as %20 before Picasso loads the URL. With no image, the
                // placeholder is still loaded explicitly, so a recycled row does not keep the
                // previous row's picture.
                String imagePath = P_Download.isNull(data.get("ImageURL")).replaceAll(" ", "%20");
                if (!imagePath.equals("")) {
                    Picasso.get().load(imagePath)
                            .placeholder(R.drawable.ic_movie_temp)
                            .error(R.drawable.ic_movie_temp)
                            .into(holder.img);
                } else {
                    Picasso.get().load(R.drawable.ic_movie_temp)
                            .placeholder(R.drawable.ic_movie_temp)
                            .error(R.drawable.ic_movie_temp)
                            .into(holder.img);
                }
                holder.txtTitle.setText(P_Download.isNull(data.get("Title")));

                        }

            // The listener captures the position, not the data, so it uses whatever entry sits at
            // that index when tapped.
            holder.imgPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> data = downloadedArray.get(position);
                    String path = P_Download.getFilePath(getActivity(), data.get("URL"));
                    String title = P_Download.isNull(data.get("Title"));
                    File file = new File(path);
                    if (file.exists()) {
                        // The authority is the package name plus ".provider"; FileProvider throws
                        // if no provider with that authority is set up for this directory.
                        Uri videoURI = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", file);

                        Intent intent = new Intent(getContext(), PlayerActivity.class);
                        intent.putExtra("movie_name", title);
                        intent.putExtra("movie_type", "downloadmovie");
                        intent.putExtra("Screen", "downloadwatch");
                        intent.setData(videoURI);
                        intent.setAction(Intent.ACTION_VIEW);
                        
                        try {
                           
                            String movieId = data.get("movie_id");
                            String movieTitle = data.get("Title");
                            
                            // An episode's entry carries its episode id; a movie's has none.
                            String episodeId = data.get("episode_id");
                            
                         
                            HashMap<String, String> completedDownload = null;
                            // First match wins. Example: an entry titled "X" matches any completed
                            // download titled "X", whatever its id. Failing that, movie_id "12"
                            // with no episode_id matches only a completed download with id "12"
                            // and no episode_id.
                            for (HashMap<String, String> downloaded : DownloadDataManager.getCompletedDownloads(getActivity())) {
                                String downloadId = downloaded.get("id");
                                String downloadEpisodeId = downloaded.get("episode_id");
                                String downloadTitle = downloaded.get("title");
                                
                                // Match by title, or by ID together with the same (or no) episode id
                                if ((movieTitle != null && movieTitle.equals(downloadTitle)) || 
                                    (movieId != null && movieId.equals(downloadId) &&
                                     ((episodeId != null && episodeId.equals(downloadEpisodeId)) ||
                                      (episodeId == null && downloadEpisodeId == null)))) {
                                    completedDownload = downloaded;
                                    break;
                                }
                            }
                            
                            if (completedDownload != null) {
                                // A match overrides the movie_type and movie_name set above; type
                                // "1" takes episode_name, and any other type takes movie_name.
                                intent.putExtra("download_data", completedDownload);
                                intent.putExtra("is_downloaded", true);
                                intent.putExtra("SubDomain", "download");
                                intent.putExtra("movie_type", completedDownload.get("type"));
                                // A missing type throws here and lands in the catch, which marks
                                // is_downloaded false while keeping extras already added.
                                if (completedDownload.get("type").equals("1")) {
                                    intent.putExtra("movie_name", completedDownload.get("episode_name"));
                                } else {
                                    intent.putExtra("movie_name", completedDownload.get("movie_name"));
                                }

                                // Add all required parameters directly from download data
                                intent.putExtra("movie_id", completedDownload.get("id"));
                                intent.putExtra("movie_thumb_wifu_url", completedDownload.get("movie_thumbnail_image"));
                                intent.putExtra("movie_poster_wifu_url", completedDownload.get("movie_poster_image"));
                                intent.putExtra("episode_id", completedDownload.get("episode_id"));
                                intent.putExtra("episod_name", completedDownload.get("show_name"));
                            } else {

                                // Without a match the player gets only the title, the file URI and
                                // the fixed type and screen extras set above.
                                intent.putExtra("is_downloaded", false);
                            }

                        } catch (Exception e) {
                           
                            intent.putExtra("is_downloaded", false);
                        }
                        
                        
                        getActivity().startActivity(intent);

                    } else {
                        // The record remains when its file is missing; the next loadDownloadsList
                        // prunes it.
                        Toast.makeText(getActivity(), "File not found.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Order: store record, in-memory row, final and temp files, then the socket
                    // snapshot.
                    HashMap<String, String> data = downloadedArray.get(position);

                    Downloaded_Data.removeDownload(getActivity(), data.get("URL"));
                    // Removing by index shifts later rows up; notifyDataSetChanged rebinds them so
                    // their listeners capture the new positions.
                    downloadedArray.remove(position);

                    notifyDataSetChanged();
                    
                    String path = P_Download.getFilePath(getActivity(), data.get("URL"));
                    P_Download.deleteFile(path);
                    String tempPath = P_Download.getTempFilePath(getActivity(), data.get("URL"));
                    P_Download.deleteFile(tempPath);

                    try {
                        SocketManager socketManager = SocketManager.getInstance(getActivity());
                        if (socketManager != null) {
                            // The in-progress rows are read now, and the emit is deferred by
                            // runAfterConnect until the socket is connected.
                            ArrayList<HashMap<String, String>> downloadingRows = Downloading_Data.getArray(getActivity());
                            socketManager.runAfterConnect(() ->
                                socketManager.emitDownloadDataSnapshot(downloadingRows, null, 0));
                        }
                    } catch (Exception ex) {
                        android.util.Log.e("DownloadsFragment", "Socket emit error on delete: " + ex.getMessage());
                    }
                }
            });
            // Finished rows always show the play icon; the view has no pause state.
            holder.imgPlayPause.setImageResource(R.drawable.ic_play);

            return convertView;
        }

        /**
         * Caches the row's child views; size text and progress bar are hidden at creation because
         * finished rows never use them.
         */
        class MyHolderView {
            RelativeLayout layDownload;
            ImageView img, imgDelete, imgPlayPause;
            TextView txtTitle, tv_size;
            ProgressBar pb;

            MyHolderView(View v) {
                layDownload = v.findViewById(R.id.relative_layout_item_download);
                imgDelete = v.findViewById(R.id.image_view_item_download_delete);
                img = v.findViewById(R.id.image_view_item_download_image);
                imgPlayPause = v.findViewById(R.id.image_view_item_download_play);
                tv_size = v.findViewById(R.id.text_view_item_download_duration);
                txtTitle = v.findViewById(R.id.text_view_item_download_title);
                pb = v.findViewById(R.id.pb);

                tv_size.setVisibility(View.GONE);
                pb.setVisibility(View.GONE);
            }
        }
    }

    Downloaded_Adapter downloaded_adapter;

    /**
     * Listens for Wi-Fi state and network state changes.
     */
    private void initBroadcastReceiverNetworkStateChanged() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        broadcastReceiverNetworkState = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };
        // Registered on the activity rather than the fragment, and unregistered in onDestroyView.
        // onReceive does nothing with the events.
        requireActivity().registerReceiver(broadcastReceiverNetworkState, intentFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; requireActivity throws if the fragment has
        // already lost its activity.
        requireActivity().unregisterReceiver(broadcastReceiverNetworkState);
    }

    // ==================== LIFECYCLE MANAGEMENT ====================
    
    @Override
    public void onResume() {
        super.onResume();
        // Start periodic refresh
        if (periodicRefreshHandler != null && periodicRefreshRunnable != null) {
            // The first tick comes 3000 ms after resume, and each later tick is posted by the
            // runnable itself.
            periodicRefreshHandler.postDelayed(periodicRefreshRunnable, REFRESH_INTERVAL);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stop periodic refresh when fragment is not visible
        if (periodicRefreshHandler != null && periodicRefreshRunnable != null) {
            // Removing pending callbacks stops the self-reposting loop until the next onResume.
            periodicRefreshHandler.removeCallbacks(periodicRefreshRunnable);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Together with onCreateView and setUserVisibleHint, this can start more than one load.
        // Each load replaces the array and adapter entirely, so the last one to finish wins.
        loadDownloadsList();
    }

    @Override
    public void onDestroy() {
        // Stop periodic refresh when fragment is destroyed
        if (periodicRefreshHandler != null && periodicRefreshRunnable != null) {
            // Also cleared here, since a posted callback would otherwise hold the fragment after
            // destruction.
            periodicRefreshHandler.removeCallbacks(periodicRefreshRunnable);
        }
        super.onDestroy();
    }
}
