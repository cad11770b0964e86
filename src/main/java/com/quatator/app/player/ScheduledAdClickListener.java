/*
 * Click handler that keeps the creative, slot and playback position an ad was shown with, and
 * forwards them with the clicked view to PlayerActivity's onScheduledAdClick.
 */
package com.quatator.app.player;

import android.view.View;

public final class ScheduledAdClickListener implements View.OnClickListener {
    public final PlayerActivity activity;
    public final AdScheduleManager.AdCreative creative;
    public final String slot;
    public final long positionMs;

    public ScheduledAdClickListener(PlayerActivity activity, AdScheduleManager.AdCreative creative, String slot, long positionMs) {
        this.activity = activity;
        this.creative = creative;
        this.slot = slot;
        this.positionMs = positionMs;
    }

    @Override
    public final void onClick(View v) {
        activity.onScheduledAdClick(creative, slot, positionMs, v);
    }
}
