package app.dortenex;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

/**
 * Decides when to ask for an app rating: once the app has been in use for a few days and the
 * prompt was not answered positively yet. The prompt's answers go to the callback.
 */
public class RatingReminder {

    public interface Callback {
        void onPositive();

        void onNegative();
    }

    private static final String KEY_FIRST_USE = "rating_first_use";
    private static final String KEY_RATING_SHOWN = "rating_shown";
    private static final long DAYS_BEFORE_PROMPT = 3;

    private final SharedPreferences prefs;
    private final Callback callback;

    private RatingReminder(Activity activity, Callback callback) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        this.callback = callback;
        if (!prefs.contains(KEY_FIRST_USE)) {
            prefs.edit().putLong(KEY_FIRST_USE, System.currentTimeMillis()).apply();
        }
    }

    public static RatingReminder create(Activity activity, Callback callback) {
        return new RatingReminder(activity, callback);
    }

    public boolean shouldShow() {
        long firstUse = prefs.getLong(KEY_FIRST_USE, System.currentTimeMillis());
        return !prefs.getBoolean(KEY_RATING_SHOWN, false)
                && System.currentTimeMillis() - firstUse >= TimeUnit.DAYS.toMillis(DAYS_BEFORE_PROMPT);
    }

    /** The answers of the prompt, for the view that shows it. */
    public Callback getPrompt() {
        return callback;
    }
}
