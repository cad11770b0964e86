/*
 * Base pager adapter that turns a list of items into pages: subclasses create each page from
 * getData(position) and the shared context, and setData swaps the whole list and tells the pager
 * to rebuild.
 */
package com.quatator.app.adapter;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A FragmentPagerAdapter with one data item per page (the page count is the data size); the
 * subclass makes the pages. Pages get setUserVisibleHint calls, which some of them reload on.
 */
public abstract class CustomFragmentPagerAdapter<T> extends FragmentPagerAdapter {

    protected final Context context;
    private List<T> data = new ArrayList<>();

    @SuppressWarnings("deprecation")
    public CustomFragmentPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    public void setData(List<T> data) {
        // A null list becomes an empty one, so getCount returns 0 and getData never dereferences
        // null. The given list is kept as it is, not copied.
        this.data = data != null ? data : new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * position must be below getCount(); the pager only asks for positions in that range.
     */
    public T getData(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        return data.size();
    }
}
