/*
 * Hosts the tube departure times screen for the TubeLine passed by launch, showing
 * TubeTimesFragment2 in its container. A settings icon opens a dialog that switches between the
 * new and old times view, saves the choice in a preference and reloads the fragment. The activity
 * also acts as the fragment's callback: timer ticks drive the countdown wheel, and selected events
 * or rail departures open detail screens.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.buslocation.map.TubeTimesFragment2;
import app.dortenex.AppSettings;
import app.dortenex.SendMessageThread;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.RailDepartures;
import com.pelrera.dortenex.models.RailStop;
import com.pelrera.dortenex.models.TubeLine;
import com.pelrera.dortenex.views.ProgressWheel;

import listeners.CountdownListener;
import listeners.TimesActionListener;

public class TubeRailTimesActivity extends BaseMapConnection implements CountdownListener, TimesActionListener {
    private ProgressWheel progressWheel;
    private TubeLine tubeLine;


    /**
     * The context must be an Activity, since it is cast to one after the activity starts; the line
     * is read back under the "tube_line" key in onCreate.
     */
    public static void launch(Context context, TubeLine line) {
        Intent intent = new Intent(context, TubeRailTimesActivity.class);
        intent.putExtra("tube_line", line);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tube_times);
        setCurrentScreenName(TubeRailTimesActivity.class.getSimpleName());
        // The tube line is read before the fragment is created, because showTimesFragment passes
        // it to TubeTimesFragment2.newInstance.
        readTubeLine(getIntent());
        setupViews();
        showTimesFragment();

        logPage(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        TextView title = findViewById(R.id.txtTitle);
        title.setText(R.string.tube_times);

        ImageView settings = findViewById(R.id.imgSettings);
        // Tapping the countdown wheel reloads the fragment's times on demand.
        settings.setOnClickListener(this::showTimesOptionsDialog);
        progressWheel = findViewById(R.id.pwTimer);
        progressWheel.setOnClickListener(this::refreshTimesFragment);
    }

    private void showTimesFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.llContainer, TubeTimesFragment2.newInstance(currentLocation, tubeLine)).commit();
    }

    /**
     * Stores false under "old_times_view_other", the same key the dialog reads when it next opens,
     * then reloads the fragment if it is the times fragment.
     */
    private void selectNewTimes(RadioButton rbOldTimesView, RadioButton rbNewTimesView, Dialog dialog, View view) {
        rbOldTimesView.setChecked(false);
        rbNewTimesView.setChecked(true);

        dialog.dismiss();
        prefs.edit().putBoolean("old_times_view_other", false).apply();
        new SendMessageThread(this, false).start();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.llContainer);
        if (currentFragment instanceof TubeTimesFragment2) {
            ((TubeTimesFragment2) currentFragment).reloadData();
        }
    }

    private void selectOldTimes(RadioButton rbNewTimesView, RadioButton rbOldTimesView, Dialog dialog, View view) {
        rbNewTimesView.setChecked(false);
        rbOldTimesView.setChecked(true);

        dialog.dismiss();
        prefs.edit().putBoolean("old_times_view_other", true).apply();
        new SendMessageThread(this, true).start();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.llContainer);
        if (currentFragment instanceof TubeTimesFragment2) {
            ((TubeTimesFragment2) currentFragment).reloadData();
        }

    }

    private void showTimesOptionsDialog(View v) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the Cancel button or an option closes the dialog, so a stray outside tap cannot
        // dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.popup_new_old_tube_times);
        View btnCancel = dialog.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(v1 -> dialog.dismiss());

        RadioButton rbNewTimesView = dialog.findViewById(R.id.rbOptionNewTimes);
        RadioButton rbOldTimesView = dialog.findViewById(R.id.rbOptionOldTimes);

        // The stored choice defaults to false, so the new view is checked until the old one is
        // picked.
        boolean oldViewSelected = prefs.getBoolean("old_times_view_other", false);

        if (oldViewSelected) {
            rbOldTimesView.setChecked(true);
        }
        else {
            rbNewTimesView.setChecked(true);
        }

        LinearLayout newTimes = dialog.findViewById(R.id.llOptionNewTimes);
        newTimes.setOnClickListener(view -> selectNewTimes(rbOldTimesView, rbNewTimesView, dialog, view));

        LinearLayout oldTimes = dialog.findViewById(R.id.llOptionOldTimes);
        oldTimes.setOnClickListener(view -> selectOldTimes(rbNewTimesView, rbOldTimesView, dialog, view));

        dialog.show();
    }

    private void refreshTimesFragment(View view) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.llContainer);
        if (currentFragment instanceof TubeTimesFragment2) {
            ((TubeTimesFragment2) currentFragment).reloadData();
        }
    }

    @Override
    public void onTimerTick(long millisUntilFinished) {
        // The wheel shows the elapsed share of a 41000 ms span: 20500 ms left gives 2050000 /
        // 41000 = 50, so progress 50, and 41000 ms left gives 0.
        int progress = (int) (100 * millisUntilFinished);
        int max = 41000;
        try {
            int prog = 100 - (progress / max);
            progressWheel.setProgress(prog);
            // Shows whole seconds left, truncated, so 20500 ms shows "20".
            progressWheel.setText(String.valueOf(((int) millisUntilFinished) / 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTimerFinished() {
        // A full wheel with "0" marks the end of the countdown.
        progressWheel.setProgress(100);
        progressWheel.setText("0");
    }



    /**
     * getParcelableExtra returns null when the intent has no "tube_line" extra, and that null is
     * passed on to the fragment.
     */
    private void readTubeLine(Intent intent) {
        tubeLine = intent.getParcelableExtra("tube_line");
    }

    @Override
    public void onEventSelected(EventInfo eventInfo) {
        // The app layout setting picks which details activity shows the event.
        if (AppSettings.isNewAppLayout(this)) {
            StatusUpdateDetailsActivityV2.startWithEvent(this, eventInfo);
        }
        else {
            StatusUpdateDetailsActivity.startFromEvent(this, eventInfo);
        }
    }

    @Override
    public void onRailDeparturesSelected(RailDepartures railDepartures, RailStop selectedStop) {
        RailJourneyActivity.start(this, railDepartures, selectedStop);
    }
}
