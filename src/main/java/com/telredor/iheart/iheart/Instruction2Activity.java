/*
 * Second instruction screen: it registers as the current activity and shows its layout; the
 * handler named ShowHomepage returns to the first instruction screen, and ShowInstruction3 moves
 * to the third.
 */
package com.telredor.iheart.iheart;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class Instruction2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity = this;
        setContentView(R.layout.instruction2);
    }

    public void ShowHomepage(View view) {
        AppController.ShowInstruction1();
    }
    public void ShowInstruction3(View view) {
        AppController.ShowInstruction3();
    }
}
