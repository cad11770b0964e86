/*
 * Checks that the main screen's toolbar menu holds exactly three items, and that performing each
 * one in turn starts profile, subscription and suggestion. The suggestion intent also carries its
 * title in the "t" extra.
 */
package com.quatator.app.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.quatator.app.R;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.activity.ProfileActivity;
import com.quatator.app.activity.SubscriptionActivity;
import com.quatator.app.activity.SuggestionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainEntriesTest extends AccountTestBase {

    @Test
    public void theToolbarOpensProfileSubscriptionAndSuggestion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
        Class<?>[] screens = {ProfileActivity.class, SubscriptionActivity.class, SuggestionActivity.class};
        // The size check ties the menu's order to the screens array, so an added item fails here
        // first.
        assertEquals(screens.length, menu.size());
        // performItemAction runs an item's action as a tap would; the cast relies on the toolbar
        // menu being appcompat's MenuBuilder.
        for (int i = 0; i < screens.length; i++) {
            ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 2) {
                // SuggestionTest builds its screen with this same extra and finds it shown as the
                // title.
                assertEquals("Suggestion", next.getStringExtra("t"));
            }
        }
    }
}
