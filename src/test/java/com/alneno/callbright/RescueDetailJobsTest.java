/*
 * Robolectric tests that drive the rescue detail pager against a stub server and check both the
 * screen and the server's stored rescues. Before each test the rescues are reloaded from the seed
 * file. open() walks the app the way a user does: sign in, open Rescues, tap a queue button, tap
 * the rescue's row, then build the pager from the intent that tap started. The helpers then find
 * views in the loaded detail fragment and find dialogs by tag in the pager's fragment manager.
 * Every read or write of server state is locked on the state object. Tests that change users or
 * result types undo the change in finally.
 */
package com.alneno.callbright;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alneno.callbright.activity.CallDetailPagerActivity;
import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.fragment.RescueDetailFragment;
import com.alneno.callbright.model.RescueItem;

import stubserver.State;

/** Rescue detail jobs (J31-J38), each rescue as the seed has it at the start of every test. */
@RunWith(RobolectricTestRunner.class)
public class RescueDetailJobsTest extends ServerTestCase {
	// Queue button indexes
	private static final int UNASSIGNED = 0, NO_RESULTS = 2, WITH_RESULTS = 3, READY = 4, CLOSED = 5;
	/**
	 * Indexes into the agent's queue buttons, whose order differs from the manager's, so they
	 * can't share the constants above.
	 */
	private static final int AGENT_NO_RESULTS = 1, AGENT_WITH_RESULTS = 2;

	private HomeActivity mHome;
	private ActivityController<CallDetailPagerActivity> mPagerControl;
	private CallDetailPagerActivity mPager;
	/**
	 * Set by loaded() while open() waits; every view lookup below goes through it.
	 */
	private RescueDetailFragment mPage;

	@Before
	public void seedRescues() throws Exception {
		// The seed is parsed fresh on every test, from the stub.dir directory or stubs/server when
		// that property is unset.
		State seed = new State(Paths.get(System.getProperty("stub.dir", "stubs/server"), "seed.txt"));
		synchronized (sServer.state()) {
			// Only the rescues are reset, so a rescue changed by an earlier test can't leak into
			// this one; users and result types are put back by the tests that change them.
			sServer.state().rescues.clear();
			sServer.state().rescues.putAll(seed.rescues);
		}
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so posted clicks, selections and callbacks
		// take effect before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static State.Rescue rescue(String id) {
		// The lock covers only the lookup of the rescue; tests that read several fields at once,
		// as j32 does, take the lock again.
		synchronized (sServer.state()) {
			return sServer.state().rescues.get(id);
		}
	}

	/** Signs in, opens the queue from Home's Rescues (range Month) and taps the rescue's row. */
	private void open(String user, String pw, int queue, String id) {
		mHome = signIn(user, pw);
		prefs().edit().putString("rescue_date_range", "Month").commit();
		mHome.findViewById(R.id.rescues_button).performClick();
		idle();
		((ViewGroup) mHome.getFragmentManager().findFragmentById(R.id.fragment_container).getView()).getChildAt(queue).performClick();
		idle();
		ListView list = mHome.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// If the id is not in the list, pos stays -1; if the id appears twice, the last match is
		// used.
		int pos = -1;
		for (int i = 0; i < list.getCount(); i++)
			if (((RescueItem) list.getItemAtPosition(i)).mId.equals(id))
				pos = i;
		list.performItemClick(null, pos, pos);
		// The list click only asks for the pager activity to start, so the test builds that
		// activity itself from the captured intent and runs it up to resumed.
		mPagerControl = Robolectric.buildActivity(CallDetailPagerActivity.class, nextStarted(mHome)).setup();
		mPager = mPagerControl.get();
		waitFor(() -> loaded(id));
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
	}

	private boolean loaded(String id) {
		// The pager may hold several detail fragments, so the one whose call_id argument matches
		// is kept; mPage keeps a match even before its view is ready.
		for (Fragment f : mPager.getFragmentManager().getFragments())
			if (f instanceof RescueDetailFragment && id.equals(f.getArguments().getString("call_id")))
				mPage = (RescueDetailFragment) f;
		View v = mPage == null ? null : mPage.getView();
		// Loaded means the scroll view is shown and the recent-activity loading layout is gone;
		// either alone could still be mid-load.
		return v != null && v.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE
				&& v.findViewById(R.id.recent_activity_loading_layout).getVisibility() == View.GONE;
	}

