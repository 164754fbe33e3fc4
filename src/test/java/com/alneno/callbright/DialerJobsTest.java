/*
 * Exercises the dialer reached from Home's Dialer button: keypad entry and formatting, paste,
 * delete and clear, DTMF tones, click-to-call through the stub server with its warning dialog, and
 * the local call history kept in SQLite. Keys are driven by their pressed state, placed calls are
 * counted in the server State under its lock, and the history is read through
 * CallHistoryDbAdapter. The history screen is shown in the same activity and left with
 * popBackStackImmediate. Tests that change server data restore it in a finally block.
 */
package com.alneno.callbright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.adapter.CallHistoryDbAdapter;
import com.alneno.callbright.model.CallHistoryItem;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.State;

/** J41 click-to-call from the dialer and J42 its call history, from Home's Dialer button. */
@RunWith(RobolectricTestRunner.class)
public class DialerJobsTest extends ServerTestCase {
	/**
	 * Indexed by digit value, so KEYS[digit - '0'] maps '0'..'9' to key ids; a non-digit character
	 * gives an index outside the array and throws.
	 */
	private static final int[] KEYS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
			R.id.seven, R.id.eight, R.id.nine};

	private static HomeActivity openDialer(String user, String password) {
		HomeActivity home = signIn(user, password);
		home.findViewById(R.id.dialer_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	/** Presses and releases the keypad keys of the digits. */
	private static void dial(Activity activity, String digits) {
		for (char digit : digits.toCharArray()) {
			View key = activity.findViewById(KEYS[digit - '0']);
			// Each key acts on its pressed state going on and then off, as a touch down and up
			// would, so no click is sent.
			key.setPressed(true);
			key.setPressed(false);
		}
	}

	private static String number(Activity activity) {
		return ((TextView) activity.findViewById(R.id.number)).getText().toString();
	}

	/** Click-to-call calls the server placed from the user to the lead. */
	private static int placedCalls(int user, String lead) {
		State s = sServer.state();
		synchronized (s) {
			int n = 0;
			for (State.Call c : s.calls.values()) {
				// rep is checked for null first because comparing it with the int user unboxes it.
				// User 101 is the manager, as users.get(101) shows below.
				if ("ClickToCall".equals(c.service) && c.lead.equals(lead) && c.rep != null && c.rep == user) {
					n++;
				}
			}
			return n;
		}
	}

	private static String leadName(String phone) {
		State.Lead lead = sServer.state().leads.get(phone);
		return lead.first + " " + lead.last;
	}

	private static List<CallHistoryItem> history(Activity activity) {
		// Each read opens and closes its own adapter, so calls placed in between are always seen.
		CallHistoryDbAdapter db = new CallHistoryDbAdapter(activity).open();
		List<CallHistoryItem> items = db.getAllHistory();
		db.close();
		return items;
	}

	@Test
	public void j41_clickToCallFromDialer() {
		HomeActivity home = openDialer("manager", "secret1");
		assertEquals("Dialer", home.getTitle().toString());
		View call = home.findViewById(R.id.call);
		dial(home, "555123000");
		// Nine digits leave Call disabled; the tenth digit enables it and the display becomes
		// 555-123-0003.
		assertFalse(call.isEnabled());
		dial(home, "3");
		assertEquals("555-123-0003", number(home));
		assertTrue(call.isEnabled());
		int before = placedCalls(101, "5551230003");

		call.performClick();
		// Call is disabled while the warning dialog is up; the call is placed only after its
		// positive button.
		assertFalse(call.isEnabled());
		clickDialog(home, "ctc_warning", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> findText(home.getWindow().getDecorView(), "Placing call to (555) 123-0003") != null);
		assertEquals(before + 1, placedCalls(101, "5551230003"));
		List<CallHistoryItem> saved = history(home);
		assertEquals(1, saved.size());
		// History stores the raw digits and the lead's first and last name as the customer.
		assertEquals("5551230003", saved.get(0).mNumber);
		assertEquals(leadName("5551230003"), saved.get(0).mCustomer);
	}

	/** Clears the number, dials it and calls it, waiting until the call is in the history. */
	private static void placeCall(Activity activity, String digits) {
		int saved = history(activity).size();
		// A long press on delete clears the number first; the wait on the history size shows the
		// call has finished.
		activity.findViewById(R.id.back).performLongClick();
		dial(activity, digits);
		activity.findViewById(R.id.call).performClick();
		waitFor(() -> history(activity).size() > saved);
	}

	private static StickyListHeadersListView openHistory(Activity activity) {
		// The history opens in the dialer's activity; the list is then read through the activity.
		shadowOf(activity).clickMenuItem(R.id.action_history);
		shadowOf(Looper.getMainLooper()).idle();
		return (StickyListHeadersListView) activity.findViewById(R.id.list);
	}

	/** Header, lead and detail text of the history row. */
	private static String row(StickyListHeadersListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		// Each row's header view gives its date group, "Today" for calls placed during the test.
		TextView header = (TextView) list.getAdapter().getHeaderView(position, null, list);
		return header.getText() + "|" + ((TextView) row.findViewById(R.id.TextViewLead)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.detail)).getText();
	}

	@Test
	public void j42_callHistory() {
		HomeActivity home = openDialer("manager", "secret1");
		placeCall(home, "5551239999");
		placeCall(home, "5551230001");

		StickyListHeadersListView list = openHistory(home);
		assertEquals("Call History", home.getTitle().toString());
		assertEquals(2, list.getAdapter().getCount());
		// Newest first: the second call, to a known lead, shows the lead name with the formatted
		// number; the unknown number shows the number as the lead and "Unknown Caller".
		assertEquals("Today|" + leadName("5551230001") + "|(555) 123-0001", row(list, 0));
		assertEquals("Today|(555) 123-9999|Unknown Caller", row(list, 1));

		ListView wrapped = list.getWrappedList();
		// Tapping a history row loads its number into the dialer, formatted, and enables Call.
		wrapped.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("555-123-9999", number(home));
		assertTrue(home.findViewById(R.id.call).isEnabled());

		list = openHistory(home);
		list.setItemChecked(0, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(findText(home.getWindow().getDecorView(), "1 selected") != null);
		// Checking a row starts selection mode; Delete removes the row from both the adapter and
		// the database.
		findText(home.getWindow().getDecorView(), "Delete").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Today|(555) 123-9999|Unknown Caller", row(list, 0));
		assertEquals("5551239999", history(home).get(0).mNumber);
		assertEquals(1, history(home).size());
	}

	@Test
	public void keypadPasteDeleteAndClear() {
		HomeActivity home = openDialer("manager", "secret1");
		ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		View paste = home.findViewById(R.id.paste), delete = home.findViewById(R.id.back), call = home.findViewById(R.id.call);
		assertFalse(paste.isEnabled() || delete.isEnabled() || call.isEnabled());
		clipboard.setPrimaryClip(ClipData.newPlainText("", "call me"));
		// Paste is enabled only when the clip holds a phone number: "call me" does not, "Tel:
		// 555.123.0001" does, and pasting keeps only its digits.
		assertFalse(paste.isEnabled());
		clipboard.setPrimaryClip(ClipData.newPlainText("", "Tel: 555.123.0001"));
		assertTrue(paste.isEnabled());

		paste.performClick();
		assertEquals("555-123-0001", number(home));
		assertTrue(call.isEnabled());
		delete.performClick();
		// Deleting one digit leaves nine, which disables Call; the long press clears everything
		// and disables delete and Call.
		assertEquals("555-123-000", number(home));
		assertFalse(call.isEnabled());
		assertTrue(delete.isEnabled());
		delete.performLongClick();
		assertEquals("", number(home));
		assertFalse(delete.isEnabled() || call.isEnabled());
	}

	@Test
	public void dtmfToneOnlyWithSettingOnAndNormalRinger() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Settings.System.putInt(resolver, Settings.System.DTMF_TONE_WHEN_DIALING, 0);
		HomeActivity home = openDialer("manager", "secret1");
		dial(home, "1");
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

		// the setting is read when the dialer resumes: back from its history
		Settings.System.putInt(resolver, Settings.System.DTMF_TONE_WHEN_DIALING, 1);
		// Opening the history and popping back makes the dialer resume, where it reads the tone
		// setting again.
		openHistory(home);
		// Back (Robolectric's Activity.onBackPressed only finishes)
		home.getFragmentManager().popBackStackImmediate();
		dial(home, "2");
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(ToneGenerator.TONE_DTMF_2, ShadowToneGenerator.getPlayedTones().get(0).type());

		((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
		// With the ringer silent no tone plays, but the digit is still entered, giving "23".
		dial(home, "3");
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals("23", number(home));
	}

	@Test
	public void dncRefusedOrCancelledPlacesNoCall() {
		HomeActivity home = openDialer("manager", "secret1");
		int blocked = placedCalls(101, "5551230004"), warned = placedCalls(101, "5551230003");
		dial(home, "5551230004");
		home.findViewById(R.id.call).performClick();
		waitFor(() -> home.getFragmentManager().findFragmentByTag("ctc_warning") != null);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getFragmentManager().findFragmentByTag("ctc_warning")).getDialog();
		// A number on the Do Not Call list gets a dialog with no negative button, and OK there
		// places no call.
		assertTrue(findText(dialog.getWindow().getDecorView(), "This number is on the national Do Not Call list.") != null);
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		clickDialog(home, "ctc_warning", DialogInterface.BUTTON_POSITIVE);

		home.findViewById(R.id.back).performLongClick();
		dial(home, "5551230003");
		home.findViewById(R.id.call).performClick();
		waitFor(() -> home.getFragmentManager().findFragmentByTag("ctc_warning") != null);
		// For the warned number, cancelling re-enables Call and places nothing; the counts and the
		// empty history confirm both cases.
		clickDialog(home, "ctc_warning", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(home.findViewById(R.id.call).isEnabled());
		assertEquals(blocked, placedCalls(101, "5551230004"));
		assertEquals(warned, placedCalls(101, "5551230003"));
		assertTrue(history(home).isEmpty());
	}

	@Test
	public void callButtonBackWhenRingingCallEnds() {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setLine1Number("5553010101");
		HomeActivity home = openDialer("manager", "secret1");
		placeCall(home, "5551230001");
		assertFalse(home.findViewById(R.id.call).isEnabled());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		// Ringing then idle is the end of a phone call; the button disabled after placing the call
		// comes back.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(home.findViewById(R.id.call).isEnabled());
	}

	@Test
	public void refusedCallShowsServerMessageAndSavesNothing() {
		State s = sServer.state();
		State.User manager = s.users.get(101);
		HomeActivity home = openDialer("manager", "secret1");
		String phone = manager.phone;
		// the click-to-call phone number is removed elsewhere after sign-in
		synchronized (s) {
			// The manager's phone is blanked on the server after sign-in, so the server refuses
			// the call and its message is shown as a toast.
			manager.phone = "";
		}
		try {
			dial(home, "5551230001");
			home.findViewById(R.id.call).performClick();
			waitFor(() -> "Set your click-to-call phone number in Settings first.".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			synchronized (s) {
				manager.phone = phone;
			}
		}
		assertTrue(history(home).isEmpty());
	}

	private static void addRow(SQLiteDatabase db, String user, String number, long age) {
		ContentValues row = new ContentValues();
		row.put("Username", user);
		row.put("CallNumber", number);
		row.put("Customer", "");
		// CallTime is milliseconds since the epoch, set age milliseconds before now.
		row.put("CallTime", System.currentTimeMillis() - age);
		db.insert("CallHistory", null, row);
	}

	@Test
	public void historyHoldsOnlyOwnCallsOfLast30Days() {
		HomeActivity home = openDialer("manager", "secret1");
		StickyListHeadersListView list = openHistory(home);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
		home.getFragmentManager().popBackStackImmediate();

		// A day is 86,400,000 ms; the L suffix makes the products long, since 31 days,
		// 2,678,400,000 ms, exceeds int's 2,147,483,647.
		long day = 24 * 3600 * 1000L;
		// Writes directly into the CSSLocator database, which holds the CallHistory table the
		// dialer reads.
		SQLiteDatabase db = home.openOrCreateDatabase("CSSLocator", 0, null);
		addRow(db, "manager", "5551230005", 29 * day);
		addRow(db, "manager", "5551230006", 31 * day);
		addRow(db, "agent", "5551230007", 0);
		list = openHistory(home);
		// Only the manager's 29-day-old row shows: the 31-day row is too old and the agent's row
		// belongs to another user.
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(row(list, 0).endsWith("|(555) 123-0005|Unknown Caller"));
		// Two rows remain, so the 31-day row was deleted from the table while the agent's row was
		// kept.
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "CallHistory"));
		db.close();
	}
}
