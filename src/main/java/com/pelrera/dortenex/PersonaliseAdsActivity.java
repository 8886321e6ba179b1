/*
 * Lets the user review ad personalisation consent through a switch for the consent SDK's
 * personalised or non-personalised status and a vendor list loaded in the background. setupViews
 * wires the views and starts the vendor load. The loaded details back the list adapter, and both
 * the purposes screen and saving depend on that adapter, so neither does anything before the load
 * finishes. Saving writes the vendor details and consent status, then hands a consent string to a
 * background task. That task's callback stores the string, pushes it to the application and closes
 * the screen.
 */
package com.pelrera.dortenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.base.BaseActivity;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.pelrera.dortenex.adapters.VendorListAdapter;
import com.pelrera.dortenex.models.VendorDetails;
import com.pelrera.dortenex.utils.VendorPreferences;

import java.lang.ref.WeakReference;

public class PersonaliseAdsActivity extends BaseActivity {

	private RecyclerView vendorList;
	private ProgressBar progressBar;
	private LinearLayout purposesLayout;
	private SwitchCompat consentSwitch;
	/**
	 * Stays null until vendor details load successfully; every action that needs vendor details
	 * checks it first, so a failed or unfinished load leaves the purposes row and Save inert.
	 */
	private VendorListAdapter vendorAdapter = null;

	public static void start(Context context) {
		Intent intent = new Intent(context, PersonaliseAdsActivity.class);
		context.startActivity(intent);
		// Only an Activity context also gets its open animation suppressed (zero enter and exit
		// animations), since the transition call exists on Activity alone.
		if (context instanceof Activity) {
			((Activity) context).overridePendingTransition(0, 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personalise_ads);
		setupViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads stored vendor details on every resume and copies only their purposes into the
		// adapter's object, so purposes saved while this screen was in the background are kept
		// when Save later writes the adapter's details; vendor choices made in the list stay as
		// they are.
		VendorDetails details = VendorPreferences.getVendorDetails(this);
		if (vendorAdapter != null && vendorAdapter.getVendorDetails() != null && details != null) {
			vendorAdapter.getVendorDetails().purposes = details.purposes;
		}
	}

	private void setupViews() {
		Toolbar mToolBar = findViewById(R.id.toolBar);
		setSupportActionBar(mToolBar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		((TextView) findViewById(R.id.txtTitle)).setText(R.string.personalisation);
		progressBar = findViewById(R.id.pbLoading);
		purposesLayout = findViewById(R.id.llPurposes);
		findViewById(R.id.llPurposes).setOnClickListener(view -> onPurposesClicked(view));
		consentSwitch = findViewById(R.id.swGoogleAdMob);
		ConsentStatus status = ConsentInformation.getInstance(this).getConsentStatus();
		// An unanswered status (UNKNOWN) shows the switch on, the same as PERSONALIZED; only
		// NON_PERSONALIZED shows it off.
		consentSwitch.setChecked(status == ConsentStatus.PERSONALIZED || status == ConsentStatus.UNKNOWN);
		findViewById(R.id.llGoogleAdMob).setOnClickListener(view -> onGoogleAdMobClicked(view));
		vendorList = findViewById(R.id.rvAdProviders);
		vendorList.setLayoutManager(new LinearLayoutManager(this));
		loadVendorDetails();
		((ImageView) findViewById(R.id.imgSave)).setOnClickListener(view -> onSaveClicked(view));
		setHtmlText((TextView) findViewById(R.id.txt_ad_personalisation), getString(R.string.consent_desc));
	}

	private void onPurposesClicked(View view) {
		if (vendorAdapter != null && vendorAdapter.getVendorDetails() != null) {
			PurposesActivity.start(this, vendorAdapter.getVendorDetails());
		}
	}

	private void onGoogleAdMobClicked(View view) {
		consentSwitch.setChecked(!consentSwitch.isChecked());
	}

	private void onSaveClicked(View view) {
		saveConsent();
	}


	// Replaces the URL span so that the link opens the privacy page in the in-app browser
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
		// Reuses the URL span's exact range and flags so the replacement covers the same text;
		// removing the original afterwards keeps its default handler from also opening the raw
		// address.
		int start = strBuilder.getSpanStart(span);
		int end = strBuilder.getSpanEnd(span);
		int flags = strBuilder.getSpanFlags(span);
		ClickableSpan clickable = new ClickableSpan() {
			public void onClick(@NonNull View view) {
				((DorteNex) (getApplication())).logPrivacyPolicyClick();
				// The target page travels in the "url" extra for BrowserActivity to load.
				Intent intent = new Intent(PersonaliseAdsActivity.this, BrowserActivity.class);
				intent.putExtra("url", "https://transit-times.example/privacy/");
				startActivity(intent);
			}
		};
		strBuilder.setSpan(clickable, start, end, flags);
		strBuilder.removeSpan(span);
	}

	protected void setHtmlText(TextView textView, String htmlText) {
		// Html.fromHtml turns anchor tags in the string resource into URLSpans, each swapped for
		// the in-app handler before display; LinkMovementMethod is what makes the spans respond to
		// taps at all.
		CharSequence sequence = Html.fromHtml(htmlText);
		SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
		URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
		for (URLSpan span : urls) {
			makeLinkClickable(strBuilder, span);
		}
		textView.setText(strBuilder);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void loadVendorDetails() {
		// The spinner shows and the purposes row hides while loading; onVendorDetailsLoaded
		// reverses both whether or not details arrived.
		progressBar.setVisibility(View.VISIBLE);
		purposesLayout.setVisibility(View.GONE);
		new DorteNex.VendorDetailsTask<PersonaliseAdsActivity, VendorDetails>(this, (activityContext, details) -> {
			onVendorDetailsLoaded(activityContext, details);
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void onVendorDetailsLoaded(WeakReference<PersonaliseAdsActivity> activityContext, VendorDetails details) {
		progressBar.setVisibility(View.GONE);
		purposesLayout.setVisibility(View.VISIBLE);
		// With a dead activity or null details no adapter is created, so the list stays empty and
		// vendorAdapter stays null.
		if (activityContext.get() != null && details != null) {
			vendorAdapter = new VendorListAdapter(this, details);
			vendorList.setAdapter(vendorAdapter);
		}
	}

	public void saveConsent() {
		// Without a loaded adapter Save does nothing and the screen stays open.
		if (vendorAdapter != null) {
			progressBar.setVisibility(View.VISIBLE);
			VendorListAdapter.saveVendorDetails(this, vendorAdapter.getVendorDetails());
			// Maps the switch to one of two definite statuses, so saving from here never leaves
			// the status UNKNOWN.
			ConsentInformation.getInstance(this).setConsentStatus(consentSwitch.isChecked() ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
			// The consent string is built from the adapter's details on this thread and handed to
			// the task; completion arrives through onConsentSaved.
			new DorteNex.ConsentStringTask<PersonaliseAdsActivity, String>(this, VendorListAdapter.buildConsentString(vendorAdapter.getVendorDetails()), (activityContext, consentString) -> onConsentSaved(activityContext, consentString)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void onConsentSaved(WeakReference<PersonaliseAdsActivity> activityContext, String consentString) {
		// Storing, pushing and finishing happen only while the activity is still alive; otherwise
		// this run's string is neither stored nor sent to the application and the spinner stays
		// visible.
		if (activityContext.get() != null) {
			progressBar.setVisibility(View.GONE);
			VendorPreferences.saveConsentString(this, consentString);
			DorteNex.getInstance(this).updateConsentString(consentString);
			activityContext.get().finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation closes the screen without saving; the event still reaches the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
