/*
 * Robolectric tests for the call detail pager, run against the test server in sServer. Each test
 * signs in, opens the recent or missed list from Home, taps a call row and builds
 * CallDetailPagerActivity from the intent that tap starts. tap fills mListed with the list's call
 * ids in row order; page maps the pager's current index through it to the page fragment, and
 * loaded waits until that page shows its details and has stopped refreshing. Server data is
 * changed and read under the state's lock, so each save or refresh is checked both on screen and
 * on the server.
 */
package com.alneno.callbright;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alneno.callbright.activity.CallDetailPagerActivity;
import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.model.CallButtonItem;
import com.alneno.callbright.model.ReactItem;

import stubserver.State;

/** Call detail jobs J19-J25: opened from the recent or missed list, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CallDetailJobsTest extends ServerTestCase {
	/**
	 * Set by list; tap reads it to find the activity the row click started.
	 */
	private HomeActivity mHome;
	/**
	 * Kept so tests can pause, stop and destroy the pager to check what closing does.
	 */
	private ActivityController<CallDetailPagerActivity> mPagerControl;
	private CallDetailPagerActivity mPager;
	/**
	 * Call ids of the list's rows in order; page() indexes it with the pager's current item, so
	 * tap must fill it before any page lookup.
	 */
	private final List<String> mListed = new ArrayList<>();

	/** Signs in and opens the recent or missed list (last 30 days) from Home. */
	private ListView list(String user, String pw, boolean missed) {
		mHome = signIn(user, pw);
		// The range pref is set to the month string before the list opens, so the list covers the
		// last 30 days.
		prefs().edit().putString(missed ? "missed_date_range" : "react_date_range", mHome.getString(R.string.month)).commit();
		mHome.findViewById(missed ? R.id.missed_button : R.id.react_button).performClick();
		idle();
		ListView list = mHome.findViewById(R.id.list);
		// The list loads in the background; the wait ends once it has an adapter and at least one
		// row.
		waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
		return list;
	}

	/** Taps the call's row and starts the detail pager it asks for. */
	private void tap(ListView list, String callId) {
		// pos stays -1 when the call is not listed, and the assert then reports the missing id.
		int pos = -1;
		for (int i = 0; i < list.getCount(); i++) {
			// Each row's id is added at index i, so mListed.get(i) is the row just added.
			mListed.add(((ReactItem) list.getItemAtPosition(i)).mCallId);
			if (mListed.get(i).equals(callId))
				pos = i;
		}
		assertTrue(callId + " listed", pos >= 0);
		// The click passes no view and uses the position as the id.
		list.performItemClick(null, pos, pos);
		// The row click only records an intent; the pager is built here from that intent and set
		// up through its lifecycle.
		mPagerControl = Robolectric.buildActivity(CallDetailPagerActivity.class, nextStarted(mHome)).setup();
		mPager = mPagerControl.get();
	}

	private View open(String user, String pw, boolean missed, String callId) {
		tap(list(user, pw, missed), callId);
		return loaded();
	}

	/** The current page once its details show; buttons then take clicks. */
	private View loaded() {
		// Waits for the page fragment, its view, a shown scrollview and a refresh indicator that
		// is no longer spinning.
		waitFor(() -> page() != null && page().getView() != null && page().getView().findViewById(R.id.scrollview).isShown()
				&& !refreshing());
		// Advancing the clock 2 s makes messages posted for that span due when the main looper
		// next idles.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		return page().getView();
	}

	/** The pager's current page: the fragment for the list's call at its position */
	private Fragment page() {
		// The current pager index picks the call id; the page is the fragment whose call_id
		// argument matches it, or null while that page is not yet created.
		String id = mListed.get(((ViewPager) mPager.findViewById(R.id.pager)).getCurrentItem());
		for (Fragment f : mPager.getFragmentManager().getFragments())
			if (f.getArguments() != null && id.equals(f.getArguments().getString("call_id")))
				return f;
		return null;
	}

	private boolean refreshing() {
		// The page's pull-to-refresh layout; its spinner is used as the sign that a reload is
		// still running.
		return ((android.support.v4.widget.SwipeRefreshLayout) page().getView().findViewById(R.id.ptr_layout)).isRefreshing();
	}

	/** Menu refresh, waited for: later requests run after any request sent before it. */
	private View refresh() {
		// The refresh is chosen from the options menu through the activity's shadow, then waited
		// for as loaded does.
		shadowOf(mPager).clickMenuItem(R.id.action_refresh);
		return loaded();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Whether a shown view under v has the text (recent-activity rows, croutons). */
	private static boolean shows(View v, String text) {
		// A TextView matches only if its text contains the string and it is shown, so hidden or
		// gone copies of the text do not count.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text) && v.isShown())
			return true;
		// Searches child views depth-first and stops at the first match.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (shows(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	private boolean screenShows(String text) {
		// Starting from the decor view also covers messages laid over the window, not only the
		// page's own views.
		return shows(mPager.getWindow().getDecorView(), text);
	}

	private AlertDialog dialog(String tag) {
		// The dialog fragment is added after the click is handled, so its tag is waited for before
		// the dialog is read.
		waitFor(() -> mPager.getFragmentManager().findFragmentByTag(tag) != null);
		return (AlertDialog) ((DialogFragment) mPager.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	private static int icon(View button) {
		// Reads which drawable resource the button's image was made from, so play and pause states
		// compare by resource id.
		return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	/** The players of the current page's play buttons */
	private List<CallButtonItem> players() {
		// Reads the page's private list of play buttons by reflection.
		return ReflectionHelpers.getField(page(), "mPlayButtons");
	}

	private static State.Call call(String id) {
		synchronized (sServer.state()) {
			return sServer.state().calls.get(id);
		}
	}

	private static State.Lead lead(String phone) {
		synchronized (sServer.state()) {
			return sServer.state().leads.get(phone);
		}
	}

	/** Click-to-call calls the server placed to the number */
	private static int placed(String phone) {
		synchronized (sServer.state()) {
			// Counts the server's calls to this number whose id starts with "C5".
			return (int) sServer.state().calls.values().stream().filter(c -> c.lead.equals(phone) && c.id.startsWith("C5")).count();
		}
	}

	@Test
	public void j19_openCallDetail() {
		// C1001 opened from the recent list as the manager; the asserts check each detail field as
		// shown.
		View v = open("manager", "secret1", false, "C1001");
		assertEquals("Inbound", text(v, R.id.type));
		assertEquals("Completed, 3.25 mins", text(v, R.id.status));
		assertEquals("Acme Plumbing", text(v, R.id.account));
		assertEquals("(555) 999-0001 - Spring Promo", text(v, R.id.campaign));
		assertEquals("(555) 123-0001", text(v, R.id.number));
		assertEquals("Ann Lee", text(v, R.id.caller));
		assertEquals("Not on a Do Not Call list", text(v, R.id.dnc));
		assertTrue(shows(v, "Asked about the spring discount."));
		assertTrue(shows(v, "Clickable call to Google Ads"));

		synchronized (sServer.state()) {
			// A note added straight on the server appears only after the menu refresh.
			sServer.state().addNote(call("C1001"), 101, System.currentTimeMillis(), "Seen from the web");
		}
		assertTrue(shows(refresh(), "Seen from the web"));

		synchronized (sServer.state()) {
			sServer.state().addNote(call("C1001"), 101, System.currentTimeMillis(), "Pulled in");
		}
		// Next a pull-to-refresh: a down at y 10, moves in 20 px steps up to y 600 and an up form
		// the drag the layout treats as a pull.
		View ptr = v.findViewById(R.id.ptr_layout);
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 20; y <= 600; y += 20)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 600, 0));
		assertTrue(shows(loaded(), "Pulled in"));

		// The next page is the list's next call
		String next = mListed.get(mListed.indexOf("C1001") + 1);
		((ViewPager) mPager.findViewById(R.id.pager)).setCurrentItem(mListed.indexOf(next));
		// The shown number with its non-digits stripped must equal the next call's lead; for
		// example (555) 123-0001 becomes 5551230001.
		assertEquals(call(next).lead, text(loaded(), R.id.number).replaceAll("\\D", ""));
	}

	@Test
	public void missedDetail_showsRedirectAndResult() {
		// C1008 opened from the missed list, which shows redirect and result instead of type and
		// reviewed.
		View v = open("manager", "secret1", true, "C1008");
		assertEquals("No Answer - After Hours", text(v, R.id.status));
		assertEquals("(555) 888-0001", text(v, R.id.redirect));
		assertEquals(mPager.getString(R.string.called_back), text(v, R.id.result));
		assertFalse(v.findViewById(R.id.type).isShown());
		assertFalse(v.findViewById(R.id.reviewed).isShown());
	}

	@Test
	public void callThatFailsToLoad_closesScreen() {
		ListView list = list("manager", "secret1", false);
		synchronized (sServer.state()) {
			// The call is removed on the server after the list has loaded, so its row still exists
			// but its detail request fails and the pager must close.
			sServer.state().calls.remove("C1013");
		}
		tap(list, "C1013");
		waitFor(() -> mPager.isFinishing());
	}

	@Test
	public void j20_playRecording() {
		// Every media source reports a 30000 ms duration with a 10 ms preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
		View v = open("manager", "secret1", false, "C1007");
		View play = v.findViewById(R.id.button_play);
		assertEquals(R.drawable.ic_play_listened_to, icon(play));
		play.performClick();
		// The progress view shows while the player is preparing.
		assertTrue(v.findViewById(R.id.progress_audio).isShown());
		// 100 ms is past the 10 ms preparation delay, so after the idle the recording is playing
		// and the button shows pause.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		idle();
		assertEquals(R.drawable.ic_pause_selected, icon(play));
		assertTrue(v.findViewById(R.id.media_controller).isShown());
		// A second tap pauses and a third resumes the same recording.
		play.performClick();
		idle();
		assertEquals(R.drawable.ic_play_selected, icon(play));
		play.performClick();
		idle();
		assertEquals(R.drawable.ic_pause_selected, icon(play));

		// A recent-activity row's recording takes over from the header's
		View row = ((ViewGroup) v.findViewById(R.id.recent_activity_layout)).getChildAt(0).findViewById(R.id.button_play);
		row.performClick();
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		idle();
		// Starting the row's recording returns the header button to its listened-to play icon.
		assertEquals(R.drawable.ic_play_listened_to, icon(play));
		assertEquals(R.drawable.ic_pause_selected, icon(row));
	}

	@Test
	public void recordingThatCannotBePrepared_showsMediaError() {
		// No media for the recording's address: the player refuses it
		View v = open("manager", "secret1", false, "C1002");
		View play = v.findViewById(R.id.button_play);
		play.performClick();
		idle();
		// The failure shows the media error toast and leaves the play button visible with no
		// progress.
		assertEquals(mPager.getString(R.string.error_media), ShadowToast.getTextOfLatestToast());
		assertTrue(play.isShown());
		assertFalse(v.findViewById(R.id.progress_audio).isShown());
	}

	@Test
	public void recordingFailingWhilePreparing_playsOnNextTap() {
		// The first tap uses media info with a -1 delay; the error is then raised on the player by
		// hand.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, -1));
		View v = open("manager", "secret1", false, "C1007");
		View play = v.findViewById(R.id.button_play);
		play.performClick();
		idle();
		// Finds the player behind the header's play button and raises an unknown media error on
		// it.
		for (CallButtonItem b : players())
			if (b.mPlayButton == play)
				shadowOf(b.mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(mPager.getString(R.string.error_media), ShadowToast.getTextOfLatestToast());
		// Normal media info is restored before the second tap, which must reach playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
		play.performClick();
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		idle();
		assertEquals(R.drawable.ic_pause_selected, icon(play));
	}

	@Test
	public void closingDetail_releasesEveryPlayer() {
		open("manager", "secret1", false, "C1007");
		// Captured while the page still exists; the page must have more than one player.
		List<CallButtonItem> players = players();
		assertTrue(players.size() > 1);
		// Runs the full closing sequence; every captured player must end in the released END
		// state.
		mPagerControl.pause().stop().destroy();
		for (CallButtonItem b : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(b.mMediaPlayer).getState());
	}

	@Test
	public void playbackHiddenWithoutPermission() {
		// The server withholds the permission at sign-in
		State.User agent = sServer.state().users.get(102);
		synchronized (sServer.state()) {
			// The flag is removed before the sign-in so the agent signs in without playback.
			agent.flags.remove("playback");
		}
		try {
			View v = open("agent", "secret2", false, "C1001");
			assertFalse(v.findViewById(R.id.button_play).isShown());
			assertFalse(v.findViewById(R.id.media_controller).isShown());
		} finally {
			synchronized (sServer.state()) {
				agent.flags.add("playback");
			}
		}
	}

	@Test
	public void j21_editContact() {
		View v = open("manager", "secret1", false, "C1002");
		assertEquals("Stone Builders", text(v, R.id.caller));
		// Tapping the caller opens the edit_contact dialog.
		v.findViewById(R.id.caller).performClick();
		AlertDialog d = dialog("edit_contact");
		// Choosing individual before saving is why the lead's business name ends up empty on the
		// server.
		d.findViewById(R.id.individual).performClick();
		((EditText) d.findViewById(R.id.first_name)).setText("Carla");
		((EditText) d.findViewById(R.id.city)).setText("Peoria");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The Saved message shows before the reloaded page is checked.
		waitFor(() -> screenShows("Saved"));
		assertEquals("Carla Stone", text(loaded(), R.id.caller));
		assertEquals("Peoria", lead("5551230002").city);
		assertEquals("", lead("5551230002").businessName);
	}

	@Test
	public void editContactCancel_sendsNothing() {
		View v = open("manager", "secret1", false, "C1020");
		v.findViewById(R.id.caller).performClick();
		AlertDialog d = dialog("edit_contact");
		((EditText) d.findViewById(R.id.first_name)).setText("Zed");
		// Cancelling must close the dialog without sending the typed first name.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(d.isShowing());
		// After a refresh the caller and the server's first name are both unchanged.
		assertEquals("Gus Hale", text(refresh(), R.id.caller));
		assertEquals("Gus", lead("5551230006").first);
	}

	/** The details the edit dialog gets, through a Bundle as saved state carries them */
	@Test
	public void reactItemThroughBundle_comesBackEqual() {
		open("manager", "secret1", false, "C1001").findViewById(R.id.caller).performClick();
		dialog("edit_contact");
		// The ReactItem the edit dialog received as its details argument.
		ReactItem sent = mPager.getFragmentManager().findFragmentByTag("edit_contact").getArguments().getParcelable("details");
		Bundle in = new Bundle();
		in.putParcelable("details", sent);
		// The Bundle is written to a parcel and read back from position 0, the path saved state
		// takes.
		Parcel parcel = Parcel.obtain();
		in.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Bundle out = Bundle.CREATOR.createFromParcel(parcel);
		// The class loader lets getParcelable find ReactItem's creator when unparcelling.
		out.setClassLoader(ReactItem.class.getClassLoader());
		ReactItem back = out.getParcelable("details");
		// Equality, the XML form and the re-marshalled bytes must all match after the round trip.
		assertEquals(sent, back);
		assertEquals(sent.getXML(), back.getXML());
		assertArrayEquals(marshall(sent), marshall(back));
	}

	private static byte[] marshall(ReactItem item) {
		// Writes only the item, so equal bytes mean every field it writes came back the same.
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		return parcel.marshall();
	}

	@Test
	public void j22_changeRep() {
		// C1010 starts with Adam Archer as rep; picking Mary Manning must store rep id 101 on the
		// server.
		View v = open("manager", "secret1", false, "C1010");
		assertEquals("Adam Archer", text(v, R.id.rep));
		pickRep(v, "Mary Manning");
		waitFor(() -> screenShows("Saved"));
		assertEquals("Mary Manning", text(loaded(), R.id.rep));
		assertEquals(Integer.valueOf(101), call("C1010").rep);
	}

	private void pickRep(View v, String name) {
		// An ACTION_UP on the rep view opens its popup menu of reps.
		v.findViewById(R.id.rep).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Clicks the item titled name through the menu's listener; when no title matches, nothing
		// is clicked.
		for (int i = 0; i < menu.getMenu().size(); i++)
			if (menu.getMenu().getItem(i).getTitle().toString().equals(name))
				shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
	}

	@Test
	public void sameRep_isNotSaved() {
		View v = open("manager", "secret1", false, "C1022");
		assertEquals("Adam Archer", text(v, R.id.rep));
		// Changed elsewhere meanwhile: a save of the unchanged rep would undo it
		synchronized (sServer.state()) {
			call("C1022").rep = 101;
		}
		pickRep(v, "Adam Archer");
		// The refresh shows the server's Mary Manning, so picking the shown rep sent no save.
		assertEquals("Mary Manning", text(refresh(), R.id.rep));
	}

	@Test
	public void j23_markReviewed() {
		View v = open("manager", "secret1", false, "C1014");
		assertFalse(((CheckBox) v.findViewById(R.id.reviewed)).isChecked());
		// Ticking reviewed saves at once; both the reloaded box and the server's flag must be set.
		v.findViewById(R.id.reviewed).performClick();
		waitFor(() -> screenShows("Saved"));
		assertTrue(((CheckBox) loaded().findViewById(R.id.reviewed)).isChecked());
		assertTrue(call("C1014").reviewed);
	}

	@Test
	public void withoutRepPermission_repIsTextAndReviewedDisabled() {
		// The agent has no rep permission: reviewed is disabled and the rep shows as plain text.
		View v = open("agent", "secret2", false, "C1001");
		assertFalse(v.findViewById(R.id.reviewed).isEnabled());
		assertFalse(v.findViewById(R.id.rep).isShown());
		assertEquals("Mary Manning", text(v, R.id.rep_text));
	}

	@Test
	public void j24_addNote() {
		View v = open("manager", "secret1", false, "C1020");
		v.findViewById(R.id.notes).performClick();
		AlertDialog d = dialog("add_notes");
		// The positive button stays disabled while the note is empty.
		assertFalse(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) d.findViewById(R.id.EditTextNotes)).setText("Call back Monday");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> screenShows("Note Added"));
		assertTrue(shows(loaded(), "Call back Monday"));
		assertEquals("Call back Monday", call("C1020").notes.get(0).text);
	}

	@Test
	public void j25_clickToCall() {
		TelephonyManager phone = (TelephonyManager) BaseApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// Gives the device a line number for click-to-call to use.
		shadowOf(phone).setLine1Number("5553010101");
		View v = open("manager", "secret1", false, "C1001");
		// Tapping the number asks through place_ctc; the negative button dismisses it, and the
		// call button is used instead.
		tapNumber(v);
		clickDialog(mPager, "place_ctc", DialogInterface.BUTTON_NEGATIVE);
		v.findViewById(R.id.call).performClick();
		waitFor(() -> screenShows("Placing call to (555) 123-0001"));
		// Ringing and then idle end the call, after which the page reloads with the click-to-call
		// entry.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		waitFor(() -> shows(page().getView(), "Click to call by Mary Manning") && !refreshing());
		// Only one call is placed to the number, though the number was tapped and the call button
		// pressed.
		assertEquals(1, placed("5551230001"));
	}

	@Test
	public void clickToCallAnsweringAfterClose_isDropped() throws Exception {
		View v = open("manager", "secret1", false, "C1007");
		// The click and the close both run while the test holds the server state's lock.
		synchronized (sServer.state()) {
			v.findViewById(R.id.call).performClick();
			idle();
			mPagerControl.pause().stop().destroy();
		}
		// The answer, if any, no longer reaches the closed screen
		finishBackgroundCalls();
		idle();
		assertTrue(mPager.isDestroyed());
	}

	private static void tapNumber(View v) {
		TextView number = v.findViewById(R.id.number);
		Spanned text = (Spanned) number.getText();
		// Clicks the first ClickableSpan on the number, as tapping the link would.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(number);
	}

	@Test
	public void dncNumber_callOverridesWhenAllowed() {
		View v = open("manager", "secret1", false, "C1003");
		// C1003's number is on the company Do Not Call list.
		assertEquals("Company Do Not Call list", text(v, R.id.dnc));
		tapNumber(v);
		clickDialog(mPager, "place_ctc", DialogInterface.BUTTON_POSITIVE);
		AlertDialog dnc = dialog("ctc_warning");
		// Confirming place_ctc only raises the ctc_warning dialog; no call is placed until that
		// warning is confirmed.
		assertEquals(0, placed("5551230003"));
		dnc.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> screenShows("Placing call to (555) 123-0003"));
		assertEquals(1, placed("5551230003"));
	}

	@Test
	public void dncBlockedNumber_offersOnlyOk() {
		// Bright Dental's calls, as chosen earlier in the filters (J13)
		prefs().edit().putString("react_account_id", "1002").putString("react_group_id", "G21").commit();
		View v = open("manager", "secret1", false, "C2001");
		// For this blocked number the warning offers only OK, with no negative button shown.
		v.findViewById(R.id.call).performClick();
		AlertDialog dnc = dialog("ctc_warning");
		assertEquals(mPager.getString(android.R.string.ok), dnc.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertFalse(dnc.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
	}
}
