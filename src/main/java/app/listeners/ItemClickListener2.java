package app.listeners;

import android.view.View;

/** A click on a row or one of its views. */
public interface ItemClickListener2 {
    void onClick(View view);
}
