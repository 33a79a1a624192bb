package de.melsanix.android.me;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.PopupMenu;
import android.widget.TabHost;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.fragment.me.MeProfileFragment;

import org.robolectric.shadows.ShadowPopupMenu;

/** Helpers of the profile and follow tests. */
abstract class MeTestCase extends AppTestCase {

	/** Chooses an item of the popup menu that the last click opened. */
	static void choose(int itemId) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Shows the Profile tab of MeActivity once its load has been answered: the tab shows a stored user at once,
	 * and a later answer would undo what the test has changed meanwhile.
	 */
	static MeProfileFragment profileTab(MeActivity activity) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		idle(10);
		settle();
		return (MeProfileFragment) activity.getSupportFragmentManager().findFragmentByTag("Profile");
	}

	/** Presses the positive button of the fragment's dialog with the tag. */
	static void confirm(Fragment host, String tag) {
		host.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.dialog_right_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
