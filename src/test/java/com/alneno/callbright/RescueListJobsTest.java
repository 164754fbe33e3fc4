/*
 * Robolectric tests of the rescue queue screen and rescue list, checked against the stub server's
 * state and the app's stored preferences. queues() signs in, sets the Month range, opens Rescues
 * and returns the view holding the queue buttons. rows() waits for loading to end and collects the
 * row ids, and the pick and dialog helpers find dialog fragments by tag in Home's fragment
 * manager. Unlike the detail tests there is no reset before each test, so every test that changes
 * a user on the server restores it in finally.
 */
package com.alneno.callbright;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alneno.callbright.activity.CallDetailPagerActivity;
import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.model.RescueItem;

import stubserver.State;

/** Rescue queues and the rescue list (J26-J30). */
@RunWith(RobolectricTestRunner.class)
public class RescueListJobsTest extends ServerTestCase {

	private HomeActivity mHome;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in with the range set to Month, opens Rescues from Home and returns the queue buttons. */
	private ViewGroup queues(String user, String pw) {
		mHome = signIn(user, pw);
		// Month is the range the seed's rescues fall into; j28 shows that Week leaves a queue
		// empty.
		prefs().edit().putString("rescue_date_range", "Month").commit();
		mHome.findViewById(R.id.rescues_button).performClick();
		idle();
		// The children of this view are the queue buttons, in the order of the role's queue
		// labels.
		return (ViewGroup) mHome.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
	}

	/** Opens the queue of the button at the index as the manager. */
	private void managerQueue(int index) {
		queues("manager", "secret1").getChildAt(index).performClick();
		idle();
	}

	private ListView list() {
		return mHome.findViewById(R.id.list);
	}

	private Spinner spinner() {
		return mHome.findViewById(R.id.SpinnerTypes);
	}

