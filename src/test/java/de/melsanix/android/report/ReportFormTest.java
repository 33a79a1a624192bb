/*
 * Edits and deletes the user's own report through ReportFormActivity, opened from the detail that
 * the feed opened. The first test changes texts, sharing and data switches and drops the remote
 * photo. It then adds a picked, non-square photo through the crop dialog and saves. It runs the
 * upload queue, hands each finished activity's result back to its caller, and checks the stored
 * report and the feed's first row. The second test deletes the report and expects detail to finish
 * and the feed to be empty.
 */
package de.melsanix.android.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import de.melsanix.android.R;
import de.melsanix.android.activity.FeedActivity;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.ReportDetailActivity;
import de.melsanix.android.activity.ReportFormActivity;
import de.melsanix.android.data.database.model.PerformanceData;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.ReportPictureContent;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.AbstractFeedListFragment;

import it.sephiroth.android.library.widget.HListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ReportFormTest extends ReportTestCase {

	@Test
	public void editThroughTheUploadQueueReachesDetailAndFeed() throws Exception {
		HomeActivity home = signIn();
		int id = server.postReport(User.getMe().userId, "My run", "followers", tcx(130));
		// The id of the existing remote photo, which must not be the report's one picture
		// afterwards.
		int remote = server.photo(id, new byte[] {1, 2, 3});
		FeedActivity feed = openFeed(home);
		ReportDetailActivity detail = openDetail(feed);
		ReportFormActivity form = openForm(detail);

		type(form, R.id.report_form_title, "Evening run");
		type(form, R.id.report_form_note, "Along the river");
		// These clicks give the values asserted below: world sharing on, stats off, geofence on.
		click(form, R.id.share_lemonade_world_switch);
		click(form, R.id.report_form_data_stats);
		click(form, R.id.report_form_data_geofence);
		HListView photos = view(form, R.id.report_form_photo_list);
		// A tap on the first thumbnail, the remote photo, leaves one picture in the end, not that
		// one.
		photos.getChildAt(0).findViewById(R.id.checkable_thumbnail_networkimageview).performClick();
		// The last entry starts a gallery pick for a result.
		photos.getChildAt(photos.getChildCount() - 1).performClick();
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));
		shadowOf(Looper.getMainLooper()).idle();
		// The user leaves the app and comes back to the crop dialog, which crops the one picture.
		Instrumentation screen = InstrumentationRegistry.getInstrumentation();
		// A pause and resume of the form stand for leaving the app; the crop dialog must then
		// still be there.
		screen.callActivityOnPause(form);
		screen.callActivityOnResume(form);
		shadowOf(Looper.getMainLooper()).idle();
		TextView crop = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_button);
		assertEquals("Crop", crop.getText().toString());
		crop.performClick();
		// The adapter must hold two entries once the cropped picture is added.
		waitUntil("the cropped picture", () -> photos.getAdapter().getCount() == 2);

		click(form, R.id.report_form_positive);
		// Saving finishes the form at once, and runQueue then carries out the upload.
		assertTrue(form.isFinishing());
		runQueue();
		giveResult(form, detail);
		assertEquals("Evening run", ((TextView) view(detail, R.id.report_item_title)).getText().toString());
		// Detail sets result code 100 for the feed after receiving the form's result.
		assertEquals(100, shadowOf(detail).getResultCode());
		giveResult(detail, feed);

		Report report = Report.getReportById(id);
		assertEquals("Evening run", report.title);
		assertEquals("Along the river", report.note);
		assertTrue(report.isSharedWorld());
		PerformanceData data = report.performanceData();
		assertFalse(data.displayStats);
		assertTrue(data.displayMap && data.displayGraph && data.geofence);
		List<ReportPictureContent> pictures = report.photoContents();
		assertEquals(1, pictures.size());
		// The one picture has a new id, not the remote photo's.
		assertTrue(pictures.get(0).pictureContentId != remote);
		assertEquals("Evening run", list(feed).getList().get(0).title);
	}

	@Test
	public void deleteLeavesDetailAndFeed() {
		HomeActivity home = signIn();
		int id = server.postReport(User.getMe().userId, "Gone run", "followers", tcx(2));
		FeedActivity feed = openFeed(home);
		ReportDetailActivity detail = openDetail(feed);
		ReportFormActivity form = openForm(detail);
		click(form, R.id.report_form_negative);
		// The delete dialog belongs to the fragment tagged reportForm.
		dialog(form, "reportForm", "reportDeleteDialog").getDialog().findViewById(R.id.dialog_right_button).performClick();
		waitUntil("form closed", () -> form.isFinishing());
		giveResult(form, detail);
		// The form's result after the deletion makes detail finish as well.
		assertTrue(detail.isFinishing());
		giveResult(detail, feed);
		assertTrue(list(feed).getList().isEmpty());
	}

	private static ReportFormActivity openForm(ReportDetailActivity detail) {
		row(detail).findViewById(R.id.report_item_write_report).performClick();
		return next(ReportFormActivity.class);
	}

	/** The finished activity's result, handed back to the one that started it. */
	private static void giveResult(Activity finished, Activity caller) {
		// The intent the caller started for a result gets the finished activity's code and data,
		// then the main looper runs.
		Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AbstractFeedListFragment list(FeedActivity feed) {
		return (AbstractFeedListFragment) feed.getSupportFragmentManager().findFragmentByTag("feed_friends");
	}

	/** A photo that is not square, so that the form's crop dialog crops it: its URI in the media store, as the gallery gives it. */
	private static Uri picture() throws Exception {
		// A 96 by 64 JPEG is not square; inserting its path under DATA returns the content URI a
		// gallery would give.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		ImageIO.write(new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ContentValues photo = new ContentValues();
		photo.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
		return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
	}
}
