/*
 * Home screen that shows the best score saved by PlayingActivity and starts a game when the logo
 * is tapped. The new game replaces this screen in a cleared task, and PlayingActivity returns here
 * the same way after a loss, so the high score is reread on each visit.
 */
package com.solbelor.taptap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class StartingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starting);

        SharedPreferences getPrefs = getSharedPreferences("taptapHighScore", MODE_PRIVATE);
        // Defaults to 0 before any run has saved a score.
        int highScore = getPrefs.getInt("taptapHigh",0);

        TextView highScoreValue = findViewById(R.id.high_score_value);
        highScoreValue.setText(String.valueOf(highScore));

        final ImageView play = findViewById(R.id.taptaplogo);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent playingIntent = new Intent(StartingActivity.this, PlayingActivity.class);
                // Clearing the task and finishing leaves only the game on the back stack.
                playingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(playingIntent);
                finish();
            }
        });
    }

    protected void initializeGame() {
    }
}
