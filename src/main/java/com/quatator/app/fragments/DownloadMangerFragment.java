/*
 * Hosts a two-tab pager, "Downloading" and "Downloaded", and keeps both it and a socket peer
 * informed of download progress. When the view is created, it reads the stored download list and
 * emits it as a snapshot once the socket connects. While the fragment is resumed, a receiver for
 * "com.download.listener" broadcasts takes a URL and a percent, passes them to the child fragment
 * of the visible tab and emits a fresh snapshot tagged with that URL and percent. The receiver is
 * created and registered in onResume and unregistered in onPause, so no progress reaches this UI
 * while the fragment is paused.
 */
package com.quatator.app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quatator.app.R;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.adapter.DownloadManagerAdapter;
import com.quatator.app.download.Downloading_Data;
import com.quatator.app.utils.SocketManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadMangerFragment extends Fragment {

    View view;

    private MainActivity mainActivity;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    public DownloadManagerAdapter downloadManagerAdapter;

    private BroadcastReceiver broadcastReceiver;

    boolean isFirstTime = true;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast is unchecked, so the host must be a MainActivity or attaching throws
        // ClassCastException.
        mainActivity=(MainActivity)context;
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view= inflater.inflate(R.layout.fragment_download_manger,
                container, false);

        initView();
        initData();
        return view;
    }


    protected void initView() {
        tabLayout=view.findViewById(R.id.tl);
        viewPager = view.findViewById(R.id.vp);
    }
    protected void initData() {

        isFirstTime = true;

        // Uses the child fragment manager because the tab pages are nested inside this fragment.
        downloadManagerAdapter = new DownloadManagerAdapter(getChildFragmentManager(),getContext());
        List<String> data = new ArrayList<>();
        // This order fixes the page indices, 0 for Downloading and 1 for Downloaded, which refresh
        // and loadAgain rely on.
        data.add("Downloading");
        data.add("Downloaded");
        downloadManagerAdapter.setData(data);
        viewPager.setAdapter(downloadManagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(downloadManagerAdapter);



        try {

            SocketManager socketManager = SocketManager.getInstance(getContext());
            ArrayList<HashMap<String, String>> downloadsArray;
            // The list is read here, before the connect callback, so the snapshot reflects the
            // stored data at the time the view was created; null and 0 are passed in place of a
            // specific download's URL and percent.
            downloadsArray = Downloading_Data.getArray(getContext());

            if (socketManager != null) {
                socketManager.runAfterConnect(() -> {
                    socketManager.emitDownloadDataSnapshot(downloadsArray, null, 0);
                });
            }
        }catch (Exception e){

        }



    }



    /**
     * Progress goes to the Downloading page only while it is current. The Downloaded page reloads
     * only while it is current and per is at least 99, so per 50 on the Downloaded tab does
     * nothing. The size checks keep get(i) within Fragment_Array, and a failed cast is caught and
     * printed.
     */
    public void refresh(String sURL,int per){

        if(downloadManagerAdapter!=null){


            if(viewPager.getCurrentItem()==0 && downloadManagerAdapter.Fragment_Array.size()>=1){

                try {
                    DownloadingFragment downloadingFragment = (DownloadingFragment) downloadManagerAdapter.Fragment_Array.get(0);
                    downloadingFragment.refresh(sURL,per);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }else if(viewPager.getCurrentItem()==1 && per>=99 && downloadManagerAdapter.Fragment_Array.size()>=2){

                try {
                    DownloadsFragment downloadsFragment = (DownloadsFragment) downloadManagerAdapter.Fragment_Array.get(1);
                    downloadsFragment.refresh();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }


        }



    }

    private void initBroadcastReceiver() {
        // A new receiver object is built on each onResume, so onPause unregisters the one that was
        // registered most recently.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Prepending "" turns a missing URL extra into the text "null" instead of a null
                // reference, so Downloading_Data.getMap, which calls equals on it, never receives
                // null.
                String sURL = ""+intent.getStringExtra("URL");
                // A missing percent extra reads as 0.
                int per = intent.getIntExtra("PER",0);

                if(getActivity()!=null){
                    getActivity().runOnUiThread(() -> refresh(sURL,per));
                }


                try {
                    SocketManager socketManager = SocketManager.getInstance(getContext());

                    // getMap returns an empty map rather than null when no entry matches, so the
                    // snapshot below is emitted for any URL that is broadcast.
                    HashMap<String, String> downloadEntry = Downloading_Data.getMap(getContext(), sURL);
                    if(downloadEntry!=null){
                        if (socketManager != null) {
                            // The list is read at receive time and captured before
                            // runAfterConnect, so a delayed connect still sends the state as it
                            // was when this broadcast arrived.
                            ArrayList<HashMap<String, String>> downloadsArray = Downloading_Data.getArray(getContext());

                            socketManager.runAfterConnect(() -> {
                                socketManager.emitDownloadDataSnapshot(downloadsArray, sURL, per);
                            });

                        }
                    }

                }catch (Exception e){

                }



            }
        };

    }


    /**
     * Unlike refresh, there is no size check or catch here, so Fragment_Array must already hold
     * the page for the current index or get throws.
     */
    public void loadAgain(){

        if(downloadManagerAdapter!=null){
            if(viewPager.getCurrentItem()==0){
                DownloadingFragment downloadingFragment = (DownloadingFragment) downloadManagerAdapter.Fragment_Array.get(0);
                downloadingFragment.loadDownloadsList();
            }else if(viewPager.getCurrentItem()==1){
                DownloadsFragment downloadsFragment = (DownloadsFragment) downloadManagerAdapter.Fragment_Array.get(1);
                downloadsFragment.loadDownloadsList();
            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        initBroadcastReceiver();

        // Only intents with this action reach the receiver, which reads their "URL" and "PER"
        // extras.
        IntentFilter intentFilter = new IntentFilter("com.download.listener");
        try {
            // Both branches pass RECEIVER_NOT_EXPORTED, because the flags overload exists only
            // from API 26; if that registration throws, the catch retries without flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(broadcastReceiver, intentFilter);
            }
        } catch (Exception e) {
            try {
                getContext().registerReceiver(broadcastReceiver, intentFilter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so broadcasts stop while the fragment is
        // paused.
        try {
            if(broadcastReceiver!=null){
                getContext().unregisterReceiver(broadcastReceiver);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // onPause has normally unregistered this receiver already, so this second call throws
            // IllegalArgumentException, which is caught and printed.
            if(broadcastReceiver!=null)getContext().unregisterReceiver(broadcastReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
