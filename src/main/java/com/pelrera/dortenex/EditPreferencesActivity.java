/*
 * Edits journey planner options: transport modes, route preference, accessibility requirement,
 * maximum walk duration, walking speed and one walking checkbox. It saves them to shared
 * preferences and also returns them as result extras. onCreate wires the views, then
 * populateOptions(false) rebuilds every list from fixed choices and preselects saved values; reset
 * calls populateOptions(true) to fall back to built-in defaults. The spinner listeners copy chosen
 * values into fields that savePreferences reads later. A resetPending flag, shared by the reset
 * path, the spinner and list listeners and storePreference, decides whether string preferences are
 * written empty.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.TransportBy;

import app.ui.TransportByAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

public class EditPreferencesActivity extends BaseMapConnection {

    private ListView transportList;
    private ListView showMeList;
    private ListView accessOptionsList;
    private Spinner walkDurationSpinner;
    private Spinner walkSpeedSpinner;
    private AppCompatCheckBox walkCheckBox;

    /**
     * The adapters are created once over these lists, which the populate methods clear and refill
     * in place.
     */
    private ArrayList<TransportBy> transportItems = new ArrayList<>();
    private TransportByAdapter transportAdapter = new TransportByAdapter(this, transportItems, TransportByAdapter.SelectionMode.CHECKBOX);

    private ArrayList<TransportBy> showMeItems = new ArrayList<>();
    private TransportByAdapter showMeAdapter = new TransportByAdapter(this, showMeItems, TransportByAdapter.SelectionMode.RADIO);

    private ArrayList<TransportBy> accessOptionItems = new ArrayList<>();
    private TransportByAdapter accessOptionAdapter = new TransportByAdapter(this, accessOptionItems, TransportByAdapter.SelectionMode.RADIO);

    private ArrayList<TransportBy> durationItems = new ArrayList<>();
    private TransportByAdapter durationAdapter = new TransportByAdapter(this, durationItems, TransportByAdapter.SelectionMode.SPINNER);

    private ArrayList<TransportBy> speedItems = new ArrayList<>();
    private TransportByAdapter speedAdapter = new TransportByAdapter(this, speedItems, TransportByAdapter.SelectionMode.SPINNER);

    /**
     * Set only by the duration and speed spinner listeners, from the value of the chosen item, and
     * read by savePreferences.
     */
    private String maxTransferMinutes;
    private String walkingSpeed;
    // When set, string preferences are stored empty on save (set shortly after a reset and
    // cleared by the next spinner selection or list change)
    private boolean resetPending;

    /**
     * Builds a '&key=value' fragment from stored preferences and skips empty strings, so the
     * result is either empty or starts with '&'. The two boolean flags are appended only when at
     * least one string preference was present. For example, with only mode set to 'bus,tube' the
     * result is '&mode=bus,tube&alternativeWalking=false&walkingOptimization=false'. With nothing
     * stored, the result is empty.
     */
    public static String buildPreferenceQuery(SharedPreferences prefs) {
        String value = "";
        String journeyPreference = prefs.getString("journeyPreference", "");
        if (!TextUtils.isEmpty(journeyPreference)) {
            value += "&journeyPreference=" + journeyPreference;
        }
        String mode = prefs.getString("mode", "");
        if (!TextUtils.isEmpty(mode)) {
            value += "&mode=" + mode;
        }
        String accessibilityPreference = prefs.getString("accessibilityPreference", "");
        if (!TextUtils.isEmpty(accessibilityPreference)) {
            value += "&accessibilityPreference=" + accessibilityPreference;
        }
        String maxTransferMinutes = prefs.getString("maxTransferMinutes", "");
        if (!TextUtils.isEmpty(maxTransferMinutes)) {
            value += "&maxTransferMinutes=" + maxTransferMinutes;
        }
        String walkingSpeed = prefs.getString("walkingSpeed", "");
        if (!TextUtils.isEmpty(walkingSpeed)) {
            value += "&walkingSpeed=" + walkingSpeed;
        }
        String cyclePreference = prefs.getString("cyclePreference", "");
        if (!TextUtils.isEmpty(cyclePreference)) {
            value += "&cyclePreference=" + cyclePreference;
        }

        if (!TextUtils.isEmpty(value)) {
            value += "&alternativeWalking=" + prefs.getBoolean("alternativeWalking", false);
            value += "&walkingOptimization=" + prefs.getBoolean("walkingOptimization", false);
        }

        return value;
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.preferences);

        transportList = findViewById(R.id.listTransportBy);
        showMeList = findViewById(R.id.listShowMe);
        accessOptionsList = findViewById(R.id.listAccessOptions);
        // The adapters notify only on user taps, so a list change also clears resetPending.
        DataSetObserver listChangeObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                resetPending = false;
            }
        };
        // One observer is shared by the three list adapters, so a change in any of them clears the
        // flag.
        transportAdapter.registerDataSetObserver(listChangeObserver);
        showMeAdapter.registerDataSetObserver(listChangeObserver);
        accessOptionAdapter.registerDataSetObserver(listChangeObserver);

        walkDurationSpinner = findViewById(R.id.spWalkDuration);
        walkDurationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection, including the programmatic one posted by populateDurationOptions,
                // clears resetPending and records the item's value.
                resetPending = false;
                maxTransferMinutes = durationAdapter.getItem(position).value;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        walkSpeedSpinner = findViewById(R.id.spWalkSpeed);
        walkSpeedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same as the duration listener, but for walkingSpeed.
                resetPending = false;
                walkingSpeed = speedAdapter.getItem(position).value;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((ImageView) findViewById(R.id.imgSave)).setOnClickListener(this::savePreferences);
        ((ImageView) findViewById(R.id.imgReset)).setOnClickListener(this::onResetClicked);

        walkCheckBox = findViewById(R.id.chkWalk);
        // Posted rather than run now, so it executes after onCreate's populateOptions(false),
        // which unchecks the box. The saved walkingOptimization value therefore wins at startup,
        // while a reset leaves the box unchecked.
        walkCheckBox.post(this::restoreWalkingOptimization);

        // Tapping anywhere on the row flips the checkbox.
        findViewById(R.id.llWalk).setOnClickListener(this::toggleWalkCheckBox);
    }

    private void savePreferences(View source) {
        // Each selected mode is joined with a trailing comma. An empty builder means no mode was
        // chosen, and the method then returns without saving or finishing.
        ArrayList<TransportBy> transport = transportAdapter.getSelectedItems();
        StringBuilder mode = new StringBuilder();
        for (int i = 0; i < transport.size(); i++) {
            mode.append(transport.get(i).value).append(",");
        }
        if (TextUtils.isEmpty(mode.toString())) {
            Toast.makeText(this, "Please select any transport medium", Toast.LENGTH_SHORT).show();
            return;
        }
        // Drops the final comma: selecting Bus and Tube gives 'bus,tube,' and then 'bus,tube'.
        mode = new StringBuilder(mode.substring(0, mode.length() - 1));

        ArrayList<TransportBy> showMe = showMeAdapter.getSelectedItems();
        if (showMe == null || showMe.size() == 0) {
            Toast.makeText(this, "Please select any option in show me", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the first selected show-me item is used, and likewise for access options below.
        String showMeValue = showMe.get(0).value;

        ArrayList<TransportBy> accessOptions = accessOptionAdapter.getSelectedItems();

        if (accessOptions == null || accessOptions.size() == 0) {
            Toast.makeText(this, "Please select any access option", Toast.LENGTH_SHORT).show();
            return;
        }

        String accessOptionVal = accessOptions.get(0).value;
        // Every value goes both into the result intent and into preferences. storePreference may
        // write an empty string while the intent still carries the real value.
        Intent data = new Intent();
        data.putExtra("journeyPreference", showMeValue);
        storePreference("journeyPreference", showMeValue);
        data.putExtra("mode", mode.toString());
        storePreference("mode", mode.toString());
        data.putExtra("accessibilityPreference", accessOptionVal);
        storePreference("accessibilityPreference", accessOptionVal);
        data.putExtra("maxTransferMinutes", maxTransferMinutes);
        storePreference("maxTransferMinutes", maxTransferMinutes);
        data.putExtra("walkingSpeed", walkingSpeed);
        storePreference("walkingSpeed", walkingSpeed);
        // The one checkbox feeds both alternativeWalking and walkingOptimization, and boolean
        // preferences ignore resetPending.
        data.putExtra("alternativeWalking", walkCheckBox.isChecked());
        storeBooleanPreference("alternativeWalking", walkCheckBox.isChecked());
        data.putExtra("walkingOptimization", walkCheckBox.isChecked());
        storeBooleanPreference("walkingOptimization", walkCheckBox.isChecked());
        // RESULT_OK is set only on this path; the validation returns above leave the activity
        // open.
        setResult(RESULT_OK, data);
        TransitUtils.hideKeyboard(this);
        finish();

    }

    private void onResetClicked(View source) {
        populateOptions(true);
        // The 500 ms delay gives the spinner selections posted by populateOptions time to run
        // first, since their listeners clear resetPending. After it, the flag is set, so a save
        // that follows without any further change stores empty strings.
        new Handler(Looper.getMainLooper()).postDelayed(this::clearResetPending, 500L);
    }

    /**
     * With allChecked true, saved preferences are ignored and each list keeps the defaults from
     * its constructor calls; with false, saved values override them. The walk checkbox is always
     * unchecked here.
     */
    private void populateOptions(boolean allChecked) {
        populateTransportOptions(allChecked);
        populateShowMeOptions(allChecked);
        populateAccessOptions(allChecked);
        populateDurationOptions(allChecked);
        populateSpeedOptions(allChecked);
        walkCheckBox.setChecked(false);
    }

    private void populateAccessOptions(boolean allChecked) {
        // Each selection is decided by a substring match against the saved value, so a saved
        // 'stepFreeToVehicle' selects only the last entry. A non-empty saved value that matches no
        // entry leaves nothing selected, which savePreferences then rejects.
        accessOptionItems.clear();
        accessOptionItems.add(new TransportBy("No accessibility requirement", 0, "noRequirements", true));
        accessOptionItems.add(new TransportBy("Use escalators, not stairs", 0, "noSolidStairs", false));
        accessOptionItems.add(new TransportBy("Use stairs, not escalators", 0, "noEscalators", false));
        accessOptionItems.add(new TransportBy("Step-free to platform only", 0, "stepFreeToPlatform", false));
        accessOptionItems.add(new TransportBy("Full step-free access", 0, "stepFreeToVehicle", false));
        String accessOption = this.prefs.getString("accessibilityPreference", "");
        if (!allChecked && !TextUtils.isEmpty(accessOption)) {
            for (int i = 0; i < accessOptionItems.size(); i++) {
                accessOptionItems.get(i).isSelected = accessOption.contains(accessOptionItems.get(i).value);
            }
        }
        accessOptionsList.setAdapter(accessOptionAdapter);
    }

    private void populateShowMeOptions(boolean allChecked) {
        showMeItems.clear();
        // Same substring rule as the access list; the fastest-routes entry is the default.
        showMeItems.add(new TransportBy("The fastest routes", 0, "leasttime", true));
        showMeItems.add(new TransportBy("Routes with fewest changes", 0, "leastinterchange", false));
        showMeItems.add(new TransportBy("Routes with least walking", 0, "leastwalking", false));
        String showMeValue = this.prefs.getString("journeyPreference", "");
        if (!allChecked && !TextUtils.isEmpty(showMeValue)) {
            for (int i = 0; i < showMeItems.size(); i++) {
                showMeItems.get(i).isSelected = showMeValue.contains(showMeItems.get(i).value);
            }
        }
        showMeList.setAdapter(showMeAdapter);
    }

    private void populateTransportOptions(boolean allChecked) {
        transportItems.clear();
        transportItems.add(new TransportBy("Bus", R.drawable.transport_bus, "bus", true));
        transportItems.add(new TransportBy("Tube", R.drawable.underground, "tube", true));
        // The national rail icon follows the night mode setting; the stored value is the same
        // either way.
        transportItems.add(new TransportBy("National Rail", (!AppSettings.isNmEnabled(this)) ? R.drawable.national_rail : R.drawable.national_rail_night_mode, "national-rail", true));
        transportItems.add(new TransportBy("DLR", R.drawable.dlr, "dlr", true));
        transportItems.add(new TransportBy("London Overground", R.drawable.london_overground, "overground", true));
        transportItems.add(new TransportBy("TfL Rail", R.drawable.elizabeth, "elizabeth-line", true));
        transportItems.add(new TransportBy("River Bus", R.drawable.transport_river_bus, "river-bus", true));
        transportItems.add(new TransportBy("Tram", R.drawable.tramlink, "tram", true));
        transportItems.add(new TransportBy("Emirates Air Line", R.drawable.emirate_air_line, "cable-car", true));
        transportItems.add(new TransportBy("Coach", R.drawable.transport_express_bus, "coach", true));
        String modeValue = this.prefs.getString("mode", "");
        if (!allChecked && !TextUtils.isEmpty(modeValue)) {
            // Mode is stored as a comma separated list; match whole entries only
            java.util.List<String> modes = Arrays.asList(modeValue.split(","));
            for (int i = 0; i < transportItems.size(); i++) {
                // Items missing from the saved list are deselected, so a saved 'bus,tube' leaves
                // only Bus and Tube selected.
                transportItems.get(i).isSelected = modes.contains(transportItems.get(i).value);
            }
        }
        transportList.setAdapter(transportAdapter);
    }

    private void populateDurationOptions(boolean allChecked) {
        durationItems.clear();
        durationItems.add(new TransportBy("5 mins", 0, "5", true));
        durationItems.add(new TransportBy("10 mins", 0, "10", false));
        durationItems.add(new TransportBy("15 mins", 0, "15", false));
        durationItems.add(new TransportBy("20 mins", 0, "20", false));
        durationItems.add(new TransportBy("25 mins", 0, "25", false));
        durationItems.add(new TransportBy("30 mins", 0, "30", false));
        durationItems.add(new TransportBy("35 mins", 0, "35", false));
        durationItems.add(new TransportBy("40 mins", 0, "40", false));
        durationItems.add(new TransportBy("45 mins", 0, "45", false));
        durationItems.add(new TransportBy("50 mins", 0, "50", false));
        durationItems.add(new TransportBy("55 mins", 0, "55", false));
        durationItems.add(new TransportBy("60 mins", 0, "60", false));
        String durationValue = this.prefs.getString("maxTransferMinutes", "");
        // Position 0 (5 mins) is used when nothing is saved or on reset. Matching is by substring
        // and the last hit wins: a saved '15' contains both '5' and '15', so the position ends at
        // 2.
        int selectedPosition = 0;
        if (!allChecked && !TextUtils.isEmpty(durationValue)) {
            for (int i = 0; i < durationItems.size(); i++) {
                if (durationValue.contains(durationItems.get(i).value)) {
                    selectedPosition = i;
                    durationItems.get(i).isSelected = true;
                } else {
                    durationItems.get(i).isSelected = false;
                }
            }
        }
        walkDurationSpinner.setAdapter(durationAdapter);
        int position = selectedPosition;
        // Posted to the spinner's message queue, so it runs after the current work on the main
        // thread. The spinner's listener then records maxTransferMinutes for the selected item.
        walkDurationSpinner.post(() -> selectDuration(position));
    }

    private void populateSpeedOptions(boolean allChecked) {
        speedItems.clear();
        speedItems.add(new TransportBy("Slow", 0, "Slow", true));
        speedItems.add(new TransportBy("Average", 0, "Average", false));
        speedItems.add(new TransportBy("Fast", 0, "Fast", false));
        String speedValue = this.prefs.getString("walkingSpeed", "");
        // The speed values share no substrings, so at most one item matches; Slow is the fallback.
        int selectedPosition = 0;
        if (!allChecked && !TextUtils.isEmpty(speedValue)) {
            for (int i = 0; i < speedItems.size(); i++) {
                if (speedValue.contains(speedItems.get(i).value)) {
                    selectedPosition = i;
                    speedItems.get(i).isSelected = true;
                } else {
                    speedItems.get(i).isSelected = false;
                }
            }
        }
        walkSpeedSpinner.setAdapter(speedAdapter);
        int position = selectedPosition;
        walkSpeedSpinner.post(() -> selectSpeed(position));
    }

    public static void start(Activity context, int fromRequest) {
        Intent i = new Intent(context, EditPreferencesActivity.class);
        // Launched for a result under fromRequest, with the transition animation turned off.
        context.startActivityForResult(i, fromRequest);
        context.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two layouts are possible, and each must provide every id that setupViews looks up.
        setContentView(AppSettings.isNewAppLayout(this) ? R.layout.activity_edit_preferences_v2 : R.layout.activity_edit_preferences);
        setCurrentScreenName(EditPreferencesActivity.class.getSimpleName());
        setupViews();
        // Runs after setupViews because the populate methods use the lists and spinners it binds.
        populateOptions(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void clearResetPending() {
        // Sets resetPending to true, arming the empty-string save until a spinner selection or
        // list change clears it.
        resetPending = true;
    }

    private void restoreWalkingOptimization() {
        walkCheckBox.setChecked(prefs.getBoolean("walkingOptimization", false));

    }

    private void toggleWalkCheckBox(View source) {
        walkCheckBox.setChecked(!walkCheckBox.isChecked());
    }

    private void selectDuration(int duration) {
        walkDurationSpinner.setSelection(duration);
    }

    private void selectSpeed(int speedPosition) {
        walkSpeedSpinner.setSelection(speedPosition);
    }

    private void storePreference(@NonNull String key, @NonNull String value) {
        // When resetPending is true, an empty string is written instead of value, and
        // buildPreferenceQuery then leaves that key out.
        prefs.edit().putString(key, resetPending ? "" : value).apply();
    }

    private void storeBooleanPreference(@NonNull String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
