/*
 * Drives the home screen's options menu and the screenshot share under Robolectric. Each test
 * seeds the sign-in preferences or signs in, builds HomeActivity, selects a menu item and then
 * works with the fragment left in the fragment container. Taps are sent as real touch events so
 * the views' own link handling runs, and the main looper is idled after each step so posted work
 * has finished before anything is asserted. Started activities are taken from the activity's
 * shadow queue, and files shared through the FileProvider are read back from the external files
 * folder and compared byte for byte.
 */
package com.alneno.callbright;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alneno.callbright.activity.BrowserActivity;
import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.activity.LoginActivity;
import com.alneno.callbright.activity.MissedNotificationsActivity;
import com.alneno.callbright.activity.SettingsActivity;
import com.alneno.callbright.fragment.AboutFragment;
import com.alneno.callbright.fragment.HelpFragment;

/** J47-J50: About, Help and Log out from the options menu, and the QA screenshot. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest extends ServerTestCase {

	/**
	 * Runs before every test, so no test can start with roots cached by an earlier one; a stale
	 * root would make share URIs resolve against a folder that belongs to a finished test.
	 */
	@Before
	public void forgetFileRoots() {
		// FileProvider caches its roots in a static; each Robolectric test has other folders
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
	}

	/**
	 * Runs every task already posted to the paused main looper, so the clicks, fragment
	 * transactions and toasts queued by a step are done before the next assertion reads them.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Home as sign-in leaves it for the agent. */
	private static HomeActivity home() {
		// commit() writes synchronously, so the activity built on the next line already reads the
		// user name, role and feature flags.
		prefs().edit().putString("username", "agent").putInt("role", 1).putBoolean("has_react", true)
				.putBoolean("has_missed", true).putBoolean("has_ctc", true).commit();
		// setup() takes the activity through create, start, resume and visible, so its views and
		// options menu can be used at once.
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Picks the item from the activity's options menu. */
	private static Fragment select(Activity activity, int item) {
		// The RoboMenu is filled by the activity's own onCreateOptionsMenu, and the item is then
		// looked up with the string resource id the caller passes, so the menu must use those ids
		// as item ids.
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		// Exactly three items are expected, so adding or removing a menu item fails every test
		// that selects through here.
		assertEquals(3, menu.size());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(item)));
		// The selected item's fragment transaction is only posted, so the looper is idled before
		// the container is read.
		idle();
		return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** A finger tap on the start of the text, through the view's link handling. */
	private static void tap(View root, int id) {
		View view = root.findViewById(id);
		// Both events share one down time and the up follows 50 ms later, well short of a long
		// press. Position (1,1) is at the start of the text, where the link span has to be.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/**
	 * Drains the activity's started-activity queue until an intent with the wanted action appears,
	 * dropping the others. waitFor retries the drain until a match is found, and the one-element
	 * array lets the lambda hand the match back. For example, with a chooser and then a VIEW
	 * intent queued, the chooser is dropped and the VIEW intent returned.
	 */
	private static Intent nextWithAction(Activity activity, String action) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			// The found check stops the drain as soon as a match is taken, so intents queued after
			// it are left for later calls.
			while (found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null) {
				if (action.equals(next.getAction())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The bytes of a file shared through the FileProvider (its one root is the external files folder). */
	private static byte[] read(Uri uri) throws Exception {
		// Only URIs of this provider authority are accepted; the last path segment is taken as the
		// file name inside the external files folder.
		assertEquals("com.whoscalling.whoscalling.fileprovider", uri.getAuthority());
		return Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), uri.getLastPathSegment()).toPath());
	}

	@Test
	public void j47_about() throws Exception {
		HomeActivity home = home();
		Fragment about = select(home, R.string.about);
		assertTrue(about instanceof AboutFragment);
		View view = about.getView();
		assertEquals("About", home.getTitle().toString());
		assertTrue(((TextView) view.findViewById(R.id.TextViewCopyright)).getText().toString()
				.contains(" " + Calendar.getInstance().get(Calendar.YEAR) + " "));
		assertEquals("Version 1.71", ((TextView) view.findViewById(R.id.TextViewVersion)).getText().toString());
		// The QA line stays hidden, the same non-QA build that the screenshot test relies on.
		assertEquals(View.GONE, view.findViewById(R.id.TextViewQA).getVisibility());

		tap(view, R.id.TextViewTerms);
		// The terms dialog is looked up by its fragment tag; only the positive button is visible,
		// the negative one is gone.
		AlertDialog terms = (AlertDialog) ((DialogFragment) home.getFragmentManager().findFragmentByTag("eula")).getDialog();
		assertTrue(terms.isShowing());
		assertEquals(View.VISIBLE, terms.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, terms.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		// Pressing the positive button and idling lets the dismissal finish before the next link
		// is tapped.
		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		tap(view, R.id.TextViewPrivacy);
		// The downloading toast shows right at the tap, before the PDF has arrived.
		assertEquals(home.getString(R.string.downloading_privacy), ShadowToast.getTextOfLatestToast());
		// The VIEW intent is started only after the download, hence the waiting lookup. It must
		// grant read permission because the viewer reads the file through the provider URI.
		Intent pdf = nextWithAction(home, Intent.ACTION_VIEW);
		assertEquals("application/pdf", pdf.getType());
		assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The downloaded file must equal the stub server's copy byte for byte, so the whole
		// download is written unchanged.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/www/privacy.pdf")), read(pdf.getData()));

		tap(view, R.id.TextViewOpenSource);
		assertTrue(((DialogFragment) home.getFragmentManager().findFragmentByTag("open_source")).getDialog().isShowing());
	}

	@Test
	public void about_tappedLinksStayUnselected() {
		View view = select(home(), R.string.about).getView();
		for (int id : new int[] {R.id.TextViewTerms, R.id.TextViewOpenSource}) {
			tap(view, id);
			Spannable text = (Spannable) ((TextView) view.findViewById(id)).getText();
			// Start equal to end means no span stays highlighted after the link click; both being
			// -1, with no selection at all, also passes.
			assertEquals(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
		}
	}

	@Test
	public void about_privacyWithoutPdfViewerShowsMessage() {
		HomeActivity home = home();
		// With checkActivities(true), Robolectric throws ActivityNotFoundException from
		// startActivity when nothing resolves the intent; no PDF viewer is installed here, so the
		// app's handler for that case must show its message.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(select(home, R.string.about).getView(), R.id.TextViewPrivacy);
		// Polled, because the toast follows the asynchronous download.
		waitFor(() -> "No Application Available to View PDF".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void about_leftWhilePrivacyDownloads() {
		HomeActivity home = home();
		View view = select(home, R.string.about).getView();
		List<Runnable> held = new ArrayList<>();
		// AsyncTasks are collected in the list instead of running, which holds the download until
		// the About fragment is gone.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		try {
			tap(view, R.id.TextViewPrivacy);
		} finally {
			// Restored in finally so later tests run their tasks normally even if the tap throws.
			ShadowPausedAsyncTask.overrideExecutor(null);
		}
		// Leaves About while the download is still held.
		home.getFragmentManager().popBackStackImmediate();
		// The held download now finishes with no fragment on screen; the test passes only if that
		// raises nothing and the downloading toast is still the latest one.
		held.forEach(Runnable::run);
		idle();
		assertEquals(home.getString(R.string.downloading_privacy), ShadowToast.getTextOfLatestToast());
	}

	/** An installed app that places calls to tel: numbers. */
	private static ComponentName addDialer() throws Exception {
		// Registers an activity with an ACTION_CALL filter for the tel scheme, so implicit call
		// intents resolve to it; the component is returned so a test can remove it again.
		ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Call");
		IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
		calls.addDataScheme("tel");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, calls);
		return dialer;
	}

	@Test
	public void j48_help() throws Exception {
		// The dialer is installed before the Help screen is built.
		addDialer();
		HomeActivity home = home();
		Fragment help = select(home, R.string.help_and_support);
		assertTrue(help instanceof HelpFragment);
		assertEquals(home.getString(R.string.help_and_support), home.getTitle().toString());

		tap(help.getView(), R.id.TextViewPhone);
		// The call intent must carry the support number as a tel URI; other started intents are
		// skipped.
		assertEquals(Uri.parse("tel:1-800-555-0199"), nextWithAction(home, Intent.ACTION_CALL).getData());

		tap(help.getView(), R.id.TextViewFaq);
		// The FAQ opens the app's own BrowserActivity. Building it from that intent, the WebView
		// that is the first child of the content view must have loaded the faq_url string.
		Intent faq = nextStarted(home);
		assertEquals(BrowserActivity.class.getName(), faq.getComponent().getClassName());
		Activity browser = Robolectric.buildActivity(BrowserActivity.class, faq).setup().get();
		WebView web = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(home.getString(R.string.faq_url), shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void help_supportNumberWithoutDialer() throws Exception {
		HomeActivity home = home();
		View view = select(home, R.string.help_and_support).getView();
		// With no dialer installed, tapping the number starts nothing and shows no toast.
		tap(view, R.id.TextViewPhone);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());

		// a dialer that is gone by the time the number is tapped
		ComponentName dialer = addDialer();
		// The dialer exists while the Help view is built and is removed before the tap, so any
		// check made while building passes and the start itself fails, which must show
		// error_phone.
		view = select(home, R.string.help_and_support).getView();
		shadowOf(home.getPackageManager()).removeActivity(dialer);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(view, R.id.TextViewPhone);
		assertEquals(home.getString(R.string.error_phone), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Login must be started with exactly NEW_TASK and CLEAR_TASK, no other flags.
	 */
	private static void assertSignedOut(Activity from) {
		Intent login = nextStarted(from);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		// Session, credential, role and feature keys must all be gone after sign-out.
		for (String key : new String[] {"session_id", "username", "plain_password", "password", "role", "has_missed", "ctc_number"}) {
			assertFalse(key, prefs().contains(key));
		}
		// The user's terms acceptance and the ringtone choice outlive sign-out.
		assertTrue(prefs().contains("agenthas_accepted_terms"));
		assertTrue(prefs().contains("ringtone"));
		// Every notification, including any posted before sign-out, must have been cancelled.
		assertEquals(0, shadowOf(PushJobsTest.notifications()).size());
		Activity form = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		assertNotNull(form.findViewById(R.id.ButtonLogin));
	}

	@Test
	public void j49_logOut() {
		HomeActivity home = signIn("agent", "secret2");
		// Read before logging out, because the preference is removed by then.
		int session = prefs().getInt("session_id", -1);
		// Posts a notification, so the sign-out checks prove it gets cleared.
		PushJobsTest.push("MissedCall", "message", "Missed call", "callId", "C1003");
		select(home, R.string.log_out);
		assertSignedOut(home);
		// Polled under the state's lock, since the server drops the session only once the logout
		// request arrives.
		waitFor(() -> {
			synchronized (sServer.state()) {
				return !sServer.state().sessions.containsKey(session);
			}
		});
	}

	@Test
	public void j50_screenshotShare() throws Exception {
		HomeActivity home = home();
		// One volume-down press event, used for the long-press check on each screen.
		KeyEvent press = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		// not a QA build: long presses keep their usual handling
		for (Activity activity : new Activity[] {home, Robolectric.buildActivity(SettingsActivity.class).setup().get(),
				Robolectric.buildActivity(MissedNotificationsActivity.class).setup().get()}) {
			// In a non-QA build each of the three activities must leave the long press unhandled
			// and start nothing.
			assertFalse(activity.onKeyLongPress(press.getKeyCode(), press));
			assertNull(shadowOf(activity).getNextStartedActivity());
		}

		// Takes the screenshot directly, since the long press does not trigger it in this build.
		BaseApplication.takeScreenshot(home, home.findViewById(android.R.id.content));
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send screenshot using...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertEquals("Callbright screenshot", share.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri shot = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file name is the activity's simple name, an underscore and fourteen digits.
		assertTrue(shot.getLastPathSegment().matches("HomeActivity_\\d{14}\\.png"));
		byte[] png = read(shot);
		// Bytes 1 to 3 of the PNG signature are the ASCII letters PNG, so the shared file really
		// is a PNG image.
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
	}
}
