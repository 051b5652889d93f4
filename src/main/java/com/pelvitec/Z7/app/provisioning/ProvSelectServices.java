/*
 * Lets the user choose contacts and calendar sync. Each frame is shown only if the intent marks
 * that service available. onClick handles Next, the contacts container and the contacts checkbox.
 * Next runs SyncActivationTask on a new thread with both checkbox states and finishes with
 * RESULT_OK without waiting for it. For MSN accounts, turning contacts on shows dialog 29.
 */
package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.pelvitec.Z7.R;

public class ProvSelectServices extends ProvBaseScreen implements
        View.OnClickListener {
    CheckBox contactsCheckBox;
    CheckBox calendarCheckBox;
    int accountId = 0;
    boolean isMsn = false;
    Button nextButton = null;
    LinearLayout contactsContainer = null;
    LinearLayout calendarContainer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountId = getIntent().getIntExtra("account_id", 0);
        isMsn = getIntent().getBooleanExtra("msn", false);

        setContentView(R.layout.prov_select_services);

        boolean calendarAvailable = getIntent().getBooleanExtra("calendar_available", false);
        boolean contactsAvailable = getIntent().getBooleanExtra("contacts_available", false);

        // GONE also removes the frame's space, so an unavailable service takes no room.
        findViewById(R.id.calendar_frame).setVisibility(
                calendarAvailable ? View.VISIBLE : View.GONE);
        findViewById(R.id.contact_frame).setVisibility(
                contactsAvailable ? View.VISIBLE : View.GONE);

        contactsCheckBox = (CheckBox) findViewById(R.id.checkbox_sync_contacts);
        calendarCheckBox = (CheckBox) findViewById(R.id.checkbox_sync_calendar);

        contactsCheckBox.setOnClickListener(this);
        // The calendar checkbox needs no action of its own. Its container has no click listener,
        // unlike the contacts container.
        calendarCheckBox.setOnClickListener(this);

        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);

        contactsContainer = (LinearLayout) findViewById(R.id.contacs_sync_container);
        contactsContainer.setOnFocusChangeListener(new ContactsSyncFocusListener(this));
        // Only the contacts container gets a click handler; the calendar container has focus and
        // touch listeners only.
        contactsContainer.setOnClickListener(this);
        contactsContainer.setOnTouchListener(new ContactsSyncTouchListener(this));

        calendarContainer = (LinearLayout) findViewById(R.id.calendar_sync_container);
        calendarContainer.setOnFocusChangeListener(new CalendarSyncFocusListener(this));
        calendarContainer.setOnTouchListener(new CalendarSyncTouchListener(this));
    }

    @Override
    public void onClick(View v) {
        // Both states are read before branching, so the task receives the values at the moment of
        // the tap.
        boolean contactsChecked = contactsCheckBox.isChecked();
        boolean calendarChecked = calendarCheckBox.isChecked();

        if (v == nextButton) {
            SyncActivationTask task = new SyncActivationTask(this, contactsChecked, calendarChecked);

            // The thread is not joined; the activity finishes right away while the task may still
            // be running.
            new Thread(task, 
                    "provSelectServices.activeService").start();

            setResult(Activity.RESULT_OK);
            finish();
        }
        else if (v == contactsContainer) {
            // The state is checked before toggling: for example, unchecked with MSN shows dialog
            // 29 and then checks the box. setChecked does not fire onClick, so the checkbox branch
            // is not entered again.
            if (!contactsCheckBox.isChecked() && isMsn) {
                showDialog(29);
            }
            contactsCheckBox.setChecked(!contactsCheckBox.isChecked());
        }
        else if (v == contactsCheckBox) {
            // A direct tap toggles the box before onClick, so isChecked here means it was just
            // turned on. A calendar checkbox tap matches no branch.
            if (contactsCheckBox.isChecked() && isMsn) {
                showDialog(29);
            }
        }
    }
}
