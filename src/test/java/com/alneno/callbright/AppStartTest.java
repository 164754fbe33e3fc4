/*
 * Robolectric tests that drive the app's launch through the login screen, the automatic sign-in
 * that reuses a stored password, and the Home screen's buttons and back handling. Each test signs
 * in or writes prefs first, builds the activity under test, and follows activities it starts
 * through nextStarted, since Robolectric records started intents without launching them. Fragment
 * checks go through shown, which idles the main looper before looking. Server-side checks read
 * sServer.state() while holding its lock.
 */
package com.alneno.callbright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.activity.LoginActivity;
import com.alneno.callbright.activity.SettingsActivity;
import com.alneno.callbright.fragment.DialerFragment;
import com.alneno.callbright.fragment.HomeButtonsFragment;
import com.alneno.callbright.fragment.MissedListFragment;
import com.alneno.callbright.fragment.MissedReportsFragment;
import com.alneno.callbright.fragment.ReactListFragment;
import com.alneno.callbright.fragment.RescueHomeFragment;
import com.alneno.callbright.fragment.RescueReportsFragment;

/** The app starts (J1), signs in again with the stored password (J3) and opens its features from Home (J8). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ServerTestCase {

	/**
	 * Home button ids in the order assertVisible reads its flags; the last one, settings, is
	 * checked on its own in assertVisible.
	 */
	private static final int[] BUTTONS = {R.id.react_button, R.id.missed_button, R.id.rescues_button,
			R.id.reports_button, R.id.dialer_button, R.id.settings_button};

	/**
	 * Launches LoginActivity from the package's launch intent, as the launcher would, and returns
	 * it with its held background work started.
	 */
	private Activity launch() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
		// Fails early if the manifest's launcher entry is not LoginActivity, since every launch in
		// these tests expects that screen.
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		// As on a device, the window has focus before any background call answers
		List<Runnable> held = new ArrayList<>();
		// While the executor is overridden, AsyncTasks started during setup are only queued in
		// held, so none of their results can arrive before windowFocusChanged(true) below.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().windowFocusChanged(true).get();
		// The override is cleared before the held tasks are replayed, so tasks started from here
		// on are not queued in held.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Replays the held tasks in their original order on the real pool; callers then wait or
		// idle for their results.
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		return activity;
	}

	/**
	 * Idles the main looper first so pending fragment transactions are committed; otherwise
	 * findFragmentById could still return the previous screen.
	 */
	private static Fragment shown(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Back on a screen opened from Home; Robolectric's Activity.onBackPressed only finishes, the platform's pops */
	private static void back(Activity home) {
		// popBackStackImmediate on an empty stack does nothing, so the check makes sure a screen
		// was really pushed from Home.
		assertTrue(home.getFragmentManager().getBackStackEntryCount() > 0);
		home.getFragmentManager().popBackStackImmediate();
	}

	@Test
	public void j01_launch() throws Exception {
		Activity activity = launch();
		assertNotNull(activity.findViewById(R.id.EditTextUsername));
		assertNotNull(activity.findViewById(R.id.EditTextPassword));
		assertNotNull(activity.findViewById(R.id.ButtonLogin));
		assertTrue(activity.getActionBar().isShowing());
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// The request code must be 0, and containsAll lets the request include further permissions
		// beyond these four.
		assertEquals(0, asked.requestCode);
		assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_NUMBERS)));
		// The default notification channel must already exist after the first start, with low
		// importance.
		assertEquals(NotificationManager.IMPORTANCE_LOW, activity.getSystemService(NotificationManager.class)
				.getNotificationChannel(activity.getString(R.string.default_notification_channel_id)).getImportance());
	}

	@Test
	public void j03_autoSignIn() throws Exception {
		// The sign-in stores the password that the launch below reuses; the old session id is kept
		// so a new one can be told apart.
		signIn("manager", "secret1");
		int oldSession = prefs().getInt("session_id", 0);
		Activity splash = launch();
		// With no login button and a hidden action bar, the launch shows the splash form of the
		// login screen.
		assertNull(splash.findViewById(R.id.ButtonLogin));
		assertFalse(splash.getActionBar().isShowing());
		// No account question on the automatic path
		assertEquals(HomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		assertNull(splash.getFragmentManager().findFragmentByTag("confirm_account"));
		int session = prefs().getInt("session_id", 0);
		// A fresh session id proves the launch really signed in again rather than reusing the
		// stored session.
		assertTrue(session != oldSession);
		synchronized (sServer.state()) {
			// The new session must map to the manager's user id in the server's session table.
			assertEquals(Integer.valueOf(sServer.state().user("manager").id), sServer.state().sessions.get(session));
		}
	}

	@Test
	public void autoSignInFailureOffersRetry() throws Exception {
		// A stored password plus no active network makes the automatic sign-in fail.
		signIn("agent", "secret2");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network info is kept so it can be put back before the retry is clicked.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity splash = launch();
		// The retry dialog appears only after the failed background call returns, so the test
		// waits for its tag.
		waitFor(() -> splash.getFragmentManager().findFragmentByTag("retry") != null);
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the network back, the positive button retries and the retry reaches Home.
		clickDialog(splash, "retry", DialogInterface.BUTTON_POSITIVE);
		assertEquals(HomeActivity.class.getName(), nextStarted(splash).getComponent().getClassName());

		// A second launch, offline again: the negative button sends the user to the manual login,
		// and the stored password is removed.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity again = launch();
		clickDialog(again, "retry", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(LoginActivity.class.getName(), nextStarted(again).getComponent().getClassName());
		assertFalse(prefs().contains("plain_password"));
	}

	@Test
	public void j08_home() throws Exception {
		HomeActivity home = signIn("manager", "secret1");
		// The manager sees every one of the six buttons.
		for (int id : BUTTONS) {
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
		}
		// Each pair is a Home button and the fragment it must show; reports and settings are
		// checked after the loop because reports asks through a dialog first and settings starts
		// an activity.
		Object[][] opens = {{R.id.react_button, ReactListFragment.class}, {R.id.missed_button, MissedListFragment.class},
				{R.id.rescues_button, RescueHomeFragment.class}, {R.id.dialer_button, DialerFragment.class}};
		for (Object[] open : opens) {
			home.findViewById((Integer) open[0]).performClick();
			assertEquals(open[1], shown(home).getClass());
			// Each screen is pushed on the back stack, so popping it must bring back the button
			// grid.
			back(home);
			assertEquals(HomeButtonsFragment.class, shown(home).getClass());
		}
		home.findViewById(R.id.reports_button).performClick();
		// For the manager the reports button asks through select_reports; its positive button
		// leads to MissedReportsFragment here.
		clickDialog(home, "select_reports", DialogInterface.BUTTON_POSITIVE);
		assertEquals(MissedReportsFragment.class, shown(home).getClass());
		back(home);
		home.findViewById(R.id.settings_button).performClick();
		assertEquals(SettingsActivity.class.getName(), nextStarted(home).getComponent().getClassName());

		// Back at the root: once shows the toast only; twice within 1.5 s exits
		home.onBackPressed();
		// The first back at the root only shows the press_back toast and leaves Home open.
		assertEquals(home.getString(R.string.press_back), ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		// 1600 ms is past the 1.5 s window, so the next press only shows the toast again and opens
		// a new window.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1600));
		shadowOf(Looper.getMainLooper()).idle();
		home.onBackPressed();
		assertFalse(home.isFinishing());
		// 1000 ms after that press is inside the new window, so this third press finishes Home.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void homeRecreated_keepsScreenOpenedFromGrid() {
		signIn("manager", "secret1");
		// A separate controller is built so the activity can be recreated; the sign-in's own Home
		// is not used.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		home.get().findViewById(R.id.dialer_button).performClick();
		assertEquals(DialerFragment.class, shown(home.get()).getClass());
		// recreate destroys and rebuilds the activity with saved state; the dialer and its single
		// back-stack entry must come back instead of the grid.
		home.recreate();
		assertEquals(DialerFragment.class, shown(home.get()).getClass());
		assertEquals(1, home.get().getFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void homeButtonsFollowRoleAndFeatures() {
		// With role 1 and only has_react on, the expected buttons are react and rescues; role 0
		// with missed and ctc on expects missed, reports and dialer.
		prefs().edit().putInt("role", 1).putBoolean("has_react", true).putBoolean("has_missed", false)
				.putBoolean("has_ctc", false).commit();
		// Home is built anew after each prefs change so it reads the values just committed.
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertVisible(home, true, false, true, false, false);
		prefs().edit().putInt("role", 0).putBoolean("has_react", false).putBoolean("has_missed", true)
				.putBoolean("has_ctc", true).commit();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertVisible(home, false, true, false, true, true);
	}

	private static void assertVisible(Activity home, boolean... visible) {
		for (int i = 0; i < visible.length; i++) {
			// The message carries the index so a failure names which button was wrong.
			assertEquals("button " + i, visible[i] ? View.VISIBLE : View.GONE, home.findViewById(BUTTONS[i]).getVisibility());
		}
		// Settings must be visible whatever the role and feature flags are.
		assertEquals(View.VISIBLE, home.findViewById(R.id.settings_button).getVisibility());
	}

	@Test
	public void singleFeatureOpensStraightAway() {
		HomeActivity home = signIn("react", "secret3");
		// The react user has one feature, so Home opens ReactListFragment as its root, with no
		// back-stack entry to pop.
		assertEquals(ReactListFragment.class, shown(home).getClass());
		assertEquals(0, home.getFragmentManager().getBackStackEntryCount());
		home.onBackPressed();
		// Back on this root does not finish Home on the first press.
		assertFalse(home.isFinishing());
	}

	@Test
	public void reportsOpenStraightForOneKind() {
		// The agent has one kind of report, so the reports button opens MissedReportsFragment with
		// no select_reports dialog.
		HomeActivity home = signIn("agent", "secret2");
		home.findViewById(R.id.reports_button).performClick();
		assertEquals(MissedReportsFragment.class, shown(home).getClass());
		// Prefs are cleared so no value from the agent's sign-in carries into the manager's.
		prefs().edit().clear().commit();
		signIn("manager", "secret1");
		// With has_missed off, the manager has only rescue reports left, and the button opens them
		// directly.
		prefs().edit().putBoolean("has_missed", false).commit();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.reports_button).performClick();
		assertEquals(RescueReportsFragment.class, shown(home).getClass());
	}
}
