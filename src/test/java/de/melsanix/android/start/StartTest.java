package de.melsanix.android.start;

import static org.junit.Assert.assertEquals;

import android.view.View;

import de.melsanix.android.AppTestCase;
import de.melsanix.android.R;
import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.LoginActivity;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void newInstallShowsLogin() {
		LoginActivity login = startApp(LoginActivity.class);
		assertEquals(View.VISIBLE, view(login, R.id.login).getVisibility());
	}

	@Test
	public void signInWithEmailOpensHome() {
		HomeActivity home = signIn();
		assertEquals(View.VISIBLE, view(home, R.id.menu_me_button).getVisibility());
	}
}
