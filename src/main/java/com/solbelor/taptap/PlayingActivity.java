/*
 * Runs a timed tapping game: each round picks a tap target of 1 to 9 and a time limit, counts taps
 * down on a button, then either pauses briefly and awards a point or ends the run on a loss
 * screen. Rounds chain through resumeGame, startTimer, gameConfirm and gameSuccess, which calls
 * resumeGame again, while gameFail ends the run. The callbacks share score, tapCount and gameOver,
 * and the best score is kept in shared preferences that StartingActivity reads.
 */
package com.solbelor.taptap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.text.DecimalFormat;
import java.util.Random;

public class PlayingActivity extends AppCompatActivity {
    private String TAG = PlayingActivity.class.getSimpleName();
    /**
     * Rounds won in this run; it is compared with highScore only when the run fails.
     */
    int score;
    /**
     * Best score loaded once in onCreate; gameFail compares against this value rather than
     * rereading preferences.
     */
    int highScore;
    /**
     * Taps still needed in the current round; the timer's tick callback watches for it to reach
     * zero.
     */
    int tapCount;
    /**
     * Set when time runs out so that further taps stop decrementing tapCount.
     */
    boolean gameOver;
    boolean gameResume = false;
    InterstitialAd mInterstitialAd;
    boolean success;
    SoundPool sp;
    int sound_sad;
    int sound_happy;
    int sound_tap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing);

        /**
         * INITIALIZATION
         */
        sp = new SoundPool(4, AudioManager.STREAM_MUSIC,0);
        // Allows up to four overlapping streams; the three clips loaded here are played by ID, and
        // the pool is released in onDestroy.
        sound_sad = sp.load(this,R.raw.negative,1);
        sound_happy = sp.load(this,R.raw.positive,1);
        sound_tap = sp.load(this,R.raw.pop,1);

        // Same file and key that gameFail writes and StartingActivity reads.
        SharedPreferences getPrefs = getSharedPreferences("taptapHighScore", MODE_PRIVATE);
        highScore = getPrefs.getInt("taptapHigh",0);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequest = new AdRequest.Builder().build();
        // The ad loads in the background; showInterstitial shows it only if loading has finished
        // by the time a run fails.
        mInterstitialAd.loadAd(adRequest);

        if (!gameResume) {
            initiateGame();
        }
        else {
            resumeGame();
        }
    }

    protected void initiateGame() {
        gameOver = false;
        resumeGame();
    }

    protected void resumeGame() {

        success = false;
        // nextInt(9) yields 0 to 8, so the target is 1 to 9 taps.
        tapCount = new Random().nextInt(9) + 1;
        RelativeLayout replay = findViewById(R.id.replayButton);
        replay.setVisibility(View.INVISIBLE);
        // Time limit of 1000 to 3499 ms; for example, 2000 gives a countdown starting at 2.00.
        int timerValueInMillisecs = new Random().nextInt(2500) + 1000;
        TextView tapCounter = findViewById(R.id.textTapCount);
        tapCounter.setText(String.valueOf(tapCount));
        final ImageView tapButton = findViewById(R.id.shapeTapButton);
        tapButton.setImageResource(R.drawable.circle);
        tapCounter.setVisibility(View.VISIBLE);
        // Replaces any listener left by gameConfirm, so taps count down again in the new round.
        tapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clamped at zero so that extra taps before the next tick cannot push the count
                // negative; the sound still plays on every tap.
                if (tapCount > 0 && !gameOver) {
                    tapCount--;
                }
                sp.play(sound_tap,1,1,1,0,1);
                TextView tapCounter = findViewById(R.id.textTapCount);
                tapCounter.setText(String.valueOf(tapCount));
            }
        });
        startTimer(timerValueInMillisecs);
    }

    protected void startTimer(int timerValue) {

        final TextView timerText = findViewById(R.id.TimerText);

        // Ticks every 10 ms; a win is detected on a tick, so the round is won only if zero is seen
        // before onFinish runs.
        CountDownTimer timer = new CountDownTimer(timerValue,10) {
            @Override
            public void onTick(long millisUntilFinished) {

                timerText.setText(constructTimerValue((int) millisUntilFinished));

                if (tapCount == 0) {
                    // Cancelled first so that onFinish cannot also fire and fail a round that was
                    // already won.
                    this.cancel();
                    gameConfirm();
                }
            }


            @Override
            public void onFinish() {

                timerText.setText("0.00");
                gameOver = true;
                gameFail();

            }
        };
        timer.start();
    }

    /**
     * Converts milliseconds to seconds with two decimals; for example, 1500 becomes "1.50".
     */
    protected String constructTimerValue(int timerCount) {

        DecimalFormat df = new DecimalFormat("0.00");
        return df.format((double)timerCount / 1000);
    }

    protected void gameFail() {
        ImageView noTouch = findViewById(R.id.notouch);
        noTouch.setVisibility(View.INVISIBLE);
        final RelativeLayout replay = findViewById(R.id.replayButton);
        replay.setVisibility(View.VISIBLE);
        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startingIntent = new Intent(PlayingActivity.this, StartingActivity.class);
                // Clears the task so the finished game is not left on the back stack.
                startingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(startingIntent);
                finish();
            }
        });
        ImageView tapButton = findViewById(R.id.shapeTapButton);
        tapButton.setImageResource(R.drawable.sad);
        TextView tapCounter = findViewById(R.id.textTapCount);
        tapCounter.setVisibility(View.INVISIBLE);
        sp.play(sound_sad,1,1,1,0,1);
        // Saved only when beaten; commit writes synchronously.
        if (score > highScore) {
            SharedPreferences savePrefs = getSharedPreferences("taptapHighScore",MODE_PRIVATE);
            SharedPreferences.Editor editor = savePrefs.edit();
            editor.putInt("taptapHigh", score);
            editor.commit();
        }
        showInterstitial();
    }

    protected void gameConfirm() {
        ImageView noTap = findViewById(R.id.notouch);
        // The notouch view is shown during the pause and hidden again on either outcome.
        noTap.setVisibility(View.VISIBLE);
        ImageView tapButton = findViewById(R.id.shapeTapButton);
        tapButton.setImageResource(R.drawable.happy);
        TextView tapCounter = findViewById(R.id.textTapCount);
        tapCounter.setVisibility(View.INVISIBLE);

        // An 850 ms pause after the target is hit; a tap during it loses the run instead of
        // scoring.
        CountDownTimer timer = new CountDownTimer(850,1) {

            ImageView tapButton = findViewById(R.id.shapeTapButton);
            // The listener is reinstalled on every 1 ms tick, and each install replaces the
            // previous one.
            @Override
            public void onTick(long millisUntilFinished) {

                // Tapping again during the confirmation delay loses the round
                tapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removed so that later taps no longer fail the round.
                        v.setOnClickListener(null);
                        // The cancel call below stops the enclosing timer, so onFinish and
                        // gameSuccess never run after a failed pause.
                        gameFail();
                        cancel();
                    }
                });
            }

            @Override
            public void onFinish() {
                ImageView noTouch = findViewById(R.id.notouch);
                noTouch.setVisibility(View.INVISIBLE);
                sp.play(sound_happy,1,1,1,0,1);
                // gameSuccess starts the next round, which restores the normal tap listener.
                gameSuccess();
            }
        };
        timer.start();
    }

    protected void gameSuccess() {
        success = true;
        // A new run gets a fresh activity, so score starts again from zero.
        score++;

        TextView scoreText = findViewById(R.id.ScoreText);
        scoreText.setText(String.valueOf(score));
        resumeGame();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loaded sounds, so no clip can be played after this.
        sp.release();
    }

    private void showInterstitial() {
        // Skipped without notice if the ad has not loaded yet or failed to load.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }
}