	private View view(int id) {
		return mPage.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id) {
		// After the click, the looper is run and the clock moves two seconds, so work the click
		// posted with a delay becomes due.
		view(id).performClick();
		idle();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
	}

	private Spinner action() {
		return (Spinner) view(R.id.spinner_action);
	}

	/** The result spinner of the first call row in the follow-up list. */
	private Spinner result() {
		return (Spinner) view(R.id.SpinnerResult);
	}

	/** Picks a spinner entry as the user does, and lets the pick reach the listener. */
	private static void pick(Spinner spinner, int position) {
		// setSelection hands the selection to the listener through the main looper, so without
		// idle the listener would not yet have run.
		spinner.setSelection(position);
		idle();
	}

	private DialogFragment dialog(String tag) {
		// Dialog fragments are added asynchronously, so this waits for the tag before casting.
		waitFor(() -> mPager.getFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) mPager.getFragmentManager().findFragmentByTag(tag);
	}

	private AlertDialog alert(String tag) {
		return (AlertDialog) dialog(tag).getDialog();
	}

	private boolean showing(String tag) {
		Fragment f = mPager.getFragmentManager().findFragmentByTag(tag);
		// isAdded separates a dialog that is still shown from one that is only being removed.
		return f != null && f.isAdded();
	}

	/** Types into the custom result dialog and presses Set. */
	private void customResult(String text) {
		((EditText) alert("custom_result").findViewById(R.id.EditTextResult)).setText(text);
		clickDialog(mPager, "custom_result", DialogInterface.BUTTON_POSITIVE);
	}

	/** Waits for a Crouton with the text on the detail screen, letting earlier ones time out. */
	private void crouton(int text) {
		String s = mPager.getString(text);
		// Each poll moves the clock half a second, so an older Crouton can time out and make room
		// for the one being waited for.
		waitFor(() -> {
			ShadowSystemClock.advanceBy(Duration.ofMillis(500));
			return findText(mPager.getWindow().getDecorView(), s) != null;
		});
	}

