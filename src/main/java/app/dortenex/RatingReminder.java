/*
 * Keeps three preference values: a visit counter, the time of the first counted visit, and a rated
 * flag. create() is the only way to get an instance, and it bumps the counter on every call;
 * shouldShow() reads all three without changing them. getPrompt() resets the counter and the start
 * time as soon as the dialog is built, whether or not it is shown. The rated flag is set only by
 * the positive button, and nothing here clears it.
 */
package app.dortenex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.pelrera.dortenex.R;

import java.util.concurrent.TimeUnit;

/**
 * Asks the user to rate the app on Google Play. Each create() counts one visit; the prompt is due
 * after LAUNCHES_UNTIL_PROMPT visits spread over at least DAYS_UNTIL_PROMPT days, and never again
 * once the user chose to rate. Building the prompt starts the count again.
 */
public class RatingReminder {

    private static final String KEY_LAUNCH_COUNT = "rating_launch_count";
    private static final String KEY_FIRST_LAUNCH = "rating_first_launch";
    private static final String KEY_RATED = "rating_rated";
    /**
     * Example: nine visits over a week are not enough, and ten visits in one afternoon still wait
     * until three days after the first.
     */
    static final int LAUNCHES_UNTIL_PROMPT = 10;
    static final long DAYS_UNTIL_PROMPT = 3;

    private final Context context;
    private final Callback callback;
    private final SharedPreferences prefs;

    private RatingReminder(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static RatingReminder create(Context context, Callback callback) {
        RatingReminder reminder = new RatingReminder(context, callback);
        SharedPreferences.Editor editor = reminder.prefs.edit();
        editor.putInt(KEY_LAUNCH_COUNT, reminder.prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1);
        // 0 stands for unset, so the first-visit time is written once and kept until getPrompt
        // resets it.
        if (reminder.prefs.getLong(KEY_FIRST_LAUNCH, 0) == 0) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.apply();
        return reminder;
    }

    public boolean shouldShow() {
        // Time since the first visit is compared in milliseconds; three days is 259,200,000 ms.
        return !prefs.getBoolean(KEY_RATED, false)
                && prefs.getInt(KEY_LAUNCH_COUNT, 0) >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() - prefs.getLong(KEY_FIRST_LAUNCH, 0) >= TimeUnit.DAYS.toMillis(DAYS_UNTIL_PROMPT);
    }

    /** The prompt dialog, not yet shown: "Rate now" opens the app's Play page, "Later" closes. */
    public AlertDialog getPrompt() {
        // The reset happens when the dialog is built, so a dismissal by back press or outside tap
        // still starts a fresh count of 10 visits and 3 days.
        prefs.edit().putInt(KEY_LAUNCH_COUNT, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
        return new AlertDialog.Builder(context)
                .setTitle(R.string.rating_prompt_title)
                .setMessage(R.string.rating_prompt_message)
                .setPositiveButton(R.string.rating_prompt_rate, (dialog, which) -> {
                    // Saved before the store is opened, so the flag is stored even if launching
                    // the store throws.
                    prefs.edit().putBoolean(KEY_RATED, true).apply();
                    openStorePage();
                    callback.onPositive();
                })
                .setNegativeButton(R.string.rating_prompt_later, (dialog, which) -> callback.onNegative())
                .create();
    }

    private void openStorePage() {
        try {
            // The market scheme needs a store app to handle it; when no activity does, the web
            // page on play.google.com is opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public interface Callback {
        void onPositive();

        void onNegative();
    }
}
