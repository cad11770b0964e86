/*
 * Tests the subscription screen against the stub. It loads the three plans, shows and stores the
 * unpaid state, and sends a purchase out to the payment page. After a pause and resume it reloads
 * the user and shows the plan that was marked paid. Without a token, the plans still load, and the
 * status reads not authenticated.
 */
package com.quatator.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quatator.app.AppTestSupport;
import com.quatator.app.R;
import com.quatator.app.activity.SubscriptionActivity;
import com.quatator.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends AccountTestBase {

    /** The list once it has its three plans and a frame has laid out the first cards. */
    private static void waitForPlans(RecyclerView plans) {
        // Each poll advances the clock 16 ms so pending layout can run. Items and laid-out
        // children are both required, because the test reads views from the cards.
        AppTestSupport.waitFor("the plans", 10_000, () -> {
            AppTestSupport.advance(16);
            return plans.getAdapter().getItemCount() == 3 && plans.getChildCount() > 0;
        });
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void plansOnSaleTheUnpaidStateAndARefreshOnResume() {
        StubServer.Account account = loggedIn("Asha");
        // The controller is kept so that pause and resume can later be driven on this same
        // activity.
        ActivityController<SubscriptionActivity> controller = Robolectric.buildActivity(SubscriptionActivity.class).setup();
        SubscriptionActivity subscription = controller.get();
        RecyclerView plans = subscription.findViewById(R.id.recycler_view);
        TextView status = subscription.findViewById(R.id.no_plan);
        waitForPlans(plans);
        AppTestSupport.waitFor("the plan state", 10_000, () -> status.getText().toString().equals("Subscription Expired"));

        // The first child is the first card laid out, the monthly plan.
        View monthly = plans.getChildAt(0);
        assertEquals("Monthly", text(monthly, R.id.text_view_plan_title));
        // 199 is the price, and 249, in the discount field, is shown beside it.
        assertEquals("\u20b9199", text(monthly, R.id.text_view_plan_price));
        assertEquals("\u20b9249", text(monthly, R.id.text_view_plan_discount));
        assertEquals("30 Days", text(monthly, R.id.text_view_plan_days));
        // No running plan is shown for an unpaid user.
        assertEquals(View.GONE, subscription.findViewById(R.id.running_plan_title).getVisibility());
        // The user's refresh is a separate request: wait for it to store the state.
        AppTestSupport.waitFor("the stored state", 10_000, () -> prefs.getString("subscription_status").equals("false"));

        // Buying leaves the app for the payment page; the user stays unpaid.
        monthly.findViewById(R.id.buynowlayout).performClick();
        // Read at once, since the tap starts the activity on the main thread.
        Intent pay = shadowOf(subscription).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // A view intent to the payment address means payment happens outside the app.
        assertEquals("https://payment.example/", pay.getDataString());
        // The tap alone subscribes nobody on the stub.
        assertFalse(stub.user(account.id()).isSubscribed());

        // Paid meanwhile (only a test can do that on the stub): coming back shows the plan.
        stub.markSubscribed(account.id());
        // Pausing and resuming stands for coming back from the payment page; the resume must fetch
        // the user again.
        controller.pause().resume();
        TextView title = subscription.findViewById(R.id.running_plan_title);
        AppTestSupport.waitFor("the running plan", 10_000, () -> title.getText().toString().equals("Monthly")
                && title.getVisibility() == View.VISIBLE);
        // The running plan's price is read from the whole window, not from a card.
        assertEquals("\u20b9199", text(subscription.getWindow().getDecorView(), R.id.running_plan_price));
        // The expired message is hidden once a plan is running.
        assertEquals(View.GONE, status.getVisibility());
        AppTestSupport.waitFor("the stored paid state", 10_000, () -> prefs.getString("subscription_status").equals("true"));
    }

    @Test
    public void withoutATokenThePlansStillLoad() {
        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        RecyclerView plans = subscription.findViewById(R.id.recycler_view);
        waitForPlans(plans);
        // With no session stored, the status reports that instead of a plan state.
        assertEquals("User not authenticated", text(subscription.getWindow().getDecorView(), R.id.no_plan));
    }
}
