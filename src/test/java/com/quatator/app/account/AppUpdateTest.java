/*
 * Checks the update screen against the stub. With the server down, it shows a fallback with no
 * update button, and a retry only shows a toast. Once the server is back, a retry opens main in a
 * cleared task and closes the update screen. With the server up, it shows the stub's update, and
 * the button opens the download link.
 */
package com.quatator.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quatator.app.AppTestSupport;
import com.quatator.app.R;
import com.quatator.app.activity.AppUpdteActivity;
import com.quatator.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends AccountTestBase {

    @Test
    public void anUnreachableServerThenRetryBackToMain() {
        // Set before the screen is built, so its very first request already fails.
        stub.setDown(true);
        AppUpdteActivity update = Robolectric.buildActivity(AppUpdteActivity.class).setup().get();
        TextView title = update.findViewById(R.id.update_title);
        // The request answers off the main thread, so the title is polled instead of read once.
        AppTestSupport.waitFor("the fallback", 10_000, () -> title.getText().toString().equals("Server unavailable"));
        assertEquals(View.GONE, update.findViewById(R.id.update_button).getVisibility());

        // The first retry happens while the stub is still down.
        update.findViewById(R.id.retry_button).performClick();
        // A retry that fails again must only show a toast and stay on this screen.
        AppTestSupport.waitFor("a second refusal", 10_000,
                () -> "The server is still not answering".equals(ShadowToast.getTextOfLatestToast()));

        stub.setDown(false);
        update.findViewById(R.id.retry_button).performClick();
        Intent main = waitStarted(update, MainActivity.class);
        // The clear-task flag makes main replace the whole task, and the update screen also
        // finishes itself.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(update.isFinishing());
    }

    @Test
    public void theServersUpdateIsShown() {
        AppUpdteActivity update = Robolectric.buildActivity(AppUpdteActivity.class).setup().get();
        TextView version = update.findViewById(R.id.update_version);
        // The field stays empty until the stub's answer lands, so any text marks the load.
        AppTestSupport.waitFor("the update", 10_000, () -> version.getText().length() > 0);
        // Shows the server's version next to the installed one, 1.2.27, the same value
        // RegisterTest sees sent as cVersion.
        assertEquals("Version 1.2.28 (installed: 1.2.27)", version.getText().toString());
        assertEquals("Update available", ((TextView) update.findViewById(R.id.update_title)).getText().toString());
        assertEquals("Faster start-up and bug fixes.",
                ((TextView) update.findViewById(R.id.update_description)).getText().toString());
        View button = update.findViewById(R.id.update_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent open = org.robolectric.Shadows.shadowOf(update).getNextStartedActivity();
        // Only the end of the link is checked, so the test does not depend on the host it starts
        // with.
        assertTrue(open.getDataString().endsWith("media/app-release.apk"));
    }
}
