/*
 * Lets the user create or edit the profile held in AppController.currentProfile. onCreate
 * registers the activity and calls load, which bounds the date-of-birth picker and, when the
 * profile already has an id, fills the form from it. Save checks both names, re-cases them, reads
 * the picker into a Date, persists through prof.save, sets the current profile by that id and goes
 * home. A profileId of -1 marks a new profile. Delete removes the current profile only after
 * confirmation, then clears the selection.
 */
package com.telredor.iheart.iheart;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.telredor.iheart.iheart.data.ProfileData;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NewprofileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Shared static field; every activity's onCreate overwrites it, ProfilesActivity included.
        AppController.current_activity = this;
        setContentView(R.layout.new_profile);
        load();


    }

    public void load() {
        // The oldest selectable date is today minus 80 years and the youngest is today minus 18,
        // so the picker only offers ages 18 to 80.
        Calendar minCalendar = Calendar.getInstance();
        minCalendar.add(Calendar.YEAR, -80);
        ((DatePicker) findViewById(R.id.dobPicker2)).setMinDate(minCalendar.getTimeInMillis());
        Calendar maxCalendar = Calendar.getInstance();
        maxCalendar.add(Calendar.YEAR, -18);
        ((DatePicker) findViewById(R.id.dobPicker2)).setMaxDate(maxCalendar.getTimeInMillis());
        Calendar defaultCalendar = Calendar.getInstance();
        // The default of 36 years back lies inside that range; a stored date of birth below
        // replaces it.
        defaultCalendar.add(Calendar.YEAR, -36);
        ((DatePicker) findViewById(R.id.dobPicker2)).updateDate(
                defaultCalendar.get(Calendar.YEAR),
                defaultCalendar.get(Calendar.MONTH),
                defaultCalendar.get(Calendar.DAY_OF_MONTH));

        ProfileData prof = AppController.currentProfile;
        // A new profile has no stored values to show, so the form keeps its create texts and the
        // signin3 view is hidden.
        if (prof.profileId == -1) {
            findViewById(R.id.signin3).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.textView5)).setText(getResources().getString(R.string.update));
            ((Button) findViewById(R.id.signin2)).setText(getResources().getString(R.string.update_button));
            ((EditText) findViewById(R.id.editTextText)).setText(prof.first);
            ((EditText) findViewById(R.id.editTextText2)).setText(prof.last);
            try {
                // The date is formatted and split into three numbers; for example 1988-03-07 gives
                // 1988, 3 and 7, and the month is passed as 2. If anything throws, the picker
                // keeps the 36-year default.
                String date = DateFormat.format("yyyy-MM-dd", prof.dob).toString();
                String parts[] = date.split("-");
                if (parts.length == 3) {
                    // DatePicker months are zero-based
                    ((DatePicker) findViewById(R.id.dobPicker2)).updateDate(
                            Integer.parseInt(parts[0]),
                            Integer.parseInt(parts[1]) - 1,
                            Integer.parseInt(parts[2]));

                }
            } catch (Exception ex) {
            }
        }

    }


    public void Save(View view) {

        EditText first = findViewById(R.id.editTextText);
        EditText last = findViewById(R.id.editTextText2);
        DatePicker dobPicker = findViewById(R.id.dobPicker2);

        // An empty field gets the error background and stops the save before anything changes. A
        // valid value clears any earlier error mark.
        if (String.valueOf(first.getText()).equalsIgnoreCase("")) {
            findViewById(R.id.editTextText).setBackground(getDrawable(R.drawable.textbox_error));
            return;
        } else {
            findViewById(R.id.editTextText).setBackground(null);
        }

        if (String.valueOf(last.getText()).equalsIgnoreCase("")) {
            findViewById(R.id.editTextText2).setBackground(getDrawable(R.drawable.textbox_error));
            return;
        } else {
            findViewById(R.id.editTextText2).setBackground(null);
        }


        ProfileData prof = AppController.currentProfile;
        // Both names are known to be non-empty here, so substring(0, 1) cannot fail; "mARY"
        // becomes "Mary".
        prof.first =
                String.valueOf(first.getText()).substring(0, 1).toUpperCase() +
                        String.valueOf(first.getText()).substring(1).toLowerCase();
        prof.last =
                String.valueOf(last.getText()).substring(0, 1).toUpperCase() +
                        String.valueOf(last.getText()).substring(1).toLowerCase();


        // The picker values are joined and parsed with this pattern; 7 March 1988 gives "7 3
        // 1988".
        SimpleDateFormat f = new SimpleDateFormat("dd MM yyyy");

        // If parsing throws, prof.dob keeps its previous value.
        try {
            // DatePicker months are zero-based, the "MM" pattern is one-based
            prof.dob = f.parse(dobPicker.getDayOfMonth() + " " + (dobPicker.getMonth() + 1) + " " + dobPicker.getYear());
        } catch (Exception ex) {
        }


        prof.save();

        // Runs after save, using whatever profileId the profile holds once saved.
        AppController.setCurrentProfile(prof.profileId);

        ShowHomepage(view);
    }


    /**
     * Deletion only happens on Yes. No just dismisses the dialog.
     */
    public void Delete(View view) {

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.delete_title))
                .setMessage(getResources().getString(R.string.delete_confirmation))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ProfileData prof = AppController.currentProfile;
                        prof.deleteProfile();
                        // -1 clears the selection, the same value that marks a new profile in
                        // load.
                        AppController.setCurrentProfile(-1);
                    }})
                .setNegativeButton(getResources().getString(R.string.no), null).show();
    }

    public void ShowHomepage(View v) {
        AppController.ShowHomepage();
    }


}
