/*
 * Tests a tapping game under Robolectric across its start screen, which shows the best score
 * stored in shared preferences, and its playing screen, where tapping a shape counts a number
 * down. Helpers read views, tap, and advance the main looper's simulated clock, so timed steps run
 * without real waiting: an 850 ms delay after a round is cleared and a 3500 ms round timer. Each
 * test that plays assigns game before calling the helpers that read it. Sounds are checked through
 * the shadow of the activity's sp field, and screen changes through the intents each activity
 * started.
 */
package com.solbelor.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TapTapTest {

    /**
     * Read by image, shown, tap and clearFirstRound, so it must be set before any of them runs.
     */
    private PlayingActivity game;

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int image() {
        // The result is the drawable's source resource id, which the tests compare against
        // R.drawable ids.
        return shadowOf(((ImageView) game.findViewById(R.id.shapeTapButton)).getDrawable()).getCreatedFromResId();
    }

    private boolean shown(int id) {
        return game.findViewById(id).isShown();
    }

    private void tap(int times) {
        for (int i = 0; i < times; i++) {
            game.findViewById(R.id.shapeTapButton).performClick();
        }
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static SharedPreferences prefs() {
        // The file name and the "taptapHigh" key used by the tests must match the app's. Each test
        // starts with empty preferences, which is why the first check in
        // startScreenShowsTheStoredBestOrZero expects "0".
        return RuntimeEnvironment.getApplication().getSharedPreferences("taptapHighScore", Context.MODE_PRIVATE);
    }

    private static String bestShown() {
        // A new start activity is built on every call, so it shows whatever is stored at that
        // moment.
        return text(Robolectric.setupActivity(StartingActivity.class), R.id.high_score_value);
    }

    /** Starts a game and taps its first round's count away, so the 850 ms confirmation begins. */
    private void clearFirstRound() {
        game = Robolectric.setupActivity(PlayingActivity.class);
        // The displayed count is the number of taps needed to reach zero. The following pass(10)
        // runs tasks posted by the last tap while staying far short of 850 ms.
        tap(Integer.parseInt(text(game, R.id.textTapCount)));
        pass(10);
    }

    private static void assertStartedInNewTask(Activity from, Class<?> to) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking checks that both flags are set and ignores any others; with only NEW_TASK set,
        // the masked value would be NEW_TASK alone and the check would fail.
        assertEquals(flags, started.getFlags() & flags);
        assertTrue(from.isFinishing());
    }

    @Test
    public void startScreenShowsTheStoredBestOrZero() {
        assertEquals("0", bestShown());
        // commit writes synchronously, so the activity built next reads 7.
        prefs().edit().putInt("taptapHigh", 7).commit();
        assertEquals("7", bestShown());
    }

    @Test
    public void tappingTheLogoStartsAGame() {
        StartingActivity start = Robolectric.setupActivity(StartingActivity.class);
        start.findViewById(R.id.taptaplogo).performClick();
        assertStartedInNewTask(start, PlayingActivity.class);
    }

    @Test
    public void tapsLowerTheCountButNeverBelowZeroAndTheTimerShowsTwoDecimals() {
        game = Robolectric.setupActivity(PlayingActivity.class);
        int count = Integer.parseInt(text(game, R.id.textTapCount));
        assertTrue(count >= 1 && count <= 9);
        assertEquals(R.drawable.circle, image());
        tap(1);
        assertEquals(String.valueOf(count - 1), text(game, R.id.textTapCount));
        assertTrue(shadowOf(game.sp).wasResourcePlayed(R.raw.pop));
        // With count 4: one tap leaves 3, then 5 more taps push past zero, and the display must
        // stay at "0".
        tap(count + 1);
        assertEquals("0", text(game, R.id.textTapCount));
        // Milliseconds are shown as seconds with two decimals: 1500 becomes "1.50".
        assertEquals("1.50", game.constructTimerValue(1500));
    }

    @Test
    public void aClearedRoundScoresAfterTheDelay() {
        clearFirstRound();
        assertEquals(R.drawable.happy, image());
        assertTrue(shown(R.id.notouch));
        // Together with the earlier 10 ms this is 860 ms after the last tap, past the delay.
        pass(850);
        assertTrue(shadowOf(game.sp).wasResourcePlayed(R.raw.positive));
        assertEquals("1", text(game, R.id.ScoreText));
        assertEquals(R.drawable.circle, image());
        assertTrue(shown(R.id.textTapCount));
    }

    @Test
    public void aTapDuringTheDelayLosesTheRound() {
        clearFirstRound();
        tap(2);
        assertEquals(R.drawable.sad, image());
        assertTrue(shown(R.id.replayButton));
        // Exactly one negative sound plays, although two taps landed during the delay.
        assertEquals(1, shadowOf(game.sp).getResourcePlaybacks(R.raw.negative).size());
        // Running past the delay shows the pending score was not awarded.
        pass(1000);
        assertEquals("0", text(game, R.id.ScoreText));
    }

    @Test
    public void runningOutOfTimeLosesAndSavesANewBest() {
        clearFirstRound();
        // The delay first, then the new round's full timer with no taps, so the round runs out.
        pass(850 + 3500);
        assertEquals("0.00", text(game, R.id.TimerText));
        assertEquals(R.drawable.sad, image());
        assertTrue(shown(R.id.replayButton) && !shown(R.id.textTapCount));
        assertTrue(shadowOf(game.sp).wasResourcePlayed(R.raw.negative));
        String count = text(game, R.id.textTapCount);
        tap(1);
        // Once the round is lost, taps no longer change the count.
        assertEquals(count, text(game, R.id.textTapCount));
        assertEquals(1, prefs().getInt("taptapHigh", 0));
    }

    @Test
    public void aBestThatWasNotBeatenStays() {
        prefs().edit().putInt("taptapHigh", 5).commit();
        game = Robolectric.setupActivity(PlayingActivity.class);
        // The first round times out with score 0, which does not replace the stored 5.
        pass(3500);
        assertEquals(5, prefs().getInt("taptapHigh", 0));
    }

    @Test
    public void replayOpensTheStartScreenWithTheNewBest() {
        clearFirstRound();
        pass(850 + 3500);
        game.findViewById(R.id.replayButton).performClick();
        assertStartedInNewTask(game, StartingActivity.class);
        // The score of 1 from the cleared round was saved as the new best.
        assertEquals("1", bestShown());
    }
}
