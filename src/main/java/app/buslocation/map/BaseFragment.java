/*
 * Base fragment for the map screens: onAttach stores the context, default shared preferences, the
 * "hide_map" preference and the isDualPane resource flag in public fields for subclasses. It also
 * offers a translucent loading dialog that touches outside do not dismiss, a dismiss helper that
 * only acts on a showing dialog, and showMessage, which forwards text to the analytics tracker.
 */
package app.buslocation.map;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import com.pelrera.dortenex.R;

import app.dortenex.AnalyticsTracker;

import org.jetbrains.annotations.NotNull;

import androidx.preference.PreferenceManager;

public class BaseFragment extends Fragment {

    public SharedPreferences prefs;
    public boolean hideMap;
    public boolean isDualPane;
    public Context context;

    public void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public Dialog showLoadingDialog(Context context) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }


    @Override
    public void onAttach(@NotNull Context context) {
        super.onAttach(context);
        this.context = context;
        // These fields are set only here, so they hold null or false until the fragment attaches.
        // hideMap is read once and does not follow later changes to the preference.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        hideMap = prefs.getBoolean("hide_map", false);
        isDualPane = getResources().getBoolean(R.bool.isDualPane);
    }

    void showMessage(String message) {
        AnalyticsTracker.create(getContext())
                .logPoliceBanner(message);
    }
}
