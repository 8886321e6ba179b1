/*
 * Defines the window and display operations a styler must provide: the target SDK version of an
 * app, a WindowStyle, action bar setup, layout params and flags, full-screen state, device
 * strings, and screen inset and navigation bar sizes.
 */
package app.ads.core;

import android.app.ActionBar;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.huawei.openalliance.ad.ppskit.utils.WindowStyle;

/**
 * 窗口样式器接口
 */
public interface WindowStyler {

    int getTargetVersion(ApplicationInfo applicationInfo);

    WindowStyle getStyle();

    void setupActionBar(ActionBar actionBar, boolean enabled, Drawable icon, View.OnClickListener listener);

    void applyLayoutParams(WindowManager.LayoutParams params);

    boolean isFullScreen();

    int getWindowFlags();

    String getPackageLabel();

    String getRomVersion();

    String getBrand();

    /**
     * Converts window insets into a Rect.
     */
    Rect getInsetsRect(WindowInsets insets);

    int getNavigationBarHeight();
}