	/** Waits for the detail screen to close with the toast. */
	private void closesWith(int toast) {
		waitFor(() -> mPager.isFinishing());
		// Only the most recent toast is checked, so a toast shown earlier does not count.
		assertEquals(mPager.getString(toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j31_rescueDetail() {
		open("manager", "secret1", WITH_RESULTS, "R4");
		assertEquals("Missed Opportunity", text(R.id.type));
		assertEquals("Line was busy", text(R.id.reason));
		assertEquals("Mary Manning", text(R.id.assigned));
		assertEquals("Acme Plumbing", text(R.id.account));
		assertTrue(text(R.id.campaign).endsWith(" - Spring Promo"));
		assertEquals("Gus Hale", text(R.id.edit_cust));
		// Only the digits are compared, so the test does not depend on how the number is
		// formatted.
		assertTrue(text(R.id.number).replaceAll("\\D", "").equals("5551230006"));
		assertEquals("Not on a Do Not Call list", text(R.id.dnc));
		assertEquals(View.VISIBLE, view(R.id.assign).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.close).getVisibility());
		// The rescue's own action shows in the action spinner
		assertEquals(View.VISIBLE, action().getVisibility());
		assertEquals("Requires Further Action", action().getSelectedItem());
		// Follow-up rows: the note and the call with its play button and result
		assertTrue(findText(view(R.id.recent_activity_layout), "Will try again tomorrow.") != null);
		ViewGroup rows = (ViewGroup) view(R.id.recent_activity_layout);
		// The call row is the last child of the follow-up layout, after the note row.
		View callRow = rows.getChildAt(rows.getChildCount() - 1);
		assertEquals(View.VISIBLE, callRow.findViewById(R.id.button_play).getVisibility());
		assertEquals("Left Message", result().getSelectedItem());
	}

	@Test
	public void closedRescueShowsPlainText() {
		open("manager", "secret1", CLOSED, "R7");
		assertEquals(View.GONE, view(R.id.assign).getVisibility());
		assertEquals(View.GONE, view(R.id.close).getVisibility());
		assertEquals(View.GONE, view(R.id.edit_rep).getVisibility());
		assertEquals("Mary Manning", text(R.id.rep));
		assertEquals(View.GONE, action().getVisibility());
		assertEquals("Closed", text(R.id.action));
	}

	@Test
	public void j32_editRepAndCustomer() {
		open("manager", "secret1", WITH_RESULTS, "R4");
		EditText rep = (EditText) view(R.id.edit_rep);
		// Focus is given and then taken away because the names are saved when the rep field loses
		// focus.
		rep.requestFocus();
		rep.setText("Carl Jones");
		((EditText) view(R.id.edit_cust)).setText("Gus Hale Jr");
		rep.clearFocus();
		crouton(R.string.rescue_saved);
		State.Rescue r = rescue("R4");
		synchronized (sServer.state()) {
			assertEquals("Carl Jones", r.rep);
			assertEquals("Gus", r.leadFirst);
			assertEquals("Hale Jr", r.leadLast);
			// The server value is changed behind the app's back, so a second save would be
			// noticed.
			r.rep = "Server Side";
		}
		// Unchanged names send nothing: the refresh after it shows the server's value
		rep.requestFocus();
		rep.clearFocus();
		shadowOf(mPager).clickMenuItem(R.id.action_refresh);
		// If the unchanged name had been sent again, the server would hold "Carl Jones" and this
		// wait would fail.
		waitFor(() -> text(R.id.edit_rep).equals("Server Side"));
		assertEquals("Server Side", rescue("R4").rep);
	}

	@Test
	public void j33_nextAction() {
		open("manager", "secret1", NO_RESULTS, "R3");
		// A rescue with no action yet shows no selected entry, so getSelectedItem is null.
		assertNull(action().getSelectedItem());
		pick(action(), 1);
		crouton(R.string.rescue_saved);
		assertEquals("RequiresFurtherAction", rescue("R3").result);

		// Ready For Close with no follow-up result asks for a reason; Other needs text
		pick(action(), 2);
		Button ok = alert("close_rescue").getButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(ok.isEnabled());
		// The opportunity checkbox is hidden when the close dialog comes from the action spinner.
		assertEquals(View.GONE, alert("close_rescue").findViewById(R.id.CheckBoxOpp).getVisibility());
		// Reason position 3 is Other, which opens the custom result dialog.
		pick((Spinner) alert("close_rescue").findViewById(R.id.SpinnerReason), 3);
		customResult("");
		// Empty text is refused: the custom dialog stays up and OK on the close dialog stays
		// disabled.
		assertTrue(showing("custom_result"));
		customResult("Moved away");
		assertTrue(ok.isEnabled());
		clickDialog(mPager, "close_rescue", DialogInterface.BUTTON_POSITIVE);
		closesWith(R.string.rescue_saved);
		assertEquals("ReadyForClose", rescue("R3").result);
		// The custom text becomes the rescue's status.
		assertEquals("Moved away", rescue("R3").status);
	}

	@Test
	public void agentReadyForCloseWithResult() {
		open("agent", "secret2", AGENT_WITH_RESULTS, "R5");
		assertEquals(View.GONE, view(R.id.assign).getVisibility());
		assertEquals(View.GONE, view(R.id.close).getVisibility());
		// An agent's actions: prompt, Requires Further Action, Ready For Close
		assertEquals(3, action().getCount());
		// R5 already has a call result, so Ready For Close saves right away with no reason dialog,
		// and the status is taken from that result.
		pick(action(), 2);
		closesWith(R.string.rescue_saved);
		assertEquals("ReadyForClose", rescue("R5").result);
		assertEquals("No Answer", rescue("R5").status);
	}

	@Test
	public void actionCancelOrFailureRestoresSpinner() {
		open("manager", "secret1", WITH_RESULTS, "R4");
		pick(action(), 3);
		// Position 3 on the manager's spinner asks to confirm closing; cancelling must put the
		// spinner back on the rescue's own action.
		clickDialog(mPager, "confirm_close", DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> "Requires Further Action".equals(action().getSelectedItem()));

		ConnectivityManager cm = (ConnectivityManager) mPager.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the save fails at once with the network toast, and the spinner
		// must go back again.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			pick(action(), 2);
			waitFor(() -> mPager.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
			waitFor(() -> "Requires Further Action".equals(action().getSelectedItem()));
		} finally {
			// The network is restored in finally, so a failed assertion does not leave later tests
			// offline.
			shadowOf(cm).setActiveNetworkInfo(network);
		}
		assertFalse(mPager.isFinishing());
		// Neither path changed the server's result.
		assertEquals("RequiresFurtherAction", rescue("R4").result);
	}

	@Test
	public void j34_closeRescue() {
		open("manager", "secret1", UNASSIGNED, "R2");
		click(R.id.close);
		AlertDialog d = alert("close_rescue");
		// OK stays disabled until a reason is picked.
		assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// Reason 1 is the one stored as "Not Interested"; the checked opportunity box sets
		// training.
		pick((Spinner) d.findViewById(R.id.SpinnerReason), 1);
		((CheckBox) d.findViewById(R.id.CheckBoxOpp)).setChecked(true);
		clickDialog(mPager, "close_rescue", DialogInterface.BUTTON_POSITIVE);
		closesWith(R.string.rescue_closed);
		State.Rescue r = rescue("R2");
		assertEquals("Closed", State.queue(r));
		assertEquals("Not Interested", r.status);
		assertTrue(r.training);
	}

	@Test
	public void closeReasonsAfterCustomText_holdOnlyReasons() {
		open("manager", "secret1", UNASSIGNED, "R2");
		click(R.id.close);
		Spinner reasons = (Spinner) alert("close_rescue").findViewById(R.id.SpinnerReason);
		pick(reasons, 3);
		customResult("Moved away");
		// A confirmed custom reason is added as the last spinner entry, prefixed "Other - ".
		assertEquals("Other - Moved away", reasons.getItemAtPosition(reasons.getCount() - 1));
	}

	@Test
	public void closeOverResultAsksToConfirm() {
		open("manager", "secret1", READY, "R6");
		click(R.id.close);
		// R6 already carries a result, so closing asks for confirmation, with that result added
		// after the message.
		assertEquals(mPager.getString(R.string.confirm_close_message) + " Appointment Set.",
				((TextView) alert("confirm_close").findViewById(R.id.TextViewResult)).getText().toString());
		clickDialog(mPager, "confirm_close", DialogInterface.BUTTON_POSITIVE);
		closesWith(R.string.rescue_closed);
		assertEquals("Closed", State.queue(rescue("R6")));
		assertEquals("Appointment Set", rescue("R6").status);
	}

	@Test
	public void j35_assignRescue() {
		open("manager", "secret1", UNASSIGNED, "R2");
		click(R.id.assign);
		AlertDialog d = alert("assign");
		assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		Spinner agents = (Spinner) d.findViewById(R.id.SpinnerAgent);
		// The agent spinner starts on a real agent, not a prompt, yet OK stays disabled until an
		// agent is picked.
		assertEquals("Adam Archer", agents.getItemAtPosition(0));
		pick(agents, 0);
		assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) d.findViewById(R.id.EditTextNotes)).setText("Call before noon");
		((CheckBox) d.findViewById(R.id.CheckBoxOpp)).setChecked(true);
		clickDialog(mPager, "assign", DialogInterface.BUTTON_POSITIVE);
		closesWith(R.string.rescue_assigned);
		State.Rescue r = rescue("R2");
		assertEquals(Integer.valueOf(102), r.assignee);
		assertTrue(r.training);
		// The assignment notes are stored as the newest activity on the rescue.
		assertEquals("Call before noon", r.activities.get(r.activities.size() - 1).note);
	}

