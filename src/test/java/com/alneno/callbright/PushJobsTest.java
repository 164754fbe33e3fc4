/*
 * Plays the push host and follows each notification to the screens it opens. push() builds the
 * intent a push delivers, with the collapse key as the message type and key/value pairs as extras,
 * and runs FCMBroadcastReceiver through Robolectric's service controller. Notifications are read
 * by id from the shadow NotificationManager; each content PendingIntent holds a two-intent stack,
 * and the tests build activities from those intents and check which fragments they show.
 * checkAsPhone runs the framework's own PendingIntent validation with the mutability rule tied to
 * the app's target SDK.
 */
package com.alneno.callbright;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.alneno.callbright.activity.CallDetailPagerActivity;
import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.fragment.MissedListFragment;
import com.alneno.callbright.fragment.ReactDetailFragment;
import com.alneno.callbright.fragment.RescueDetailFragment;
import com.alneno.callbright.fragment.RescueListFragment;
import com.alneno.callbright.helper.FCMBroadcastReceiver;

import stubserver.State;

/** J46: the host delivers a push to FCMBroadcastReceiver; the notification opens the right screens. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest extends ServerTestCase {

	/** Plays the host: starts the messaging service with the push's collapse key and data as extras. */
	static void push(String type, String... data) {
		// data alternates key and value, so it must have even length.
		Intent intent = new Intent().putExtra("collapse_key", type);
		for (int i = 0; i < data.length; i += 2) {
			intent.putExtra(data[i], data[i + 1]);
		}
		// create() then one onStartCommand with flags 0 and start id 1; each call builds a fresh
		// service for a single delivery.
		Robolectric.buildService(FCMBroadcastReceiver.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Also used by MenuJobsTest to check that sign-out clears notifications.
	 */
	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The intents behind notification id: [0] Home under it, [1] the detail on top. */
	private static Intent[] stack(Notification notification) {
		// The intents come back in the order they were given when the PendingIntent was created.
		return shadowOf(notification.contentIntent).getSavedIntents();
	}

	/**
	 * Android's own check of a new PendingIntent, which Robolectric skips. As on a phone, its rule
	 * that a mutability flag is given holds from target S on; Robolectric would hold it at any target.
	 */
	private static void checkAsPhone(PendingIntent pending) {
		// The rule's change id is read from the framework constant, so it follows the android jar
		// in use.
		long rule = ReflectionHelpers.getStaticField(PendingIntent.class, "PENDING_INTENT_EXPLICIT_MUTABILITY_REQUIRED");
		int target = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
		// Every change but this one is reported enabled; this one only when the target SDK is S or
		// later. At target 31 a PendingIntent without FLAG_IMMUTABLE or FLAG_MUTABLE makes
		// checkPendingIntent throw IllegalArgumentException, while at target 30 it passes.
		Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
			@Override
			public boolean isChangeEnabled(long change) {
				return change != rule || target >= Build.VERSION_CODES.S;
			}
		});
		try {
			for (Intent intent : shadowOf(pending).getSavedIntents()) {
				// Each saved intent is checked with the PendingIntent's own flags.
				ReflectionHelpers.callStaticMethod(PendingIntent.class, "checkPendingIntent",
						ClassParameter.from(int.class, shadowOf(pending).getFlags()), ClassParameter.from(Intent.class, intent),
						ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()), ClassParameter.from(boolean.class, false));
			}
		} finally {
			// Cleared in finally so the delegate never leaks into later checks or tests.
			Compatibility.clearBehaviorChangeDelegate();
		}
	}

	private static Fragment shown(Activity activity) {
		return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@Test
	public void j46_pushNotifications() {
		signIn("manager", "secret1");
		push("RescueAdded", "message", "New rescue", "rescueId", "R1");
		// The first notification gets id 0; its text comes from the push's message and its channel
		// from the default channel id resource.
		Notification added = shadowOf(notifications()).getNotification(0);
		assertEquals("New rescue", added.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id), added.getChannelId());

		Intent[] stack = stack(added);
		checkAsPhone(added.contentIntent);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, stack[0]).setup().get();
		// The rescue list and its adapter are polled for, because they load from the server after
		// the activity is built.
		waitFor(() -> shown(home) instanceof RescueListFragment);
		ListView list = (ListView) shown(home).getView().findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// Taken before R11 exists, so the next push must grow the open list by exactly one row.
		int before = list.getAdapter().getCount();

		synchronized (sServer.state()) {
			State.Rescue r1 = sServer.state().rescues.get("R1");
			// R11 copies call and type from R1, fills its text fields with empty strings and
			// starts now; it is added under the state's lock.
			State.Rescue r = new State.Rescue();
			r.id = "R11";
			r.call = r1.call;
			r.type = r1.type;
			r.reason = r.note = r.result = r.status = r.rep = r.leadFirst = r.leadLast = "";
			r.start = System.currentTimeMillis();
			sServer.state().rescues.put(r.id, r);
		}
		push("RescueAdded", "message", "Another rescue", "rescueId", "R11");
		waitFor(() -> list.getAdapter().getCount() == before + 1);

		// Id 0 again: the second RescueAdded replaced the first notification, and its detail
		// intent now opens R11.
		stack = stack(shadowOf(notifications()).getNotification(0));
		Activity detail = Robolectric.buildActivity(CallDetailPagerActivity.class, stack[1]).setup().get();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		waitFor(() -> pager.getAdapter() != null);
		// Idling lets the pager attach its page fragments before they are searched.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(detail.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof RescueDetailFragment
				&& "R11".equals(f.getArguments().getString("call_id"))));

		push("RescueAssigned", "message", "Assigned to you", "rescueId", "R4");
		push("FollowUpActivityReminder", "message", "Follow up", "rescueId", "R4");
		// The assigned and reminder pushes get ids 1 and 2; both open the AssignedToCurrentUser
		// queue with R4 selected and carry error_reassigned as invalidMessage.
		for (int id = 1; id <= 2; id++) {
			stack = stack(shadowOf(notifications()).getNotification(id));
			assertEquals("AssignedToCurrentUser", stack[0].getStringExtra("queue"));
			assertEquals("R4", stack[1].getStringExtra("selected"));
			assertEquals(R.string.error_reassigned, stack[1].getIntExtra("invalidMessage", 0));
		}

		push("MissedCall", "message", "Missed call", "callId", "C1003");
		stack = stack(shadowOf(notifications()).getNotification(3));
		HomeActivity missedHome = Robolectric.buildActivity(HomeActivity.class, stack[0]).setup().get();
		// A missed call opens Home on the missed list, and its detail opens the call in a
		// ReactDetailFragment.
		assertTrue(shown(missedHome) instanceof MissedListFragment);
		detail = Robolectric.buildActivity(CallDetailPagerActivity.class, stack[1]).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(detail.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ReactDetailFragment
				&& "C1003".equals(f.getArguments().getString("call_id"))));
		// Four notifications in all, ids 0 to 3, because the second RescueAdded reused id 0.
		assertEquals(4, shadowOf(notifications()).size());
	}

	@Test
	public void push_whileSignedOutIsDropped() {
		push("MissedCall", "message", "Missed call", "callId", "C1003");
		// Signed out, a push posts nothing.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void push_forRescueNoLongerInQueue_detailClosesWithMessage() {
		signIn("manager", "secret1");
		// R4 is pushed as newly added, but the detail screen finishes with error_assigned and
		// never sets a pager adapter.
		push("RescueAdded", "message", "New rescue", "rescueId", "R4");
		Activity detail = Robolectric.buildActivity(CallDetailPagerActivity.class,
				stack(shadowOf(notifications()).getNotification(0))[1]).setup().get();
		waitFor(detail::isFinishing);
		assertEquals(detail.getString(R.string.error_assigned), ShadowToast.getTextOfLatestToast());
		assertNull(((ViewPager) detail.findViewById(R.id.pager)).getAdapter());
	}
}
