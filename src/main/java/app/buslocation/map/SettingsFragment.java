/*
 * Runs the settings screen. onViewCreated loads the default shared preferences into prefs3, then
 * refreshViews finds the rows, switches and buttons, seeds the switches from stored keys and
 * attaches listeners that write most changes straight back. onClick sends button taps to in-app
 * browser pages, launchers, feedback email, billing flows or the consent form. onResume re-reads
 * the selected region and hides network-specific rows when its first source is "nb". Submitting a
 * registration runs StopsLoadTask, which fetches and parses arrival lines, sorts them by time and
 * passes the earliest to startBusTracking to open the main screen. context2 comes from onAttach,
 * and prefs3 must be set before any switch listener fires.
 */
package app.buslocation.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.UserMessagingPlatform;
import com.google.android.ump.ConsentRequestParameters;

import com.android.billingclient.api.SkuDetails;
import com.connection.BaseMapConnection;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.pelrera.dortenex.AllRegionsActivity;
import com.pelrera.dortenex.BrowserActivity;
import com.pelrera.dortenex.MainActivityVersion3;
import com.pelrera.dortenex.MainActivityVersion4;
import com.pelrera.dortenex.ManageSchedulersActivity;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.StatusUpdateActivity;
import com.pelrera.dortenex.TubeRailMapActivity;
import com.pelrera.dortenex.models.BusStop;
import com.pelrera.dortenex.models.EventInfo;
import com.pelrera.dortenex.models.Region;

