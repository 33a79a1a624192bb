package de.melsanix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.SettingsActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {

	/** Signs in, then opens Settings from Home's menu and waits for the account's settings. */
	private static SettingsActivity openSettings(String email, String password) {
		HomeActivity home = signIn(email, password);
		shadowOf(home).clickMenuItem(R.id.action_settings);
		final SettingsActivity settings = next(SettingsActivity.class);
		final String shown = email;
		waitUntil("settings", new Callable<Boolean>() {
			public Boolean call() {
				return shown.equals(text(settings, R.id.settings_account_email));
			}
		});
		return settings;
	}

	/** The text of the last error or confirmation the app showed. */
	private static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.common_error_textView)).getText().toString();
	}

	private static void waitForToast(final SettingsActivity activity, final int id) {
		waitUntil("toast " + activity.getString(id), new Callable<Boolean>() {
			public Boolean call() {
				return activity.getString(id).equals(toast());
			}
		});
	}

	@Test
	public void changeEmail() {
		String email = newEmail(), changed = newEmail();
		SettingsActivity settings = openSettings(email, "secret123");
		click(settings, R.id.settings_account_email);
		assertEquals(email, text(settings, R.id.settings_email_current_email));

		click(settings, R.id.settings_email_confirm);
		assertEquals(settings.getString(R.string.form_email_existence), toast());
		type(settings, R.id.settings_email_new, "not-an-address");
		click(settings, R.id.settings_email_confirm);
		assertEquals(settings.getString(R.string.form_email_format), toast());

		type(settings, R.id.settings_email_new, changed);
		type(settings, R.id.settings_email_password, "secret123");
		click(settings, R.id.settings_email_confirm);
		waitForToast(settings, R.string.form_email_confirm_sent);
		assertEquals(changed, text(settings, R.id.settings_account_email));
	}
}
