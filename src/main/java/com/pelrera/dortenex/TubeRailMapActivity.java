/*
 * Shows the tube and rail map image, lets the user pan it with one finger and pinch-zoom it with
 * two, and routes bottom navigation taps to other screens. onCreate calls setupViews, which
 * registers this activity as the image's touch listener and wires the navigation bar. Each touch
 * goes through onTouch, which updates a shared Matrix from a snapshot taken when the gesture
 * starts and applies it to the image. Choosing Status either starts a separate activity or, in
 * dual-pane mode, shows StatusUpdatesFragment in this activity after a short delay.
 */
package com.pelrera.dortenex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.buslocation.map.StatusUpdatesFragment;
import app.dortenex.Constants;
import app.dortenex.TransitUtils;
import app.launchers.JourneyPlannerLauncher;
import app.launchers.MainActivityLauncher;

import com.connection.BaseMapConnection;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

public class TubeRailMapActivity extends BaseMapConnection implements View.OnTouchListener {
    /**
     * matrix is the transform drawn on the image; savedMatrix is a snapshot taken when a drag or
     * pinch starts, and every move rebuilds matrix from that snapshot.
     */
    Matrix matrix = new Matrix();
    Matrix savedMatrix = new Matrix();

    /**
     * startPoint holds the first finger's position at DOWN, midPoint is the pinch pivot, and
     * oldDist is the finger spacing when the pinch started, used as the zoom ratio's denominator.
     */
    PointF startPoint = new PointF();
    PointF midPoint = new PointF();
    float oldDist = 1f;


    private BottomNavigationView bottomNav;

