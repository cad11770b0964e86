/*
 * Supplies the pages of a download pager: position 0 is a DownloadingFragment and any other
 * position a DownloadsFragment, with page titles taken from the base adapter's data for that
 * position.
 */
package com.quatator.app.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quatator.app.fragments.DownloadingFragment;
import com.quatator.app.fragments.DownloadsFragment;

import java.util.ArrayList;

public class DownloadManagerAdapter extends CustomFragmentPagerAdapter<String> {
    /**
     * Keeps the fragment most recently built for each page; every getItem call builds a fresh
     * instance and overwrites the stored one.
     */
    public ArrayList<Fragment> Fragment_Array = new ArrayList<Fragment>();

    public DownloadManagerAdapter(FragmentManager fm, Context context) {
        super(fm, context);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            if (Fragment_Array.size() > 0)
                Fragment_Array.set(0, new DownloadingFragment());
            else
                Fragment_Array.add(new DownloadingFragment());
            return Fragment_Array.get(0);
        } else {
            if (Fragment_Array.size() > 1)
                Fragment_Array.set(1, new DownloadsFragment());
            else
                Fragment_Array.add(new DownloadsFragment());
            return Fragment_Array.get(1);

        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The title is whatever getData returns for this position.
        return getData(position);
    }
}