	/** Assigns the rescue to the first agent and leaves the app before the server answers. */
	private void assignLeavingTheApp(int queue, String id) {
		open("manager", "secret1", queue, id);
		click(R.id.assign);
		AlertDialog d = alert("assign");
		pick((Spinner) d.findViewById(R.id.SpinnerAgent), 0);
		// The state lock is held through the click and through pause, stop and save, so the answer
		// to the assign request can't be handled while the pager is still resumed.
		synchronized (sServer.state()) {
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			mPagerControl.pause().stop().saveInstanceState(new Bundle());
		}
	}

	@Test
	public void assignAnsweredAfterLeavingTheApp() {
		assignLeavingTheApp(UNASSIGNED, "R2");
		closesWith(R.string.rescue_assigned);
		assertEquals(Integer.valueOf(102), rescue("R2").assignee);
	}

	@Test
	public void assignWarningAfterLeavingTheApp() {
		assignLeavingTheApp(WITH_RESULTS, "R4");
		// R4 has results, so the answer that arrives after the pager is stopped must still bring
		// up the reassign warning.
		dialog("assign_warning");
	}

	@Test
	public void assignWarningAsksBeforeReassigning() {
		open("manager", "secret1", WITH_RESULTS, "R4");
		click(R.id.assign);
		pick((Spinner) alert("assign").findViewById(R.id.SpinnerAgent), 0);
		clickDialog(mPager, "assign", DialogInterface.BUTTON_POSITIVE);
		dialog("assign_warning");
		// Nothing is reassigned until the warning is confirmed.
		assertEquals(Integer.valueOf(101), rescue("R4").assignee);
		clickDialog(mPager, "assign_warning", DialogInterface.BUTTON_POSITIVE);
		closesWith(R.string.rescue_assigned);
		assertEquals(Integer.valueOf(102), rescue("R4").assignee);
	}