    private TextView pinchZoomText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tube_rail_map);
        setCurrentScreenName(TubeRailMapActivity.class.getSimpleName());

        setupViews();

        logPage(getClass().getSimpleName());
    }

    /**
     * Gesture state set by onTouch: 0 means idle, 1 means one-finger drag, 2 means two-finger
     * pinch.
     */
    int touchMode = 0;

    // builds a description of the current touches; the result is not used
    private void logTouchEvent(MotionEvent event) {
        // Indexed by the masked action code, so code 5 gives "POINTER_DOWN".
        String[] labels = new String[]{"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE",
                "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};

        int pointer = 0;
        int actionMaskedId = event.getAction() & MotionEvent.ACTION_MASK;
        // The upper bits of the action carry the index of the pointer that went down or up.
        int pointerId = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;

        StringBuilder sb = new StringBuilder();
        sb.append("event ACTION_").append(labels[actionMaskedId]);

        if (actionMaskedId == MotionEvent.ACTION_POINTER_DOWN || actionMaskedId == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid ").append(pointerId).append(")");
        }

        sb.append("[");

        while (pointer < event.getPointerCount()) {
            sb.append("#").append(pointer);
            sb.append("(pid ").append(event.getPointerId(pointer));
            sb.append(")=").append((int) event.getX(pointer));
            sb.append(",").append((int) event.getY(pointer));

            pointer++;
            if (pointer < event.getPointerCount()) {
                sb.append(";");
            }
        }
        sb.append("]");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // handle touch events here
        ImageView view = (ImageView) v;
        // MATRIX scaling is required, or setImageMatrix below would have no visible effect.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        float scale;
        logTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:  //first finger down only
                // Starting from the image's current matrix means a new drag continues from what is
                // on screen, including any earlier zoom.
                matrix.set(view.getImageMatrix());
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_UP: //first finger lifted
            // Lifting any finger ends the gesture, so the remaining finger does not pan until a
            // fresh DOWN, and the pinch hint is shown again.
            case MotionEvent.ACTION_POINTER_UP: //second finger lifted
                touchMode = 0;
                pinchZoomText.setVisibility(View.VISIBLE);
                break;
            case MotionEvent.ACTION_POINTER_DOWN: //first and second finger down
                pinchZoomText.setVisibility(View.GONE);
                oldDist = computeSpacing(event);
                // A spacing of 5 px or less is ignored, so fingers that nearly touch cannot yield
                // a tiny denominator and a huge zoom ratio.
                if (oldDist > 5f) {
                    savedMatrix.set(matrix);
                    computeMidPoint(midPoint, event);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_MOVE:

                if (touchMode == 1) { //movement of first finger
                    // Rebuilding from the snapshot makes the translation the total offset since
                    // DOWN: a finger moved from (100,100) to (130,90) shifts the image by
                    // (30,-10), not by the sum of per-event steps.
                    matrix.set(savedMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY()
                            - startPoint.y);
                } else if (touchMode == 2) { //pinch zooming
                    float newDist = computeSpacing(event);
                    if (newDist > 5f) {
                        matrix.set(savedMatrix);
                        // For example, fingers that started 100 px apart and are now 150 px apart
                        // give a scale of 1.5 around the starting midpoint.
                        scale = newDist / oldDist; //setting the scaling of the matrix...if scale > 1 means zoom in...if scale < 1 means zoom out
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;
        }

        view.setImageMatrix(matrix); //display the transformation on screen

        return true; //indicate event was handled
    }

    /**
     * Euclidean distance between the first two pointers, so fingers at (0,0) and (3,4) give 5;
     * onTouch calls it only for events with a second pointer.
     */
    private float computeSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the average of the first two pointers' positions into point instead of allocating a
     * new PointF.
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        bottomNav = findViewById(R.id.bottomView);
        pinchZoomText = findViewById(R.id.tvPinchZoom);
        AppCompatImageView tflMap = findViewById(R.id.iv_tfl_map);
        tflMap.setOnTouchListener(this);
        // Dispatching a synthetic DOWN at (100,100) runs onTouch once before any real touch,
        // switching the image to MATRIX scaling and seeding matrix from its current image matrix.
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                100, 100, 0.5f, 5f,
                0, 1, 1, 0, 0);
        tflMap.dispatchTouchEvent(event);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        TabLayout tabLayout = findViewById(R.id.tabs);

        // The More item is selected before the listener is attached, so this call does not start
        // MoreActivityVersion2 and finish the screen.
        bottomNav.setSelectedItemId(R.id.menuMore);

        setupBottomNavigation();

    }

    private void showFragment() {
        try {
            FragmentManager manager = getSupportFragmentManager();
            // Clearing the whole back stack first keeps repeated Status selections from stacking
            // several copies of the fragment.
            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            Fragment fragment = new StatusUpdatesFragment();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.addToBackStack(null);
            transaction.replace(R.id.frame2, fragment);
            transaction.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupBottomNavigation() {
        bottomNav.setOnItemSelectedListener(this::onBottomNavItemSelected);
    }

    /**
     * Returns true for each handled item so the navigation bar marks it selected, and false for
     * any other id.
     */
    private boolean onBottomNavItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuBusStops) {
            TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
            MainActivityLauncher.openMainActivityWithFlag(this, true);
            finish();
        }
        else if (item.getItemId() == R.id.menuMyRoutes) {
            TransitUtils.saveLastScreen(prefs, Constants.mainActivityTag);
            MainActivityLauncher.openMainActivityClearTop(this, true,  true);
            finish();
        }
        else if (item.getItemId() == R.id.menuStatus) {
            openStatusScreen();
            // In dual-pane mode the status fragment is shown inside this activity, so it must stay
            // open.
            if (!dualPane)
                finish();
        }
        else if (item.getItemId() == R.id.menuJourneyPlanner) {
            JourneyPlannerLauncher.openJourneyPlanner(this);
            finish();
        }
        else if (item.getItemId() == R.id.menuMore) {
            startActivity(new Intent(this, MoreActivityVersion2.class));
            overridePendingTransition(0, 0);
            finish();
        }
        else {
            return false;
        }
        return true;
    }

    private void openStatusScreen() {
        if (!dualPane) {
            startActivity(new Intent(this, StatusUpdateActivity.class));
            overridePendingTransition(0, 0);
        }
        else {
            // The fragment transaction runs on the main thread 500 ms after the tap.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(this::showFragment, 500);
        }
    }
}
