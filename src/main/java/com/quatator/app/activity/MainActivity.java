/*
 * Hosts the main screen: a toolbar menu of three screens and seven tabs whose fragments are
 * created only when first selected. addTab appends a factory and a null slot to two parallel lists
 * indexed by tab position, then adds the tab unselected. The tab listener and the end of onCreate
 * both go through showTab, which hides every fragment already created and then either creates and
 * adds the chosen one or shows it again. Created fragments stay in the container, so each tab
 * keeps its state across switches. Before any of this, a non-empty download queue enqueues a
 * one-time worker.
 */
package com.quatator.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;
import com.quatator.app.R;
import com.quatator.app.download.Downloading_Data;
import com.quatator.app.download.MyOneTimeWorker;
import com.quatator.app.fragments.CategoryFragment;
import com.quatator.app.fragments.DownloadMangerFragment;
import com.quatator.app.fragments.HomePageFragment;
import com.quatator.app.fragments.MovieFragment;
import com.quatator.app.fragments.MyListFragment;
import com.quatator.app.fragments.SearchFragment;
import com.quatator.app.fragments.SeasonFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** The host of the app's tabs: each tab's fragment is added on first selection, then shown or hidden. */
public class MainActivity extends AppCompatActivity {

    /**
     * Parallel to tabFragments: index i holds the factory of tab i, and both lists grow only in
     * addTab, so their indexes always match the tab positions.
     */
    private final List<Supplier<Fragment>> tabFactories = new ArrayList<>();
    /**
     * A slot stays null until its tab is first shown; after that the same fragment instance is
     * shown and hidden again, never created twice.
     */
    private final List<Fragment> tabFragments = new ArrayList<>();
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Queued downloads go on after the process was gone: the worker starts the download service.
        if (!Downloading_Data.getArray(this).isEmpty()) {
            WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(MyOneTimeWorker.class));
        }
        // Each menu item holds the intent of its screen; when the item is chosen and no listener
        // takes the click, the menu starts that intent.
        Menu menu = ((Toolbar) findViewById(R.id.main_toolbar)).getMenu();
        menu.add(R.string.main_profile).setIntent(new Intent(this, ProfileActivity.class));
        menu.add(R.string.main_subscription).setIntent(new Intent(this, SubscriptionActivity.class));
        // The suggestion screen gets its title as the extra "t".
        menu.add(R.string.main_suggestion).setIntent(new Intent(this, SuggestionActivity.class)
                .putExtra("t", getString(R.string.main_suggestion)));
        // tabLayout must be assigned before the addTab calls below, which add their tabs to it.
        tabLayout = findViewById(R.id.main_tabs);
        // Only selection matters; reselecting the current tab leaves its fragment as it is.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        addTab(R.string.tab_home, HomePageFragment::new);
        addTab(R.string.tab_categories, CategoryFragment::new);
        addTab(R.string.tab_movies, MovieFragment::new);
        addTab(R.string.tab_series, SeasonFragment::new);
        addTab(R.string.tab_search, SearchFragment::new);
        addTab(R.string.tab_my_list, MyListFragment::new);
        addTab(R.string.nav_downloads, DownloadMangerFragment::new);
        // Tab 0 is shown here directly, because the tabs were added without selecting them.
        showTab(0);
    }

    private void addTab(int title, Supplier<Fragment> factory) {
        tabFactories.add(factory);
        tabFragments.add(null);
        // Passing false keeps the add from selecting the tab, so no fragment is created while the
        // tabs are being built.
        tabLayout.addTab(tabLayout.newTab().setText(title), false);
    }

    /**
     * Does all the switching in one transaction. Example: with tab 0 created, showTab(2) hides
     * fragment 0, creates MovieFragment, stores it in slot 2 and adds it to main_container, all in
     * one commit.
     */
    private void showTab(int position) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : tabFragments) {
            if (fragment != null) {
                transaction.hide(fragment);
            }
        }
        // position must be within the tabs added so far, or get throws.
        Fragment fragment = tabFragments.get(position);
        if (fragment == null) {
            fragment = tabFactories.get(position).get();
            tabFragments.set(position, fragment);
            // The fragment is added rather than replaced, so earlier tabs stay attached and are
            // only hidden.
            transaction.add(R.id.main_container, fragment);
        } else {
            transaction.show(fragment);
        }
        transaction.commit();
    }
}
