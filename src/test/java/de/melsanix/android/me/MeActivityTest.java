package de.melsanix.android.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.activity.ReportDetailActivity;
import de.melsanix.android.data.database.model.Report;
import de.melsanix.android.data.database.model.User;

import de.melsanix.android.fragment.dialog.SingleTextDialogFragment;
import de.melsanix.android.fragment.me.MeProfileFragment;

import java.util.concurrent.Callable;

import org.junit.Test;

public class MeActivityTest extends MeTestCase {

	@Test
	public void activitiesTabListsPagesRefreshesAndOpensReports() {
		click(signIn(), R.id.menu_me_button);
		int me = User.getMe().userId;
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
		list.setSelection(19);
		until("next page", new Callable<Boolean>() {
			public Boolean call() {
				return list.getCount() == 21;
			}
		});
		final int added = server.postReport(me, "Fresh run", "only_me", "");
		list.setSelection(0);
		idle(100);
		pull(view(activity, R.id.me_activity_layout));
		until("refresh", new Callable<Boolean>() {
			public Boolean call() {
				return ((Report) list.getItemAtPosition(0)).reportId == added;
			}
		});
		list.performItemClick(null, 0, 0);
		assertEquals(added, next(ReportDetailActivity.class).getIntent().getIntExtra("report_id", -1));
	}

	@Test
	public void profileTabShowsAndEditsOwnTexts() {
		click(signIn(), R.id.menu_me_button);
		int me = User.getMe().userId;
		server.follow(server.createUser(newEmail(), "pw", "Fan", false), me);
		final MeActivity activity = next(MeActivity.class);
		dump(activity.getWindow().getDecorView(), "");
		System.out.println("TABS0 " + ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount() + " " + ((android.view.ViewGroup) activity.findViewById(android.R.id.tabs)).getChildCount());
		final MeProfileFragment profile = profileTab(activity);
		until("profile", new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(text(activity, R.id.me_profile_followers_count));
			}
		});
		assertEquals(User.getMe().name, text(activity, R.id.me_profile_name));
		assertEquals("0", text(activity, R.id.me_profile_following_count));
		int[][] edits = {{R.id.me_profile_name, R.id.action_edit_name_text}, {R.id.me_profile_about, R.id.action_edit_about_text},
				{R.id.me_profile_cover_title, R.id.action_edit_cover_text}};
		for (final int[] edit : edits) {
			click(activity, edit[0]);
			choose(edit[1]);
			SingleTextDialogFragment dialog = (SingleTextDialogFragment) profile.getChildFragmentManager().getFragments().get(0);
			EditText field = (EditText) ((FrameLayout) dialog.getView().findViewById(R.id.content)).getChildAt(0);
			assertEquals(text(activity, edit[0]), field.getText().toString());
			field.setText("Edited " + edit[1]);
			dialog.getView().findViewById(R.id.dialog_right_button).performClick();
			until("saved text", new Callable<Boolean>() {
				public Boolean call() {
					return text(activity, edit[0]).equals("Edited " + edit[1]);
				}
			});
		}
		assertEquals("Edited " + R.id.action_edit_about_text, User.getMe().aboutMe);
	}

	static MeProfileFragment profileTab(MeActivity activity) {
		TabHost th = (TabHost) activity.findViewById(android.R.id.tabhost); System.out.println("TABS " + th.getTabWidget().getTabCount() + " " + th.getTabWidget().getChildCount() + " " + th.getTabWidget());
		((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		idle(10);
		return (MeProfileFragment) activity.getSupportFragmentManager().findFragmentByTag("Profile");
	}

	static void dump(View v, String p) {
		System.out.println("DUMP" + p + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? Integer.toHexString(v.getId()) : "") + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), p + "  ");
	}
}
