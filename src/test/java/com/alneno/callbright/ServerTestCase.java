package com.alneno.callbright;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.activity.LoginActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import stubserver.StubServer;

/** Starts the stand-in server once per class and signs in through the app's own sign-in form. */
public abstract class ServerTestCase {
	protected static StubServer sServer;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = StubServer.start(8443);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Before
	public void clearCroutons() {
		// Crouton's queue outlives each test's activities; a leftover one would block new ones
		Crouton.cancelAllCroutons();
	}

	@After
	public void finishBackgroundCalls() throws InterruptedException {
		// A call still under way would answer into the next test, or reach the next class's server
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await(60, TimeUnit.SECONDS);
	}

	/** The text view under the view whose whole text is the text, or null. */
	protected static TextView findText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected static SharedPreferences prefs() {
		return BaseApplication.getInstance().getPrefs();
	}

	/** Idles the main looper, letting background calls finish, until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			SystemClock.sleep(0);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The positive button of a dialog fragment shown under the tag, once it shows. */
	protected static void clickDialog(Activity activity, String tag, int which) {
		waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		((AlertDialog) dialog.getDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the user and password into the sign-in form and presses Sign in. */
	protected static Activity typeSignIn(String user, String password) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.EditTextUsername)).setText(user);
		((EditText) login.findViewById(R.id.EditTextPassword)).setText(password);
		login.findViewById(R.id.ButtonLogin).performClick();
		return login;
	}

	/** The next activity the given one started with an explicit component, once it starts one. */
	protected static Intent nextStarted(Activity activity) {
		Intent[] started = new Intent[1];
		waitFor(() -> {
			Intent next;
			while (started[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null) {
				if (next.getComponent() != null) {
					started[0] = next;
				}
			}
			return started[0] != null;
		});
		return started[0];
	}

	/**
	 * Signs in as a user does (licence already accepted, current rescue account confirmed) and
	 * returns the HomeActivity that sign-in starts.
	 */
	protected static HomeActivity signIn(String user, String password) {
		prefs().edit().putBoolean(user + "has_accepted_terms", true).commit();
		Activity login = typeSignIn(user, password);
		waitFor(() -> prefs().contains("session_id"));
		if (prefs().getBoolean("is_enterprise", false) && prefs().getInt("role", 0) != 0) {
			clickDialog(login, "confirm_account", DialogInterface.BUTTON_POSITIVE);
		}
		Intent home = nextStarted(login);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, home).setup().get();
	}
}
