/*
 * Fixes a ProgressBar to the theme's progressBarStyle in indeterminate mode. The one-argument
 * constructor delegates, so views built in code and views inflated from XML both get this setup.
 */
package com.pelrera.dortenex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** Indeterminate circular loading indicator. */
public class CircularProgressbar extends ProgressBar {

    public CircularProgressbar(Context context) {
        this(context, null);
    }

    public CircularProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        setIndeterminate(true);
    }
}
