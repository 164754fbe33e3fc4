package com.alneno.callbright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.activity.LoginActivity;

/** The app starts: the launcher's sign-in form or splash, and Home for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private Activity launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	@Test
	public void launcherShowsSignInForm() throws Exception {
		Activity activity = launch();
		assertNotNull(activity.findViewById(R.id.EditTextUsername));
		assertNotNull(activity.findViewById(R.id.EditTextPassword));
		assertNotNull(activity.findViewById(R.id.ButtonLogin));
		assertTrue(activity.getActionBar().isShowing());
	}

	@Test
	public void storedPasswordShowsSplash() throws Exception {
		BaseApplication.getInstance().getPrefs().edit().putString("username", "manager")
				.putString("plain_password", "x").apply();
		Activity activity = launch();
		assertNull(activity.findViewById(R.id.ButtonLogin));
		assertTrue(!activity.getActionBar().isShowing());
	}

	@Test
	public void homeShowsButtonsForSignedInUser() {
		BaseApplication.getInstance().getPrefs().edit().putString("username", "manager")
				.putInt("role", 2).putBoolean("has_react", true).putBoolean("has_missed", true)
				.putBoolean("has_ctc", true).apply();
		Activity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
		for (int id : new int[] {R.id.react_button, R.id.missed_button, R.id.rescues_button,
				R.id.reports_button, R.id.dialer_button, R.id.settings_button}) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}
	}
}
