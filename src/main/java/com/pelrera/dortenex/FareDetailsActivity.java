/*
 * Shows the fare breakdown of one journey: the total cost and one row per route leg that has a
 * known fare. start puts the journey into the intent under 'j_i'. onCreate reads it back, binds
 * the views and then fills the rows, and must keep that order because populateFares uses both the
 * journey and the views.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.Journey;
import com.pelrera.dortenex.models.JourneyRoute;

import app.dortenex.AppSettings;
import app.dortenex.TransitUtils;

public class FareDetailsActivity extends BaseMapConnection {

    private Journey journey;
    private LinearLayout fareContainer;
    private TextView totalFareView;

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(R.string.fare_details);

        fareContainer = findViewById(R.id.llContainer);
        totalFareView = findViewById(R.id.txtTotalFare);
    }

    /**
     * The context must be an Activity, since it is cast for overridePendingTransition after the
     * activity is started.
     */
    public static void start(Context context, Journey journey) {
        Intent i = new Intent(context, FareDetailsActivity.class);
        i.putExtra("j_i", journey);
        context.startActivity(i);
        ((Activity) context).overridePendingTransition(0, 0);
    }

    private void populateFares() {

        // The pound sign is prefixed to the text returned by TransitUtils.formatPrice.
        totalFareView.setText("£".concat(TransitUtils.formatPrice(journey.fareDetails.totalCost)));

        // Remove all views before populating the fare detail
        // in case already populated this is required
        fareContainer.removeAllViews();
        // Legs whose fare cost is -1 get no row, so there can be fewer rows than route legs.
        for (int i = 0; i < this.journey.arrJourneyRoutes.size(); i++) {
            JourneyRoute route = this.journey.arrJourneyRoutes.get(i);
            if (route.fare.cost != -1) {
                // Inflated with the container as parent for layout parameters but not attached,
                // then added explicitly below.
                View view = LayoutInflater.from(this).inflate(R.layout.layout_fare, fareContainer, false);
                TextView txtStopName = view.findViewById(R.id.txtStopName);
                TextView txtFare = view.findViewById(R.id.txtFare);
                TextView txtFareDetails = view.findViewById(R.id.txtFareDetails);
                TextView txtCaveats = view.findViewById(R.id.txtCaveats);
                ImageView imgRoute = view.findViewById(R.id.imgRoute);

                // The leg icon comes from its route type data, with the night mode setting passed
                // in.
                imgRoute.setImageResource(TransitUtils.getRouteTypeData(route, AppSettings.isNmEnabled(this)).route_drawable);

                txtStopName.setText(route.departurePoint.commonName);
                txtFare.setText("£".concat(TransitUtils.formatPrice(route.fare.cost)));
                // Caveat text is HTML; it is rendered to plain text and trimmed of surrounding
                // whitespace.
                txtCaveats.setText(Html.fromHtml(route.caveats.text).toString().trim());
                txtFareDetails.setText(TransitUtils.getFareLabel(route.fare));

                fareContainer.addView(view);

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fare_details);
        setCurrentScreenName(FareDetailsActivity.class.getSimpleName());
        readJourneyExtra(getIntent());
        initViews();
        populateFares();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void readJourneyExtra(Intent intent) {
        // The key must match the one start writes.
        this.journey = intent.getParcelableExtra("j_i");
    }
}
