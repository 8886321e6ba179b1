/*
 * Reads the route name, id, direction and source extras, then hosts a BusRouteFragment built from
 * them in frContainer under the tag b_r_d.
 */
package com.pelrera.dortenex;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.connection.BaseMapConnection;

import app.buslocation.map.BusRouteFragment;

public class BusRouteActivityV2 extends BaseMapConnection {

    private String routeName;
    private String routeId;
    private String direction;
    private String source;

    /**
     * replace swaps out whatever fragment the container holds, so after recreation a new fragment
     * built from the intent extras takes the place of the restored one.
     */
    private void showRouteFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.frContainer, BusRouteFragment.newInstance(routeName, routeId, direction, source), "b_r_d").commit();
    }

    private void readExtras(Intent intent) {
        routeName = intent.getStringExtra("rnm");
        routeId = intent.getStringExtra("rid");
        direction = intent.getStringExtra("a");
        source = intent.getStringExtra("src");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Here the screen name is set before super.onCreate runs.
        setCurrentScreenName(BusRouteActivityV2.class.getSimpleName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_route_v2);
        readExtras(getIntent());
        showRouteFragment();
        logPage(this.getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
