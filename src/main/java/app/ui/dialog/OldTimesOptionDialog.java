/*
 * Dialog offering a choice between the new and old times views, kept as a boolean in the default
 * shared preferences. The constructor fixes which of two preference keys is used through
 * isDefault. onCreate inflates the layout, and bindViews preselects the stored choice and wires
 * the rows. Tapping either row checks its radio button, dismisses the dialog, writes the choice
 * and reports it to the callback, while Cancel only dismisses.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import com.pelrera.dortenex.R;

import androidx.preference.PreferenceManager;

public class OldTimesOptionDialog extends Dialog {

   /**
    * Selects the preference key that is read and written: old_times_view when true,
    * old_times_view_other otherwise.
    */
   private final boolean isDefault;
   private final SharedPreferences prefs;
   /**
    * Called without a null check after a row is tapped, so it must be non-null; Cancel never calls
    * it.
    */
   private final TimesSelectionCallback callback;

   public OldTimesOptionDialog(@NonNull Context context, TimesSelectionCallback callback, boolean isDefault) {
      super(context);
      this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
      this.callback = callback;
      this.isDefault = isDefault;
   }

   private void bindViews() {
      RadioButton radioNew = findViewById(R.id.rbOptionNewTimes);
      RadioButton radioOld = findViewById(R.id.rbOptionOldTimes);

      // The initial selection comes from the key that isDefault picks and defaults to the new view.
      boolean useOld = prefs.getBoolean(isDefault ? "old_times_view" : "old_times_view_other", false);
      if (useOld) {
         radioOld.setChecked(true);
      } else {
         radioNew.setChecked(true);
      }

      findViewById(R.id.llOptionNewTimes)
              .setOnClickListener(view -> selectNewTimes(radioOld, radioNew, view));
      findViewById(R.id.llOptionOldTimes)
              .setOnClickListener(view -> selectOldTimes(radioNew, radioOld, view));
      findViewById(R.id.btnCancel)
              .setOnClickListener(this::onCancelClicked);
   }

   /**
    * Writes false and then notifies the callback; apply updates the in-memory preferences at once,
    * so a read inside the callback already sees the new value.
    */
   private void selectNewTimes(RadioButton radioOld, RadioButton radioNew, View view) {
      radioOld.setChecked(false);
      radioNew.setChecked(true);
      dismiss();
      prefs.edit().putBoolean(isDefault ? "old_times_view" : "old_times_view_other", false).apply();
      callback.onSelected(false);
   }

   /**
    * Same steps as selectNewTimes, but stores and reports true.
    */
   private void selectOldTimes(RadioButton radioNew, RadioButton radioOld, View view) {
      radioNew.setChecked(false);
      radioOld.setChecked(true);
      dismiss();
      prefs.edit().putBoolean(isDefault ? "old_times_view" : "old_times_view_other", true).apply();
      callback.onSelected(true);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The layout must be set before bindViews looks up its views.
      setContentView(R.layout.popup_new_old_times);
      bindViews();
   }

   private void onCancelClicked(View view) {
      dismiss();
   }

   public interface TimesSelectionCallback {
      void onSelected(boolean isOldTimes);
   }
}
