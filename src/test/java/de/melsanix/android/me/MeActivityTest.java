/*
 * Runs MeActivity for the signed-in user under Robolectric, opened through the home screen's me
 * button. The Activities tab must show the user's own reports twenty at a time and add the rest on
 * scrolling. After a pull it must show a newly posted report first, and a tap on that report must
 * open ReportDetailActivity. The Profile tab must show the follow counts and save edited name,
 * about and cover texts. The picture tests hand a written PNG back as a gallery or camera result
 * and compare it with the bytes behind the image view's new URL, once across a recreation of the
 * activity.
 */
package de.melsanix.android.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import de.melsanix.android.R;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.activity.ReportDetailActivity;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.User;
import de.melsanix.android.fragment.dialog.SingleTextDialogFragment;
import de.melsanix.android.fragment.me.MeProfileFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class MeActivityTest extends MeTestCase {

	@Test
	public void activitiesTabListsPagesRefreshesAndOpensReports() {
		click(signIn(), R.id.menu_me_button);
		int me = User.getMe().userId;
		// Twenty-one reports is one more than the first page of 20, so the second page adds
		// exactly one row.
		for (int i = 1; i <= 21; i++) {
			server.postReport(me, "Run " + i, "only_me", "");
		}
		final MeActivity activity = next(MeActivity.class);
		final ListView list = view(activity, R.id.me_activity_list);
		waitUntil("first page", new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 20;
			}
		});
		// Row 19 is the last of the first page; selecting it brings the list to its end and should
		// load the 21st report.
		list.setSelection(19);
		waitUntil("next page", new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 21;
			}
		});
		// This report is posted after both pages have loaded, so only the refresh can bring it in,
		// and row 0 must then hold its id.
		final int added = server.postReport(me, "Fresh run", "only_me", "");
		list.setSelection(0);
		idle(100);
		pull(view(activity, R.id.me_activity_layout));
		waitUntil("refresh", new Callable<Boolean>() {
			public Boolean call() {
				return ((Report) list.getItemAtPosition(0)).reportId == added;
			}
		});
		// A click on row 0 must pass that report's id as report_id; -1 would mean the extra is
		// missing.
		list.performItemClick(null, 0, 0);
		assertEquals(added, next(ReportDetailActivity.class).getIntent().getIntExtra("report_id", -1));
	}

	@Test
	public void profileTabShowsAndEditsOwnTexts() {
		click(signIn(), R.id.menu_me_button);
		int me = User.getMe().userId;
		// One other user follows me, so the counts to expect are 1 follower and 0 following.
		server.follow(server.createUser(newEmail(), "pw", "Fan", false), me);
		final MeActivity activity = next(MeActivity.class);
		final MeProfileFragment profile = profileTab(activity);
		// A follower count of 1 shows the server's answer has arrived, not only the stored user.
		waitUntil("profile", new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(text(activity, R.id.me_profile_followers_count));
			}
		});
		assertEquals(User.getMe().name, text(activity, R.id.me_profile_name));
		assertEquals("0", text(activity, R.id.me_profile_following_count));
		// The three arrays run in step: index i gives the shown text, the popup item that edits it
		// and the tag of its dialog.
		final int[] views = {R.id.me_profile_name, R.id.me_profile_about, R.id.me_profile_cover_title};
		int[] items = {R.id.action_edit_name_text, R.id.action_edit_about_text, R.id.action_edit_cover_text};
		String[] dialogs = {"nameDialog", "aboutDialog", "coverDialog"};
		for (int i = 0; i < 3; i++) {
			final int shown = views[i];
			click(activity, shown);
			choose(items[i]);
			SingleTextDialogFragment dialog = (SingleTextDialogFragment) profile.getChildFragmentManager().findFragmentByTag(dialogs[i]);
			// The dialog's content frame holds the EditText as its first child, and the field must
			// start with the text the profile shows.
			EditText field = (EditText) ((FrameLayout) dialog.getView().findViewById(R.id.content)).getChildAt(0);
			assertEquals(text(activity, shown), field.getText().toString());
			field.setText("New " + dialogs[i]);
			confirm(profile, dialogs[i]);
			waitUntil("saved " + dialogs[i], new Callable<Boolean>() {
				public Boolean call() {
					return text(activity, shown).startsWith("New ");
				}
			});
		}
		// The saved about text must also reach the stored user returned by User.getMe.
		assertEquals("New aboutDialog", User.getMe().aboutMe);
	}

	@Test
	public void ownPortraitFromGalleryAndCoverFromCameraAreUploaded() throws Exception {
		click(signIn(), R.id.menu_me_button);
		final MeActivity activity = next(MeActivity.class);
		profileTab(activity);
		waitUntil("profile", new Callable<Boolean>() {
			public Boolean call() {
				return text(activity, R.id.me_profile_name).length() > 0;
			}
		});
		click(activity, R.id.me_profile_icon);
		choose(R.id.action_select_profile_picture);
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(activity.getCacheDir(), "portrait.png");
		byte[] portrait = picture(photo, Color.RED);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// The bytes behind the view's new URL must equal the file's bytes, so the picture came
		// back unchanged.
		assertArrayEquals(portrait, shownPicture(activity, R.id.me_profile_icon));

		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = camera.activityInfo.name = "camera.app";
		// A fake camera app is registered in the shadow package manager, so ACTION_IMAGE_CAPTURE
		// resolves to an activity.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		click(activity, R.id.me_profile_cover);
		choose(R.id.action_take_cover_picture);
		Intent shoot = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The activity names its output file in EXTRA_OUTPUT, and the test writes the blue picture
		// there as a camera app would.
		byte[] cover = picture(new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.BLUE);
		// No result data comes back, so the activity has to read the file it named.
		shadowOf(activity).receiveResult(shoot, Activity.RESULT_OK, null);
		assertArrayEquals(cover, shownPicture(activity, R.id.me_profile_cover));
	}

	@Test
	public void ownPortraitFromCameraIsUploadedAfterTheActivityIsRecreated() throws Exception {
		click(signIn(), R.id.menu_me_button);
		// The activity is built through a controller from the intent the click started, so it can
		// be recreated later.
		ActivityController<MeActivity> controller = Robolectric.buildActivity(MeActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		profileTab(controller.get());
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = camera.activityInfo.name = "camera.app";
		shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		click(controller.get(), R.id.me_profile_icon);
		choose(R.id.action_take_profile_picture);
		Intent shoot = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		byte[] portrait = picture(new File(((Uri) shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.GREEN);
		// The system recreates the activity while the camera app is in front.
		controller.recreate();
		// The result goes to the new instance, so the shot appears only if that instance still
		// knows the first instance's output file.
		MeActivity activity = controller.get();
		profileTab(activity);
		shadowOf(activity).receiveResult(shoot, Activity.RESULT_OK, null);
		assertArrayEquals(portrait, shownPicture(activity, R.id.me_profile_icon));
	}

	/** Writes a small PNG to the file, and returns its bytes. */
	static byte[] picture(File file, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The file's bytes are returned as written, because those are what the fetched picture is
		// compared with.
		return Files.readAllBytes(file.toPath());
	}

	/** Waits for the image view to show a newly uploaded picture, and fetches that picture. */
	static byte[] shownPicture(final Activity activity, final int id) throws Exception {
		// The image view's private mUrl field, read by reflection, is taken before the upload as
		// the baseline.
		final String before = ReflectionHelpers.getField(view(activity, id), "mUrl");
		waitUntil("new picture", new Callable<Boolean>() {
			public Boolean call() {
				return !ReflectionHelpers.getField(view(activity, id), "mUrl").equals(before);
			}
		});
		// The picture is fetched from the new URL, and the stream is closed even if reading fails.
		InputStream in = new URL(ReflectionHelpers.<String>getField(view(activity, id), "mUrl")).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
