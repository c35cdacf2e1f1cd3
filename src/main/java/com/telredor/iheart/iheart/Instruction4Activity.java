/*
 * Fourth instruction screen: it registers as the current activity, shows its layout, and its
 * handlers go to the homepage or call AppController.ShowRecording.
 */
package com.telredor.iheart.iheart;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class Instruction4Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity = this;
        setContentView(R.layout.instruction4);
    }
    public void ShowHomepage(View view) {
        AppController.ShowHomepage();
    }
    public void ShowRecording(View view) {
        AppController.ShowRecording();
    }
}