	@Test
	public void assignCancelledBeforeWarning_staysClosed() throws Exception {
		open("manager", "secret1", WITH_RESULTS, "R4");
		click(R.id.assign);
		AlertDialog d = alert("assign");
		pick((Spinner) d.findViewById(R.id.SpinnerAgent), 0);
		synchronized (sServer.state()) {
			// Under the lock the request is sent and the dialog cancelled before any answer is
			// handled; finishBackgroundCalls then lets the answer through.
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
		}
		finishBackgroundCalls();
		idle();
		// After the cancel, a late answer must not open the warning.
		assertFalse(showing("assign_warning"));
		assertEquals(Integer.valueOf(101), rescue("R4").assignee);
	}

	@Test
	public void noAgentsShowsDialog() {
		open("manager", "secret1", UNASSIGNED, "R1");
		State s = sServer.state();
		synchronized (s) {
			// With both users' permission set to "None", the assign list has no agents, so a
			// separate dialog shows instead of the assign dialog.
			s.users.get(102).perm = s.users.get(106).perm = "None";
		}
		try {
			click(R.id.assign);
			dialog("no_agents");
			assertFalse(showing("assign"));
		} finally {
			synchronized (s) {
				// The original permissions are put back even if an assertion fails.
				s.users.get(102).perm = s.users.get(106).perm = "View";
			}
		}
	}

