/*
 * Drives the app's recent-call ("react") and missed-call list screens in Robolectric against the
 * stub server. It checks row order and text, icons, search, the sort dialog, the date-range
 * screen, the filter checkboxes, and the account and number-group pickers. Each list test stores a
 * range in preferences, signs in, presses the list's Home button, then waits for the loading
 * layout to hide before reading rows through the list's CallListItemAdapter. Screens started from
 * the list are built from the captured Intent and closed with close, which hands their result back
 * the way the platform would. Tests that change the shared server State do so under its lock and
 * restore it in a finally block.
 */
package com.alneno.callbright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alneno.callbright.activity.CallDetailPagerActivity;
import com.alneno.callbright.activity.DateRangeActivity;
import com.alneno.callbright.activity.FiltersActivity;
import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.activity.ReactAccountActivity;
import com.alneno.callbright.adapter.CallListItemAdapter;

import stubserver.State;

/** J9-J18: the recent-call and missed-call lists, their sorts, ranges and filters, account and group. */
@RunWith(RobolectricTestRunner.class)
public class CallListJobsTest extends ServerTestCase {
	// Manager's calls in account 1001, group G11 (Main Line), newest first
	private static final String REACT_MONTH = "[C1011, C1003, C1001, C1020, C1002, C1007, C1006, C1021, C1008, C1022, C1010, C1013, "
			+ "C1023, C1014, C1015]";
	/**
	 * The missed calls are a subset of REACT_MONTH and keep the same newest-first order: C1003,
	 * C1006, C1008, C1013 and C1015 appear in that order in both lists.
	 */
	private static final String MISSED_MONTH = "[C1003, C1006, C1008, C1013, C1015]";

	/** Signs in with the stored range, presses the list's Home button and waits for the rows. */
	private static HomeActivity openList(int button, String rangeKey, String range) {
		// The range is written before sign-in so that the list loads with it; commit writes
		// synchronously, so the value is in place before the Home screen reads it.
		prefs().edit().putString(rangeKey, range).commit();
		HomeActivity home = signIn("manager", "secret1");
		home.findViewById(button).performClick();
		// The click only starts the load, so the rows are read only after waitLoaded returns.
		waitLoaded(home);
		return home;
	}

