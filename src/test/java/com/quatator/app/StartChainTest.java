/*
 * Drives the app's launch chain under Robolectric and checks which screen each step opens. The
 * splash screen's delayed start is run by advancing the main looper's simulated clock. The
 * first-run test follows splash to intro to main. The returning-user test seeds the "first"
 * preference, so the splash goes straight to main. The crash test calls the default
 * uncaught-exception handler directly, then follows the report it writes into the crash screen.
 */
package com.quatator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;


import com.quatator.app.activity.CrashReportActivity;
import com.quatator.app.activity.IntroActivity;
import com.quatator.app.activity.MainActivity;
import com.quatator.app.activity.SplashActivity;
import com.quatator.app.utils.PrefManager;

import java.io.File;
import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    @org.junit.Before
    public void setUp() {
        // Runs before every test, ahead of any activity being built, so no test inherits socket
        // state a previous one left.
        AppTestSupport.resetSocketManager();
    }

    /**
     * Builds the splash through create, start and resume, then idles the main looper for 3600 ms
     * of simulated time so tasks posted with up to that delay run. It returns the first activity
     * the splash started, or null if it started none.
     */
    private Intent splashThenNext() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsIntroThenMain() {
        Intent next = splashThenNext();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());

        // Intro is built from the splash's own intent, so it sees exactly the extras the splash
        // sent.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        intro.findViewById(R.id.intro_start).performClick();
        Intent main = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The test requires intro to finish itself when it starts main.
        assertTrue(intro.isFinishing());
        // Only checks that main can be created, started and resumed from that intent without
        // throwing.
        Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    @Test
    public void returningUserGoesStraightToMain() {
        // Seeding this preference is what makes the user a returning one: with it set, the splash
        // must skip intro.
        new PrefManager(RuntimeEnvironment.getApplication()).setString("first", "true");
        Intent next = splashThenNext();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionWritesTheReportAndShowsIt() {
        // The cast fails unless the Robolectric application is the app's SpecialEffect class; the
        // crash screen's intent is later read from this application's shadow.
        SpecialEffect app = (SpecialEffect) RuntimeEnvironment.getApplication();
        // Saved so the finally block can restore it; a refusing manager left installed would block
        // exits for every later test in the same JVM.
        SecurityManager previous = System.getSecurityManager();
        // The handler ends the process with System.exit: refuse the exit to keep the test's JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // An empty override grants every other permission, so only exit is refused and the
            // handler's file write and activity start still run.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        } catch (SecurityException expected) {
            // The message carries the status given to exit, so this checks that the handler exits
            // with 1.
            assertEquals("exit 1", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The handler starts the screen from the application, so its intent is queued on the
        // application's shadow, not on an activity.
        Intent crash = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashReportActivity.class.getName(), crash.getComponent().getClassName());
        // The report's location reaches the crash screen only through this extra.
        String path = crash.getStringExtra("crash_file_path");
        // Both the name and the file's existence are checked, so the report must be on disk before
        // the screen is started.
        assertTrue(new File(path).getName().equals("crash_report.txt") && new File(path).exists());

        CrashReportActivity screen = Robolectric.buildActivity(CrashReportActivity.class, crash).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.crash_text)).getText().toString();
        assertTrue(shown.startsWith("App Crash Report"));
        assertTrue(shown.contains("java.lang.IllegalStateException: boom"));
    }
}
