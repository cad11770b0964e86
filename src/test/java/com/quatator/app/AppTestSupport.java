/*
 * Robolectric test helpers. waitFor polls a condition while draining the main looper. advance
 * moves the looper's fake clock so delayed posts run. settle and play mix real and fake time so
 * work on other threads can post back. resetSocketManager clears SocketManager's static instance
 * by reflection so that each test builds a new one.
 */
package com.quatator.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.exoplayer2.Player;
import com.quatator.app.utils.SocketManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers for tests: waiting on the main looper, and a fresh socket singleton per test. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each pass runs queued main-looper tasks, then sleeps 20 ms of real time. An interrupt
        // restores the flag and returns without failing.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A final idle runs whatever is still queued once the condition holds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock (postDelayed waits). */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Once the player plays, runs the clock on a second at a time, with real time for its playback thread to follow. */
    public static void play(Player player, long ms) {
        waitFor("playback", 10000, player::isPlaying);
        // For example, ms = 2500 gives steps at t = 0, 1000 and 2000, so the clock moves 3000 ms.
        for (long t = 0; t < ms; t += 1000) {
            advance(1000);
            settle(15);
        }
    }

    /** Runs the main looper for ms of real time, for work in flight on other threads to land. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The timeout is ms plus 2000, so the wait cannot time out before end has passed.
        waitFor("work in flight", ms + 2000, () -> System.currentTimeMillis() > end);
    }

    /** Each test runs on a new Application: drop the socket singleton of the previous one. */
    public static void resetSocketManager() {
        try {
            Field field = SocketManager.class.getDeclaredField("instance");
            field.setAccessible(true);
            SocketManager old = (SocketManager) field.get(null);
            // The old socket's listeners are removed and it is disconnected, so it cannot deliver
            // events into the next test.
            if (old != null) {
                Field socket = SocketManager.class.getDeclaredField("mSocket");
                socket.setAccessible(true);
                Object s = socket.get(old);
                if (s != null) {
                    ((io.socket.client.Socket) s).off();
                    ((io.socket.client.Socket) s).disconnect();
                }
            }
            // This runs even when no instance exists.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
