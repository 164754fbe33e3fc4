/*
 * Runs the settings screens in a signed-in session against the StubServer that ServerTestCase
 * starts, tapping preference rows as a user would and then checking both the app's shared
 * preferences and the server's State records. openSettings and openMissedSettings each follow the
 * Intent the previous screen started and build the next activity from it, so every test passes
 * through the app's own navigation. Server State is read under its own lock, because the app's
 * background calls update it from other threads. The ringtone test also pins the SDK level for one
 * push, so the stored sound, vibrate and LED values shape the notification.
 */
package com.alneno.callbright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Button;
import android.widget.ListView;

import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.activity.MissedNotificationsActivity;
import com.alneno.callbright.activity.SettingsActivity;
import com.alneno.callbright.dialog.PhoneNumberPreference;

import stubserver.State;

/** J43-J45: settings, missed-call notification settings, ringtone/vibrate/LED. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends ServerTestCase {

	/**
	 * Clicks the home screen's settings button, checks that the started Intent names
	 * SettingsActivity, and builds that activity from the same Intent, so any extras it carries
	 * reach the screen.
	 */
	private static Activity openSettings(HomeActivity home) {
		home.findViewById(R.id.settings_button).performClick();
		Intent intent = nextStarted(home);
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/**
	 * The settings preferences live in a PreferenceFragment placed in the activity's content
	 * container; the cast fails if that slot holds anything else.
	 */
	private static PreferenceFragment screen(Activity activity) {
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/**
	 * Returns null when the screen left the key out, which settings_showOnlyWhatTheUserHas relies
	 * on to check which rows are hidden.
	 */
	private static Preference pref(Activity activity, String key) {
		return screen(activity).findPreference(key);
	}

	/** Taps the row of the preference with the key, as a user does. */
	private static void tap(Activity activity, String key) {
		// Idling first lets pending fragment work lay out the list, so its adapter holds every row
		// before the search starts.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen(activity).getView().findViewById(android.R.id.list);
		// Rows are matched by key, not by position, because the rows the screen hides for a user
		// shift the positions of the rest.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// performItemClick goes through the list's click listener, the same path a finger
				// takes, so the preference's own click handling runs and any dialog or Intent it
				// opens appears; the idle after it lets that work finish.
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/**
	 * Reads under the State lock, the same lock the tests hold while they read or change user
	 * fields.
	 */
	private static State.User user(int id) {
		synchronized (sServer.state()) {
			return sServer.state().users.get(id);
		}
	}

	@Test
	public void j43_settings() {
		// The summaries show the stored ten-digit numbers in the (555) 301-0101 form.
		Activity settings = openSettings(signIn("manager", "secret1"));
		assertEquals("manager", pref(settings, "username").getSummary().toString());
		assertEquals("(555) 301-0101", pref(settings, "ctc_number").getSummary().toString());
		assertEquals("(555) 301-0100", pref(settings, "caller_id").getSummary().toString());

		tap(settings, "caller_id");
		PhoneNumberPreference callerId = (PhoneNumberPreference) pref(settings, "caller_id");
		callerId.getEditText().setText("(555) 301-0177");
		((AlertDialog) callerId.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The saved preference keeps only the digits, 5553010177, while the summary keeps the
		// typed form; waiting on the preference covers the round trip to the server.
		waitFor(() -> "5553010177".equals(prefs().getString("caller_id", "")));
		assertNull(callerId.getDialog());
		assertEquals("(555) 301-0177", callerId.getSummary().toString());
		// The server's caller ID for user 101 changes while its phone stays 5553010101, so the
		// save touched only the caller ID.
		assertEquals("5553010177", user(101).callerId);
		assertEquals("5553010101", user(101).phone);
	}

	@Test
	public void phoneNumber_okOnlyAtTenDigits_andAgainAfterFailedSave() {
		Activity settings = openSettings(signIn("agent", "secret2"));
		tap(settings, "ctc_number");
		PhoneNumberPreference number = (PhoneNumberPreference) pref(settings, "ctc_number");
		// OK starts enabled for the stored number and then follows the digit count: nine digits
		// (555301012) or eleven (55530101234) disable it, and exactly ten (5553010123) enable it
		// again.
		Button ok = ((AlertDialog) number.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ok.isEnabled());
		number.getEditText().setText("555301012");
		assertFalse(ok.isEnabled());
		number.getEditText().setText("55530101234");
		assertFalse(ok.isEnabled());
		number.getEditText().setText("5553010123");
		assertTrue(ok.isEnabled());

		// With no active network the save fails; OK coming back enabled is the sign that the
		// failed attempt has finished.
		shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ok.performClick();
		waitFor(() -> ok.isEnabled());
		// After the failure the dialog stays open, a network error toast shows, and both the
		// preference and the server keep the old number 5553010102.
		assertNotNull(number.getDialog());
		assertEquals(settings.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
		assertEquals("5553010102", prefs().getString("ctc_number", ""));
		assertEquals("5553010102", user(102).phone);
	}

	@Test
	public void settings_showOnlyWhatTheUserHas() {
		// Writes the stored profile directly instead of signing in, so the screen is built from
		// these preference values alone.
		prefs().edit().putString("username", "react").putInt("role", 0).putBoolean("has_ctc", false)
				.putBoolean("has_missed", false).commit();
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("react", pref(settings, "username").getSummary().toString());
		assertNull(pref(settings, "ctc_number"));
		assertNull(pref(settings, "caller_id"));
		assertNull(pref(settings, "ringtone"));

		// With role 1 the ringtone row appears, while the missed and rescue notification rows stay
		// hidden under these stored values.
		prefs().edit().putInt("role", 1).commit();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertNotNull(pref(settings, "ringtone"));
		assertNull(pref(settings, "missed_notifications"));
		assertNull(pref(settings, "rescue_notifications"));
	}

	/**
	 * Taps the missed-notifications row and follows the Intent it starts, in the same way
	 * openSettings does.
	 */
	private static Activity openMissedSettings(Activity settings) {
		tap(settings, "missed_notifications");
		Intent intent = nextStarted(settings);
		assertEquals(MissedNotificationsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(MissedNotificationsActivity.class, intent).setup().get();
	}

	@Test
	public void j44_missedNotificationSettings() {
		Activity settings = openSettings(signIn("manager", "secret1"));
		// Blanks the server's React account and group, so the later wait can tell when the app has
		// written them back.
		synchronized (sServer.state()) {
			user(101).reactAccount = "";
			user(101).reactGroup = "";
		}
		// Posts a missed-call notification under id 3, so the test can see whether confirming the
		// new settings clears it.
		PushJobsTest.push("MissedCall", "message", "Missed call", "callId", "C1003");
		Activity missed = openMissedSettings(settings);
		tap(missed, "missed_get_busy_notif");
		tap(missed, "missed_get_after_hours_notif");
		// Two switches changed, so OK finishes the screen with RESULT_OK.
		missed.findViewById(R.id.ok).performClick();
		assertTrue(missed.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(missed).getResultCode());

		// Robolectric does not return results on its own, so the result is handed to the settings
		// activity by hand, as a real return would deliver it.
		shadowOf(settings).receiveResult(missed.getIntent(), Activity.RESULT_OK, null);
		assertNull(shadowOf(PushJobsTest.notifications()).getNotification(3));
		State.User u = user(101);
		waitFor(() -> !u.reactAccount.isEmpty());
		synchronized (sServer.state()) {
			// The server's six push flags now match the switches after the two taps, and its React
			// IDs match the ones the app stored.
			assertEquals("[true, false, true, false, true, true]", java.util.Arrays.toString(u.push));
			assertEquals(prefs().getString("react_account_id", null), u.reactAccount);
			assertEquals(prefs().getString("react_group_id", null), u.reactGroup);
		}
	}

	@Test
	public void missedNotifications_completedAloneIsAChange() {
		// Changing only the completed-call switch still counts as a change, so OK returns
		// RESULT_OK.
		Activity missed = openMissedSettings(openSettings(signIn("manager", "secret1")));
		tap(missed, "missed_get_completed_notif");
		missed.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(missed).getResultCode());
	}

	@Test
	public void missedNotifications_cancelOrBackRevertsAndSendsNothing() {
		Activity settings = openSettings(signIn("agent", "secret2"));
		PushJobsTest.push("MissedCall", "message", "Missed call", "callId", "C1003");
		Activity missed = openMissedSettings(settings);
		// A tap writes the preference at once, busy going from true to false; Cancel must then
		// restore true.
		tap(missed, "missed_get_busy_notif");
		assertFalse(prefs().getBoolean("missed_get_busy_notif", true));
		missed.findViewById(R.id.cancel).performClick();
		assertTrue(missed.isFinishing());
		assertTrue(prefs().getBoolean("missed_get_busy_notif", false));
		// Whatever result code the cancelled screen set is passed on, so a Cancel that wrongly
		// reported a change would fail the later check on notification 3.
		shadowOf(settings).receiveResult(missed.getIntent(), shadowOf(missed).getResultCode(), null);

		missed = openMissedSettings(settings);
		// The back button reverts the missed-call switch just as Cancel does.
		tap(missed, "missed_get_missed_notif");
		missed.onBackPressed();
		assertTrue(missed.isFinishing());
		assertTrue(prefs().getBoolean("missed_get_missed_notif", false));
		shadowOf(settings).receiveResult(missed.getIntent(), shadowOf(missed).getResultCode(), null);
		// OK would have cleared the missed-call notification before sending
		assertNotNull(shadowOf(PushJobsTest.notifications()).getNotification(3));
	}

	@Test
	public void missedNotifications_cancelAfterRotationReverts() {
		Activity settings = openSettings(signIn("agent", "secret2"));
		tap(settings, "missed_notifications");
		ActivityController<MissedNotificationsActivity> missed = Robolectric.buildActivity(MissedNotificationsActivity.class,
				nextStarted(settings)).setup();
		tap(missed.get(), "missed_get_busy_notif");
		// recreate destroys and rebuilds the activity, so Cancel only restores true if the value
		// from before the tap survives the rebuild.
		missed.recreate();
		missed.get().findViewById(R.id.cancel).performClick();
		assertTrue(prefs().getBoolean("missed_get_busy_notif", false));
	}

	/**
	 * Looks up the ringtone's display title, the same text the preference summary is expected to
	 * show.
	 */
	private static CharSequence title(Context context, Uri uri) {
		return RingtoneManager.getRingtone(context, uri).getTitle(context);
	}

	@Test
	public void j45_ringtoneVibrateLed() {
		Uri chosen = Uri.parse("content://media/internal/audio/media/7");
		// Robolectric's media player plays only sources it is told about
		for (String uri : new String[] {"content://settings/system/notification_sound", chosen.toString()}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo());
		}
		Activity settings = openSettings(signIn("agent", "secret2"));
		Preference ringtone = pref(settings, "ringtone");
		CharSequence first = ringtone.getSummary();
		// Before any choice the summary is the title of the ringtone URI already stored in
		// preferences.
		assertEquals(title(settings, Uri.parse(prefs().getString("ringtone", ""))), first);
		tap(settings, "ringtone");
		// Tapping the ringtone row starts the system ringtone picker for a result; the next line
		// sends back the picker's answer with the chosen URI.
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chosen));
		assertEquals(chosen.toString(), prefs().getString("ringtone", ""));
		assertEquals(title(settings, chosen), ringtone.getSummary());
		// The stored URI and the summary both follow the choice, and the summary differs from the
		// first one.
		assertNotEquals(first, ringtone.getSummary());
		tap(settings, "vibrate");
		tap(settings, "flash_led");
		// Each tap flips its switch: vibrate goes from true to false and flash_led from false to
		// true.
		assertFalse(prefs().getBoolean("vibrate", true));
		assertTrue(prefs().getBoolean("flash_led", false));

		// below Android O the stored values shape the notification (from O on the channel does)
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is changed through reflection; the finally block puts it back so later tests run
		// at the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
		try {
			PushJobsTest.push("MissedCall", "message", "Missed call", "callId", "C1003");
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		Notification notification = shadowOf(PushJobsTest.notifications()).getNotification(3);
		// The notification uses the chosen sound, leaves the default-vibrate bit clear, and
		// flashes the LED 500 ms on and 5000 ms off.
		assertEquals(chosen, notification.sound);
		assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
		assertEquals(500, notification.ledOnMS);
		assertEquals(5000, notification.ledOffMS);
	}
}
