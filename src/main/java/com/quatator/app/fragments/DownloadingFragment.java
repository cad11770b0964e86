/*
 * Shows the app's in-progress downloads in a list, keeps that list in step with the stored
 * download records, and sends a snapshot of those records over a socket connection after each
 * change. Data flows one way into the view: Downloading_Data holds the records, loadDownloadsList
 * copies them into downloadingArray, and the inner adapter draws rows from that field. refresh
 * updates or removes a single row when one download reports progress or is deleted, and a
 * main-thread timer reloads the list only when sizes or progress differ. Row buttons pause, resume
 * or delete a download, write the change back to Downloading_Data, start or stop the foreground
 * download service and emit a fresh snapshot. The timer is started in onResume and removed in
 * onPause and onDestroy, while the network receiver is registered during onCreateView and
 * unregistered in onDestroyView.
 */
package com.quatator.app.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quatator.app.R;
import com.quatator.app.download.Download_Foregound_Service;
import com.quatator.app.download.Downloading_Data;
import com.quatator.app.download.P_Download;
import com.quatator.app.utils.SocketManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class DownloadingFragment extends Fragment {

    View view;
    ListView listView;
    /**
     * In-memory copy of the stored records that the adapter reads on every getCount and getView;
     * loadDownloadsList replaces the whole list object, while refresh and the row buttons edit
     * entries in place.
     */
    ArrayList<HashMap<String, String>> downloadingArray = new ArrayList<>();
    /**
     * Created on the first load that runs on the UI thread and reused after that, so later loads
     * only call notifyDataSetChanged.
     */
    Downloading_Adapter downloading_adapter;

    BroadcastReceiver broadcastReceiverNetworkState;

    SwipeRefreshLayout swipe_refresh_layout_downloads_fragment;
    ImageView image_view_empty_list;
    /**
     * Bound to the main looper, so the runnable may touch views directly; it reposts itself every
     * REFRESH_INTERVAL milliseconds until its callbacks are removed.
     */
    private Handler periodicRefreshHandler;
    private Runnable periodicRefreshRunnable;
    private static final int REFRESH_INTERVAL = 2000; // 2 seconds

    /**
     * Attaches an empty arguments bundle; the fragment reads nothing from its arguments.
     */
    public static DownloadingFragment newInstance() {
        DownloadingFragment fragment = new DownloadingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Order matters here: initView must find the views before initAction and loadDownloadsList
        // use them, and initPeriodicRefresh only builds the runnable, which onResume starts.
        view = inflater.inflate(R.layout.fragment_downloading, container, false);
        initView();
        initAction();
        loadDownloadsList();
        initBroadcastReceiverNetworkStateChanged();
        initPeriodicRefresh();


        return view;
    }

    private void initView() {
        listView = view.findViewById(R.id.listView);
        swipe_refresh_layout_downloads_fragment = view.findViewById(R.id.swipe_refresh_layout_downloads_fragment);
        image_view_empty_list = view.findViewById(R.id.image_view_empty_list);

    }


    private void initAction() {
        // The listener runs on the main thread, where runOnUiThread inside loadDownloadsList runs
        // at once, so the list is already reloaded when the spinner is cleared on the next line.
        swipe_refresh_layout_downloads_fragment.setOnRefreshListener(() -> {
            loadDownloadsList();
            swipe_refresh_layout_downloads_fragment.setRefreshing(false);
        });
    }

    /**
     * Builds the self-reposting poll that compares the stored records with the shown ones and
     * reloads only when they differ, so rows are not rebuilt every two seconds for nothing.
     */
    private void initPeriodicRefresh() {
        periodicRefreshHandler = new Handler(Looper.getMainLooper());
        periodicRefreshRunnable = new Runnable() {
            @Override
            public void run() {
                // The runnable can still fire after the fragment is detached, so the work is
                // skipped then, but the repost below still happens.
                if (getActivity() != null && isAdded()) {
                    ArrayList<HashMap<String, String>> freshArray = Downloading_Data.getArray(getActivity());
                    // Only a non-empty stored list is compared; an empty one leaves the shown rows
                    // as they are.
                    if (freshArray.size() > 0) {
                        boolean changed = false;
                        // A change is either a different count or a different DownloadedSize at
                        // the same index. For example, three stored records against three shown,
                        // where record 1 reads "2048" and the shown one "1024", sets changed at i
                        // = 1 and reloads.
                        if (freshArray.size() != downloadingArray.size()) {
                            changed = true;
                        } else {
                            for (int i = 0; i < freshArray.size(); i++) {
                                if (i < downloadingArray.size()) {
                                    String freshSize = freshArray.get(i).get("DownloadedSize");
                                    String oldSize = downloadingArray.get(i).get("DownloadedSize");
                                    if (!Objects.equals(freshSize, oldSize)) {
                                        changed = true;
                                        break;
                                    }
                                } else {
                                    changed = true;
                                    break;
                                }
                            }
                        }
                        if (changed) {
                            loadDownloadsList();
                        }
                    }
                }
                // Reposting from inside run keeps the loop going; onPause and onDestroy stop it by
                // removing this runnable from the handler.
                if (periodicRefreshHandler != null) {
                    periodicRefreshHandler.postDelayed(this, REFRESH_INTERVAL);
                }
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Updates the one row whose URL equals sURL from the stored record, then emits a snapshot that
     * carries sURL and per with it.
     */
    public void refresh(String sURL, int per) {
        if (getActivity() == null) {
            return;
        }
        HashMap<String, String> downloadObject = Downloading_Data.getMap(getActivity(), sURL);
        // An empty URL in the stored map is taken to mean the record is gone, so the matching row
        // is dropped instead of replaced.
        if (P_Download.isNull(downloadObject.get("URL")).equals("")) { // if download delete successfully
            for (int i = 0; i < downloadingArray.size(); i++) {
                if (P_Download.isNull(downloadingArray.get(i).get("URL")).equals(sURL)) {
                    downloadingArray.remove(i);
                    break;
                }
            }
        } else {
            // Replaces only an existing row with the same URL; a URL not yet shown is not added
            // here and appears only after the next full load.
            for (int i = 0; i < downloadingArray.size(); i++) {
                if (P_Download.isNull(downloadingArray.get(i).get("URL")).equals(sURL)) {
                    downloadingArray.set(i, downloadObject);
                    break;
                }
            }
        }
        // The list edits above run on the caller's thread, but the adapter must be notified on the
        // UI thread, which runOnUiThread arranges.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (downloading_adapter != null) {
                    downloading_adapter.notifyDataSetChanged();
                }
            });
        }
        // The snapshot is read now, before runAfterConnect, so the data sent is the state at this
        // call even if the emit waits for the connection.
        try {
            SocketManager manager = SocketManager.getInstance(getActivity());
            if (manager != null) {
                ArrayList<HashMap<String, String>> snapshot = Downloading_Data.getArray(getActivity());
                manager.runAfterConnect(() -> {
                    manager.emitDownloadDataSnapshot(snapshot, sURL, per);
                });
            }
        } catch (Exception e) {
            Log.e("DownloadingFragment", "Socket emit error on refresh: " + e.getMessage());
        }
    }

    /**
     * Reloads every stored record into a new list and, on the UI thread, rebinds or notifies the
     * adapter, emits a full snapshot with no URL and 0 percent, and switches between the list and
     * the empty-list image.
     */
    public void loadDownloadsList() {
        if (getActivity() == null) {
            return;
        }

        // A fresh list object is assigned, not the one returned by Downloading_Data, so later
        // in-place edits here do not change the list that call returned.
        downloadingArray = new ArrayList<>();
        downloadingArray.addAll(Downloading_Data.getArray(getActivity()));
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // The list view gets its adapter once; later loads only notify it, so the list
                // keeps its scroll position.
                if (listView.getAdapter() == null) {
                    downloading_adapter = new Downloading_Adapter();
                    listView.setAdapter(downloading_adapter);
                } else {
                    downloading_adapter.notifyDataSetChanged();
                }

                try {
                    SocketManager manager = SocketManager.getInstance(getActivity());
                    if (manager != null) {
                        ArrayList<HashMap<String, String>> snapshot = Downloading_Data.getArray(getActivity());
                        manager.runAfterConnect(() -> {
                            manager.emitDownloadDataSnapshot(snapshot, null, 0);
                        });
                    }
                } catch (Exception e) {
                    Log.e("DownloadingFragment", "Socket emit error on load: " + e.getMessage());
                }

                // With no rows the list is hidden and the check below shows the empty-list image;
                // with rows the list is shown and the image hidden.
                if (downloadingArray.size() < 1) {
                    listView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    image_view_empty_list.setVisibility(View.GONE);


                }

                if (listView.getVisibility() == View.GONE) {
                    listView.setVisibility(View.GONE);
                    image_view_empty_list.setVisibility(View.VISIBLE);
                }

            });
        }


    }


    /**
     * The receiver's onReceive does nothing, so network and Wi-Fi changes arrive but change no
     * state.
     */
    private void initBroadcastReceiverNetworkStateChanged() {
        IntentFilter filters = new IntentFilter();
        filters.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        broadcastReceiverNetworkState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        // This registration is paired with the unregister in onDestroyView.
        requireActivity().registerReceiver(broadcastReceiverNetworkState, filters);
    }


    /**
     * Starts the poll one interval after the fragment resumes; onPause removes it, so only one
     * chain of posts runs at a time.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (periodicRefreshHandler != null && periodicRefreshRunnable != null) {
            periodicRefreshHandler.postDelayed(periodicRefreshRunnable, REFRESH_INTERVAL);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        if (periodicRefreshHandler != null && periodicRefreshRunnable != null) {
            periodicRefreshHandler.removeCallbacks(periodicRefreshRunnable);
        }
    }

    /**
     * Removes the poll again in case it was posted after the last pause.
     */
    @Override
    public void onDestroy() {
        if (periodicRefreshHandler != null && periodicRefreshRunnable != null) {
            periodicRefreshHandler.removeCallbacks(periodicRefreshRunnable);
        }
        super.onDestroy();
    }

    /**
     * requireActivity throws if the fragment is no longer attached, so this unregister depends on
     * the activity still being present when the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requireActivity().unregisterReceiver(broadcastReceiverNetworkState);
    }

    /**
     * Reloads on every start, so records changed while the fragment was stopped are shown; on
     * first display this follows the load already done in onCreateView.
     */
    @Override
    public void onStart() {
        super.onStart();
        loadDownloadsList();
    }

    /**
     * Reads the fragment's downloadingArray field on each call, so after loadDownloadsList swaps
     * in a new list, notifyDataSetChanged is enough to show it.
     */
    public class Downloading_Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            return downloadingArray.size();
        }

        private LayoutInflater inflater = null;

        /**
         * Returns the position rather than the record; rows are read from downloadingArray
         * directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Needs an attached activity, since the inflater service is fetched from it.
         */
        public Downloading_Adapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View vi, ViewGroup parent) {

            // Standard view-holder reuse: a new row inflates the layout and stores its views in
            // the tag, and a recycled row takes them back from the tag.
            MyHolderView holder;
            if (vi == null) {
                vi = inflater.inflate(R.layout.item_downloaded, null);
                holder = new MyHolderView(vi);
                vi.setTag(holder);
            } else {
                holder = (MyHolderView) vi.getTag();
            }

            HashMap<String, String> item = new HashMap<>();

            // A position beyond the current list leaves the recycled row's old contents and
            // listeners as they were.
            if (downloadingArray.size() > position) {
                item = downloadingArray.get(position);
                // Spaces in the image URL are encoded, so "my poster.jpg" becomes
                // "my%20poster.jpg"; an empty URL loads the placeholder drawable instead.
                String imageUrl = P_Download.isNull(item.get("ImageURL")).replaceAll(" ", "%20");
                if (!imageUrl.equals("")) {
                    Picasso.get().load(imageUrl)
                            .placeholder(R.drawable.ic_movie_temp)
                            .error(R.drawable.ic_movie_temp).into(holder.img);
                } else {
                    Picasso.get().load(R.drawable.ic_movie_temp)
                            .placeholder(R.drawable.ic_movie_temp)
                            .error(R.drawable.ic_movie_temp).into(holder.img);
                }
                holder.txtTitle.setText(P_Download.isNull(item.get("Title")));
                // The progress bar takes int values, so progress is shown as downloaded size
                // against total size on the same scale, with no percentage step.
                int download = P_Download.getInteger(P_Download.isNull(item.get("DownloadedSize")));
                int original = P_Download.getInteger(P_Download.isNull(item.get("Size")));
                holder.pb.setMax(original);
                holder.pb.setProgress(download);

                // Calculate download size percentage
                long downloadedBytes = P_Download.getLong(P_Download.isNull(item.get("DownloadedSize")));
                long totalBytes = P_Download.getLong(P_Download.isNull(item.get("Size")));

                // The product is taken in long before dividing. For example, 52428800 downloaded
                // of 104857600 gives 5242880000 / 104857600 = 50, shown as "(50%)".
                if (totalBytes > 0) {
                    String isResumable = P_Download.isNull(item.get("IsResumable"));
                    int percentage = (int) ((downloadedBytes * 100) / totalBytes);
                    String sizeText = P_Download.formatFileSize(downloadedBytes) + "/" + P_Download.formatFileSize(totalBytes) + " (" + percentage + "%)";

                    if (!isResumable.equals("1")) {
                        // Html.fromHtml collapses plain spaces, so &nbsp; keeps the gap before the
                        // red label. Any IsResumable value other than "1" counts as not resumable.
                        sizeText += "&nbsp;&nbsp;&nbsp;<font color='red'>Not Resumable</font>";
                    }
                    holder.tv_size.setText(Html.fromHtml(sizeText));
                } else {
                    // If total size is unknown, show just the downloaded size
                    if (downloadedBytes > 0) {
                        // When the total size is still 0 but bytes have arrived, only the
                        // downloaded amount is shown before "/-"; with nothing downloaded the row
                        // reads "Waiting for download".
                        holder.tv_size.setText(P_Download.formatFileSize(downloadedBytes) + "/- File Size Calculating...");
                    } else {
                        holder.tv_size.setText("Waiting for download");
                    }
                }

                // The record is fetched again by position when the button is tapped, so the click
                // acts on whatever row is at that index at that time.
                holder.imgPlayPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> clickedItem = downloadingArray.get(position);
                        // Resuming clears the pause flag, starts the foreground service, redraws,
                        // stores the change and emits a snapshot that names this URL.
                        if (clickedItem.get("IsPause").equals("1")) {
                            clickedItem.put("IsPause", "0");
                            Download_Foregound_Service.start(getActivity());
                            downloadingArray.set(position, clickedItem);
                            notifyDataSetChanged();
                            Downloading_Data.updateDownload(getActivity(), clickedItem);

                            try {
                                SocketManager manager = SocketManager.getInstance(getActivity());
                                if (manager != null) {
                                    ArrayList<HashMap<String, String>> snapshot = Downloading_Data.getArray(getActivity());
                                    manager.runAfterConnect(() -> {
                                        manager.emitDownloadDataSnapshot(snapshot, clickedItem.get("URL"), 0);
                                    });
                                }
                            } catch (Exception e) {
                                Log.e("DownloadingFragment", "Socket emit error on resume: " + e.getMessage());
                            }

                        } else {
                            // A resumable download is paused at once; any other value of
                            // IsResumable goes through a confirmation dialog first.
                            if (P_Download.isNull(clickedItem.get("IsResumable")).equals("1")) {
                                clickedItem.put("IsPause", "1");
                                downloadingArray.set(position, clickedItem);
                                notifyDataSetChanged();
                                Downloading_Data.updateDownload(getActivity(), clickedItem);

                                try {
                                    SocketManager manager = SocketManager.getInstance(getActivity());
                                    if (manager != null) {
                                        ArrayList<HashMap<String, String>> snapshot = Downloading_Data.getArray(getActivity());
                                        manager.runAfterConnect(() -> {
                                            manager.emitDownloadDataSnapshot(snapshot, clickedItem.get("URL"), 0);
                                        });
                                    }
                                } catch (Exception e) {
                                    Log.e("DownloadingFragment", "Socket emit error on pause: " + e.getMessage());
                                }

                            } else {

                                // Confirmation dialog for pausing a download that cannot be
                                // resumed; only the yes button changes the record, while no and
                                // close just dismiss.
                                final Dialog dialog = new Dialog(getActivity());
                                View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_view, null, false);
                                ImageView btnClose = dialogView.findViewById(R.id.btnClose);
                                Button yes = dialogView.findViewById(R.id.yes);
                                Button no = dialogView.findViewById(R.id.no);

                                // requestWindowFeature has to come before setContentView below,
                                // which is why the content is set only at the end of this setup.
                                Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
                                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setCancelable(true);


                                // Confirming pauses the same way as the resumable branch, by
                                // setting IsPause to "1", storing it and emitting, then closes the
                                // dialog.
                                yes.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        clickedItem.put("IsPause", "1");
                                        downloadingArray.set(position, clickedItem);
                                        notifyDataSetChanged();
                                        Downloading_Data.updateDownload(getActivity(), clickedItem);

                                        try {
                                            SocketManager manager = SocketManager.getInstance(getActivity());
                                            if (manager != null) {
                                                ArrayList<HashMap<String, String>> snapshot = Downloading_Data.getArray(getActivity());
                                                manager.runAfterConnect(() -> {
                                                    manager.emitDownloadDataSnapshot(snapshot, clickedItem.get("URL"), 0);
                                                });
                                            }
                                        } catch (Exception e) {
                                            Log.e("DownloadingFragment", "Socket emit error on pause: " + e.getMessage());
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                no.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                btnClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.setContentView(dialogView);
                                dialog.show();
                            }
                        }
                    }
                });


                // Deletion removes the stored record first, so the snapshot read below no longer
                // contains it, then removes the row and deletes both the finished file path and
                // the temporary file path for that URL.
                holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> clickedItem = downloadingArray.get(position);
                        Downloading_Data.removeDownload(getActivity(), clickedItem.get("URL"));
                        downloadingArray.remove(position);
                        P_Download.deleteFile(P_Download.getFilePath(getActivity(), clickedItem.get("URL")));

                        P_Download.deleteFile(P_Download.getTempFilePath(getActivity(), clickedItem.get("URL")));

                        try {
                            SocketManager manager = SocketManager.getInstance(getActivity());
                            if (manager != null) {
                                ArrayList<HashMap<String, String>> snapshot = Downloading_Data.getArray(getActivity());
                                manager.runAfterConnect(() -> {
                                    manager.emitDownloadDataSnapshot(snapshot, null, 0);
                                });
                            }
                        } catch (Exception e) {
                            Log.e("DownloadingFragment", "Socket emit error on delete: " + e.getMessage());
                        }

                        notifyDataSetChanged();
                        // With no rows left the foreground download service is stopped.
                        if (downloadingArray.isEmpty()) {
                            Download_Foregound_Service.stopForegroundService(getActivity());
                        }
                    }
                });

                // The icon shows the action the button will take: play while paused, pause while
                // running.
                if (P_Download.isNull(item.get("IsPause")).equals("1")) {
                    holder.imgPlayPause.setImageResource(R.drawable.ic_play);
                } else {
                    holder.imgPlayPause.setImageResource(R.drawable.ic_media_pause);
                }
            }

            return vi;
        }

        /**
         * Holds the row's views found once per inflated layout, so rebinding a recycled row needs
         * no further lookups.
         */
        class MyHolderView {
            RelativeLayout layDownload;
            ImageView imgDelete;
            ImageView img;
            ImageView imgPlayPause;
            TextView tv_size;
            TextView txtTitle;
            ProgressBar pb;

            MyHolderView(View vi) {
                layDownload = vi.findViewById(R.id.relative_layout_item_download);
                imgDelete = vi.findViewById(R.id.image_view_item_download_delete);
                img = vi.findViewById(R.id.image_view_item_download_image);
                imgPlayPause = vi.findViewById(R.id.image_view_item_download_play);
                tv_size = vi.findViewById(R.id.text_view_item_download_duration);
                txtTitle = vi.findViewById(R.id.text_view_item_download_title);
                pb = vi.findViewById(R.id.pb);
            }
        }
    }
}
