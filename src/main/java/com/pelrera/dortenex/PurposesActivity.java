/*
 * Shows a list of purposes for vendor details handed over in the start intent, writes the
 * adapter's details back through PurposesListAdapter when Save is tapped, then closes.
 */
package com.pelrera.dortenex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.base.BaseActivity;
import com.pelrera.dortenex.adapters.PurposesListAdapter;
import com.pelrera.dortenex.models.VendorDetails;

public class PurposesActivity extends BaseActivity {

	private PurposesListAdapter purposesAdapter;
	private VendorDetails vendorDetails;

	/**
	 * The details are parcelled into the "v_d" extra, so this screen edits its own copy; changes
	 * leave it only through Save, never through the caller's object.
	 */
	public static void start(Context context, VendorDetails vendorDetails) {
		Intent intent = new Intent(context, PurposesActivity.class);
		intent.putExtra("v_d", vendorDetails);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purposes);
		readVendorDetails(getIntent());
		setupViews();
	}

	private void readVendorDetails(Intent intent) {
		vendorDetails = intent.getParcelableExtra("v_d");
	}

	private void setupViews() {
		Toolbar mToolBar = findViewById(R.id.toolBar);
		setSupportActionBar(mToolBar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		((TextView) findViewById(R.id.txtTitle)).setText(R.string.personalisation);
		findViewById(R.id.imgSave).setOnClickListener(view -> onSaveClicked(view));
		// The adapter is built from the details read in onCreate, so readVendorDetails must run
		// before setupViews.
		purposesAdapter = new PurposesListAdapter(this, vendorDetails);
		RecyclerView purposesList = findViewById(R.id.rvPurposes);
		purposesList.setLayoutManager(new LinearLayoutManager(this));
		purposesList.setAdapter(purposesAdapter);
	}

	private void onSaveClicked(View view) {
		PurposesListAdapter.saveVendorDetails(this, purposesAdapter.getVendorDetails());
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation finishes without saving, discarding any edits.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
