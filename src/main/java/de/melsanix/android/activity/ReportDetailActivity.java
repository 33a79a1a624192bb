package de.melsanix.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import de.melsanix.android.R;
import de.melsanix.android.fragment.report.ReportDetailFragment;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.IntentUtility;
import de.melsanix.android.util.NumberUtility;

/**
 * Shows one report (extra "report_id") with ReportDetailFragment in R.id.container. Its result is
 * 100 when the report was changed, or 101 with "report_id" when it was deleted.
 */
public class ReportDetailActivity extends LemonadeActivity implements BaseTabActivity.UpdateTabsListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_detail);

		Uri uri = getIntent().getData();
		if (uri != null && ConstUtility.REDIRECT_SCHEME.equals(uri.getScheme())) {
			updateSettings(uri);
			getIntent().putExtra("report_id", (int) NumberUtility.parseInteger(uri.getQueryParameter("report_id"), -1));
		}
		int reportId = getIntent().getIntExtra("report_id", -1);

		if (savedInstanceState == null) {
			replaceFragment(R.id.container, ReportDetailFragment.newInstance(reportId), "reportDetail", false);
		}
	}

	@Override
	public String getReturnIntentString() {
		return IntentUtility.getIntentString(ConstUtility.REDIRECT_URL_REPORT_DETAIL, getIntent().getExtras());
	}

	@Override
	public void onNewIntent(Intent intent) {
		updateSettings(intent.getData());
	}

	/**
	 * The detail has no tabs to change.
	 */
	@Override
	public boolean updateTabs() {
		return false;
	}
}