	@Test
	public void j36_addRescueNote() {
		open("manager", "secret1", WITH_RESULTS, "R4");
		click(R.id.notes);
		AlertDialog d = alert("add_notes");
		// OK is enabled only once the note has text.
		assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) d.findViewById(R.id.EditTextNotes)).setText("Left voicemail");
		assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		clickDialog(mPager, "add_notes", DialogInterface.BUTTON_POSITIVE);
		crouton(R.string.notes_added);
		waitFor(() -> findText(view(R.id.recent_activity_layout), "Left voicemail") != null);
	}

	/** Presses call; the click-to-call rings this phone or (then asked after a delay) another. */
	private void call(boolean thisPhone) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// A line number equal to the stored click-to-call number makes the app ring this phone;
		// any other number takes the path where the app asks after a delay.
		shadowOf(tm).setLine1Number(thisPhone ? prefs().getString("ctc_number", "") : "5550000000");
		click(R.id.call);
	}

	/** Lets this phone ring and hang up until the call result dialog shows, and returns it. */
	private AlertDialog hangUp() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// Each poll moves the shadow phone from ringing to idle, like a call that ends, until the
		// result dialog appears.
		waitFor(() -> {
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
			shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
			return showing("ctc_result");
		});
		AlertDialog d = alert("ctc_result");
		// OK starts disabled until a result row is picked.
		assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		return d;
	}

	private String lastResult(String id) {
		State.Rescue r = rescue(id);
		synchronized (sServer.state()) {
			// The newest activity is the call result just saved.
			return r.activities.get(r.activities.size() - 1).result;
		}
	}

	@Test
	public void j37_rescueClickToCall() {
		open("manager", "secret1", UNASSIGNED, "R1");
		call(true);
		// R1's number is on the company Do Not Call list, so a warning comes before the call.
		assertTrue(((TextView) alert("ctc_warning").findViewById(android.R.id.message)).getText().toString()
				.contains("company Do Not Call"));
		clickDialog(mPager, "ctc_warning", DialogInterface.BUTTON_POSITIVE);
		// Row 0 is saved as "Appointment Set", and OK then closes the rescue.
		shadowOf(hangUp().getListView()).performItemClick(0);
		clickDialog(mPager, "ctc_result", DialogInterface.BUTTON_POSITIVE);
		closesWith(R.string.rescue_closed);
		assertEquals("Closed", State.queue(rescue("R1")));
		assertEquals("Appointment Set", lastResult("R1"));
	}

	@Test
	public void agentCallResultKeepsOpenOrReadiesForClose() {
		open("agent", "secret2", AGENT_NO_RESULTS, "R3");
		call(false);
		// Row 2 is "No Answer"; the neutral button saves it and keeps the rescue open as Requires
		// Further Action.
		shadowOf(hangUp().getListView()).performItemClick(2);
		clickDialog(mPager, "ctc_result", DialogInterface.BUTTON_NEUTRAL);
		crouton(R.string.rescue_saved);
		assertEquals("RequiresFurtherAction", rescue("R3").result);
		assertEquals("No Answer", lastResult("R3"));

		call(false);
		shadowOf(hangUp().getListView()).performItemClick(0);
		// For an agent, OK with "Appointment Set" marks the rescue Ready For Close rather than
		// closing it.
		clickDialog(mPager, "ctc_result", DialogInterface.BUTTON_POSITIVE);
		closesWith(R.string.rescue_saved);
		assertEquals("ReadyForClose", rescue("R3").result);
		assertEquals("Appointment Set", lastResult("R3"));
	}

	@Test
	public void j38_followUpCallResult() {
		open("manager", "secret1", WITH_RESULTS, "R4");
		// Cancel restores the row
		pick(result(), 6);
		clickDialog(mPager, "custom_result", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Left Message", result().getSelectedItem());

		pick(result(), 4);
		crouton(R.string.call_result_set);
		waitFor(() -> "Not Interested".equals(result().getSelectedItem()));
		// Activity 1 is the follow-up call row whose spinner this is.
		assertEquals("Not Interested", rescue("R4").activities.get(1).result);

		// Other needs text
		pick(result(), 6);
		// Empty text is refused and the dialog stays open.
		customResult("");
		assertTrue(showing("custom_result"));
		customResult("Spoke to wife");
		waitFor(() -> "Spoke to wife".equals(result().getSelectedItem()));
		assertEquals("Spoke to wife", rescue("R4").activities.get(1).result);
	}

	/** A stored custom result stands in Other's place; a cancelled "Other..." pick returns to it. */
	@Test
	public void customResultRollsBackToItself() {
		State s = sServer.state();
		State.ResultType other = new State.ResultType();
		other.id = 7;
		other.name = "Other Office";
		other.lists = Arrays.asList("RequiresFurtherAction");
		synchronized (s) {
			// The seeded call gets a custom result, and result type 7 is added to the Requires
			// Further Action list; seedRescues resets the rescue, so only the type needs removing
			// afterwards.
			s.rescues.get("R4").activities.get(1).result = "Spoke to wife";
			s.resultTypes.put(7, other);
		}
		try {
			open("manager", "secret1", WITH_RESULTS, "R4");
			assertEquals("Spoke to wife", result().getSelectedItem());
			// The added type shows at position 7, right after the custom entry.
			assertEquals("Other Office", result().getItemAtPosition(7));
			pick(result(), 7);
			clickDialog(mPager, "custom_result", DialogInterface.BUTTON_NEGATIVE);
			// After the cancel, the spinner goes back to the stored custom text and not to an
			// empty Other entry.
			assertEquals("Spoke to wife", result().getSelectedItem());
		} finally {
			synchronized (s) {
				s.resultTypes.remove(7);
			}
		}
	}
}
