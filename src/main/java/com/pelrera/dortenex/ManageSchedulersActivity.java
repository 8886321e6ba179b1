/*
 * Lists every stored scheduler in a vertical list. The SchedulerTable held here is read once in
 * initViews, and the same instance is handed to the adapter along with the rows.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.connection.BaseMapConnection;
import com.pelrera.dortenex.models.SchedulerData;

import app.ui.SchedulerAdapter;

import app.db.SchedulerTable;

import java.util.ArrayList;

public class ManageSchedulersActivity extends BaseMapConnection {

    private SchedulerTable schedulerRepo = new SchedulerTable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_scheduler);
        setCurrentScreenName(ManageSchedulersActivity.class.getSimpleName());
        initViews();
    }

    private void initViews() {
        Toolbar toolBar = findViewById(R.id.toolBar);
        setSupportActionBar(toolBar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.txtTitle)).setText(R.string.scheduler);
        RecyclerView recyclerView = findViewById(R.id.rvSchedulers);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Loaded once at creation; nothing here reloads the list later.
        ArrayList<SchedulerData> schedulers = schedulerRepo.getAllSchedulers();
        SchedulerAdapter adapter = new SchedulerAdapter(this, schedulers, schedulerRepo);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up goes through onBackPressed, and the item is still passed on to the superclass
        // afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, ManageSchedulersActivity.class);
        activity.startActivity(intent);
        // Zero animation resources make the switch to this screen instant.
        activity.overridePendingTransition(0, 0);
    }
}