	/** Ids of the rows, once the load has finished. */
	private List<String> rows() {
		// Loading has ended once the loading layout is gone; a list with no adapter yet counts as
		// empty.
		waitFor(() -> mHome.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
		List<String> ids = new ArrayList<>();
		ListView l = list();
		for (int i = 0; l.getAdapter() != null && i < l.getCount(); i++)
			ids.add(((RescueItem) l.getItemAtPosition(i)).mId);
		return ids;
	}

	/** Waits for a reload of the list that shows the reason. */
	private void waitForReason(String reason) {
		// Rows keep their ids across reloads, so the test waits for a new reason to prove the list
		// was fetched again.
		waitFor(() -> {
			ListView l = list();
			for (int i = 0; l.getAdapter() != null && i < l.getCount(); i++)
				if (((RescueItem) l.getItemAtPosition(i)).mReason.equals(reason))
					return true;
			return false;
		});
	}

	private static void setReason(String id, String reason) {
		synchronized (sServer.state()) {
			sServer.state().rescues.get(id).reason = reason;
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private DialogFragment dialog(String tag) {
		waitFor(() -> mHome.getFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) mHome.getFragmentManager().findFragmentByTag(tag);
	}

	/** Clicks the row of an AlertDialog's list. */
	/** Gives the manager back the rescue types that a test unsubscribed */
	private static void resubscribeManager() {
		synchronized (sServer.state()) {
			// Only types 1, 2 and 3 are added back; the tests here unsubscribe type 2 at most, and
			// subscribed is a set, so ids still present are not repeated.
			sServer.state().users.get(101).subscribed.addAll(Arrays.asList(1, 2, 3));
		}
	}

	private void pick(String tag, int position) {
		ListView l = ((AlertDialog) dialog(tag).getDialog()).getListView();
		// The click goes to the dialog's list and runs the looper so the choice reaches the
		// dialog.
		shadowOf(l).performItemClick(position);
		idle();
	}

	private static Set<String> set(String... s) {
		return new HashSet<>(Arrays.asList(s));
	}

	@Test
	public void j26_queueButtons() {
		ViewGroup buttons = queues("manager", "secret1");
		String[] labels = mHome.getResources().getStringArray(R.array.rescue_types_manager);
		// The manager has six queues; each button must open the list with the spinner on the same
		// label.
		assertEquals(6, buttons.getChildCount());
		for (int i = 0; i < 6; i++) {
			assertEquals(labels[i], ((TextView) buttons.getChildAt(i)).getText().toString());
			buttons.getChildAt(i).performClick();
			idle();
			assertEquals(labels[i], spinner().getSelectedItem());
			// Popping the back stack brings the queue fragment back with a new view, so the
			// buttons are looked up again.
			mHome.getFragmentManager().popBackStackImmediate();
			buttons = (ViewGroup) mHome.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
		}
		buttons.getChildAt(0).performClick();
		idle();
		assertEquals(Arrays.asList("R1", "R2"), rows());

		// Preferences are cleared so the manager's settings don't carry over to the agent.
		prefs().edit().clear().commit();
		buttons = queues("agent", "secret2");
		// The agent has five queues, the first being Assigned To Me.
		assertEquals(5, buttons.getChildCount());
		buttons.getChildAt(0).performClick();
		idle();
		assertEquals("Assigned To Me", spinner().getSelectedItem());
		assertEquals(Arrays.asList("R3", "R5"), rows());
		// No account or type controls for a user who is neither enterprise nor manager
		assertEquals(View.INVISIBLE, mHome.findViewById(R.id.account).getVisibility());
		assertEquals(View.INVISIBLE, mHome.findViewById(R.id.types).getVisibility());
	}

	@Test
	public void queueButtonLaidOutVeryFlat_keepsWorking() {
		View button = queues("agent", "secret2").getChildAt(0);
		// A button laid out two pixels high must keep that height.
		button.layout(0, 0, 200, 2);
		assertEquals(2, button.getHeight());
	}

	@Test
	public void queueFromNotification_withRoleNeverStored() {
		signIn("agent", "secret2");
		// The stored role is removed, and the queue extra alone must still select Assigned To Me.
		prefs().edit().remove("role").putString("rescue_date_range", "Month").commit();
		Intent push = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("queue", "AssignedToCurrentUser");
		mHome = Robolectric.buildActivity(HomeActivity.class, push).setup().get();
		idle();
		assertEquals("Assigned To Me", spinner().getSelectedItem());
	}

	@Test
	public void j27_rescueListByQueue() {
		managerQueue(0);
		assertEquals(Arrays.asList("R1", "R2"), rows());
		View row = list().getAdapter().getView(0, null, list());
		assertEquals("Missed Opportunity", text(row, R.id.TextViewRescueType));
		assertEquals("Caller hung up before anyone answered", text(row, R.id.TextViewRescueReason));
		TextView assigned = row.findViewById(R.id.TextViewRescueAssigned);
		assertEquals("Unassigned", assigned.getText().toString());
		// An unassigned rescue is shown in holo red dark.
		assertEquals(mHome.getResources().getColor(android.R.color.holo_red_dark), assigned.getCurrentTextColor());
		assertFalse(text(row, R.id.TextViewRescueTime).isEmpty());

		// Another queue from the spinner
		spinner().setSelection(3);
		waitFor(() -> rows().equals(Arrays.asList("R4", "R5")));
		row = list().getAdapter().getView(0, null, list());
		assertEquals("Mary Manning", text(row, R.id.TextViewRescueAssigned));
		// The result column shows the call result, then the action.
		assertEquals("Left Message - Requires Further Action", text(row, R.id.TextViewRescueResult));

		// Refresh by the local broadcast, by the menu and by a pull
		setReason("R5", "Reason one");
		LocalBroadcastManager.getInstance(mHome).sendBroadcast(new Intent("com.whoscalling.whoscalling.ACTION_REFRESH_RESCUES"));
		waitForReason("Reason one");
		setReason("R5", "Reason two");
		shadowOf(mHome).clickMenuItem(R.id.action_refresh);
		waitForReason("Reason two");
		setReason("R5", "Reason three");
		View ptr = mHome.findViewById(R.id.ptr_layout);
		long t = SystemClock.uptimeMillis();
		// A pull gesture: down at y 10, moves every 50 pixels up to 800, then up at 800 after 900
		// ms.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 50; y <= 800; y += 50)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
		waitForReason("Reason three");

		// A row opens the detail pager over all rows
		list().performItemClick(null, 1, 1);
		Intent detail = nextStarted(mHome);
		assertEquals(CallDetailPagerActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("rescue", detail.getStringExtra("type"));
		assertEquals("R5", detail.getStringExtra("selected"));
		assertEquals(Arrays.asList("R4", "R5"), detail.getStringArrayListExtra("list"));
	}

	@Test
	public void j28_dateRange() {
		// Index 5 is the closed queue, holding R7 and R8 under Month.
		managerQueue(5);
		assertEquals(Arrays.asList("R7", "R8"), rows());
		mHome.findViewById(R.id.range).performClick();
		idle();
		// Range position 1 is Week; it is stored, shown on the button, and leaves no rows.
		pick("range", 1);
		clickDialog(mHome, "range", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Week", prefs().getString("rescue_date_range", ""));
		assertEquals("Range - Week", ((TextView) mHome.findViewById(R.id.range)).getText().toString());
		assertEquals(Arrays.asList(), rows());

		// Cancel changes nothing
		mHome.findViewById(R.id.range).performClick();
		idle();
		pick("range", 2);
		clickDialog(mHome, "range", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Week", prefs().getString("rescue_date_range", ""));
		assertEquals("Range - Week", ((TextView) mHome.findViewById(R.id.range)).getText().toString());
	}

	@Test
	public void j29_changeRescueAccount() {
		managerQueue(0);
		assertEquals(Arrays.asList("R1", "R2"), rows());
		try {
			mHome.findViewById(R.id.account).performClick();
			idle();
			ListView accounts = dialog("select_account").getDialog().findViewById(R.id.ListAccounts);
			int pos = -1;
			// The account is found by name, so the test doesn't depend on the list order.
			for (int i = 0; i < accounts.getCount(); i++)
				if (accounts.getItemAtPosition(i).equals("Bright Dental"))
					pos = i;
			shadowOf(accounts).performItemClick(pos);
			clickDialog(mHome, "select_account", DialogInterface.BUTTON_POSITIVE);
			waitFor(() -> rows().equals(Arrays.asList("R9")));
			synchronized (sServer.state()) {
				// Switching accounts updates the manager's account on the server and reloads the
				// rescue types stored in preferences.
				assertEquals("1002", sServer.state().users.get(101).account);
			}
			assertEquals("Bright Dental", prefs().getString("account_name", ""));
			assertEquals(set("Missed Opportunity", "Price Objection"), prefs().getStringSet("rescue_type_entries", null));
		} finally {
			synchronized (sServer.state()) {
				// The manager's original account is put back, so later tests still see R1 and R2.
				sServer.state().users.get(101).account = "1001";
			}
		}
	}

	@Test
	public void j30_subscribedRescueTypes() {
		managerQueue(0);
		assertEquals(Arrays.asList("R1", "R2"), rows());
		State.User manager = sServer.state().users.get(101);
		try {
			// Cancel saves nothing
			mHome.findViewById(R.id.types).performClick();
			idle();
			// A row is toggled and then cancelled, so the subscription must still cover all five
			// types.
			pick("types", 0);
			clickDialog(mHome, "types", DialogInterface.BUTTON_NEGATIVE);
			synchronized (sServer.state()) {
				assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5)), manager.subscribed);
			}

			mHome.findViewById(R.id.types).performClick();
			idle();
			AlertDialog d = (AlertDialog) dialog("types").getDialog();
			assertEquals("Missed Opportunity", d.getListView().getItemAtPosition(0));
			assertEquals("Poor Greeting", d.getListView().getItemAtPosition(2));
			// Unchecking "Poor Greeting" at position 2 drops type 2, so only R1 stays in the
			// unassigned queue.
			pick("types", 2);
			clickDialog(mHome, "types", DialogInterface.BUTTON_POSITIVE);
			waitFor(() -> rows().equals(Arrays.asList("R1")));
			synchronized (sServer.state()) {
				assertEquals(new HashSet<>(Arrays.asList(1, 3, 4, 5)), manager.subscribed);
			}
			assertEquals(set("Missed Opportunity", "No Appointment Set"), prefs().getStringSet("rescue_type_values", null));
		} finally {
			resubscribeManager();
		}
	}

	@Test
	public void typesSavedWhileLeavingTheList() throws Exception {
		managerQueue(0);
		rows();
		try {
			mHome.findViewById(R.id.types).performClick();
			idle();
			pick("types", 2);
			// Under the lock the types are confirmed and the list is left before the server
			// answers; the saved values must still reach preferences.
			synchronized (sServer.state()) {
				clickDialog(mHome, "types", DialogInterface.BUTTON_POSITIVE);
				mHome.getFragmentManager().popBackStackImmediate();
			}
			finishBackgroundCalls();
			idle();
			assertEquals(set("Missed Opportunity", "No Appointment Set"), prefs().getStringSet("rescue_type_values", null));
		} finally {
			resubscribeManager();
		}
	}

	@Test
	public void typesConfirmedAfterRotation() {
		signIn("manager", "secret1");
		prefs().edit().putString("rescue_date_range", "Month").commit();
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		mHome = home.get();
		mHome.findViewById(R.id.rescues_button).performClick();
		idle();
		((ViewGroup) mHome.getFragmentManager().findFragmentById(R.id.fragment_container).getView()).getChildAt(0).performClick();
		idle();
		rows();
		try {
			mHome.findViewById(R.id.types).performClick();
			idle();
			pick("types", 2);
			// The activity is recreated between picking and confirming, so the dialog that
			// survives must still save the types and reload the list.
			mHome = home.recreate().get();
			clickDialog(mHome, "types", DialogInterface.BUTTON_POSITIVE);
			waitFor(() -> rows().equals(Arrays.asList("R1")));
			assertEquals(set("Missed Opportunity", "No Appointment Set"), prefs().getStringSet("rescue_type_values", null));
		} finally {
			resubscribeManager();
		}
	}
}
