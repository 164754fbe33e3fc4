/*
 * Base fragment for call detail screens that plays call recordings and places click-to-call
 * requests. Each play button added through addPlayButton gets its own MediaPlayer in mPlayButtons.
 * onClick prepares the tapped one, and onPrepared auto-starts it through the shared
 * MyMediaController. mCurrentCall marks the button whose player the controller drives.
 * Click-to-call passes through a confirm dialog and possibly a do-not-call warning, both answered
 * through onActivityResult, before the web service call. When a phone listener reports the call
 * finished, refreshDetails reloads the screen. Tasks, the listener and every player are cleaned up
 * in onDestroy.
 */
package com.alneno.callbright.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.dialog.ClickToCallDncMessageDialog;
import com.alneno.callbright.dialog.YesNoDialog;
import com.alneno.callbright.helper.PhoneCallListener;
import com.alneno.callbright.helper.WebServiceCall;
import com.alneno.callbright.model.CallButtonItem;
import com.alneno.callbright.model.CallDetailsItem;
import com.alneno.callbright.model.ReactItem;
import com.alneno.callbright.view.MyMediaController;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class CallDetailFragment extends Fragment implements 
		MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, 
		MediaPlayer.OnCompletionListener, View.OnClickListener, MyMediaController.MediaPlayerControl, 
		MyMediaController.OnPlayingListener, OnRefreshListener, PhoneCallListener.OnCallCompletedListener {
	public static final String EXTRA_CALL_ID = "call_id";
	
	// REQUEST CODES
	protected static final int REQUEST_CODE_SETTINGS = 1;
	/**
	 * A confirmed call dialog answers with this code, which triggers makeClickToCall without
	 * overriding the do-not-call check.
	 */
	protected static final int REQUEST_CODE_PLACE_CLICK_TO_CALL = 2;
	/**
	 * Accepting the do-not-call warning answers with this code, which repeats the call request
	 * with the override flag set.
	 */
	protected static final int REQUEST_CODE_ACCEPT_DNC_MESSAGE = 3;
	
	public interface SuicidalFragmentListener {
		public void onFragmentSuicide();
	}
	
	protected SharedPreferences mPrefs;
	protected Activity mActivity;
	protected MyMediaController mMediaController;
	protected CallButtonItem mCurrentCall;
	protected List<CallButtonItem> mPlayButtons;
	private View mMediaControllerPlay;
	private int mMediaDuration;
	private int mMediaPercent;
	private Handler mHandler;
	protected boolean mStopMedia;
	private boolean mNeedsRefresh;
	protected TelephonyManager mTelephonyManager;
	protected PhoneCallListener mTelephonyListener;
	private ProgressDialog mProgress;
	protected boolean mHasCTC;
	protected CallDetailsItem mCallDetails;
	protected List<AsyncTask> mWebServiceCalls;
	protected boolean mInitialLoad;
	protected StickyScrollView mScrollView;
	protected PullToRefreshLayout mPullToRefreshLayout;
	protected View mLoadingLayout;
	protected View mView;
	protected ImageButton mButtonPlay;
	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Pauses playback when the fragment is still shown but its menu is being hidden, for
		// instance when another fragment takes over the foreground.
		if(isVisible() && !menuVisible) {
			pauseMedia();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case REQUEST_CODE_SETTINGS:
				if(resultCode == Activity.RESULT_OK) {
					// A successful return from settings closes the hosting activity.
					mActivity.finish();
				}
				break;
			case REQUEST_CODE_PLACE_CLICK_TO_CALL:
				if(resultCode == Activity.RESULT_OK) {
					makeClickToCall(false);
				}
				break;
			case REQUEST_CODE_ACCEPT_DNC_MESSAGE:
				if(resultCode == Activity.RESULT_OK) {
					makeClickToCall(true);
				}
				break;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// The service is taken from the application context so the stored reference is not tied to
		// the activity's context.
		mTelephonyManager = (TelephonyManager)activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPrefs = BaseApplication.getInstance().getPrefs();
		// has_ctc is read once at creation, so a later change to that preference is seen only by a
		// new instance.
		mHasCTC = mPrefs.getBoolean("has_ctc", false);
		
		mWebServiceCalls = new ArrayList<AsyncTask>();
		mInitialLoad = true;
		mNeedsRefresh = false;
		mHandler = new Handler();
		mPlayButtons = new ArrayList<CallButtonItem>();
		// The spinner cannot be cancelled by back or outside touches; only the web call's
		// onPostExecute dismisses it.
		mProgress = new ProgressDialog(getActivity());
		mProgress.setMessage(getString(R.string.initiating_click_to_call));
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setCancelable(false);
		mProgress.setCanceledOnTouchOutside(false);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.refresh, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_refresh:
				refreshDetails();
		        return true;
		}
		return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		pauseMedia();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is cleared before refreshing, so one completed call causes exactly one extra
		// refresh on the next resume.
		if(mNeedsRefresh) {
			mNeedsRefresh = false;
			refreshDetails();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling every tracked task stops late results from reaching a destroyed fragment.
		for(AsyncTask web : mWebServiceCalls) {
			web.cancel(true);
		}
		if(mTelephonyListener != null) {
			mTelephonyListener.stopListening();
		}
		mMediaController.setMediaPlayer(null);
		mMediaController = null;
		
		// Every play button owns a player, played or not.
		for(CallButtonItem button : mPlayButtons) {
			MediaPlayer player = button.mMediaPlayer;
			if(player.isPlaying()) {
				player.stop();
			}
			player.release();
		}
    }
	
	/**
	 * Does nothing here; it is protected so a subclass can supply the actual reload, which
	 * onResume, onCallCompleted and the refresh menu item all call.
	 */
	protected void refreshDetails() { }
	
	private void pauseMedia() {
		// Setting mStopMedia first also covers a player still preparing: onPrepared then skips its
		// automatic start.
		mStopMedia = true;
		if(mCurrentCall != null && mCurrentCall.mMediaPlayer != null && mCurrentCall.mMediaPlayer.isPlaying()) {
			// Pausing goes through the controller's own button so the controller's play/pause
			// state stays in step with the player; that view is only looked up once a player has
			// been prepared.
			mMediaControllerPlay.performClick();
		}
	}
	
	protected void setPlayButton(String url, boolean isFree) {
		View header = getView().findViewById(R.id.header_layout);
		ImageButton playButton = (ImageButton)header.findViewById(R.id.button_play);
		ProgressBar progressAudio = (ProgressBar)header.findViewById(R.id.progress_audio);
		if(!TextUtils.isEmpty(url) && !isFree){
			playButton.setVisibility(View.VISIBLE);
			progressAudio.setVisibility(View.INVISIBLE);
			// isFree is passed as false because the condition above has already excluded free
			// items.
			addPlayButton(playButton, progressAudio, url, false);
		} else {
			playButton.setVisibility(View.GONE);
			progressAudio.setVisibility(View.GONE);
		}
	}
	
	protected void addPlayButton(ImageButton playAudio, ProgressBar progressAudio, String url, boolean isFree) {
		if(!TextUtils.isEmpty(url) && !isFree) {
			// check if it is already added.
			boolean exists = false;
			for(CallButtonItem button : mPlayButtons) {
				if(button.mPlayButton.equals(playAudio) && button.mPlayButton.getVisibility() == View.VISIBLE) {
					exists = true;
					break;
				}
			}
			if(!exists) {
				playAudio.setVisibility(View.VISIBLE);
				playAudio.setOnClickListener(this);
				MediaPlayer player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				player.setOnPreparedListener(this);
				// Only the prepared listener is attached now; completion, error and buffering
				// listeners are added on the first tap in onClick.
				mPlayButtons.add(new CallButtonItem(player, playAudio, progressAudio, url));
			}
		} else {
			playAudio.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void showClickToCallDialog(String message) {
		String fullMessage = getString(R.string.click_to_call_message) + " " + message;
		DialogFragment dialog = new YesNoDialog();
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.confirm_call));
		args.putString("message", fullMessage);
		args.putString("yesButton", getString(R.string.call));
		args.putString("noButton", getString(android.R.string.cancel));
		dialog.setArguments(args);
		dialog.setTargetFragment(this, REQUEST_CODE_PLACE_CLICK_TO_CALL);
		dialog.show(getFragmentManager(), "place_ctc");
	}
	
	protected void makeClickToCall(final boolean overrideDncFlag) {
		// Tracked, so a screen closed during the call is not reached by its answer.
		mWebServiceCalls.add(new WebServiceCall() {
			@Override
            protected void onPreExecute() {
				mProgress.show();
            }
			
			@Override
            protected void onPostExecute(SoapObject result) {
				mProgress.dismiss();
				if(result == null) {
					return;
				}
				String dncMessage = Web.getXml(result, "DncMessage");
				// Boolean.parseBoolean gives true only for "true" in any case; a missing or other
				// value, null included, makes the warning not overridable.
				boolean isOverridable = Boolean.parseBoolean(Web.getXml(result, "CanBeOverridden"));
				if(!TextUtils.isEmpty(dncMessage)) {
					showDncMessage(dncMessage, isOverridable);
				} else {
					String phone = BaseApplication.formatPhoneNumber(mCallDetails.mCallerId);
					String message = getString(R.string.placing_call) + " " + phone;
					Crouton.makeText(mActivity, message, Style.INFO).show();
					String lineNumber = mTelephonyManager.getLine1Number();
					String ctcNumber = PhoneNumberUtils.stripSeparators(mPrefs.getString("ctc_number", ""));
					// Listening starts only when the stored click-to-call number, with separators
					// removed (555-123-4567 becomes 5551234567), equals this phone's reported line
					// number; a null line number never matches.
					if(lineNumber != null && ctcNumber.equals(lineNumber)) {
						mTelephonyListener = new PhoneCallListener(CallDetailFragment.this, mTelephonyManager);
						mTelephonyListener.startListening();
					}
				}
            }
		}.execute(mActivity, "MakeClickToCall", "leadPhoneNumber", mCallDetails.mCallerId, "overrideDnc", overrideDncFlag));
	}
	
	protected void showDncMessage(String message, boolean isOverridable) {
		DialogFragment dialog = new ClickToCallDncMessageDialog();
		Bundle args = new Bundle();
		args.putString("dncMessage", message);
		args.putBoolean("canOverride", isOverridable);
		dialog.setArguments(args);
		dialog.setTargetFragment(this, REQUEST_CODE_ACCEPT_DNC_MESSAGE);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
	    ft.add(dialog, "ctc_warning");
	    // commitAllowingStateLoss is used because this runs from an asynchronous callback that may
	    // arrive after the activity saved its state, when a plain commit would throw
	    // IllegalStateException.
	    ft.commitAllowingStateLoss();
	}
	
	@Override
    public void onCallCompleted(String number) {
    	// Refreshes now and again on the next onResume, so the screen is reloaded when the user
    	// comes back from the call.
    	mNeedsRefresh = true;
    	refreshDetails();
    }
	
	private void resetPlayButton(CallButtonItem button) {
		ImageButton playButton = button.mPlayButton;
		playButton.setVisibility(View.VISIBLE);
		// Only the main play button on a non-missed ReactDetailFragment shows the listened or
		// not-listened icon; every other button gets the plain play icon.
		if(this instanceof ReactDetailFragment && !((ReactDetailFragment)this).mIsMissed && playButton.equals(mButtonPlay)) {
			int icon = ((ReactItem)mCallDetails).mIsListenedTo ? R.drawable.ic_play_listened_to : R.drawable.ic_play_not_listened_to;
			playButton.setImageResource(icon);
		} else {
			playButton.setImageResource(R.drawable.ic_play_dark);
		}
		button.mProgressBar.setVisibility(View.GONE);
		// status 1: data source set, preparing
		if(button.mStatus != BaseApplication.MediaStatus.PREPARING) {
			// A preparing player is left alone here; when it finishes, onPrepared sees it is no
			// longer current and resets it then.
			button.mMediaPlayer.reset();
			button.mStatus = BaseApplication.MediaStatus.STOPPED;
		}
	}

	@Override
	public void onClick(View v) {
		// Every button other than the tapped one is reset, which stops any other recording that
		// was playing.
		for(CallButtonItem button : mPlayButtons) {
			if(button.mPlayButton.equals(v)) {
				mCurrentCall = button;
			} else {
				resetPlayButton(button);
			}
		}
		// status 0: idle, 1: preparing, 2: prepared and started
		if(mCurrentCall.mStatus != BaseApplication.MediaStatus.PLAYING) {
			mStopMedia = false;
			mMediaPercent = 0;
			mMediaDuration = 0;
			mCurrentCall.mPlayButton.setVisibility(View.INVISIBLE);
			mCurrentCall.mProgressBar.setVisibility(View.VISIBLE);
			mMediaController.setEnabled(false);
			// A PREPARING button only gets the spinner again; its pending onPrepared will start
			// it.
			if(mCurrentCall.mStatus == BaseApplication.MediaStatus.STOPPED) {
				MediaPlayer player = mCurrentCall.mMediaPlayer;
				player.setOnCompletionListener(this);
				player.setOnErrorListener(this);
				player.setOnBufferingUpdateListener(this);
			    try {
			    	player.setDataSource(mCurrentCall.mUrl);
			    	mCurrentCall.mStatus = BaseApplication.MediaStatus.PREPARING;
					player.prepareAsync();
				} catch (Exception e) {
					// Any failure from setDataSource or prepareAsync resets all buttons, including
					// the current one, so none is left showing a spinner.
					for(CallButtonItem button : mPlayButtons) {
						resetPlayButton(button);
					}
					Log.e(getClass().getSimpleName(), e.getMessage(), e);
					Toast.makeText(mActivity, R.string.error_media, Toast.LENGTH_LONG).show();
				}
			}
		} else if(mMediaController.isEnabled()) {
			mMediaControllerPlay.performClick();
		}
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		// If the user tapped button A, then button B before A finished preparing, mCurrentCall is
		// B here, so A's player is reset to STOPPED and playback is not started.
		if(!mCurrentCall.mMediaPlayer.equals(mp)) {
			for(CallButtonItem button : mPlayButtons) {
				if(button.mMediaPlayer.equals(mp)) {
					button.mMediaPlayer.reset();
					button.mStatus = BaseApplication.MediaStatus.STOPPED;
					return;
				}
			}
		}
		mMediaDuration = mp.getDuration();
		// The UI work is posted to the handler so it runs on the thread that created the fragment.
		mHandler.post(new Runnable() {
			public void run() {
				mCurrentCall.mProgressBar.setVisibility(View.GONE);
				mCurrentCall.mPlayButton.setVisibility(View.VISIBLE);
				mMediaController.setEnabled(true);
				mMediaController.show();
				// The controller's pause view is looked up lazily on the first prepare; pauseMedia
				// and onClick rely on it afterwards.
				if(mMediaControllerPlay == null) {
					mMediaControllerPlay = mMediaController.findViewById(R.id.pause);
				}
				if(!mStopMedia) {
					mMediaControllerPlay.performClick();
				}
			}
		});
	}
	
	@Override
	public void onPlaying() {
		if(mCurrentCall != null) {
			mCurrentCall.mStatus = BaseApplication.MediaStatus.PLAYING;
			if(isPlaying()) {
				mCurrentCall.mPlayButton.setImageResource(R.drawable.ic_pause_selected);
			} else {
				mCurrentCall.mPlayButton.setImageResource(R.drawable.ic_play_selected);
			}
		}
	}
		
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Only a change in percentage is forwarded; mMediaPercent is reset to 0 on each new play
		// so the first update always goes through.
		if(percent != mMediaPercent) {
			mMediaPercent = percent;
			mMediaController.setBufferPercentage(percent);
			Log.d(getClass().getSimpleName(), "Percent: " + percent);
		}
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		for(CallButtonItem button : mPlayButtons) {
			// The failed player is reset too, even if it failed while preparing.
			if(button.mMediaPlayer.equals(mp)) {
				button.mStatus = BaseApplication.MediaStatus.STOPPED;
			}
			resetPlayButton(button);
		}
		Toast.makeText(mActivity, R.string.error_media, Toast.LENGTH_SHORT).show();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		mCurrentCall.mPlayButton.setImageResource(R.drawable.ic_play_selected);
		// Rewinding keeps the player prepared, so the next start plays from the beginning without
		// preparing again.
		mCurrentCall.mMediaPlayer.seekTo(0);
		mMediaController.updatePausePlay();
	}
		
	// MediaController
	@Override
	public boolean isActive() {
		return (mCurrentCall != null);
	}
	
	@Override
	public void start() {
		if(mCurrentCall == null) {
			// With no current recording, the controller's play acts like a tap on the main play
			// button, which starts the preparing flow.
			if(mButtonPlay.getVisibility() == View.VISIBLE) {
				mButtonPlay.performClick();
			}
		} else {
			mCurrentCall.mMediaPlayer.start();
		}
	}
	
	@Override
	public void pause() {
		mCurrentCall.mMediaPlayer.pause();
	}
	
	@Override
	public int getDuration() {
		// The value is cached in onPrepared and is 0 from each new tap until preparing finishes.
		return mMediaDuration;
	}
	
	@Override
	public int getCurrentPosition() {
		if(mCurrentCall != null && mCurrentCall.mMediaPlayer != null) {
			return mCurrentCall.mMediaPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}
	@Override
	public void seekTo(int pos) {
		if(mCurrentCall != null && mCurrentCall.mMediaPlayer != null) {
			mCurrentCall.mMediaPlayer.seekTo(pos);
		}
	}
	@Override
	public boolean isPlaying() {
		if(mCurrentCall != null && mCurrentCall.mMediaPlayer != null) {
			return mCurrentCall.mMediaPlayer.isPlaying();
		} else {
			return false;
		}
	}
	
	@Override
	public boolean canPause() {
		return true;
	}
	
	@Override
	public void onRefreshStarted(View arg0) {	}

}
