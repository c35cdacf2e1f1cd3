/*
 * Shows the synchronization screen and animates its progress text. onCreate registers the activity
 * as AppController.current_activity, sets the layout and starts a background thread. Every 500 ms
 * that thread posts a UI update that shows the current message followed by zero to three dots.
 * updateMessage only swaps the text, and Skip hands control to AppController. The loop ends only
 * when the thread is interrupted.
 */
package com.telredor.iheart.iheart;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SynchronizationActivity extends AppCompatActivity {
    /**
     * Written by updateMessage and read by the animation thread. While it is empty no UI update is
     * posted, so the view keeps whatever text it already shows.
     */
    public String message = "";


    public Thread connection_waiting;
    /**
     * Cycles 0, 1, 2, 3, 0 and selects how many dots follow the message.
     */
    int connection_dots = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity = this;
        setContentView(R.layout.synchronzation);
        startAnimation();
    }

    public void updateMessage(String message) {
        this.message=message;
    }

    public void startAnimation() {
        connection_waiting = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        // An interrupt during this sleep jumps to the outer catch, which is the
                        // only way out of the loop.
                        Thread.sleep(500);
                        try {
                            if (!message.equalsIgnoreCase(""))
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Each tick looks the view up again, and any failure here is
                                    // swallowed so the worker thread keeps running.
                                    try {
                                        if (connection_dots == 0)
                                            ((TextView) findViewById(R.id.synch_progress)).setText(message);
                                        if (connection_dots == 1)
                                            ((TextView) findViewById(R.id.synch_progress)).setText(message+".");
                                        if (connection_dots == 2)
                                            ((TextView) findViewById(R.id.synch_progress)).setText(message+"..");
                                        if (connection_dots == 3)
                                            ((TextView) findViewById(R.id.synch_progress)).setText(message+"...");
                                    }
                                    catch (Exception e) {

                                    }
                                }
                            });
                            // Advances on every tick, even while the message is empty, so a full
                            // cycle takes four ticks or 2 seconds.
                            connection_dots++;
                            if (connection_dots > 3)
                                connection_dots = 0;
                        }
                        catch (Exception e) {
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        });
        connection_waiting.start();
    }

    public void Skip(View view) {
        // The flag is set before ShowHomepage is called so that it is already in place when the
        // homepage is shown.
        AppController.skipSynchro = 1;
        AppController.ShowHomepage();
    }
}
