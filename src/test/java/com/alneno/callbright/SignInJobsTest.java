/*
 * Runs the sign-in screen against the StubServer, covering credential checks, the failed-attempt
 * counter and lockout, the licence prompt, account and phone-number choices, and forced updates.
 * Most tests type into LoginActivity, then wait for dialogs by their fragment tags and press their
 * buttons. Some tests capture AsyncTask work in a list and run it one step at a time, so the
 * network can be cut before a chosen step. Some tests hold the State lock across a click and a
 * pause, so the screen goes to the background while the server cannot touch State. Server user
 * fields a test changes are put back in finally blocks.
 */
package com.alneno.callbright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.activity.LoginActivity;
import com.alneno.callbright.dialog.SetPhoneNumbersDialog;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import stubserver.State;

/** Sign-in jobs J2, J4-J7 and the rules they rest on (lockout, forced choices, update prompt). */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest extends ServerTestCase {

	/**
	 * Runs every task queued on the main looper, letting clicks, fragment transactions and posted
	 * results take effect.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Unlike typeSignIn, this reuses the given login screen, so repeated tries share one activity
	 * and its attempt count.
	 */
	private static void attempt(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.EditTextUsername)).setText(user);
		((EditText) login.findViewById(R.id.EditTextPassword)).setText(password);
		login.findViewById(R.id.ButtonLogin).performClick();
	}

	/**
	 * Waits until the tagged fragment exists, then idles so its dialog is created; getDialog is
	 * only set after that.
	 */
	private static AlertDialog dialog(Activity a, String tag) {
		waitFor(() -> a.getFragmentManager().findFragmentByTag(tag) != null);
		idle();
		return (AlertDialog) ((DialogFragment) a.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static void assertStarted(Class<?> type, Activity from) {
		assertEquals(type.getName(), nextStarted(from).getComponent().getClassName());
	}

	/**
	 * Logged out means the login screen was started again and both plain_password and session_id
	 * are gone from preferences.
	 */
	private static void assertLoggedOut(Activity from) {
		assertStarted(LoginActivity.class, from);
		assertFalse(prefs().contains("plain_password"));
		assertFalse(prefs().contains("session_id"));
	}

	/**
	 * Takes no lock itself; callers that read or write the returned user wrap the call in the
	 * State lock.
	 */
	private static State.User user(String name) {
		return sServer.state().user(name);
	}

	/**
	 * The key is the user name joined straight onto has_accepted_terms, so "agent" gives
	 * "agenthas_accepted_terms", which stops the licence dialog for that user.
	 */
	private static void accepted(String user) {
		prefs().edit().putBoolean(user + "has_accepted_terms", true).commit();
	}

	@Test
	public void j02_signIn() {
		accepted("agent");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.EditTextUsername)).setText("Agent");
		EditText password = login.findViewById(R.id.EditTextPassword);
		password.setText("secret2");
		// Submits through the keyboard action with the app's own action ID instead of the button,
		// so the editor-action path is what gets tested.
		password.onEditorAction(login.getResources().getInteger(R.integer.unique_ime_action_id));
		assertStarted(HomeActivity.class, login);
		State s = sServer.state();
		// The home screen can start before the app's React call reaches the server, so the test
		// waits for account 1001 to appear there.
		waitFor(() -> {
			synchronized (s) {
				return "1001".equals(user("agent").reactAccount);
			}
		});
		SharedPreferences p = prefs();
		synchronized (s) {
			State.User u = user("agent");
			// The name was typed as "Agent", yet it is stored as "agent".
			assertEquals("agent", p.getString("username", ""));
			assertEquals(String.valueOf(u.id), p.getString("user_id", ""));
			// The stored session ID maps to this user's ID in the server's session table.
			assertEquals(Integer.valueOf(u.id), s.sessions.get(p.getInt("session_id", -1)));
			assertEquals(1, p.getInt("role", -1));
			assertTrue(p.getBoolean("has_ctc", false));
			assertFalse(p.getBoolean("is_enterprise", true));
			assertEquals("1001", p.getString("account", ""));
			assertEquals("Acme Plumbing", p.getString("account_name", ""));
			assertFalse(u.pushKey.isEmpty());
			assertEquals(u.pushKey, p.getString("registration_id", ""));
			// The app version is 71, and the device string sent to the server ends with the
			// Android release and 1.71.
			assertEquals(71, p.getInt("app_version", 0));
			assertTrue(u.device, u.device.endsWith("/ Android " + Build.VERSION.RELEASE + " / 1.71"));
			assertEquals(u.phone, p.getString("ctc_number", ""));
			assertEquals(u.callerId, p.getString("caller_id", ""));
			assertTrue(p.getBoolean("has_react", false) && p.getBoolean("has_missed", false));
			assertTrue(p.getBoolean("react_can_playback", false));
			assertFalse(p.getBoolean("react_can_edit_caller", true));
			assertEquals("G11", p.getString("react_group_id", ""));
			assertEquals("Acme Plumbing", p.getString("react_account_name", ""));
		}
	}

	@Test
	public void signInStoresNoPlainPassword() {
		signIn("agent", "secret2");
		// containsValue checks every stored value, so the password must not appear under any key
		// at all.
		assertFalse(prefs().getAll().containsValue("secret2"));
	}

	@Test
	public void signInStepFailing_closesTheProgress() {
		accepted("agent");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ConnectivityManager cm = login.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		List<Runnable> held = new ArrayList<>();
		// Each AsyncTask runnable is added to held instead of running, so the test decides when
		// each step runs.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			attempt(login, "agent", "secret2");
			// Signed in; the network goes before the user settings are read
			while (!prefs().contains("session_id")) {
				// Runs captured steps one at a time, idling after each so the results reach the
				// UI, until a session ID is stored.
				held.remove(0).run();
				idle();
			}
			shadowOf(cm).setActiveNetworkInfo(null);
			held.remove(0).run();
			idle();
		} finally {
			// The executor and network are restored even if a step throws; otherwise later tests
			// would queue tasks that never run.
			ShadowPausedAsyncTask.overrideExecutor(null);
			shadowOf(cm).setActiveNetworkInfo(network);
		}
		assertEquals(login.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		// The progress dialog must be closed once the failing step reports its error.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void signInMistakes() {
		accepted("agent");
		// An empty user name shows the required-field message, puts focus on the user name field,
		// and opens no progress dialog.
		Activity login = typeSignIn("", "secret2");
		idle();
		assertTrue(findText(login.getWindow().getDecorView(), login.getString(R.string.error_username_required)) != null);
		assertTrue(login.findViewById(R.id.EditTextUsername).isFocused());
		assertNull(ShadowDialog.getLatestDialog());

		// The previous message is cancelled first, because Crouton queues messages and the next
		// one would otherwise wait behind it.
		Crouton.cancelAllCroutons();
		attempt(login, "agent", "");
		idle();
		assertTrue(findText(login.getWindow().getDecorView(), login.getString(R.string.error_password_required)) != null);
		assertNull(ShadowDialog.getLatestDialog());

		Crouton.cancelAllCroutons();
		attempt(login, "agent", "wrong");
		// A wrong password shows the server's message, and the stored attempt count becomes 1.
		waitFor(() -> findText(login.getWindow().getDecorView(), "The username or password is incorrect.") != null);
		assertEquals(1, prefs().getInt("login_attempts", 0));

		// A right password starts the count again
		attempt(login, "agent", "secret2");
		assertStarted(HomeActivity.class, login);
		// The successful sign-in removes the attempt count entirely instead of setting it to zero.
		assertFalse(prefs().contains("login_attempts"));
	}

	@Test
	public void fifthWrongPasswordLocksOut() {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		for (int i = 1; i <= 5; i++) {
			attempt(login, "agent", "wrong");
			int n = i;
			// Waits for each failure to be counted, so the attempts cannot overlap; after each of
			// the first four, no lockout dialog exists.
			waitFor(() -> prefs().getInt("login_attempts", 0) == n);
			idle();
			if (i < 5)
				assertNull(login.getFragmentManager().findFragmentByTag("lockout"));
		}
		// The fifth failure shows the lockout dialog; OK closes the login screen and stores a
		// lockout time.
		clickDialog(login, "lockout", DialogInterface.BUTTON_POSITIVE);
		assertTrue(login.isFinishing());
		assertTrue(prefs().contains("lockout_time"));

		// A new login screen shows the lockout again while the stored time is recent.
		Activity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idle();
		assertTrue(again.getFragmentManager().findFragmentByTag("lockout") != null);

		// Moving the stored time 11 minutes back lets the next screen open without a lockout, and
		// that screen removes both the lockout time and the attempt count.
		prefs().edit().putLong("lockout_time", System.currentTimeMillis() - 11 * 60 * 1000).commit();
		Activity later = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idle();
		assertNull(later.getFragmentManager().findFragmentByTag("lockout"));
		assertFalse(prefs().contains("lockout_time") || prefs().contains("login_attempts"));
	}

	@Test
	public void j04_licence() {
		// The react user has no accepted flag, so the licence dialog appears; agreeing starts the
		// home screen and stores the flag.
		Activity login = typeSignIn("react", "secret3");
		clickDialog(login, "eula", DialogInterface.BUTTON_POSITIVE);
		assertStarted(HomeActivity.class, login);
		assertTrue(prefs().getBoolean("reacthas_accepted_terms", false));
	}

	@Test
	public void licenceAskedAfterLeavingTheApp() {
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		// Holding the State lock while clicking, pausing, stopping and saving state means the
		// screen is backgrounded before the sign-in can touch the server's State; the licence
		// dialog must still appear after that.
		synchronized (sServer.state()) {
			attempt(controller.get(), "react", "secret3");
			controller.pause().stop().saveInstanceState(new Bundle());
		}
		dialog(controller.get(), "eula");
	}

	@Test
	public void licenceDisagreeOrBackLogsOut() {
		Activity login = typeSignIn("react", "secret3");
		// Disagreeing logs out; a second sign-in then shows the dialog again, and pressing back on
		// it also logs out without storing the flag.
		clickDialog(login, "eula", DialogInterface.BUTTON_NEGATIVE);
		assertLoggedOut(login);
		Activity again = typeSignIn("react", "secret3");
		dialog(again, "eula").onBackPressed();
		idle();
		assertLoggedOut(again);
		assertFalse(prefs().getBoolean("reacthas_accepted_terms", false));
	}

	/** Declines the current rescue account and taps Bright Dental in the account list. */
	private static AlertDialog pickBrightDental(Activity login) {
		// Declining the current account opens the account picker, tagged select_account.
		clickDialog(login, "confirm_account", DialogInterface.BUTTON_NEGATIVE);
		AlertDialog pick = dialog(login, "select_account");
		ListView list = pick.findViewById(R.id.ListAccounts);
		// The row is found by its label, so changes in the list's order do not matter.
		int row = 0;
		while (!"Bright Dental".equals(list.getItemAtPosition(row)))
			row++;
		// The row number is passed as both position and ID.
		list.performItemClick(null, row, row);
		return pick;
	}

	@Test
	public void j05_rescueAccount() {
		accepted("manager");
		Activity login = typeSignIn("manager", "secret1");
		AlertDialog pick = pickBrightDental(login);
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		try {
			assertStarted(HomeActivity.class, login);
			// Gathers the server's rescue types for account 1002 as "id|name" strings, the form
			// the app stores in rescue_type_list.
			Set<String> types = new HashSet<>();
			synchronized (sServer.state()) {
				assertEquals("1002", user("manager").account);
				for (State.RescueType t : sServer.state().rescueTypes.values())
					if (t.account.equals("1002"))
						types.add(t.id + "|" + t.name);
			}
			assertEquals("1002", prefs().getString("account", ""));
			assertEquals("Bright Dental", prefs().getString("account_name", ""));
			assertEquals(types, prefs().getStringSet("rescue_type_list", null));
		} finally {
			synchronized (sServer.state()) {
				user("manager").account = "1001";
			}
		}
	}

	@Test
	public void rescueTypesFailingAfterAccountChange_okTriesAgain() {
		accepted("manager");
		Activity login = typeSignIn("manager", "secret1");
		AlertDialog pick = pickBrightDental(login);
		ConnectivityManager cm = login.getSystemService(ConnectivityManager.class);
		NetworkInfo network = cm.getActiveNetworkInfo();
		List<Runnable> held = new ArrayList<>();
		// Captures the background steps, so the network can be cut between the account change and
		// the rescue-type read.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			// The account changes, then the network goes before the rescue types are read
			pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The first step, the account change, runs with the network up; the network then goes
			// before the second step runs.
			held.remove(0).run();
			shadowOf(cm).setActiveNetworkInfo(null);
			idle();
			held.remove(0).run();
			idle();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
			shadowOf(cm).setActiveNetworkInfo(network);
		}
		try {
			assertEquals(login.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
			// After the error, OK stays enabled; pressing it again reads the types for the new
			// account and continues to the home screen.
			assertTrue(pick.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
			pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertStarted(HomeActivity.class, login);
			assertEquals(Set.of("4|Missed Opportunity", "5|Price Objection"), prefs().getStringSet("rescue_type_list", null));
		} finally {
			synchronized (sServer.state()) {
				user("manager").account = "1001";
			}
		}
	}

	@Test
	public void accountConfirmedAfterLeavingTheApp() {
		accepted("manager");
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		Activity login = controller.get();
		attempt(login, "manager", "secret1");
		clickDialog(login, "confirm_account", DialogInterface.BUTTON_NEGATIVE);
		AlertDialog pick = dialog(login, "select_account");
		// OK is pressed and the screen backgrounded under the State lock, so the save runs after
		// the state is saved; the home screen must still start.
		synchronized (sServer.state()) {
			pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			controller.pause().stop().saveInstanceState(new Bundle());
		}
		assertStarted(HomeActivity.class, login);
	}

	@Test
	public void forcedAccountChoiceCancelledLogsOut() {
		accepted("bob");
		// Bob gets the account picker straight away, without the confirm step, and it lists two
		// accounts.
		Activity login = typeSignIn("bob", "secret6");
		AlertDialog pick = dialog(login, "select_account");
		ListView list = pick.findViewById(R.id.ListAccounts);
		assertEquals(2, list.getCount());
		((EditText) pick.findViewById(R.id.EditSearch)).setText("zzz");
		// A search that matches nothing empties the list and disables OK; Cancel then logs out.
		waitFor(() -> list.getCount() == 0);
		Button ok = pick.getButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(ok.isEnabled());
		pick.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertLoggedOut(login);
	}

	@Test
	public void j06_phoneNumbers() {
		accepted("dialer");
		Activity login = typeSignIn("dialer", "secret4");
		AlertDialog numbers = dialog(login, "confirm_account");
		// For this user the confirm_account tag holds the phone-number dialog instead of an
		// account confirmation.
		assertTrue(login.getFragmentManager().findFragmentByTag("confirm_account") instanceof SetPhoneNumbersDialog);
		EditText phone = numbers.findViewById(R.id.EditTextPhoneNumber);
		Button ok = numbers.getButton(DialogInterface.BUTTON_POSITIVE);
		// Nine digits with dashes disable OK; ten digits enable it.
		phone.setText("555-301-010");
		assertFalse(ok.isEnabled());
		phone.setText("555-301-0104");
		assertTrue(ok.isEnabled());
		((EditText) numbers.findViewById(R.id.EditTextCallerId)).setText("5553010100");
		ok.performClick();
		try {
			assertStarted(HomeActivity.class, login);
			// The app keeps the typed form, 555-301-0104, while the server stores digits only,
			// 5553010104.
			assertEquals("555-301-0104", prefs().getString("ctc_number", ""));
			assertEquals("5553010100", prefs().getString("caller_id", ""));
			synchronized (sServer.state()) {
				assertEquals("5553010104", user("dialer").phone);
			}
		} finally {
			synchronized (sServer.state()) {
				// Clears the dialer's numbers, so the next test shows the phone-number dialog
				// again.
				user("dialer").phone = "";
				user("dialer").callerId = "";
			}
		}
	}

	@Test
	public void phoneNumbersSavedAfterLeavingTheApp() {
		accepted("dialer");
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		Activity login = controller.get();
		attempt(login, "dialer", "secret4");
		AlertDialog numbers = dialog(login, "confirm_account");
		((EditText) numbers.findViewById(R.id.EditTextPhoneNumber)).setText("555-301-0104");
		try {
			synchronized (sServer.state()) {
				// OK is pressed and the screen backgrounded under the State lock; the number must
				// still be saved and the home screen started.
				numbers.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				controller.pause().stop().saveInstanceState(new Bundle());
			}
			assertStarted(HomeActivity.class, login);
			assertEquals("555-301-0104", prefs().getString("ctc_number", ""));
		} finally {
			synchronized (sServer.state()) {
				user("dialer").phone = "";
				user("dialer").callerId = "";
			}
		}
	}

	@Test
	public void phoneNumbersCancelledLogsOut() {
		accepted("dialer");
		Activity login = typeSignIn("dialer", "secret4");
		// Cancelling the phone-number dialog logs out.
		dialog(login, "confirm_account").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertLoggedOut(login);
	}

	@Test
	public void j07_forcedUpdate() {
		Activity login = typeSignIn("oldapp", "secret5");
		// Accepting the forced update restarts the login screen and opens the app's store page,
		// and leaves no session stored.
		clickDialog(login, "update", DialogInterface.BUTTON_POSITIVE);
		List<String> started = new ArrayList<>();
		// Drains every started Intent, naming each by its component class or else by its action
		// and data, so the order of the two starts does not matter.
		for (Intent i; (i = shadowOf(login).getNextStartedActivity()) != null; )
			started.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString());
		assertTrue(started.toString(), started.contains(LoginActivity.class.getName()));
		assertTrue(started.toString(), started.contains(Intent.ACTION_VIEW + " http://play.google.com/store/apps/details?id="
				+ BuildConfig.APPLICATION_ID));
		assertFalse(prefs().contains("session_id"));
	}

	@Test
	public void updateRequiredInAnotherScreen() {
		HomeActivity home = signIn("agent", "secret2");
		synchronized (sServer.state()) {
			// The update flag is set on the server after sign-in, so the update prompt comes from
			// a call made on another screen.
			user("agent").flags.add("update");
		}
		try {
			home.findViewById(R.id.rescues_button).performClick();
			idle();
			((ViewGroup) home.getFragmentManager().findFragmentById(R.id.fragment_container).getView()).getChildAt(0).performClick();
			clickDialog(home, "update", DialogInterface.BUTTON_NEGATIVE);
			assertLoggedOut(home);
			// After the login screen, nothing else was started; declining the update opens no
			// store page.
			assertNull(shadowOf(home).getNextStartedActivity());
		} finally {
			synchronized (sServer.state()) {
				user("agent").flags.remove("update");
			}
		}
	}
}
