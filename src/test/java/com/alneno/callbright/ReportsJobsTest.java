/*
 * Checks the reports screen reached from Home's Reports button. openReports signs in, picks the
 * missed-call or rescue report in the select_reports dialog and waits for the chart layout to
 * show. bars() reads the graph adapter row by row into strings, while expected numbers are counted
 * from the stub server's State, under its lock, over the same local-day window the server uses.
 * Swipes over the graph move between report types, seen through the type spinner's position, and
 * date range and filters come from preferences stored before sign-in or changed in dialogs.
 */
package com.alneno.callbright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alneno.callbright.activity.FiltersActivity;
import com.alneno.callbright.activity.HomeActivity;

import stubserver.State;

/** J39 missed-call reports and J40 rescue reports, from Home's Reports button. */
@RunWith(RobolectricTestRunner.class)
public class ReportsJobsTest extends ServerTestCase {

	/** Signs in, presses Reports, picks the report type (0 missed, 1 rescue) and waits for the chart. */
	private static HomeActivity openReports(String user, String password, int type) {
		HomeActivity home = signIn(user, password);
		home.findViewById(R.id.reports_button).performClick();
		pick(home, "select_reports", type);
		// The main layout is polled until it is both present and visible, meaning the chart data
		// has arrived.
		waitFor(() -> home.findViewById(R.id.main_layout) != null
				&& home.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
		return home;
	}

	/** Checks the item of a single-choice dialog and presses OK. */
	private static void pick(Activity activity, String tag, int item) {
		waitFor(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
		// The item is checked on the dialog's list before OK, so OK reads that checked position.
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
		((AlertDialog) dialog.getDialog()).getListView().setItemChecked(item, true);
		clickDialog(activity, tag, DialogInterface.BUTTON_POSITIVE);
	}

	/** The chart as shown: "label=count" for bar rows, the title text for title rows. */
	private static List<String> bars(Activity activity) {
		ListView graph = (ListView) activity.findViewById(R.id.graph);
		ListAdapter adapter = graph.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each row is built fresh with no convertView, so the reading does not depend on the
			// list having been laid out.
			View row = adapter.getView(i, null, graph);
			TextView count = (TextView) row.findViewById(R.id.TextViewCount);
			String title = ((TextView) row.findViewById(R.id.TextViewTitle)).getText().toString();
			// A visible count marks a bar row, e.g. "Closed=3"; title rows, such as "Total
			// Reviewed 5", hide the count and give only their text.
			rows.add(count.getVisibility() == View.VISIBLE ? title + "=" + count.getText() : title);
		}
		return rows;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int selectedType(Activity activity) {
		return ((Spinner) activity.findViewById(R.id.SpinnerTypes)).getSelectedItemPosition();
	}

	/** A horizontal fling over the chart, from one x to another. */
	private static void swipe(Activity activity, float fromX, float toX) {
		// Down at fromX, a move halfway and up at toX within 40 ms at a fixed y of 100. From 300
		// to 20 moves on to the next report type; from 20 to 300 moves back.
		View v = activity.findViewById(R.id.GraphLayout);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Start of the report range of the days, as the server counts it (local days, today included) */
	private static long since(int days) {
		// The default zone's offset at this instant, cut to whole hours by integer division, so an
		// offset of +5:30 counts as +5.
		ZoneOffset zone = ZoneOffset.ofHours(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000);
		// days - 1 because today counts: since(7) is midnight six days before today, seven local
		// days in all.
		return LocalDate.now(zone).minusDays(days - 1).atStartOfDay().toInstant(zone).toEpochMilli();
	}

	/** Missed calls of the stored account and group in the last days, in the server's state */
	private static int missedCalls(int days) {
		// An empty group means calls of every group in the account count.
		String account = prefs().getString("react_account_id", ""), group = prefs().getString("react_group_id", "");
		State s = sServer.state();
		synchronized (s) {
			int n = 0;
			for (State.Call c : s.calls.values()) {
				if (c.missed && c.account.equals(account) && (group.isEmpty() || c.group.equals(group)) && c.start >= since(days)) {
					n++;
				}
			}
			return n;
		}
	}

	/** The server's rescues of the account started in the last days */
	private static List<State.Rescue> rescues(String account, int days) {
		State s = sServer.state();
		synchronized (s) {
			List<State.Rescue> list = new ArrayList<>();
			for (State.Rescue r : s.rescues.values()) {
				// A rescue's account is resolved by the state, not read from the rescue itself.
				if (s.account(r).equals(account) && r.start >= since(days)) {
					list.add(r);
				}
			}
			return list;
		}
	}

	private static int count(String bar) {
		// Parses what follows '=', so "Closed=3" gives 3; a title row with no '=' is parsed whole
		// and throws NumberFormatException.
		return Integer.parseInt(bar.substring(bar.indexOf('=') + 1));
	}

	/** Totals, results and training reports, swiped through, against the rescues of the account */
	private static void checkRescueReports(Activity activity, String account, int days) {
		List<State.Rescue> list = rescues(account, days);
		int status = 0, training = 0;
		for (State.Rescue r : list) {
			// Only rescues with a non-empty status appear on the results chart.
			status += r.status.isEmpty() ? 0 : 1;
			training += r.training ? 1 : 0;
		}
		assertEquals(0, selectedType(activity));
		List<String> totals = bars(activity);
		// The first row is a title holding the total, not a bar.
		assertEquals("Total Reviewed " + list.size(), totals.get(0));
		List<String> labels = new ArrayList<>();
		int queued = 0;
		for (String bar : totals.subList(1, totals.size())) {
			labels.add(bar.substring(0, bar.indexOf('=')));
			queued += count(bar);
		}
		assertEquals(Arrays.asList("Unassigned", "Assigned No Results", "Assigned With Results", "Ready For Close", "Closed"), labels);
		// The five stage bars must add up to the total, so each rescue sits in exactly one stage.
		assertEquals(list.size(), queued);

		swipe(activity, 300, 20);
		int results = 0, last = Integer.MAX_VALUE;
		for (String bar : bars(activity)) {
			// Result bars must be positive and never rise from one row to the next, so they come
			// in descending order; their sum must equal the rescues with a status.
			assertTrue(bar, count(bar) > 0 && count(bar) <= last);
			last = count(bar);
			results += last;
		}
		assertEquals(status, results);

		swipe(activity, 300, 20);
		assertEquals(2, selectedType(activity));
		assertEquals(Arrays.asList("Training Opportunities=" + training, "Not Training Opportunities=" + (list.size() - training)),
				bars(activity));
		// Two swipes back restore type 0, which the next call asserts first.
		swipe(activity, 20, 300);
		swipe(activity, 20, 300);
	}

	@Test
	public void rescueResultsOfOtherNamesCountUnderOther() {
		State s = sServer.state();
		synchronized (s) {
			// The manager is moved to account 1001 and the first four result types renamed before
			// R4 to R8 get their statuses.
			s.user("manager").account = "1001";
			String[] names = {"Booked Visit", "Voicemail Left", "Not Reached", "Declined"};
			for (int id = 1; id <= names.length; id++) {
				s.resultTypes.get(id).name = names[id - 1];
			}
			String[][] statuses = {{"R4", "Booked Visit"}, {"R5", "Voicemail Left"}, {"R6", "Wrong Number"}, {"R7", ""}, {"R8", ""}};
			for (String[] status : statuses) {
				s.rescues.get(status[0]).status = status[1];
			}
		}
		prefs().edit().putString("rescue_date_range", "Month").commit();
		HomeActivity home = openReports("manager", "secret1", 1);
		swipe(home, 300, 20);
		// Two rescues are expected under Other and one under Wrong Number, while the two empty
		// statuses add no bar.
		assertEquals(Arrays.asList("Other=2", "Wrong Number=1"), bars(home));
	}

	@Test
	public void j39_missedCallReports() {
		prefs().edit().putString("react_date_range", "Month").commit();
		// Month is stored first, so the report covers 30 days.
		HomeActivity home = openReports("manager", "secret1", 0);
		assertEquals("Missed Call Reports", home.getTitle().toString());
		assertEquals(4, ((Spinner) home.findViewById(R.id.SpinnerTypes)).getCount());
		assertEquals(sServer.state().accounts.get(prefs().getString("react_account_id", "")).name, text(home, R.id.report_account));
		assertEquals("Total Missed Calls: " + missedCalls(30), bars(home).get(0));

		swipe(home, 300, 20);
		assertEquals(1, selectedType(home));
		assertTrue(bars(home).get(0).startsWith("Total After Hour Calls:"));
		swipe(home, 20, 300);
		swipe(home, 20, 300);
		assertEquals(0, selectedType(home));

		home.findViewById(R.id.range).performClick();
		// Item 1 of the range dialog is Week: the preference, the label and a 7-day total must all
		// follow.
		pick(home, "range", 1);
		assertEquals("Week", prefs().getString("react_date_range", ""));
		assertEquals("Range - Week", text(home, R.id.range));
		assertEquals("Total Missed Calls: " + missedCalls(7), bars(home).get(0));

		home.findViewById(R.id.account).performClick();
		Intent filter = nextStarted(home);
		assertEquals(FiltersActivity.class.getName(), filter.getComponent().getClassName());
		// The account button opens FiltersActivity for missed calls, limited to account choice.
		assertTrue(filter.getBooleanExtra("missed", false) && filter.getBooleanExtra("accountOnly", false));
	}

	@Test
	public void missedReportsSendStoredFiltersShowEmptyViewAndRefresh() {
		// With both call filters off, the first load returns nothing.
		prefs().edit().putString("react_date_range", "Month").putBoolean("missed_get_missed", false)
				.putBoolean("missed_get_after_hours", false).commit();
		HomeActivity home = openReports("manager", "secret1", 0);
		assertTrue(bars(home).isEmpty());
		assertEquals(View.VISIBLE, home.findViewById(R.id.TextViewNoCalls).getVisibility());

		prefs().edit().putBoolean("missed_get_missed", true).commit();
		// Refreshing rereads the stored filters, so switching missed calls back on fills the chart
		// without reopening it.
		shadowOf(home).clickMenuItem(R.id.action_refresh);
		waitFor(() -> !bars(home).isEmpty());
		assertEquals("Total Missed Calls: " + missedCalls(30), bars(home).get(0));
		assertEquals(View.GONE, home.findViewById(R.id.TextViewNoCalls).getVisibility());
	}

	@Test
	public void j40_rescueReports() {
		prefs().edit().putString("rescue_date_range", "Month").commit();
		HomeActivity home = openReports("manager", "secret1", 1);
		assertEquals("Rescue Reports", home.getTitle().toString());
		// The rescue report's account comes from the account preference.
		String account = prefs().getString("account", "");
		assertEquals(sServer.state().accounts.get(account).name, text(home, R.id.report_account));
		checkRescueReports(home, account, 30);

		home.findViewById(R.id.range).performClick();
		pick(home, "range", 1);
		assertEquals("Week", prefs().getString("rescue_date_range", ""));
		assertEquals("Range - Week", text(home, R.id.range));
		checkRescueReports(home, account, 7);

		// another account of the manager's: the reports reload for it
		State.User manager = sServer.state().users.get(101);
		// Takes whichever of the manager's first two accounts is not the current one.
		String other = manager.accounts.get(manager.accounts.get(0).equals(account) ? 1 : 0);
		String otherName = sServer.state().accounts.get(other).name;
		home.findViewById(R.id.account).performClick();
		waitFor(() -> home.getFragmentManager().findFragmentByTag("select_account") != null);
		ListView accounts = (ListView) ((DialogFragment) home.getFragmentManager().findFragmentByTag("select_account")).getDialog()
				.findViewById(R.id.ListAccounts);
		for (int i = 0; i < accounts.getCount(); i++) {
			if (accounts.getItemAtPosition(i).equals(otherName)) {
				// The matching name is clicked through the list with a null view, which the list
				// accepts.
				accounts.performItemClick(null, i, i);
			}
		}
		clickDialog(home, "select_account", DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> text(home, R.id.report_account).equals(otherName));
		// The week range survives the account change, so the new account is checked over 7 days.
		checkRescueReports(home, other, 7);
	}
}
