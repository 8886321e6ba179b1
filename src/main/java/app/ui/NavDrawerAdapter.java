/*
 * Binds navigation drawer rows from a list of NavDrawerItem and wires each row's three feedback
 * areas to actions. App feedback goes to SettingsFragment.sendFeedbackEmail. Bus and staff
 * feedback open BrowserActivity: a fixed page when AppSettings.isTflRegion is true, or otherwise
 * an agency help URL from the selected Region, which is chosen in a single-choice dialog unless
 * exactly one agency qualifies. Every browser launch goes through openBrowser, which also passes
 * the host activity's current location.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.BrowserActivity;
import com.pelrera.dortenex.R;
import com.pelrera.dortenex.models.NavDrawerItem;
import com.pelrera.dortenex.models.Region;

import app.buslocation.map.SettingsFragment;
import app.dortenex.AppSettings;

import java.util.List;

/**
 * Keeps the Activity rather than a plain Context because the dialogs, string lookups, activity
 * launches and the BaseMapConnection cast all need it.
 */
public class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.NavViewHolder> {
    private LayoutInflater inflater;
    private List<NavDrawerItem> items;
    private Activity activity;


    /**
     * The list is kept by reference, so changes to it appear only after the caller notifies the
     * adapter.
     */
    public NavDrawerAdapter(Activity activity, List<NavDrawerItem> items) {
        inflater = LayoutInflater.from(activity);
        this.items = items;
        this.activity = activity;
    }



    /**
     * Takes a View only so it fits View.OnClickListener as the method reference bound in
     * onBindViewHolder. It sends the feedback_android string with a one-address recipient array.
     */
    private void sendFeedbackEmail(View view) {
        String[] feedBackArr = new String[]{"feedback@mail.example"};
        SettingsFragment.sendFeedbackEmail(activity, activity.getString(R.string.feedback_android), feedBackArr);
    }

    /**
     * Called from the staff-feedback picker: position is the tapped index into selectedRegion.a,
     * and that element's s_help_url is opened before the dialog is dismissed.
     */
    private void openSubAgencyHelp(final Region selectedRegion, DialogInterface dialog, int position) {
        openBrowser(activity, selectedRegion.a.get(position).s_help_url);
        dialog.dismiss();
    }

    /**
     * Takes the same View-only signature as sendFeedbackEmail so it can serve as a click listener.
     */
    private void onStaffFeedbackClicked(View view) {
        if (AppSettings.isTflRegion(activity)) {
            openBrowser(activity, "https://tfl.gov.uk/help-and-contact/contact-us-about-bus-staff");
        } else {
            final Region selectedRegion = AppSettings.getSelectedRegion(activity);
            // With exactly one agency that has a staff help URL, that agency opens straight away.
            // With zero or several, the picker below is shown instead.
            if (selectedRegion.getAgenciesWithStaffHelpURL().size() == 1) {
                openBrowser(activity, selectedRegion.getAgenciesWithStaffHelpURL().get(0).s_help_url);
            } else {
                // Tapping an entry opens it at once through openSubAgencyHelp, so no confirm
                // button is needed. Index 0 starts checked, and Cancel only closes the dialog.
                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(activity);
                alertDialog.setSingleChoiceItems(new ArrayAdapter<>(activity, R.layout.simple_list_item, R.id.text1, AppSettings.getSelectedRegion(activity).a), 0,
                        (dialog, which) -> openSubAgencyHelp(selectedRegion, dialog, which));
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.setTitle(R.string.sel_agency);
                alertDialog.show();
            }
        }
    }

    /**
     * Same flow as openSubAgencyHelp, but it reads help_url, the bus-feedback address, instead of
     * s_help_url.
     */
    private void openAgencyHelp(Region selectedRegion, DialogInterface dialog, int position) {
        openBrowser(activity, selectedRegion.a.get(position).help_url);
        dialog.dismiss();
    }

    /**
     * Mirrors onStaffFeedbackClicked for bus feedback, using getAgenciesWithHelpURL and help_url.
     * Exactly one qualifying agency opens directly; zero or several show the picker.
     */
    private void onBusFeedbackClicked(View view) {
        if (AppSettings.isTflRegion(activity)) {
            openBrowser(activity, "https://tfl.gov.uk/help-and-contact/contact-us-about-buses");
        } else {
            final Region selectedRegion = AppSettings.getSelectedRegion(activity);
            if (selectedRegion.getAgenciesWithHelpURL().size() == 1) {
                openBrowser(activity, selectedRegion.getAgenciesWithHelpURL().get(0).help_url);
            } else {
                androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(activity);
                alertDialog.setSingleChoiceItems(new ArrayAdapter<>(activity, R.layout.simple_list_item, R.id.text1, AppSettings.getSelectedRegion(activity).a), 0,
                        (dialog, which) -> openAgencyHelp(selectedRegion, dialog, which));
                alertDialog.setNegativeButton(R.string.cancel, null);
                alertDialog.setTitle(R.string.sel_agency);
                alertDialog.show();
            }
        }
    }

    /**
     * Precondition: the activity must be a BaseMapConnection, or the cast throws
     * ClassCastException. overridePendingTransition(0, 0) follows startActivity so the browser
     * appears without the default transition animation.
     */
    private void openBrowser(Activity activity, String helpURL) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra("url", helpURL);
        intent.putExtra("location", ((BaseMapConnection) activity).currentLocation);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Click listeners are set again on every bind, so a recycled holder never keeps an earlier
     * row's handlers. All three feedback areas act the same on every row, whatever the item.
     * getItemAt(position) returns the same element as item.
     */
    @Override
    public void onBindViewHolder(@NonNull final NavViewHolder holder, final int position) {
        final NavDrawerItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.icon.setImageResource(item.getImgResource());
        holder.ntBadge.setVisibility(getItemAt(position).isShowNTBadge() ? View.VISIBLE : View.GONE);
        holder.feedbackAppView.setOnClickListener(this::sendFeedbackEmail);
        holder.feedbackStaffView.setOnClickListener(this::onStaffFeedbackClicked);
        holder.feedbackBusView.setOnClickListener(this::onBusFeedbackClicked);

    }

    @NonNull
    @Override
    public NavViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
        // layout params.
        View view = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        return new NavViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Has no bounds check; an out-of-range position throws IndexOutOfBoundsException from
     * List.get.
     */
    public NavDrawerItem getItemAt(int position) {
        return items.get(position);
    }

    /**
     * Looks up the row's views once at inflation, so binding does no findViewById calls.
     */
    class NavViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        ImageView ntBadge;
        LinearLayout feedbackBusView;
        LinearLayout feedbackStaffView;
        LinearLayout feedbackAppView;

        NavViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.imgMenu);
            title = view.findViewById(R.id.title);
            ntBadge = view.findViewById(R.id.imgNTBadge);
            feedbackBusView = view.findViewById(R.id.llFeedbackBus);
            feedbackStaffView = view.findViewById(R.id.llFeedbackStaff);
            feedbackAppView = view.findViewById(R.id.llFeedbackApp);
          }
    }


}
