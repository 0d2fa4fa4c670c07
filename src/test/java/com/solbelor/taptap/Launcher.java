/*
 * Runs one Robolectric test from a plain main method so the app can be driven from standard input.
 * The test resolves the app's launcher activity and builds it, then handles one input line at a
 * time: "tap" clicks a view found by its id name, and "wait" advances the main looper's clock.
 * When a click starts another activity, that activity is built and becomes the front one. After
 * each line it prints the front activity's name and its visible views that have ids.
 */
package com.solbelor.taptap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does a phone's part under Robolectric: opens the app from its launcher entry, then reads "tap ID"
 * and "wait MS" lines from standard input and prints what the front screen shows after each.
 */
public class Launcher {

    public static void main(String[] args) {
        // Set before runClasses so the property is in place when the Robolectric runner starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Phone.class);
        // Failures go to standard error so standard output carries only screen dumps; the exit
        // status is 0 only when the test passed.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        @Test
        public void run() throws Exception {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Resolving through the package manager gives the launcher activity's class name,
            // which makes the intent explicit; open needs this because it reads getComponent.
            main.setClassName(main.getPackage(), RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(main, 0).activityInfo.name);
            Activity front = open(main);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            // Starting from an empty line prints the opening screen before any input is read: ""
            // splits to [""], which matches neither command. The loop ends when readLine returns
            // null at end of input.
            for (String line = ""; line != null; line = in.readLine()) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("tap")) {
                    front.findViewById(front.getResources().getIdentifier(words[1], "id", main.getPackage()))
                            .performClick();
                    Intent started = shadowOf(front).getNextStartedActivity();
                    // A click that starts nothing leaves the same activity in front.
                    front = started == null ? front : open(started);
                } else if (words[0].equals("wait")) {
                    // For example, "wait 850" runs every main-thread task that falls due within
                    // the next 850 simulated ms.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                }
                System.out.println("[" + front.getClass().getSimpleName() + "]");
                show(front.findViewById(android.R.id.content));
                System.out.println();
            }
        }
    }

    /**
     * The intent must name a component; setup takes the activity through creation to a resumed,
     * visible state.
     */
    static Activity open(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    /** Prints each shown view that has an id, with its text or its image's name. */
    static void show(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            String shows = "";
            if (view instanceof TextView) {
                shows = " " + ((TextView) view).getText();
            } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                shows = " " + view.getResources().getResourceEntryName(image);
            }
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + shows);
        }
        // The instanceof test sits in the loop condition, so a plain view recurses zero times.
        // Children are visited depth-first in index order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            show(((ViewGroup) view).getChildAt(i));
        }
    }
}