import app.db.SchedulerTable;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import app.dortenex.AppSettings;
import app.dortenex.AsyncTaskRunner;
import app.dortenex.BillingManager;
import app.dortenex.Constants;
import app.dortenex.Logger;
import app.dortenex.TransitUtils;
import app.launchers.MainActivityLauncher;
import app.launchers.SantanderCyclesLauncher;
import app.launchers.TrafficCamsLauncher;
import app.transit.BusApiUrls;
import app.transit.TflApi;
import app.ui.dialog.OldTimesOptionDialog;
import androidx.preference.PreferenceManager;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements View.OnClickListener so that a single onClick switch handles every button that
 * refreshViews registers with this fragment, instead of one listener object per button.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Found again on each refreshViews call; onResume checks txtSelectedRegion for null because
     * refreshViews returns early when there is no view.
     */
    private TextView btnPersonalise, txtSelectedRegion;
    /**
     * Assigned near the end of refreshViews and read by applyRegionVisibility and both search
     * handlers, so those must run after refreshViews.
     */
    private EditText etTrackMyBus;
    private ImageView imgSearch;
    private LinearLayout llTrackMyBus;
    private CardView clPersonalise;
    /**
     * Kept as fields so the old times option dialog callbacks can change the switches after
     * refreshViews has finished.
     */
    private SwitchCompat sbOldTimesView, sbOldTimesViewOther;

    /**
     * Default shared preferences, set in onViewCreated before refreshViews runs. Every preference
     * switch listener writes through it, so it must be set before any listener fires.
     */
    private SharedPreferences prefs3;
    /**
     * Holds the most recently created BillingManager. Each of the three billing methods replaces
     * it, and their callbacks call their requery methods through this field.
     */
    private BillingManager billing;
    /**
     * Captured in onAttach and used for toasts, region lookups and intents, so it is available
     * before the view exists.
     */
    private Context context2;
    private Region region;

    /**
     * Obtained in requestConsentInfo. showConsentFormIfAvailable and onConsentFormDismissed read
     * it, so they only work after that request has started.
     */
    private ConsentInformation consentInfo;
    private ConsentForm consentForm;
    /**
     * Text passed to the share composer. confirmShareNote sets it from the dialog note just before
     * shareOnTwitter reads it.
     */
    private String pendingShareText = "";

    /**
     * The personalise button and its card are always shown or hidden together.
     */
    private void setPersonaliseVisibility(int visibility) {
        btnPersonalise.setVisibility(visibility);
        clPersonalise.setVisibility(visibility);
    }

    //region Consent
    private void onConsentFormDismissed(FormError error) {
        if (consentInfo.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
            prefs3.edit().putBoolean("pp_dialog_shown_ump", true).apply();
        }
    }

    /**
     * Starts the consent chain: update request, then showConsentFormIfAvailable, then
     * loadConsentForm, then showConsentForm, then onConsentFormDismissed. Without both a context
     * and an activity, nothing happens and no message is shown.
     */
    private void requestConsentInfo() {
        if (getContext() != null && getActivity() != null) {
            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                    .build();

            // Assigned before the request so the success callback and the dismiss callback can
            // read the same instance.
            consentInfo = UserMessagingPlatform.getConsentInformation(getContext());
            consentInfo.requestConsentInfoUpdate(getActivity(),
                    params,
                    this::showConsentFormIfAvailable,
                    SettingsFragment::logConsentInfoError);
        }
    }

    /**
     * Success callback of the update request. When there is no form to show, it only shows a short
     * toast.
     */
    private void showConsentFormIfAvailable() {
        if (consentInfo.isConsentFormAvailable()) {
            loadConsentForm();
        } else {
            Toast.makeText(context2, "Consent form isn't available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs an attached context and activity. On success the loaded form goes straight to
     * showConsentForm; on failure only a debug log line is written.
     */
    public void loadConsentForm() {
        if (getContext() != null && getActivity() != null) {
            UserMessagingPlatform.loadConsentForm(getContext(), this::showConsentForm,
                    SettingsFragment::logConsentLoadError);
        }
    }

    /**
     * Keeps the loaded form and shows it over the current host activity, with
     * onConsentFormDismissed as the close callback.
     */
    private void showConsentForm(ConsentForm consentForm) {
        this.consentForm = consentForm;

        consentForm.show(getActivity(), this::onConsentFormDismissed);
    }

    /**
     * Failures of the info update are only logged under the "UMP" tag; the user sees nothing.
     */
    private static void logConsentInfoError(FormError error) {
        Logger.debug("UMP", error.getMessage());
    }

    //endregion

    private static void logConsentLoadError(FormError error) {
        Logger.debug("UMP", error.getMessage());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container. Views are looked up later, in onViewCreated
        // through refreshViews, because getView() is null until this returns.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * Re-finds and re-binds the whole screen. It is called from onViewCreated and again after a
     * purchase or restore, so the premium branch below can swap the ads rows. It returns early
     * when the fragment has no view or is not added.
     */
    @SuppressLint({"ClickableViewAccessibility", "NonConstantResourceId"})
    private void refreshViews() {
        View view = getView();
        if (view == null || !isAdded()) {
            return;
        }
        btnPersonalise = view.findViewById(R.id.btn_personalise);
        txtSelectedRegion = view.findViewById(R.id.txt_selected_region);
        clPersonalise = view.findViewById(R.id.cl_personalise);
        // Falls back to the label "London" when no region is stored or its display name is empty;
        // onResume repeats the same rule.
        region = AppSettings.getSelectedRegion(context2);
        if (region != null && !TextUtils.isEmpty(region.displayName)) {
            txtSelectedRegion.setText(region.displayName);
        } else {
            txtSelectedRegion.setText("London");
        }
        // The premium trial row and its divider are always hidden here, whatever the premium
        // state.
        view.findViewById(R.id.div_try_premium).setVisibility(View.GONE);
        LinearLayout llPremium = view.findViewById(R.id.ll_try_premium);
        llPremium.setVisibility(View.GONE);
        // With the "openNewUI" argument set, the scroll to the settings heading is posted 100 ms
        // later, so tvSettings.getTop() is read after the view has been laid out rather than
        // during view creation.
        if (getArguments() != null) {
            if (getArguments().getBoolean("openNewUI")) {
                NestedScrollView svSettings = view.findViewById(R.id.svSetting);
                TextView tvSettings = view.findViewById(R.id.tvSetting);
                svSettings.postDelayed(() ->
                        svSettings.smoothScrollTo(0, tvSettings.getTop()), 100L);
                TextView tvSettingsTtl = view.findViewById(R.id.tvSetting);
            }
        }
        View divRestore = view.findViewById(R.id.div_restore);
        LinearLayout llRestore = view.findViewById(R.id.ll_restore);
        ImageView imgAds = view.findViewById(R.id.imgAds);

        TextView btnTfLBusAlerts = view.findViewById(R.id.btn_tfl_bus_alert);
        TextView btnSantanderCycles = view.findViewById(R.id.btn_santander_cycles);
        TextView btnStatusUpdate = view.findViewById(R.id.btn_status_update);
        TextView btnTrafficCamera = view.findViewById(R.id.btn_traffic_camera);
        TextView btnViewBusRouteDisc = view.findViewById(R.id.btn_view_bus_route_disc);
        TextView btnPlanJourney = view.findViewById(R.id.btn_plan_journey);
        TextView btnCheckRoadDisc = view.findViewById(R.id.btn_check_road_disc);
        TextView btnReportProblem = view.findViewById(R.id.btn_report_problem);
        TextView btnAnyOtherFeedback = view.findViewById(R.id.btn_any_other_feedback);
        TextView btnTellUsNotWorking = view.findViewById(R.id.btn_tell_us_not_working);
        TextView btnGiveYourFeedback = view.findViewById(R.id.btn_give_your_feedback);
        TextView btnPrivacyPolicy = view.findViewById(R.id.btn_privacy_policy);
        TextView btnShareInstagram = view.findViewById(R.id.btn_share_instagram);
        TextView btnShareTwitter = view.findViewById(R.id.btn_share_twitter);
        TextView btnFollowUs = view.findViewById(R.id.btn_follow_us);
        TextView btnLikeUs = view.findViewById(R.id.btn_like_us);
        TextView btnShareApp = view.findViewById(R.id.btn_share_app);
        TextView btnRateApp = view.findViewById(R.id.btn_rate_app);
        TextView btnTrackMyBus = view.findViewById(R.id.btn_track_my_bus);
        TextView btnRemoveAds = view.findViewById(R.id.btn_remove_add);
        TextView btnRestore = view.findViewById(R.id.btn_restore);
        TextView btnPersonaliseAds = view.findViewById(R.id.btn_personalise_ads);
        TextView btnChangeRegion = view.findViewById(R.id.btn_change_region);
        TextView btnTubeMap = view.findViewById(R.id.btn_tube_map);
        TextView btnManageScheduler = view.findViewById(R.id.btn_manage_scheduler);

        // Reads the scheduler table on the calling thread. With 0 schedulers the manage row and
        // its divider are GONE; with 1 or more they are VISIBLE.
        int scheduleCount = new SchedulerTable().getAllSchedulers().size();
        boolean isVisible = scheduleCount > 0;
        view.findViewById(R.id.llManageScheduler).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.divManageScheduler).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        // All these buttons share this fragment's onClick, which dispatches on the view id.
        btnTfLBusAlerts.setOnClickListener(this);
        btnSantanderCycles.setOnClickListener(this);
        btnStatusUpdate.setOnClickListener(this);
        btnTrafficCamera.setOnClickListener(this);
        btnViewBusRouteDisc.setOnClickListener(this);
        btnPlanJourney.setOnClickListener(this);
        btnCheckRoadDisc.setOnClickListener(this);
        btnReportProblem.setOnClickListener(this);
        btnTellUsNotWorking.setOnClickListener(this);
        btnGiveYourFeedback.setOnClickListener(this);
        btnPrivacyPolicy.setOnClickListener(this);
        btnShareInstagram.setOnClickListener(this);
        btnShareTwitter.setOnClickListener(this);
        btnFollowUs.setOnClickListener(this);
        btnLikeUs.setOnClickListener(this);
        btnAnyOtherFeedback.setOnClickListener(this);
        btnShareApp.setOnClickListener(this);
        btnRateApp.setOnClickListener(this);
        btnRemoveAds.setOnClickListener(this);
        btnRestore.setOnClickListener(this);
        btnTrackMyBus.setOnClickListener(this);
        btnPersonaliseAds.setOnClickListener(this);
        btnChangeRegion.setOnClickListener(this);
        btnTubeMap.setOnClickListener(this);
        btnManageScheduler.setOnClickListener(this);
        final SwitchCompat sbUseNewLayout = view.findViewById(R.id.sb_use_new_layout);
        final SwitchCompat sbShowClockArrival = view.findViewById(R.id.sb_show_clock_arrival);
        final SwitchCompat sbHideMap = view.findViewById(R.id.sb_hide_map);
        final SwitchCompat sbShowSatelliteMap = view.findViewById(R.id.sb_show_satellite_map);
        sbOldTimesView = view.findViewById(R.id.sb_show_old_times_view);
        sbOldTimesViewOther = view.findViewById(R.id.sb_show_old_times_view_other);
        final SwitchCompat sbHideSafetyAlert = view.findViewById(R.id.sb_safety_alert_view);
        final SwitchCompat sb3DMap = view.findViewById(R.id.sb_3d_map);
        final SwitchCompat sbPrUser = view.findViewById(R.id.sb_premium_user);
        final SwitchCompat sbHideTt = view.findViewById(R.id.sb_hide_tt);
        final SwitchCompat sbShowJTimes = view.findViewById(R.id.sb_show_journey_times);
        final SwitchCompat sbNightMode = view.findViewById(R.id.sb_night_mode);
        final SwitchCompat sbUpdates = view.findViewById(R.id.sb_update);
        final SwitchCompat sbDarkModeDeviceSetting = view.findViewById(R.id.sb_dark_mode_device_setting);

        // For the layout switch, the click listener opens the confirmation and the checked
        // listener does nothing. Seeding it with setChecked therefore writes nothing, and only
        // real taps reach confirmLayoutChange.
        sbUseNewLayout.setOnClickListener(v -> confirmLayoutChange(sbUseNewLayout, v));
        sbUseNewLayout.setChecked(AppSettings.isNewAppLayout(context));
        sbUseNewLayout.setOnCheckedChangeListener(SettingsFragment::onUserPremiumChanged);
        // Seeded before its checked listener is attached further down, so this initial state
        // triggers no write.
        sbNightMode.setChecked(AppSettings.isNmEnabled(getContext()));
        // The follow-device dark mode row exists only on API 29 (Q) and later. There the manual
        // night switch is disabled while the device setting is followed; on older versions the
        // manual switch is always enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.findViewById(R.id.llDarkModeDeviceSetting).setVisibility(View.VISIBLE);
            sbDarkModeDeviceSetting.setChecked(AppSettings.isDmsEnabled(context));
            sbNightMode.setEnabled(!AppSettings.isDmsEnabled(context));
        } else {
            view.findViewById(R.id.llDarkModeDeviceSetting).setVisibility(View.GONE);
            sbNightMode.setEnabled(true);
        }
        // These checked listeners are attached before the setChecked calls below. Whenever a
        // stored value differs from the switch's current state, its listener fires and writes the
        // same value back; for the safety alert switch it also shows a message.
        sbDarkModeDeviceSetting.setOnCheckedChangeListener((compoundButton, b) -> onDarkModeDeviceSettingChanged(sbNightMode, compoundButton, b));
        sbShowClockArrival.setOnCheckedChangeListener((compoundButton, b) -> onShowClockArrivalChanged(compoundButton, b));
        sbHideMap.setOnCheckedChangeListener((compoundButton, b) -> onHideMapChanged(compoundButton, b));
        sbShowSatelliteMap.setOnCheckedChangeListener((compoundButton, b) -> onSatelliteMapChanged(compoundButton, b));
        sbHideSafetyAlert.setOnCheckedChangeListener((compoundButton, b) -> onHideSafetyAlertChanged(compoundButton, b));
        sbUpdates.setOnCheckedChangeListener((compoundButton, b) -> onAutoUpdateChanged(compoundButton, b));
        sb3DMap.setOnCheckedChangeListener((compoundButton, b) -> on3dMapChanged(compoundButton, b));
        sbHideTt.setOnCheckedChangeListener((compoundButton, b) -> onHideTtChanged(compoundButton, b));
        sbShowJTimes.setOnCheckedChangeListener((compoundButton, b) -> onShowJourneyTimesChanged(compoundButton, b));
        sbNightMode.setOnCheckedChangeListener((compoundButton, b) -> onNightModeChanged(compoundButton, b));
        // Stored defaults are false for every key except "ch_up", which defaults to true. The two
        // old times switches have no checked listener and change only through their option
        // dialogs.
        sbShowClockArrival.setChecked(prefs3.getBoolean("show_clock_arrival", false));
        sbHideMap.setChecked(prefs3.getBoolean("hide_map", false));
        sbShowSatelliteMap.setChecked(prefs3.getBoolean("show_satellite_map", false));
        sbOldTimesView.setChecked(prefs3.getBoolean("old_times_view", false));
        sbOldTimesViewOther.setChecked(prefs3.getBoolean("old_times_view_other", false));
        sbHideSafetyAlert.setChecked(prefs3.getBoolean("hide_safety_alert", false));
        sb3DMap.setChecked(prefs3.getBoolean("3d_map", false));
        sbHideTt.setChecked(prefs3.getBoolean("hide_tt", false));
        sbShowJTimes.setChecked(prefs3.getBoolean("show_j_se_t", false));
        sbUpdates.setChecked(prefs3.getBoolean("ch_up", true));
        // CompoundButton toggles and runs the checked listener before the click listener. By the
        // time confirmNightMode shows its dialog, onNightModeChanged has already handled the new
        // state, and a deny reverts it through the same listener.
        sbNightMode.setOnClickListener(v -> confirmNightMode(sbNightMode, v));
        // For premium users, the premium switch is shown and the personalise and restore rows are
        // hidden. Otherwise a price query starts first, and its async callback later overwrites
        // the plain label set just below.
        if(AppSettings.isPremiumStored(getContext())) {
            btnRemoveAds.setText(R.string.txt_removed_add);
            imgAds.setImageResource(R.drawable.ic_checked);
            sbPrUser.setVisibility(View.VISIBLE);
            setPersonaliseVisibility(View.GONE);
            llRestore.setVisibility(View.GONE);
            divRestore.setVisibility(View.GONE);
        } else {
            loadRemoveAdsPrice();
            btnRemoveAds.setText(R.string.txt_remove_add);
            imgAds.setImageResource(R.drawable.ic_eraser);
            sbPrUser.setVisibility(View.GONE);
            setPersonaliseVisibility(View.VISIBLE);
            llRestore.setVisibility(View.VISIBLE);
            divRestore.setVisibility(View.VISIBLE);
        }

        etTrackMyBus = view.findViewById(R.id.etTrackMyBus);

        // Appends AllCaps to the filters from the layout instead of replacing them, so any
        // existing limits stay in place. For example, one existing filter gives a two-element
        // array with AllCaps last.
        InputFilter[] filters = etTrackMyBus.getFilters();
        InputFilter[] newFilters = new InputFilter[filters.length + 1];
        System.arraycopy(filters, 0, newFilters, 0, filters.length);
        newFilters[filters.length] = new InputFilter.AllCaps();
        etTrackMyBus.setFilters(newFilters);

        // The keyboard search action and the search icon both end in searchBus with the current
        // field text.
        etTrackMyBus.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));

        imgSearch = view.findViewById(R.id.imgSearch);
        imgSearch.setOnClickListener(v -> onSearchClicked(v));
        llTrackMyBus = view.findViewById(R.id.llTrackMyBus);

        // Each old times row opens an option dialog whose choice sets the matching switch and
        // sends the value to connected wearables.
        LinearLayout llOldTimesView = view.findViewById(R.id.ll_show_old_times_view);
        llOldTimesView.setOnClickListener(v -> showOldTimesDialog(v));
        LinearLayout llOldTimesViewOther = view.findViewById(R.id.ll_show_old_times_view_other);
        llOldTimesViewOther.setOnClickListener(v -> showOldTimesOtherDialog(v));
    }

    /**
     * An empty note closes the dialog without sharing. Otherwise the note becomes pendingShareText
     * and the composer opens. The dialog is dismissed in both cases.
     */
    private void confirmShareNote(EditText etNotes, Dialog dialog, View v) {
        String notes = etNotes.getText().toString();
        if (!notes.equals("")) {
            pendingShareText = notes;
            shareOnTwitter();
        }
        dialog.dismiss();
    }

    /**
     * When the note field gains focus, the dialog window is asked to keep the soft keyboard
     * visible; losing focus changes nothing.
     */
    private static void onSearchFocusChanged(Dialog dialog, View view, boolean hasFocus) {
        if (hasFocus) {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    }

    /**
     * Hides the keyboard before dismissing, so it does not stay open over the settings screen.
     */
    private void onShareCancel(Dialog dialog, View v) {
        TransitUtils.hideKeyboard(getActivity());
        dialog.dismiss();
    }

    /**
     * Builds the translucent share popup, with the note prefilled from a string resource that the
     * user can edit before confirming. It does nothing unless the fragment is added to an
     * activity.
     */
    private void showTwitterShareDialog() {
        if (isAdded() && getActivity() != null) {
            Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.share_popup);
            dialog.setCancelable(true);

            TextView txtShareFrom = dialog.findViewById(R.id.txt_share_from);
            txtShareFrom.setText(R.string.twitter);

            Button btnCancel = dialog.findViewById(R.id.btnCancel);
            Button btnOk = dialog.findViewById(R.id.btnOk);
            final EditText etNotes = dialog.findViewById(R.id.etNote);
            etNotes.setText(getResources().getString(R.string.message_publish));

            etNotes.setOnFocusChangeListener((push, hasFocus) -> onSearchFocusChanged(dialog, push, hasFocus));

            btnCancel.setOnClickListener(v -> onShareCancel(dialog, v));

            btnOk.setOnClickListener(v -> confirmShareNote(etNotes, dialog, v));

            dialog.show();
        }

    }

    /**
     * getPackageInfo throws when the app package is absent. That exception, and any failure to
     * start the composer activity, lands in the catch, which shows the not-installed toast.
     * Transitions are set to 0 so the switch has no animation.
     */
    private void shareOnTwitter() {
        try {
            if (getActivity() != null) {
                getActivity().getPackageManager().getPackageInfo("com.twitter.android", 0);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setClassName("com.twitter.android", "com.twitter.android.composer.ComposerActivity");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, pendingShareText);
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }

        } catch (Exception e) {
            Toast.makeText(context2, getString(R.string.twitter_not_installed), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Dispatches on the clicked view id; any id not listed is ignored. Web destinations go through
     * openBrowser, which opens BrowserActivity rather than an external browser.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_tfl_bus_alert:
                openBrowser("https://twitter.com/TfLBusAlerts");
                break;

            case R.id.btn_santander_cycles:
                openSantanderCycles();
                break;

            case R.id.btn_status_update:
                openStatusUpdate();
                break;

            case R.id.btn_traffic_camera:
                TrafficCamsLauncher.openTrafficCams(getActivity());
                break;

            case R.id.btn_view_bus_route_disc:
                openBrowser("https://www.tfl.gov.uk/bus/status/");
                break;

            case R.id.btn_plan_journey:
                openBrowser("https://www.tfl.gov.uk/plan-a-journey/");
                break;

            case R.id.btn_check_road_disc:
                openBrowser("https://www.tfl.gov.uk/roads/status/");
                break;

            case R.id.btn_report_problem:
                openBrowser("https://tfl.gov.uk/help-and-contact/contact-us-about-bus-staff");
                break;

            case R.id.btn_any_other_feedback:
                openBrowser("https://tfl.gov.uk/help-and-contact/contact-us-about-buses");
                break;

            // Both feedback rows share sendFeedbackEmail, with a localized subject and one
            // recipient each; they do nothing when detached.
            case R.id.btn_tell_us_not_working:
                if (getActivity() != null) {
                    String[] emailAddresses = {"problems@sampletransit.example"};
                    sendFeedbackEmail(getActivity(), getString(R.string.tell_us_not_working), emailAddresses);
                }
                break;

            case R.id.btn_give_your_feedback:
                if (getActivity() != null) {
                    String[] emailAddresses = {"feedback@sampletransit.example"};
                    sendFeedbackEmail(getActivity(), getString(R.string.feedback_android), emailAddresses);
                }
                break;

            case R.id.btn_privacy_policy:
                openBrowser("https://sampletransit.example/privacy/");
                break;

            case R.id.btn_share_instagram:
                openInstagram("https://instagram.com/sampletransit");
                break;

            case R.id.btn_share_twitter:
                showTwitterShareDialog();
                break;

            case R.id.btn_follow_us:
                openBrowser("https://twitter.com/sampletransit");
                break;

            case R.id.btn_like_us:
                openFacebookPage();
                break;

            // Plain-text ACTION_SEND with a fixed message, started directly without an explicit
            // chooser.
            case R.id.btn_share_app:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        "Check out Sample Transit Tracker at: https://play.google.com/store/apps/details?id=com.example.sampletransit");
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                break;

            case R.id.btn_rate_app:
                if(getContext() != null) {
                    TransitUtils.openPlayStore(getContext());
                }

                break;

            case R.id.btn_remove_add:
                purchaseRemoveAds();
                break;

            case R.id.btn_restore:
                restorePurchases();
                break;

            // Expands the app bar so the search field is on screen, then asks the input method to
            // show the keyboard for etTrackMyBus.
            case R.id.btn_track_my_bus:
                if (getActivity() != null) {
                    expandAppBar();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.showSoftInput(etTrackMyBus, InputMethodManager.SHOW_IMPLICIT);
                }
                break;

            // Starts the consent flow that can end in showing the consent form.
            case R.id.btn_personalise_ads:
                if(getContext() != null) {
                    requestConsentInfo();
                }
                break;

            case R.id.btn_change_region:
                if (getActivity() != null) {
                    AllRegionsActivity.start(getActivity(), true);
                }
                break;

            case R.id.btn_tube_map:
                startActivity(new Intent(context2, TubeRailMapActivity.class));
                break;

            case R.id.btn_manage_scheduler:
                if (getActivity() != null) {
                    ManageSchedulersActivity.launch(getActivity());
                }
                break;
        }
    }

    /**
     * Looks for app_bar inside this fragment's own view. If that layout has none, nothing happens;
     * otherwise it expands with animation.
     */
    private void expandAppBar() {
        if (isAdded() && getView() != null) {
            AppBarLayout appBarLayout = getView().findViewById(R.id.app_bar);
            if (appBarLayout != null) {
                appBarLayout.setExpanded(true, true);
            }
        }
    }

    /**
     * Each tap creates a new BillingManager and starts it. A purchase success shows a confirmation
     * and re-runs refreshViews; a restore failure queries subscription details; a requery request
     * queries in-app purchases. Cancel and failure stay silent.
     */
    private void purchaseRemoveAds() {
        billing = new BillingManager(getActivity(), new BillingManager.BillingCallback() {
            @Override
            public void onPurchaseSuccess() {
                if (getActivity() != null) {
                    // The callback may arrive on a billing thread, so the dialog and the view
                    // refresh are moved to the UI thread.
                    getActivity().runOnUiThread(this::showPremiumSuccess);
                }
            }

            private void showPremiumSuccess() {
                try {
                    new AlertDialog.Builder(getActivity(), R.style.MyDialog).setMessage(getString(R.string.premium_sub_success)).show();
                    // refreshViews re-checks AppSettings.isPremiumStored, so the premium branch is
                    // taken if the purchase has been recorded by now.
                    refreshViews();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPurchaseCancelled() {
            }

            @Override
            public void onPurchaseFailed() {
            }

            @Override
            public void onRestoreSuccess() {
                try {
                    if (getActivity() != null) {
                        new AlertDialog.Builder(getActivity(), R.style.MyDialog).setMessage(getString(R.string.premium_sub_restore)).show();
                        refreshViews();

                        // The cast requires the host activity to be a BaseMapConnection; any
                        // exception here is caught below and only printed.
                        BaseMapConnection activity = (BaseMapConnection) getActivity();
                        activity.controller.onPremiumRestored();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRestoreFailed() {
                // In the purchase flow, a failed restore quietly queries subscription details
                // instead of telling the user.
                billing.querySubscriptionDetails();
            }

            @Override
            public void onSkuDetailsLoaded(SkuDetails skuDetails) {
            }

            @Override
            public void onRequeryNeeded() {
                billing.queryInAppPurchases();
            }
        });

        billing.start();
    }

    /**
     * Same manager setup as purchaseRemoveAds, but for restoring. A success shows the restore
     * message, refreshes the views and notifies the host's controller; a failure shows
     * "Restoration failed.".
     */
    private void restorePurchases() {
        billing = new BillingManager(getActivity(), new BillingManager.BillingCallback() {
            @Override
            public void onPurchaseSuccess() {
            }

            @Override
            public void onPurchaseCancelled() {
            }

            @Override
            public void onPurchaseFailed() {
            }

            @Override
            public void onRestoreSuccess() {
                try {
                    if (getActivity() != null) {
                        new AlertDialog.Builder(getActivity(), R.style.MyDialog).setMessage(getString(R.string.premium_sub_restore)).show();
                        refreshViews();

                        BaseMapConnection activity = (BaseMapConnection) getActivity();
                        activity.controller.onPremiumRestored();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRestoreFailed() {
                if (getActivity() != null) {
                    new AlertDialog.Builder(getActivity(), R.style.MyDialog).setMessage("Restoration failed.").show();
                }
            }

            @Override
            public void onSkuDetailsLoaded(SkuDetails skuDetails) {
            }

            @Override
            public void onRequeryNeeded() {
                billing.queryInAppPurchases();
            }
        });

        billing.start();
    }

    /**
     * Reopens the main activity with the flag set to true, then finishes the host. It runs 500 ms
     * after the layout change is stored.
     */
    private void closeSettings() {
        MainActivityLauncher.openMainActivityWithFlag(getActivity(), true);
        getActivity().finish();
    }

    /**
     * In single pane mode it opens StatusUpdateActivity. In dual pane mode it saves the main tag
     * as the last screen and opens whichever main activity matches the stored layout, with "st_up"
     * set to true. NEW_TASK with CLEAR_TOP reuses an existing instance of the target.
     */
    private void openStatusUpdate() {
        Intent intent;
        if (!isDualPane) {
            intent = new Intent(getActivity(), StatusUpdateActivity.class);
        } else {
            TransitUtils.saveLastScreen(prefs3, Constants.mainActivityTag);
            intent = new Intent(getActivity(), AppSettings.isNewAppLayout(getActivity()) ? MainActivityVersion4.class : MainActivityVersion3.class);
            AppSettings.isNewAppLayout(getActivity());
            intent.putExtra("st_up", true);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Static, so other screens can send the same report. The body starts with three blank lines
     * and then the device details, leaving room for the user's text at the top. The message/rfc822
     * type limits the chooser to apps that handle that type.
     */
    public static void sendFeedbackEmail(Activity act, String subject, String[] recipients) {
        String bodyText;
        String infoText;

        StringBuilder buffer = new StringBuilder();
        buffer.append("\n\n\nDevice Information:\n");
        buffer.append(" OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
        buffer.append("\n OS API Level: " + Build.VERSION.SDK_INT);
        buffer.append("\n Device: " + Build.DEVICE);
        buffer.append("\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")");
        buffer.append("\n Version Number : 5.7");
        buffer.append("\n Version Code : " + TransitUtils.getAppVersionCode(act));
        infoText = buffer.toString();

        bodyText = infoText;
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText + "");
        act.startActivity(Intent.createChooser(emailIntent, "Send Email To Sample Transit Tracker"));
        act.overridePendingTransition(0, 0);
    }

    /**
     * The URL travels as the "url" extra. The transition is suppressed only while an activity is
     * attached.
     */
    @SuppressLint("PrivateResource")
    private void openBrowser(String url) {
        Intent intent = new Intent(context2, BrowserActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
        if (getActivity() != null) {
            getActivity().overridePendingTransition(0, 0);
        }
    }

    /**
     * Re-applies the region-based visibility and refreshes the region label on every resume,
     * because the region may have changed in AllRegionsActivity, which is opened from this screen.
     */
    @SuppressLint({"SetTextI18n", "WrongThread"})
    @Override
    public void onResume() {
        super.onResume();
        applyRegionVisibility();
        if (txtSelectedRegion != null) {
            region = AppSettings.getSelectedRegion(context2);
            if (region != null && !TextUtils.isEmpty(region.displayName)) {
                txtSelectedRegion.setText(region.displayName);
            } else {
                txtSelectedRegion.setText("London");
            }
        }
    }

    /**
     * prefs3 is assigned before refreshViews because the switch seeding reads it. With no
     * activity, it stays null.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            prefs3 = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }
        refreshViews();
    }

    private void openSantanderCycles() {
        SantanderCyclesLauncher.openSantanderCycles(getActivity());
    }

    /**
     * First tries an app-specific intent bound to the app's package. If nothing handles it, the
     * given url opens in the in-app browser instead.
     */
    private void openInstagram(String url) {
        Intent intent;
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/sampletransit"));
        intent.setPackage("com.instagram.android");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openBrowser(url);
        }

    }

    private void openFacebookPage() {
        String facebookPageId = "100000000000001";

        String facebookUrl = "fb://profile/" + facebookPageId;
        try {
            if (getActivity() != null) {
                getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
                startActivity(intent);
                getActivity().overridePendingTransition(0, 0);
            }
        } catch (Exception e) {
            openBrowser("https://www.facebook.com/sampletransitpage?fref=ts");
        }
    }

    /**
     * Fetches display details only to extend the remove-ads label. The result arrives
     * asynchronously, so it is applied only if the fragment is still added and has a view.
     */
    private void loadRemoveAdsPrice() {
        billing = new BillingManager(getActivity(), new BillingManager.BillingCallback() {
            @Override
            public void onPurchaseSuccess() {
            }

            @Override
            public void onPurchaseCancelled() {
            }

            @Override
            public void onPurchaseFailed() {
            }

            @Override
            public void onRestoreSuccess() {
            }

            @Override
            public void onRestoreFailed() {
            }

            // Formats " (%s %s / %s)" from three skuDetails values, with any "P1Y" in the third
            // replaced by "year". For example, a third value of "P1Y" is shown as "/ year" after
            // the label.
            @SuppressLint("DefaultLocale")
            @Override
            public void onSkuDetailsLoaded(SkuDetails skuDetails) {
                if (isAdded() && getActivity() != null && getView() != null) {
                    String price = getString(R.string.txt_remove_add)
                            + String.format(Locale.getDefault(), " (%s %s / %s)", skuDetails.a(),
                            skuDetails.b(),
                            skuDetails.d().replace("P1Y", "year"));
                    TextView btnRemoveAds = getView().findViewById(R.id.btn_remove_add);
                    btnRemoveAds.setText(price);
                }

            }

            @Override
            public void onRequeryNeeded() {
                // When a requery is needed, this flow asks for display details again, not
                // purchases.
                billing.queryDisplayDetails();
            }
        });

        billing.start();
    }

    /**
     * Removes surrounding whitespace and every space inside, so " AB12 CDE " becomes "AB12CDE". If
     * nothing is left, a validation toast is shown and no request is made.
     */
    @SuppressLint("DefaultLocale")
    private void searchBus(String busNum) {
        busNum = busNum.trim().replace(" ", "");
        if (TextUtils.isEmpty(busNum)) {
            Toast.makeText(context2, R.string.val_bus_reg_num, Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The task holds only a weak reference, so a fragment that is closed mid-request can
            // be collected; each task step checks for that.
            new StopsLoadTask(new WeakReference<>(SettingsFragment.this),
                    busNum).executeInParallel();
        }
    }

    /**
     * onPreExecute shows the loading dialog, doInBackground fetches, parses and sorts, and
     * onPostExecute starts tracking. Every step checks that the fragment still exists.
     */
    private static class StopsLoadTask extends AsyncTaskRunner<ArrayList<BusStop>> {
        private String busNum;
        private final WeakReference<SettingsFragment> ref;
        /**
         * Created on the UI thread in onPreExecute and cleared in onPostExecute's finally, so a
         * finished task holds no dialog.
         */
        private Dialog dialogLoading;

        StopsLoadTask(WeakReference<SettingsFragment> weakReference, String busNum) {
            this.ref = weakReference;
            this.busNum = busNum;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (ref.get() != null) {
                    dialogLoading = ref.get().showLoadingDialog(ref.get().getContext());
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * URL-encodes the registration in UTF-8, fetches the arrival text, parses it and sorts by
         * EpochTime ascending so index 0 is the earliest arrival. Any exception, or a cleared
         * reference, returns null, which startBusTracking reports as no active bus.
         */
        @Override
        protected ArrayList<BusStop> doInBackground() {
            try {
                if (ref.get() != null) {
                    String url = BusApiUrls.registrationArrivals(URLEncoder.encode(busNum, "UTF-8"));
                    String response = new TflApi().fetchTextIfOnline(ref.get().context, url);
                    ArrayList<BusStop> stops = ref.get().parseBusStops(response);
                    Collections.sort(stops, new TimeComparator());
                    return stops;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * If the loading dialog is still showing, tracking waits until it is dismissed, through
         * the dismiss listener, so the next screen opens after the dialog closes. Otherwise
         * tracking starts at once. Exceptions are swallowed.
         */
        @Override
        protected void onPostExecute(ArrayList<BusStop> busStops) {
            super.onPostExecute(busStops);
            try {
                if (ref.get() != null) {
                    if (dialogLoading != null && dialogLoading.isShowing()) {
                        dialogLoading.setOnDismissListener(dialog -> {
                            onDismissShowResults(busStops, dialog);
                        });

                        ref.get().dismissDialog(dialogLoading);
                    } else {
                        ref.get().startBusTracking(busStops, busNum);
                    }
                }
            } catch (Exception e) {
            } finally {
                dialogLoading = null;
            }
        }

        private void onDismissShowResults(ArrayList<BusStop> busStops, DialogInterface dialog) {
            ref.get().startBusTracking(busStops, busNum);
        }
    }

    /**
     * Does nothing for a null dialog or one that is already hidden.
     */
    @Override
    public void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
        }
    }

    /**
     * A full-screen translucent dialog that an outside touch cannot close. It is shown immediately
     * and returned so the caller can dismiss it later.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public Dialog showLoadingDialog(Context context) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Returns an empty list for "" or "null\n". Only entries of type "1" become stops, and a type
     * "4" entry changes the reference time for entries that come after it. Other types are
     * skipped.
     */
    private ArrayList<BusStop> parseBusStops(String response) throws JSONException {
        ArrayList<BusStop> result = new ArrayList<>();
        if (!response.equals("") && !response.equals("null\n")) {
            // The response is a sequence of JSON arrays, one per line; join them into one array
            String json = "[" + response.replaceAll("(\\r|\\n)", "").replace("]", "],") + "]";
            // Removes the comma left after the last array. For example, "[4,a,9]\n[1,...]\n"
            // becomes "[[4,a,9],[1,...],]", which becomes "[[4,a,9],[1,...]]". A trailing "null"
            // line gives "...],null]", which is trimmed the same way.
            json = json.replace("],]", "]]");
            json = json.replace("],null]", "]]");

            // Before any type "4" entry, predictions are measured against the device clock.
            long timeNow = System.currentTimeMillis();
            JSONArray outerArray = new JSONArray(json);
            for (int i = 0; i < outerArray.length(); i++) {
                BusStop busStop = new BusStop();
                JSONArray arr = outerArray.getJSONArray(i);
                if (arr.getString(0).equals("4")) {
                    // Type "4" carries the reference time for the predictions
                    timeNow = Long.parseLong(arr.getString(2));
                } else if (arr.getString(0).equals("1")) {
                    // Positions 1 to 8 hold the stop name, code, bearing, indicator (null when
                    // JSON null), latitude, longitude, line name and arrival time in milliseconds.
                    busStop.StopPointName = arr.getString(1);
                    busStop.StopCode1 = arr.getString(2);
                    busStop.Bearing = arr.getInt(3);
                    busStop.StopPointIndicator = arr.isNull(4) ? null : arr.optString(4);
                    busStop.Latitude = arr.getDouble(5);
                    busStop.Longitude = arr.getDouble(6);
                    busStop.LineName = arr.getString(7);
                    long time = arr.getLong(8);
                    // Both times are reduced to whole seconds before subtracting, and the minutes
                    // are rounded. Example: timeNow 1,000,000,000 and time 1,000,300,000 give due
                    // 300 and 5 minutes. Due 63 or less, including negative values, shows the
                    // "due" text; 64 gives round(1.07) = 1 minute.
                    long due = (time / 1000) - (timeNow / 1000);
                    long minutes = Math.round(due / 60.0f);
                    if (due > 63L) {
                        busStop.EstimatedTime = minutes + " " + context.getString(R.string.min);
                    } else {
                        busStop.EstimatedTime = context.getString(R.string.due);
                    }
                    busStop.EpochTime = time;
                    result.add(busStop);
                }
            }
        }
        return result;
    }

    /**
     * Sorts ascending by EpochTime. Any exception makes the pair compare as equal.
     */
    private static class TimeComparator implements Comparator<BusStop> {
        @Override
        public int compare(BusStop o1, BusStop o2) {
            try {
                return compareTimes(o1.EpochTime, o2.EpochTime);
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Long.compare avoids the overflow that subtracting two large epoch values and casting to int
     * could produce.
     */
    private static int compareTimes(long epoch1, long epoch2) {
        return Long.compare(epoch1, epoch2);
    }

    /**
     * A null or empty list shows a toast naming the registration. Otherwise the first stop, the
     * earliest after sorting, supplies the line as both event name and id and the stop as place.
     * The event is saved as "curEvent" before the main activity opens, and that part runs only
     * while the fragment is attached.
     */
    private void startBusTracking(ArrayList<BusStop> content, String busNumber) {
        if (content == null || content.size() == 0) {
            Toast.makeText(context2, getString(R.string.no_active_bus_track, busNumber), Toast.LENGTH_SHORT).show();
        } else {
            BusStop busStop = content.get(0);
            EventInfo info = new EventInfo();
            info.mEventname = info.mEventid = busStop.LineName;
            info.mEventplace = busStop.StopPointName;
            info.mRegNumber = busNumber;

            if (isAdded() && getActivity() != null) {
                TransitUtils.saveLastScreen(prefs3, Constants.mainActivityTag);
                prefs3.edit()
                        .putString("curEvent", info.toString())
                        .apply();
                MainActivityLauncher.openMainActivityWithEvent(getActivity(), true, info, busStop.toLocationInfo());
            }
        }
    }

    /**
     * Hides the network-specific rows when the src of the first element in the selected region's a
     * list equals "nb", ignoring case. A null region takes the visible branch. It relies on the
     * fields set by refreshViews.
     */
    private void applyRegionVisibility() {
        if (!isAdded() || getContext() == null || getView() == null) {
            return;
        }
        Region selectedRegion = AppSettings.getSelectedRegion(getContext());
        boolean isNbSource = selectedRegion != null
                && "nb".equalsIgnoreCase(selectedRegion.a.get(0).src);
        if (isNbSource) {
            etTrackMyBus.setVisibility(View.GONE);
            imgSearch.setVisibility(View.GONE);
            // The search container loses its drawable and becomes transparent while the field is
            // hidden, then gets bg_track_my_bus back in the other branch.
            llTrackMyBus.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
            getView().findViewById(R.id.llTfLBusAlerts).setVisibility(View.GONE);
            getView().findViewById(R.id.divTfLBusAlerts).setVisibility(View.GONE);
            getView().findViewById(R.id.llSantanderCycles).setVisibility(View.GONE);
            getView().findViewById(R.id.divSantanderCycles).setVisibility(View.GONE);
            getView().findViewById(R.id.llStatusUpdate).setVisibility(View.GONE);
            getView().findViewById(R.id.divStatusUpdate).setVisibility(View.GONE);
            getView().findViewById(R.id.llTrafficCamera).setVisibility(View.GONE);
            getView().findViewById(R.id.divTrafficCamera).setVisibility(View.GONE);
            getView().findViewById(R.id.llViewBusRouteDisruptions).setVisibility(View.GONE);
            getView().findViewById(R.id.divViewBusRouteDisruptions).setVisibility(View.GONE);
            getView().findViewById(R.id.llPlanJourney).setVisibility(View.GONE);
            getView().findViewById(R.id.divPlanJourney).setVisibility(View.GONE);
            getView().findViewById(R.id.llRoadDisruptions).setVisibility(View.GONE);
            getView().findViewById(R.id.divRoadDisruptions).setVisibility(View.GONE);
            getView().findViewById(R.id.llTrackMyBusOption).setVisibility(View.GONE);
            getView().findViewById(R.id.divTrackMyBus).setVisibility(View.GONE);
            getView().findViewById(R.id.llTubeMap).setVisibility(View.GONE);
            getView().findViewById(R.id.divTubeMap).setVisibility(View.GONE);
            getView().findViewById(R.id.txtTellTfL).setVisibility(View.GONE);
            getView().findViewById(R.id.cvTellTfL).setVisibility(View.GONE);

            getView().findViewById(R.id.ll_hide_tt).setVisibility(View.GONE);
            getView().findViewById(R.id.divHideTimeTable).setVisibility(View.GONE);

            getView().findViewById(R.id.ll_show_journey_times).setVisibility(View.GONE);
            getView().findViewById(R.id.divShowJourneyTimes).setVisibility(View.GONE);

            getView().findViewById(R.id.ll_show_old_times_view).setVisibility(View.GONE);
            getView().findViewById(R.id.ll_show_old_times_view_other).setVisibility(View.GONE);
            getView().findViewById(R.id.divShowOldTimes).setVisibility(View.GONE);

            getView().findViewById(R.id.ll_show_safety_alert_view).setVisibility(View.GONE);
            getView().findViewById(R.id.divShowSafeteyAlerts).setVisibility(View.GONE);

        } else {
            // Mirrors the hidden branch row by row, so any row added to one list must also be
            // added to the other.
            etTrackMyBus.setVisibility(View.VISIBLE);
            imgSearch.setVisibility(View.VISIBLE);
            llTrackMyBus.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_track_my_bus));
            getView().findViewById(R.id.llTfLBusAlerts).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divTfLBusAlerts).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llSantanderCycles).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divSantanderCycles).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llStatusUpdate).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divStatusUpdate).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llTrafficCamera).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divTrafficCamera).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llViewBusRouteDisruptions).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divViewBusRouteDisruptions).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llPlanJourney).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divPlanJourney).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llRoadDisruptions).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divRoadDisruptions).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llTrackMyBusOption).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divTrackMyBus).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.llTubeMap).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divTubeMap).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.txtTellTfL).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.cvTellTfL).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ll_hide_tt).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divHideTimeTable).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ll_show_journey_times).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divShowJourneyTimes).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ll_show_old_times_view).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ll_show_old_times_view_other).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divShowOldTimes).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.ll_show_safety_alert_view).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divShowSafeteyAlerts).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView and onViewCreated, so context2 is set whenever
        // refreshViews and the click handlers use it.
        this.context2 = context;
    }

    /**
     * Each of these simple switch handlers writes its key immediately with apply(), asynchronously
     * and without confirmation.
     */
    private void onSatelliteMapChanged(CompoundButton compoundButton, boolean b) {
        prefs3.edit().putBoolean("show_satellite_map", b).apply();
    }

    private void onHideMapChanged(CompoundButton compoundButton, boolean b) {
        prefs3.edit().putBoolean("hide_map", b)
                .apply();
    }

    /**
     * After storing the key, passes a message key chosen by the new state to showMessage.
     */
    private void onHideSafetyAlertChanged(CompoundButton compoundButton, boolean b) {
        prefs3.edit().putBoolean("hide_safety_alert", b).apply();
        if (!b)
            showMessage("police_banner_disabled");
        else
            showMessage("police_banner_enabled");
    }

    /**
     * While the device dark mode setting is followed, toggling the switch leaves "is_n_m"
     * unchanged.
     */
    private void onNightModeChanged(CompoundButton compoundButton, boolean b) {
        if (!AppSettings.isDmsEnabled(context)) {
            prefs3.edit().putBoolean("is_n_m", b).apply();
        }
    }

    /**
     * Dismisses the dialog, then rebuilds the host activity.
     */
    private void recreateActivity(DialogInterface dialog, int which) {
        dialog.dismiss();
        getActivity().recreate();
    }

    /**
     * Title and message come from the current AppSettings.isNmEnabled value. The dialog cannot be
     * cancelled, so the user must allow, which recreates the activity, or deny, which flips the
     * switch back.
     */
    private void confirmNightMode(SwitchCompat sb, View view) {
        if (isAdded() && getContext() != null && getActivity() != null) {
            String title = AppSettings.isNmEnabled(getContext()) ? getString(R.string.night_mode) : getString(R.string.normal_mode);
            String message = AppSettings.isNmEnabled(getContext()) ? getString(R.string.msg_night_mode) : getString(R.string.msg_normal_mode);

            new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.allow, (dialog, which) -> recreateActivity(dialog, which))
                    .setNegativeButton(R.string.deny, (dialog, which) -> revertNightModeSwitch(sb, dialog, which))
                    .show();
        }

    }

    /**
     * Flipping the switch back fires its checked listener again, so the stored value is rewritten
     * to match the restored state.
     */
    private static void revertNightModeSwitch(SwitchCompat sb, DialogInterface dialog, int which) {
        dialog.dismiss();
        sb.setChecked(!sb.isChecked());
    }

    /**
     * Saves the switch's state as the layout choice, then closes settings 500 ms later on the
     * thread's Handler, which is the main thread here.
     */
    private void applyNewLayoutAndRestart(SwitchCompat sb, DialogInterface dialog, int which) {
        dialog.dismiss();
        AppSettings.setNewAppLayout(context, sb.isChecked());
        new Handler().postDelayed(SettingsFragment.this::closeSettings, 500L);
    }

    /**
     * The title is chosen from the stored layout, which the empty checked listener has not changed
     * yet. If the new layout is stored, the user is offered the old layout message, and the
     * reverse.
     */
    private void confirmLayoutChange(SwitchCompat sb, View view) {
        if (isAdded() && getContext() != null && getActivity() != null) {
            String title = AppSettings.isNewAppLayout(getContext()) ? getString(R.string.old_app_layout) : getString(R.string.new_app_layout);
            String message = AppSettings.isNewAppLayout(getContext()) ? getString(R.string.msg_old_ui) : getString(R.string.msg_new_ui1);

            new AlertDialog.Builder(getContext())
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(R.string.allow, (dialog, which) -> applyNewLayoutAndRestart(sb, dialog, which))
                    .setNegativeButton(R.string.deny, (dialog, which) -> revertLayoutSwitch(sb, dialog, which))
                    .show();
        }

    }

    /**
     * Deny restores the switch to its previous state; nothing was stored, so no preference
     * changes.
     */
    private static void revertLayoutSwitch(SwitchCompat sb, DialogInterface dialog, int which) {
        dialog.dismiss();
        sb.setChecked(!sb.isChecked());
    }

    private void onShowClockArrivalChanged(CompoundButton compoundButton, boolean b) {
        prefs3.edit().putBoolean("show_clock_arrival", b)
                .apply();
    }

    /**
     * The first change also sets the secondary flag to true. When following the device is turned
     * on while the device is in dark mode, the night switch is clicked, which runs its toggle and
     * confirmation, and is then forced checked.
     */
    private void onDarkModeDeviceSettingChanged(SwitchCompat sbNM, CompoundButton compoundButton, boolean b) {
        if (!AppSettings.isDmsSecondaryEnabled(context)) {
            AppSettings.setDmsSecondaryEnabled(context, true);
        }
        AppSettings.setDmsEnabled(context, b);

        if (b && TransitUtils.isDarkMode(context)) {
            sbNM.performClick();
            sbNM.setChecked(true);
        }

        // The night mode toggle is disabled while the device setting is followed
        sbNM.setEnabled(!b);
    }

    private void onShowJourneyTimesChanged(CompoundButton compoundButton, boolean b) {
        prefs3.edit().putBoolean("show_j_se_t", b)
                .apply();
    }

    private void onHideTtChanged(CompoundButton compoundButton, boolean b) {
        prefs3.edit().putBoolean("hide_tt", b)
                .apply();
    }

    private void on3dMapChanged(CompoundButton compoundButton, boolean b) {
        prefs3.edit().putBoolean("3d_map", b).apply();
    }

    private void onAutoUpdateChanged(CompoundButton compoundButton, boolean b) {
        prefs3.edit().putBoolean("ch_up", b).apply();
    }

    private static void onUserPremiumChanged(CompoundButton compoundButton, boolean b) {
    }

    /**
     * Only the IME search action is consumed (returns true) and starts a search, after hiding the
     * keyboard. Other actions, or a detached fragment, return false so the default handling runs.
     */
    private boolean onSearchEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if (i == EditorInfo.IME_ACTION_SEARCH) {
            if (isAdded() && getActivity() != null) {
                TransitUtils.hideKeyboard(getActivity());
                searchBus(etTrackMyBus.getText().toString());
                return true;
            }
        }
        return false;
    }

    private void onSearchClicked(View view) {
        searchBus(etTrackMyBus.getText().toString());
    }

    /**
     * Sets the switch from the dialog's choice and sends it to connected wearables on a separate
     * thread.
     */
    private void setOldTimesView(boolean value) {
        sbOldTimesView.setChecked(value);
        new OldTimesSyncThread(value).start();
    }

    /**
     * The dialog gets true for this row and false for the other, and each passes its choice to its
     * own setter.
     */
    private void showOldTimesDialog(View v) {
        if (getContext() != null) {
            new OldTimesOptionDialog(getContext(), this::setOldTimesView, true).show();
        }
    }

    private void setOldTimesViewOther(boolean value) {
        sbOldTimesViewOther.setChecked(value);
        new OldTimesSyncThread(value).start();
    }

    private void showOldTimesOtherDialog(View v) {
        if (getContext() != null) {
            new OldTimesOptionDialog(getContext(), this::setOldTimesViewOther, false).show();
        }

    }

    /**
     * Inner class, so it can call the fragment's getContext(). It runs off the main thread because
     * Tasks.await blocks and is not allowed on the main thread. If the fragment has no context
     * when it runs, nothing is sent.
     */
    private class OldTimesSyncThread extends Thread {
        boolean value;
        String path = "/pathis_old_times";
        String text;

        OldTimesSyncThread(boolean value) {
            this.value = value;
        }

        @Override
        public void run() {
            // The value is sent as the bytes of "1" or "0" on a fixed path; both old times
            // settings use the same path.
            text = this.value ? "1" : "0";
            try {
                if (getContext() != null) {
                    // Node ids are gathered into a set first, so each connected node gets exactly
                    // one message even if it is listed twice.
                    HashSet<String> connectedNodes = new HashSet<>();
                    List<Node> nodes = Tasks.await(Wearable.getNodeClient(getContext()).getConnectedNodes());
                    for (Node node : nodes) {
                        connectedNodes.add(node.getId());
                    }
                    for (String node : connectedNodes) {
                        // Each send waits for completion and logs the returned integer. A failure
                        // stops the loop at that node and is only printed, with no retry.
                        Integer result = Tasks.await(Wearable.getMessageClient(getContext()).sendMessage(node, path, text.getBytes()));
                        Logger.verbose("Data", "Message sent: " + result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