	private static void idle() {
		// Robolectric holds posted main-thread work until the looper is idled, so this runs
		// pending runnables, dialog shows and fragment transactions before a test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitLoaded(Activity a) {
		// Idle first so the load started by the caller gets under way; the tests then treat the
		// loading layout going GONE as the end of a load.
		idle();
		waitFor(() -> a.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	private static CallListItemAdapter adapter(Activity a) {
		return (CallListItemAdapter) list(a).getAdapter();
	}

	/** Call ids of the rows in the order shown. */
	private static String ids(Activity a) {
		// The result is List.toString form, "[C1001, C1015]", which is why the expected constants
		// use brackets and commas; an empty list gives "[]".
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < adapter(a).getCount(); i++)
			ids.add(adapter(a).getItem(i).mCallId);
		return ids.toString();
	}

	private static View row(Activity a, int i) {
		// Passing null as the convert view makes the adapter build a fresh row, so its text can be
		// read without the ListView laying anything out.
		return adapter(a).getView(i, null, list(a));
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		// android.R.id.content is the activity's content root, so this lookup searches the whole
		// screen.
		return text(a.findViewById(android.R.id.content), id);
	}

	private static int icon(View v, int id) {
		// Compares by the drawable resource the ImageView was loaded from, so results are matched
		// against R.drawable ids rather than Drawable objects.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void search(Activity a, String s) {
		((EditText) a.findViewById(R.id.search)).setText(s);
		// Setting the text only queues the search; idling lets any filtering it posts finish
		// before the rows are read.
		idle();
	}

	/** Opens the sort dialog, checks the item and presses the button. */
	private static void sort(Activity a, int item, int button) {
		a.findViewById(R.id.sort).performClick();
		idle();
		// The sort dialog is a DialogFragment tagged "sort". In these tests item 0 restores
		// newest-first order, item 1 sorts by type or status, and item 2 sorts by campaign.
		DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("sort");
		((AlertDialog) dialog.getDialog()).getListView().setItemChecked(item, true);
		// Checking an item alone changes nothing; the button pressed here decides. The negative
		// button leaves both the order and the header label as they were.
		clickDialog(a, "sort", button);
	}

	/** Presses a header control of the list and builds the screen it starts. */
	private static <T extends Activity> T start(Activity a, int control, Intent[] request, Class<T> type) {
		a.findViewById(control).performClick();
		// The Intent is returned through the one-element array so the caller can pass the same
		// request to close later.
		request[0] = nextStarted(a);
		assertEquals(type.getName(), request[0].getComponent().getClassName());
		// setup() takes the screen through create, start and resume, as the framework would for
		// the started activity.
		return Robolectric.buildActivity(type, request[0]).setup().get();
	}

	/** Closes a started screen and hands its result to the one that started it. */
	private static void close(Activity from, Activity to, Intent request) {
		from.onBackPressed();
		// receiveResult finds the request code from the Intent the starter launched with, so
		// request must be that same Intent; the starter then gets the finished screen's result
		// code and data.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	private static PreferenceFragment prefScreen(Activity a) {
		// The preference fragment is added to the content view by a transaction that may run
		// later, so the code waits for it and then idles so its ListView is built.
		waitFor(() -> a.getFragmentManager().findFragmentById(android.R.id.content) != null);
		idle();
		return (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Taps a preference's row as shown on the screen. */
	private static Preference tap(Activity a, String key) {
		PreferenceFragment f = prefScreen(a);
		ListView lv = (ListView) f.getView().findViewById(android.R.id.list);
		ListAdapter ad = lv.getAdapter();
		Preference p = f.findPreference(key);
		// Preference screens list Preference objects as adapter items, so the row is found by
		// identity with the looked-up Preference. A key with no visible row ends in the
		// AssertionError below.
		for (int i = 0; i < ad.getCount(); i++) {
			if (ad.getItem(i) == p) {
				// An item click runs the preference's own click handling, which toggles a checkbox
				// or opens the preference's dialog.
				lv.performItemClick(ad.getView(i, null, lv), i, ad.getItemId(i));
				idle();
				return p;
			}
		}
		throw new AssertionError("no row " + key);
	}

	private static boolean checked(Activity a, String key) {
		return ((CheckBoxPreference) prefScreen(a).findPreference(key)).isChecked();
	}

	private static AlertDialog latestDialog() {
		// ListPreference and EditTextPreference show plain dialogs rather than fragments, so the
		// newest shown dialog is the way to reach them.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Changes the range (Day/Week/Month row) and the count in DateRangeActivity. */
	private static void changeRange(Activity range, String rangeKey, int rangeItem, String countKey, String count) {
		tap(range, rangeKey);
		// rangeItem is the row position in the Day/Week/Month list; the tests pass 2 and then
		// expect "Range - Month".
		latestDialog().getListView().performItemClick(null, rangeItem, rangeItem);
		idle();
		EditTextPreference countPref = (EditTextPreference) tap(range, countKey);
		// The count only reaches the preference when the positive button is pressed. For example,
		// Month with count 12 keeps the first 12 rows of REACT_MONTH, C1011 through C1013.
		countPref.getEditText().setText(count);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void j09_recentCallsList() {
		HomeActivity home = openList(R.id.react_button, "react_date_range", "Month");
		assertEquals(REACT_MONTH, ids(home));
		assertEquals("Range - Month", text(home, R.id.range));
		// Row 2 in newest-first order is C1001.
		View r = row(home, 2);
		assertEquals("(555) 123-0001 - Ann Lee", text(r, R.id.caller));
		assertEquals("Inbound", text(r, R.id.type));
		assertEquals("Completed, 3.25 mins", text(r, R.id.status_text));
		assertEquals("(555) 999-0001 - Spring Promo", text(r, R.id.campaign));
		assertEquals("Mary Manning", text(r, R.id.rep));
		assertEquals(R.drawable.ic_not_listened_to, icon(r, R.id.listened_to));

		// A query that matches no row empties the adapter and shows the empty view; the query
		// "lee" matches "Ann Lee", so the search ignores case.
		search(home, "nobody");
		assertEquals("[]", ids(home));
		assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
		search(home, "lee");
		assertEquals("[C1001, C1015]", ids(home));
		assertEquals(View.GONE, home.findViewById(R.id.empty).getVisibility());

		// Refresh shows the server's current state and keeps the search
		State st = sServer.state();
		// The server state is shared with the server's threads, so it is changed under its lock.
		synchronized (st) {
			st.calls.get("C1001").listened = true;
		}
		shadowOf(home).clickMenuItem(R.id.action_refresh);
		waitLoaded(home);
		// After the refresh the search "lee" still applies, and C1001 now shows the listened-to
		// icon from the server's updated record.
		assertEquals("[C1001, C1015]", ids(home));
		assertEquals(R.drawable.ic_listened_to, icon(row(home, 0), R.id.listened_to));

		list(home).performItemClick(row(home, 0), 0, 0);
		Intent detail = nextStarted(home);
		assertEquals(CallDetailPagerActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen receives only the filtered ids, the tapped id and the list type, so
		// paging follows what the user saw.
		assertEquals("[C1001, C1015]", detail.getStringArrayListExtra("list").toString());
		assertEquals("C1001", detail.getStringExtra("selected"));
		assertEquals("react", detail.getStringExtra("type"));
	}

	@Test
	public void callTime_sevenDigitFractionIsNotReadAsMilliseconds() {
		// A seven-digit fraction read as milliseconds would add 5,000,000 ms, about 83 minutes.
		// Because this result must equal the whole-second time, the half second is not added
		// either.
		assertEquals(BaseApplication.stringToLongDate("2024-05-01T10:00:00", BaseApplication.DateFormat.SHORT),
				BaseApplication.stringToLongDate("2024-05-01T10:00:00.5000000Z", BaseApplication.DateFormat.LONG));
	}

	@Test
	public void shortOrInternationalNumber_keepsEveryDigit() {
		// Ten digits get the (area) prefix-line form, five digits come back unchanged, and "+1"
		// followed by ten digits keeps the plus sign, joined with dashes.
		assertEquals("(555) 123-0001", BaseApplication.formatPhoneNumber("5551230001"));
		assertEquals("12345", BaseApplication.formatPhoneNumber("12345"));
		assertEquals("+1-555-123-0001", BaseApplication.formatPhoneNumber("+15551230001"));
	}

	@Test
	public void j10_sortRecentCalls() {
		HomeActivity home = openList(R.id.react_button, "react_date_range", "Month");
		sort(home, 1, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Sorted - Call Type", text(home, R.id.sort));
		// Sorting by call type keeps the month order inside each group: the first ten ids follow
		// REACT_MONTH's order, then C1007, then C1020 through C1023.
		assertEquals("[C1011, C1003, C1001, C1002, C1006, C1008, C1010, C1013, C1014, C1015, C1007, C1020, C1021, C1022, C1023]",
				ids(home));
		sort(home, 3, DialogInterface.BUTTON_POSITIVE);
		assertEquals("[C1002, C1021, C1022, C1010, C1023, C1014, C1001, C1020, C1007, C1011, C1003, C1006, C1008, C1013, C1015]",
				ids(home));
		sort(home, 2, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Sorted - Campaign", text(home, R.id.sort));
		String byCampaign = "[C1020, C1021, C1022, C1023, C1011, C1003, C1001, C1006, C1008, C1013, C1015, C1002, C1007, C1010, C1014]";
		assertEquals(byCampaign, ids(home));
		// The chosen sort is stored as its item index, 2 for Campaign.
		assertEquals(2, prefs().getInt("react_sort", 0));

		sort(home, 0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(byCampaign, ids(home));
		assertEquals("Sorted - Campaign", text(home, R.id.sort));
		// Item 0 with OK puts back the newest-first server order.
		sort(home, 0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(REACT_MONTH, ids(home));
	}

	@Test
	public void j11_recentRangeAndCount() {
		HomeActivity home = openList(R.id.react_button, "react_date_range", "Week");
		// C1013 is older than a week, so it is absent until the range becomes Month.
		assertFalse(ids(home).contains("C1013"));
		Intent[] request = new Intent[1];
		DateRangeActivity range = start(home, R.id.range, request, DateRangeActivity.class);
		changeRange(range, "react_date_range", 2, "react_count", "12");
		close(range, home, request[0]);
		waitLoaded(home);
		assertEquals("Range - Month", text(home, R.id.range));
		// Cuts REACT_MONTH just after "C1013" (indexOf plus its 5 characters) and closes the
		// bracket, which gives the 12 rows the count allows.
		assertEquals(REACT_MONTH.substring(0, REACT_MONTH.indexOf("C1013") + 5) + "]", ids(home));

		// Back without a change: no reload
		CallListItemAdapter before = adapter(home);
		range = start(home, R.id.range, request, DateRangeActivity.class);
		close(range, home, request[0]);
		assertEquals(View.GONE, home.findViewById(R.id.loading_layout).getVisibility());
		assertTrue(before == adapter(home));
	}

	@Test
	public void rangeScreenRestoredInNewProcess_showsItsValues() {
		ActivityController<DateRangeActivity> first = Robolectric.buildActivity(DateRangeActivity.class).setup();
		Bundle state = new Bundle();
		first.saveInstanceState(state).pause().stop().destroy();
		// A new process starts with the class's fields unset
		ReflectionHelpers.setStaticField(DateRangeActivity.class, "mPrefs", null);
		DateRangeActivity range = Robolectric.buildActivity(DateRangeActivity.class).setup(state).get();
		assertEquals(range.getString(R.string.day), prefScreen(range).findPreference("react_date_range").getSummary());
	}

	@Test
	public void j12_callTypeFilters() {
		HomeActivity home = openList(R.id.react_button, "react_date_range", "Month");
		Intent[] request = new Intent[1];
		FiltersActivity filters = start(home, R.id.filter, request, FiltersActivity.class);
		tap(filters, "react_get_inbound");
		tap(filters, "react_get_clickable");
		// Inbound, clickable and outbound are unchecked in turn, which leaves click-to-call as the
		// only checked type.
		tap(filters, "react_get_outbound");
		// The last checked type stays checked
		tap(filters, "react_get_click_to_call");
		assertTrue(checked(filters, "react_get_click_to_call"));
		assertFalse(checked(filters, "react_get_outbound"));
		close(filters, home, request[0]);
		waitLoaded(home);
		// With only click-to-call checked, the list holds just C1020 through C1023.
		assertEquals("[C1020, C1021, C1022, C1023]", ids(home));
	}

	/** Whether the screen's menu, as built and prepared by the screen, offers Save. */
	private static boolean saveEnabled(Activity a) {
		// A fresh RoboMenu is passed through the activity's own create and prepare callbacks, so
		// the enabled state reflects the screen's current selection.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.action_save).isEnabled();
	}

	/** Opens the account search from the filters, searches, checks Save and picks the one result. */
	private static void pickAccount(FiltersActivity filters, String number, String name) {
		tap(filters, "react_account");
		Intent request = nextStarted(filters);
		ReactAccountActivity account = Robolectric.buildActivity(ReactAccountActivity.class, request).setup().get();
		((EditText) account.findViewById(R.id.account_number)).setText(number);
		EditText nameField = (EditText) account.findViewById(R.id.account_name);
		// The name field is given focus, as it would have after the user typed in it, before the
		// search is pressed.
		shadowOf(account).setCurrentFocus(nameField);
		ListView accounts = (ListView) account.findViewById(R.id.list);
		if (name != null) {
			// "Starts with" is on: a word inside the name finds nothing until "Contains" is chosen
			nameField.setText(name.substring(name.indexOf(' ') + 1));
			account.findViewById(R.id.search).performClick();
			waitFor(() -> account.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
			((RadioGroup) account.findViewById(R.id.starts_with).getParent()).getChildAt(1).performClick();
		}
		account.findViewById(R.id.search).performClick();
		// The search must narrow to exactly one account. Save stays disabled until a row is
		// tapped.
		waitFor(() -> accounts.getVisibility() == View.VISIBLE && accounts.getAdapter().getCount() == 1);
		assertFalse(saveEnabled(account));
		accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
		assertTrue(saveEnabled(account));
		shadowOf(account).clickMenuItem(R.id.action_save);
		// The account screen's result goes to the filters screen with the Intent that started it,
		// as close does for the list.
		shadowOf(filters).receiveResult(request, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
	}

	@Test
	public void j13_changeReactAccount() {
		HomeActivity home = openList(R.id.react_button, "react_date_range", "Month");
		Intent[] request = new Intent[1];
		FiltersActivity filters = start(home, R.id.filter, request, FiltersActivity.class);
		pickAccount(filters, "", "Bright Dental");
		// The account change also loads the account's default group in the background, so the test
		// waits for the stored group id before it checks the rest.
		waitFor(() -> "G21".equals(prefs().getString("react_group_id", "")));

		assertEquals("1002", prefs().getString("react_account_id", ""));
		assertEquals("Bright Dental", prefs().getString("react_account_name", ""));
		// Groups are stored as a set of "id|name" strings.
		assertEquals(Set.of("G21|Front Desk"), prefs().getStringSet("react_group_list", null));
		assertEquals("Front Desk", prefs().getString("react_group_name", ""));
		assertEquals("Bright Dental", prefScreen(filters).findPreference("react_account").getSummary());
		State.User manager = sServer.state().user("manager");
		// The server-side selection is checked with waitFor because it is saved asynchronously.
		waitFor(() -> "G21".equals(manager.reactGroup));
		assertEquals("1002", manager.reactAccount);

		close(filters, home, request[0]);
		waitLoaded(home);
		// Back on the list, the reload shows account 1002's six calls.
		assertEquals("[C2001, C2002, C2003, C2004, C2005, C2006]", ids(home));
	}

	@Test
	public void accountsOfTheSameName_saveTheTappedOne() {
		State.Account dental = sServer.state().accounts.get("1002");
		synchronized (sServer.state()) {
			// Renaming 1002 makes the search for "Acme" return two rows; tapping the first must
			// save account 1001.
			dental.name = "Acme Plumbing";
		}
		try {
			signIn("manager", "secret1");
			ReactAccountActivity account = Robolectric.buildActivity(ReactAccountActivity.class).setup().get();
			EditText name = (EditText) account.findViewById(R.id.account_name);
			name.setText("Acme");
			shadowOf(account).setCurrentFocus(name);
			ListView accounts = (ListView) account.findViewById(R.id.list);
			account.findViewById(R.id.search).performClick();
			waitFor(() -> accounts.getVisibility() == View.VISIBLE && accounts.getAdapter().getCount() == 2);
			accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
			shadowOf(account).clickMenuItem(R.id.action_save);
			assertEquals("1001", shadowOf(account).getResultIntent().getStringExtra("accountId"));
		} finally {
			synchronized (sServer.state()) {
				dental.name = "Bright Dental";
			}
		}
	}

	@Test
	public void accountWithoutItsDefaultGroup_dropsTheOldGroup() {
		State.Account dental = sServer.state().accounts.get("1002");
		synchronized (sServer.state()) {
			// Account 1002's default group is pointed at G99 for this test only and is reset
			// afterwards.
			dental.defaultGroup = "G99";
		}
		try {
			signIn("manager", "secret1");
			pickAccount(Robolectric.buildActivity(FiltersActivity.class).setup().get(), "1002", null);
			State.User manager = sServer.state().user("manager");
			waitFor(() -> "1002".equals(manager.reactAccount));
			// After the pick, the stored group id is empty and the server's group for the user is
			// "0", so G21 from before is not kept.
			assertEquals("", prefs().getString("react_group_id", null));
			assertEquals("0", manager.reactGroup);
		} finally {
			synchronized (sServer.state()) {
				dental.defaultGroup = "G21";
			}
		}
	}

	@Test
	public void leavingFiltersWhileAccountSaves_dropsTheSave() throws Exception {
		signIn("manager", "secret1");
		ActivityController<FiltersActivity> filters = Robolectric.buildActivity(FiltersActivity.class).setup();
		pickAccount(filters.get(), "1002", null);
		// The filters screen is destroyed right after the account result arrives, before
		// background work runs.
		filters.pause().stop().destroy();
		finishBackgroundCalls();
		idle();
		// Once the background calls finish, the stored account is still 1001, so the save is
		// discarded after its screen is gone.
		assertEquals("1001", prefs().getString("react_account_id", ""));
	}

	@Test
	public void defaultAccount_takesStoredDefaultGroup() {
		// Starting from account 1002 and group G21 checks that picking 1001 replaces the group
		// with 1001's default rather than keeping G21.
		prefs().edit().putString("react_account_id", "1002").putString("react_group_id", "G21").commit();
		HomeActivity home = openList(R.id.react_button, "react_date_range", "Month");
		Intent[] request = new Intent[1];
		FiltersActivity filters = start(home, R.id.filter, request, FiltersActivity.class);
		pickAccount(filters, "1001", null);
		waitFor(() -> "G11".equals(prefs().getString("react_group_id", "")));
		assertEquals("1001", prefs().getString("react_account_id", ""));
		assertEquals("Main Line", prefs().getString("react_group_name", ""));
		// Account 1001 has two groups, Main Line and Web Ads, with Main Line as the default.
		assertEquals(Set.of("G11|Main Line", "G12|Web Ads"), prefs().getStringSet("react_group_list", null));
		State.User manager = sServer.state().user("manager");
		waitFor(() -> "G11".equals(manager.reactGroup) && "1001".equals(manager.reactAccount));
	}

	@Test
	public void j14_chooseNumberGroup() {
		HomeActivity home = openList(R.id.react_button, "react_date_range", "Month");
		Intent[] request = new Intent[1];
		FiltersActivity filters = start(home, R.id.filter, request, FiltersActivity.class);
		Preference group = tap(filters, "react_group_name");
		AlertDialog dialog = latestDialog();
		ListView rows = (ListView) dialog.findViewById(R.id.ListAccounts);
		assertEquals(2, rows.getAdapter().getCount());
		((EditText) dialog.findViewById(R.id.EditSearch)).setText("web");
		// Typing in the dialog's search box filters the group rows to the one matching "web".
		waitFor(() -> rows.getAdapter().getCount() == 1);
		// OK stays disabled until a row is picked.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals("G12", prefs().getString("react_group_id", ""));
		assertEquals("Web Ads", prefs().getString("react_group_name", ""));
		assertEquals("Web Ads", group.getSummary());
		State.User manager = sServer.state().user("manager");
		waitFor(() -> "G12".equals(manager.reactGroup));

		close(filters, home, request[0]);
		waitLoaded(home);
		// The list then reloads with the four calls of group G12.
		assertEquals("[C1005, C1004, C1009, C1012]", ids(home));
	}

	@Test
	public void groupPickCancelled_okKeepsCheckedGroup() {
		HomeActivity home = openList(R.id.react_button, "react_date_range", "Month");
		FiltersActivity filters = start(home, R.id.filter, new Intent[1], FiltersActivity.class);
		tap(filters, "react_group_name");
		ListView rows = (ListView) latestDialog().findViewById(R.id.ListAccounts);
		// The row order is checked rather than assumed, so the test taps Web Ads wherever it
		// appears.
		int web = "Web Ads".equals(rows.getItemAtPosition(0)) ? 0 : 1;
		rows.performItemClick(rows.getAdapter().getView(web, null, rows), web, web);
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		tap(filters, "react_group_name");
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// A pick cancelled with the negative button must not carry into the next dialog: OK there
		// keeps Main Line.
		assertEquals("Main Line", prefs().getString("react_group_name", ""));
	}

	@Test
	public void j15_missedCallsList() {
		HomeActivity home = openList(R.id.missed_button, "missed_date_range", "Month");
		assertEquals(MISSED_MONTH, ids(home));
		// Row 2 is C1008, an after-hours no-answer call, and it has a redirect number and a
		// visible result view, while row 0 hides its result view.
		View r = row(home, 2);
		assertEquals(R.drawable.ic_missed_and_after_hours, icon(r, R.id.status_icon));
		assertEquals("No Answer - After Hours", text(r, R.id.status_text));
		assertEquals("(555) 999-0001 - Spring Promo", text(r, R.id.campaign));
		assertEquals("(555) 888-0001", text(r, R.id.redirect));
		assertEquals("(555) 123-0008 - Ivan Cruz", text(r, R.id.caller));
		assertEquals(View.VISIBLE, r.findViewById(R.id.result).getVisibility());
		assertEquals(View.GONE, row(home, 0).findViewById(R.id.result).getVisibility());
		assertEquals(R.drawable.ic_after_hours, icon(row(home, 3), R.id.status_icon));
		assertEquals(R.drawable.ic_missed, icon(row(home, 0), R.id.status_icon));

		search(home, "ivan");
		assertEquals("[C1008]", ids(home));
		search(home, "nobody");
		assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
		// The search is cleared so that the detail screen gets the full missed list.
		search(home, "");

		// Only the position matters for the detail request; the id passed is 0.
		list(home).performItemClick(row(home, 2), 2, 0);
		Intent detail = nextStarted(home);
		assertEquals(MISSED_MONTH, detail.getStringArrayListExtra("list").toString());
		assertEquals("C1008", detail.getStringExtra("selected"));
		assertEquals("missed", detail.getStringExtra("type"));
	}

	@Test
	public void j16_sortMissedCalls() {
		HomeActivity home = openList(R.id.missed_button, "missed_date_range", "Month");
		sort(home, 1, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Sorted - Call Status", text(home, R.id.sort));
		// Sorting by status reorders the five missed calls; cancelling a later change keeps this
		// order, and the sort is stored as index 1.
		String byStatus = "[C1006, C1015, C1003, C1008, C1013]";
		assertEquals(byStatus, ids(home));
		sort(home, 0, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(byStatus, ids(home));
		assertEquals(1, prefs().getInt("missed_sort", 0));
	}

	@Test
	public void j17_missedRangeAndCount() {
		HomeActivity home = openList(R.id.missed_button, "missed_date_range", "Week");
		// A week holds the three newest missed calls; Month with count 4 gives the first four of
		// MISSED_MONTH.
		assertEquals("[C1003, C1006, C1008]", ids(home));
		Intent[] request = new Intent[1];
		DateRangeActivity range = start(home, R.id.range, request, DateRangeActivity.class);
		changeRange(range, "missed_date_range", 2, "missed_count", "4");
		close(range, home, request[0]);
		waitLoaded(home);
		assertEquals("Range - Month", text(home, R.id.range));
		assertEquals("[C1003, C1006, C1008, C1013]", ids(home));
	}

	@Test
	public void j18_missedFilters() {
		HomeActivity home = openList(R.id.missed_button, "missed_date_range", "Month");
		Intent[] request = new Intent[1];
		FiltersActivity filters = start(home, R.id.filter, request, FiltersActivity.class);
		tap(filters, "missed_get_called_back");
		// One of called back / no action stays checked
		tap(filters, "missed_get_no_action");
		assertTrue(checked(filters, "missed_get_no_action"));
		close(filters, home, request[0]);
		waitLoaded(home);
		// With only no-action checked, C1003 and C1015 remain.
		assertEquals("[C1003, C1015]", ids(home));
	}

	@Test
	public void missedStatusFilters_keepOneCheckedAndCompletedFollowsAfterHours() {
		HomeActivity home = openList(R.id.missed_button, "missed_date_range", "Month");
		Intent[] request = new Intent[1];
		FiltersActivity filters = start(home, R.id.filter, request, FiltersActivity.class);
		tap(filters, "missed_get_completed");
		tap(filters, "missed_get_abandoned");
		tap(filters, "missed_get_busy");
		// No answer is the last checked status after completed, abandoned and busy are unchecked,
		// so the tap leaves it checked.
		tap(filters, "missed_get_no_answer");
		assertTrue(checked(filters, "missed_get_no_answer"));
		assertFalse(checked(filters, "missed_get_busy"));
		// The tap on after hours leaves it unchecked, and only C1003 and C1008 remain after the
		// reload.
		tap(filters, "missed_get_after_hours");
		assertFalse(checked(filters, "missed_get_after_hours"));
		close(filters, home, request[0]);
		waitLoaded(home);
		assertEquals("[C1003, C1008]", ids(home));

		filters = start(home, R.id.filter, request, FiltersActivity.class);
		// With after hours unchecked, Completed is shown disabled and a tap does not check it.
		assertFalse(prefScreen(filters).findPreference("missed_get_completed").isEnabled());
		tap(filters, "missed_get_completed");
		assertFalse(checked(filters, "missed_get_completed"));
	}

	@Test
	public void failedLoad_keepsEarlierRowsOnRefresh() {
		HomeActivity home = openList(R.id.react_button, "react_date_range", "Month");
		State.User manager = sServer.state().user("manager");
		synchronized (sServer.state()) {
			// Removing account 1001 from the manager makes the refresh load fail; the account is
			// put back at index 0 whatever happens.
			manager.accounts.remove("1001");
		}
		try {
			shadowOf(home).clickMenuItem(R.id.action_refresh);
			waitLoaded(home);
		} finally {
			synchronized (sServer.state()) {
				manager.accounts.add(0, "1001");
			}
		}
		assertEquals(View.VISIBLE, list(home).getVisibility());
		// The failed refresh leaves the list visible with its earlier rows.
		assertEquals(REACT_MONTH, ids(home));
	}
}
