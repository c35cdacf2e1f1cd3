/*
 * First instruction screen: it registers itself as AppController's current activity, shows its
 * layout, and its button handlers go to the homepage or to the second instruction screen.
 */
package com.telredor.iheart.iheart;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class Instruction1Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity = this;
        setContentView(R.layout.instruction1);
    }
    public void ShowHomepage(View view) {
        AppController.ShowHomepage();
    }

    public void ShowInstruction2(View view) {
        AppController.ShowInstruction2();
    }
}
