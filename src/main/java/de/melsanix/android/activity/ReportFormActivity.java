/*
 * Opens the report editor, either for a stored report or for a new one described by hashes, a time
 * span and a sports type. When the screen is started from a return link in the redirect scheme,
 * the link's query is first copied into the intent's extras. The fragment choice below then reads
 * the same extras whether the screen came from a link or from a normal intent.
 * getReturnIntentString turns those extras back into such a link.
 */
package de.melsanix.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.fragment.report.ReportFormFragment;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.IntentUtility;
import de.melsanix.android.util.NumberUtility;

/**
 * Writes or edits a report with ReportFormFragment in R.id.container: by the extra "report_id",
 * or for a new report by "report_hash", "content_hash", "start_date", "end_date" and
 * "sports_type_id". The fragment sets the result: 100 when saved, 101 with "report_id" when
 * deleted.
 */
public class ReportFormActivity extends LemonadeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_form);

		// A return link carries the extras as its query, as getReturnIntentString wrote them.
		Uri uri = getIntent().getData();
		// Both steps run before the fragment is chosen, because that choice reads the extras
		// updateIntent fills.
		if (uri != null && ConstUtility.REDIRECT_SCHEME.equals(uri.getScheme())) {
			updateSettings(uri);
			updateIntent(uri);
		}

		// After recreation the fragment manager restores the form, so a new one is added only on
		// first creation.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			int reportId = intent.getIntExtra("report_id", -1);
			ReportFormFragment fragment;
			// -1 means no stored report, for example a link whose report_id was missing or not a
			// number.
			if (reportId != -1) {
				fragment = ReportFormFragment.newInstanceById(reportId);
			} else {
				fragment = ReportFormFragment.newInstanceByHash(intent.getStringExtra("report_hash"),
						intent.getStringExtra("content_hash"), intent.getLongExtra("start_date", -1),
						intent.getLongExtra("end_date", -1), intent.getIntExtra("sports_type_id", SportsType.SPORTS_TYPE_RUN));
			}
			replaceFragment(R.id.container, fragment, "reportForm", false);
		}
	}

	@Override
	public String getReturnIntentString() {
		return IntentUtility.getIntentString(ConstUtility.REDIRECT_URL_REPORT_FORM, getIntent().getExtras());
	}

	private void updateIntent(Uri uri) {
		Intent intent = getIntent();
		// A link with report_id names a stored report, and its other values are ignored. Without
		// it the new-report values are copied: dates that cannot be parsed fall back to -1, and a
		// missing sports type falls back to running.
		if (uri.getQueryParameter("report_id") != null) {
			intent.putExtra("report_id", (int) NumberUtility.parseInteger(uri.getQueryParameter("report_id"), -1));
		} else {
			intent.putExtra("report_hash", uri.getQueryParameter("report_hash"));
			intent.putExtra("content_hash", uri.getQueryParameter("content_hash"));
			intent.putExtra("start_date", (long) NumberUtility.parseLong(uri.getQueryParameter("start_date"), -1));
			intent.putExtra("end_date", (long) NumberUtility.parseLong(uri.getQueryParameter("end_date"), -1));
			intent.putExtra("sports_type_id", (int) NumberUtility.parseInteger(uri.getQueryParameter("sports_type_id"), SportsType.SPORTS_TYPE_RUN));
		}
		setIntent(intent);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Only the settings are updated; the form already shown and the intent's extras stay as
		// they are.
		updateSettings(intent.getData());
	}
}
