package com.telredor.iheart.iheart;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.telredor.iheart.iheart.data.ReportThread;
import com.telredor.iheart.iheart.data.SessionData;
import com.telredor.iheart.iheart.databinding.AnalysisBinding;

/**
 * Shows AppController.currentSession: internal age, heart rate, SpO2, AoPWV and its date; Report
 * builds the PDF report on a background thread and e-mails it.
 */
public class ResultActivity extends AppCompatActivity {
    public AnalysisBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so code that reaches the screen in front through
        // AppController.current_activity, Host.front() in tests included, finds this one.
        AppController.current_activity = this;
        binding = AnalysisBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        SessionData session = AppController.currentSession;
        binding.textView11.setText(AppController.currentProfile.first + " " + AppController.currentProfile.last);
        // Whole number only: an internal age of 45.6 shows as "46".
        binding.textView12.setText(String.format("%.0f", session.internalAge));
        binding.textView171.setText(String.valueOf(session.hr));
        binding.textView172.setText(session.spo + "%");
        // Two decimals with the unit: 7.456 shows as "7.46 m/s".
        binding.textView173.setText(String.format("%.2f m/s", session.aopwv));
        // A session without a date keeps the layout's own text here.
        if (session.date != null)
            binding.textView174.setText(DateFormat.format("dd/MM/yyyy HH:mm", session.date));
    }

    public void ShowHomepage(View view) {
        AppController.ShowHomepage();
    }

    public void Report(View view) {
        // A tap while a report is being made does nothing.
        if (AppController.creatingReport) return;
        // startRecording4 stays hidden and startRecording5 shown until hideWait reverses the swap.
        binding.startRecording4.setVisibility(View.GONE);
        binding.startRecording5.setVisibility(View.VISIBLE);
        final ReportThread report = new ReportThread();
        report.download = 1;
        // Network and PDF work stay off the main thread.
        new Thread(new Runnable() {
            public void run() {
                // The profile and session go to the server first; without a server the report is
                // still made on the phone, after the connectivity warning.
                if (report.getIdentifier() != 666) {
                    report.synchronizeProfile();
                    report.synchronizeSession();
                }
                report.run();
            }
        }).start();
    }

    /**
     * Called by ReportThread from its own thread once the report is sent.
     */
    public void hideWait() {
        runOnUiThread(new Runnable() {
            public void run() {
                binding.startRecording5.setVisibility(View.GONE);
                binding.startRecording4.setVisibility(View.VISIBLE);
            }
        });
    }
}
