package de.melsanix.android.me;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TabHost;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.fragment.me.MeProfileFragment;
import de.melsanix.android.service.RequestManagerService;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Helpers of the profile and follow tests. */
abstract class MeTestCase extends AppTestCase {

	/** Report lists bind RequestManagerService; Robolectric hands them its binder only when told. */
	@Before
	public void bindRequestManager() {
		RequestManagerService service = Robolectric.setupService(RequestManagerService.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RequestManagerService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), service.onBind(intent));
	}

	/** Chooses an item of the popup menu that the last click opened. */
	static void choose(int itemId) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger pulls the view down by its height. */
	static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, h = view.getHeight();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, h / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, h, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, h, 0));
	}

	/** Shows the Profile tab of MeActivity. */
	static MeProfileFragment profileTab(MeActivity activity) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		idle(10);
		return (MeProfileFragment) activity.getSupportFragmentManager().findFragmentByTag("Profile");
	}

	/** Presses the positive button of the fragment's dialog with the tag. */
	static void confirm(Fragment host, String tag) {
		host.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.dialog_right_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void until(String what, Callable<Boolean> condition) {
		waitUntil(what, condition);
	}
}
