/*
 * Third instruction screen, which animates three waiting dots while it is open. onCreate shows the
 * layout and starts a background thread that wakes every 500 ms and posts a dot update to the UI
 * thread. onDestroy interrupts that thread so the loop ends with the screen. The handler named
 * ShowHomepage returns to the second instruction screen, and ShowInstruction4 moves to the fourth.
 */
package com.telredor.iheart.iheart;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class Instruction3Activity extends AppCompatActivity {
    /**
     * Created in startAnimation, which onCreate calls, so it is set before onDestroy interrupts
     * it.
     */
    public Thread connection_waiting;
    /**
     * Animation phase from 0 to 5, read and advanced only inside the runnables posted to the UI
     * thread.
     */
    int connection_dots = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity = this;
        setContentView(R.layout.instruction3);
        startAnimation();
    }

    @Override
    protected void onDestroy() {
        // Interrupting makes the pending or next sleep throw InterruptedException, which ends the
        // loop.
        connection_waiting.interrupt();
        super.onDestroy();
    }

    /**
     * The thread loops until interrupted, which onDestroy does when the activity is left.
     */
    public void startAnimation() {
        connection_waiting = new Thread(new Runnable() {
            public void run() {
                try {
                    while(true) {
                        // Each half-second sleep is one animation phase.
                        Thread.sleep(500);
                        // update the waiting dots on the UI thread
                        try {
                            // Views may only be touched on the UI thread, so each tick posts the
                            // update, which also advances the counter after showing its phase.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // Phases 0 to 5 show 0, 1, 2, 3, 2 and 1 dots, so the dots
                                        // grow and then shrink over six ticks, three seconds per
                                        // cycle.
                                        if (connection_dots == 0) {
                                            findViewById(R.id.dot0).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.dot1).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.dot2).setVisibility(View.INVISIBLE);
                                        }
                                        if (connection_dots == 1) {
                                            findViewById(R.id.dot0).setVisibility(View.VISIBLE);
                                            findViewById(R.id.dot1).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.dot2).setVisibility(View.INVISIBLE);
                                        }
                                        if (connection_dots == 2) {
                                            findViewById(R.id.dot0).setVisibility(View.VISIBLE);
                                            findViewById(R.id.dot1).setVisibility(View.VISIBLE);
                                            findViewById(R.id.dot2).setVisibility(View.INVISIBLE);
                                        }
                                        if (connection_dots == 3) {
                                            findViewById(R.id.dot0).setVisibility(View.VISIBLE);
                                            findViewById(R.id.dot1).setVisibility(View.VISIBLE);
                                            findViewById(R.id.dot2).setVisibility(View.VISIBLE);
                                        }
                                        if (connection_dots == 4) {
                                            findViewById(R.id.dot0).setVisibility(View.VISIBLE);
                                            findViewById(R.id.dot1).setVisibility(View.VISIBLE);
                                            findViewById(R.id.dot2).setVisibility(View.INVISIBLE);
                                        }
                                        if (connection_dots == 5) {
                                            findViewById(R.id.dot0).setVisibility(View.VISIBLE);
                                            findViewById(R.id.dot1).setVisibility(View.INVISIBLE);
                                            findViewById(R.id.dot2).setVisibility(View.INVISIBLE);
                                        }
                                    } catch (Exception e) {
                                    };
                                    // An exception while updating the views is swallowed, and the
                                    // phase still advances, wrapping from 5 back to 0.
                                    connection_dots++;
                                    if (connection_dots > 5) connection_dots = 0;
                                }
                            });
                        } catch (Exception e) {};
                    }
                } catch (InterruptedException e) {}
            }
        });
        connection_waiting.start();
    }
    public void ShowHomepage(View view) {
        AppController.ShowInstruction2();
    }

    public void ShowInstruction4(View view) {
        AppController.ShowInstruction4();
    }
}
