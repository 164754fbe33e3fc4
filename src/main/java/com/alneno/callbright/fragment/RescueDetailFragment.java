/*
 * Shows one rescue in a pull-to-refresh detail screen and lets the user edit it. loadNewCall
 * fetches the rescue over SOAP, and refreshViews and setUpFollowUpViews draw it. Button taps and
 * spinner choices open dialogs, and their answers come back through onActivityResult to be sent to
 * the server. mRescue holds the latest server copy, and mInitRescue is a snapshot of what was last
 * drawn or saved: many views are rewritten only where the two differ, and saves are skipped when
 * they are equal. The follow-up result types in mResultsList are fetched once and shared by every
 * call-result spinner and the click-to-call result dialog. Every web call is added to
 * mWebServiceCalls.
 */
package com.alneno.callbright.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.emilsjolander.components.StickyScrollViewItems.StickyScrollView;
import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.BuildConfig;
import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.adapter.NothingSelectedSpinnerAdapter;
import com.alneno.callbright.dialog.AddNotesDialog;
import com.alneno.callbright.dialog.AssignRescueDialog;
import com.alneno.callbright.dialog.ClickToCallResultDialog;
import com.alneno.callbright.dialog.CloseRescueDialog;
import com.alneno.callbright.dialog.ConfirmCloseDialog;
import com.alneno.callbright.dialog.CustomCallResultDialog;
import com.alneno.callbright.dialog.OkDialog;
import com.alneno.callbright.helper.PhoneCallListener;
import com.alneno.callbright.helper.WebServiceCall;
import com.alneno.callbright.helper.XmlHelpers;
import com.alneno.callbright.model.IdNameItem;
import com.alneno.callbright.model.RecentActivityItem;
import com.alneno.callbright.model.RescueItem;
import com.alneno.callbright.view.MyMediaController;
import com.alneno.callbright.view.MyOnItemSelectedListener;
import com.alneno.callbright.view.SpinnerHelper;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Builds on the shared call-detail screen, using its fields such as mView, mPrefs, mHasCTC,
 * mCallDetails and the media controls, and overrides its refresh, activity-result and
 * call-completion hooks for rescues.
 */
public class RescueDetailFragment extends CallDetailFragment {

	/**
	 * Request codes for the dialogs this fragment opens with itself as target fragment.
	 * onActivityResult switches on them, and any code it does not list falls through to the base
	 * class.
	 */
	private static final int REQUEST_CODE_ASSIGN_RESCUE = 4;
	private static final int REQUEST_CODE_ADD_NOTES = 5;
	private static final int REQUEST_CODE_READY_FOR_CLOSE_RESCUE = 6;
	private static final int REQUEST_CODE_CONFIRM_CLOSE = 7;
	private static final int REQUEST_CODE_CLOSE_RESCUE = 8;
	private static final int REQUEST_CODE_CUSTOM_CALL_RESULT = 9;
	private static final int REQUEST_CODE_CLICK_TO_CALL_RESULT = 10;

	private Spinner mSpinnerAction;
	private TextView mTextViewType;
	private TextView mTextViewDate;
	private TextView mTextViewReason;
	private TextView mTextViewDetail;
	private TextView mTextViewAccount;
	private TextView mTextViewAssigned;
	private TextView mTextViewCampaign;
	private EditText mEditTextRep;
	private TextView mTextViewRep;
	private EditText mEditTextCustomer;
	private TextView mTextViewCustomer;
	private TextView mTextViewNumber;
	private TextView mTextViewDnc;
	private TextView mTextViewAction;
	private LinearLayout mFollowUpLayout;
	private TextView mTextViewNoFollowUp;
	private View mFollowUpLoadingLayout;
	private ImageButton mButtonCall;
	private ImageButton mButtonAssign;
	private ImageButton mButtonNotes;
	private ImageButton mButtonClose;
	/**
	 * Latest rescue parsed from the server. It stays null until the first load succeeds, which is
	 * why setMenuVisibility checks it before refreshing.
	 */
	private RescueItem mRescue;
	/**
	 * Listener of the next-action spinner. It keeps the previous position so resetActionSpinner
	 * can undo a choice that a dialog cancelled or the server rejected.
	 */
	private MyOnItemSelectedListener mActionListener;
	/**
	 * Snapshot compared against mRescue. It starts as an empty RescueItem, becomes a copy at the
	 * end of each follow-up redraw, and is patched after successful saves so unchanged data is
	 * neither redrawn nor resent.
	 */
	private RescueItem mInitRescue;
	/**
	 * Follow-up result types loaded once from the server. While this is null, refreshViews fetches
	 * the list again before building the follow-up rows.
	 */
	private ArrayList<IdNameItem> mResultsList;
	/**
	 * The call-result spinner the user last changed, with its listener. They are kept so that a
	 * cancelled custom-result dialog can put that spinner back to its earlier choice.
	 */
	private MyOnItemSelectedListener mListenerCurrent;
	private SpinnerHelper mSpinnerCurrentCallResult;
	/**
	 * Role read from preferences in onCreate, with 0 when unset. It decides button visibility, the
	 * action list and who may set call results.
	 */
	private int mRole;

	/**
	 * The id is stored under call_id, which onCreateView reads for the first load.
	 */
	public static RescueDetailFragment newInstance(String rescueId) {
		RescueDetailFragment f = new RescueDetailFragment();

		Bundle args = new Bundle();
		args.putString("call_id", rescueId);
		f.setArguments(args);

		return f;
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);

		// Refreshes only when the page becomes visible and a rescue has already loaded, because
		// refreshDetails reads mRescue.mId.
		if (isVisible() && menuVisible && mRescue != null) {
			mStopMedia = false;
			refreshDetails();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// For an open rescue the confirmed call goes through the rescue-specific click-to-call;
		// for a closed one the base class places the ordinary call.
		case REQUEST_CODE_PLACE_CLICK_TO_CALL:
			if (resultCode == Activity.RESULT_OK) {
				if (!mRescue.mIsClosed) {
					makeRescueClickToCall(false);
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
			break;
		// Same routing as above, but an accepted DNC message makes the rescue call with
		// overrideDnc set to true.
		case REQUEST_CODE_ACCEPT_DNC_MESSAGE:
			if (resultCode == Activity.RESULT_OK) {
				if (!mRescue.mIsClosed) {
					makeRescueClickToCall(true);
				} else {
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
			break;
		case REQUEST_CODE_ASSIGN_RESCUE:
			if (resultCode == Activity.RESULT_OK) {
				// The toast uses the application context because the activity is finished on the
				// next line.
				Toast.makeText(mActivity.getApplicationContext(),
						R.string.rescue_assigned, Toast.LENGTH_SHORT).show();
				mActivity.finish();
			}
			break;
		case REQUEST_CODE_ADD_NOTES:
			if (resultCode == Activity.RESULT_OK) {
				String notes = data.getStringExtra("notes");
				addNote(notes);
			}
			break;
		case REQUEST_CODE_READY_FOR_CLOSE_RESCUE:
			if (resultCode == Activity.RESULT_OK) {
				// The action is set before saving so that saveRescueResult sends it and finds
				// mRescue different from the snapshot. The reason defaults to 0 when the extra is
				// missing.
				mRescue.setAction(getString(R.string.ready_for_close));
				int reason = data.getIntExtra("reason", 0);
				String other = data.getStringExtra("other");
				saveRescueResult(reason, other, true);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				resetActionSpinner();
			}
			break;
		case REQUEST_CODE_CONFIRM_CLOSE:
			if (resultCode == Activity.RESULT_OK) {
				// Confirming a close of a rescue that already has a follow-up result sends reason
				// 0 and no other text.
				closeRescue(0, "",
						data.getBooleanExtra("opp", false));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// The spinner is reset only when the dialog was opened from it; a close started
				// from the button leaves the spinner alone.
				if (data.getBooleanExtra("fromSpinner", false)) {
					resetActionSpinner();
				}
			}
			break;
		case REQUEST_CODE_CLOSE_RESCUE:
			if (resultCode == Activity.RESULT_OK) {
				// The reason defaults to -1 here, unlike the 0 used by the ready-for-close path.
				int reason = data.getIntExtra("reason", -1);
				String other = data.getStringExtra("other");
				closeRescue(reason, other, data.getBooleanExtra("opp", false));
			} else if (resultCode == Activity.RESULT_CANCELED) {
				if (data.getBooleanExtra("fromSpinner", false)) {
					resetActionSpinner();
				}
			}
			break;
		case REQUEST_CODE_CUSTOM_CALL_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				String callId = data.getStringExtra("callId");
				String result = data.getStringExtra("result");
				setCallResult(callId, result);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// restore the previous selection
				int previous = mListenerCurrent.getPrevious();
				mSpinnerCurrentCallResult.setSelection(previous);
				mListenerCurrent.setCurrent(previous);
			}
			break;
		case REQUEST_CODE_CLICK_TO_CALL_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				// The click-to-call result dialog returns the follow-up id, the chosen result and
				// whether the rescue should also be closed.
				String callId = data.getStringExtra("followUpId");
				String result = data.getStringExtra("result");
				boolean closeRescue = data.getBooleanExtra("close", false);
				setClickToCallResult(callId, result, closeRescue);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// When the result dialog is cancelled, the screen is still reloaded so the newly
				// placed call appears in the activity list.
				refreshDetails();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read before onCreateView, which needs the role in setUpActionButtons.
		mRole = mPrefs.getInt("role", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_rescue_details, container,
				false);

		mLoadingLayout = mView.findViewById(R.id.loading_layout);

		mTextViewType = (TextView) mView.findViewById(R.id.type);
		mTextViewDate = (TextView) mView.findViewById(R.id.date);
		// The long-click that shows the rescue id is installed only when R.string.qa is contained
		// in the flavor name.
		if (BuildConfig.FLAVOR.contains(getString(R.string.qa))) {
			mTextViewDate
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							// Returns false when nothing has loaded yet, so the long-click is not
							// consumed.
							if (mRescue != null) {
								Crouton.makeText(mActivity,
										String.valueOf(mRescue.mId), Style.INFO)
										.show();
								return true;
							}
							return false;
						}
					});
		}
		mTextViewReason = (TextView) mView.findViewById(R.id.reason);
		mTextViewDetail = (TextView) mView.findViewById(R.id.detail);
		mTextViewAssigned = (TextView) mView.findViewById(R.id.assigned);
		mTextViewAccount = (TextView) mView.findViewById(R.id.account);
		mTextViewCampaign = (TextView) mView.findViewById(R.id.campaign);
		mEditTextRep = (EditText) mView.findViewById(R.id.edit_rep);
		mTextViewRep = (TextView) mView.findViewById(R.id.rep);
		mEditTextCustomer = (EditText) mView.findViewById(R.id.edit_cust);
		mTextViewCustomer = (TextView) mView.findViewById(R.id.caller);

		// Shared by both name fields: losing focus hides the keyboard and saves the rep and
		// customer names.
		OnFocusChangeListener focusListener = new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					InputMethodManager imm = (InputMethodManager) mActivity
							.getSystemService(
									Context.INPUT_METHOD_SERVICE);
					// The rep field's window token is used for both fields; they sit in the same
					// window.
					imm.hideSoftInputFromWindow(mEditTextRep.getWindowToken(),
							0);
					saveRescue();
				}
			}
		};

		// Done or an unspecified action clears focus, which triggers the focus listener and
		// therefore the save. Returning false lets the default editor handling continue.
		OnEditorActionListener editorListener = new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					v.clearFocus();
				}
				return false;
			}
		};

		mEditTextRep.setOnFocusChangeListener(focusListener);
		mEditTextRep.setOnEditorActionListener(editorListener);
		mEditTextCustomer.setOnFocusChangeListener(focusListener);
		mEditTextCustomer.setOnEditorActionListener(editorListener);

		mTextViewNumber = (TextView) mView.findViewById(R.id.number);
		mTextViewDnc = (TextView) mView.findViewById(R.id.dnc);
		mTextViewAction = (TextView) mView.findViewById(R.id.action);
		mSpinnerAction = (Spinner) mView.findViewById(R.id.spinner_action);

		mFollowUpLoadingLayout = mView
				.findViewById(R.id.recent_activity_loading_layout);
		mFollowUpLayout = (LinearLayout) mView
				.findViewById(R.id.recent_activity_layout);
		mTextViewNoFollowUp = (TextView) mView
				.findViewById(R.id.TextViewNoFollowUp);

		mMediaController = (MyMediaController) mView
				.findViewById(R.id.media_controller);
		mMediaController.setAnchorView((ViewGroup) mView
				.findViewById(R.id.relativeLayout1));
		mMediaController.setOnPlayingListener(this);
		mMediaController.setMediaPlayer(this);
		mMediaController.setEnabled(true);
		mButtonPlay = (ImageButton) mView.findViewById(R.id.button_play);

		mPullToRefreshLayout = (PullToRefreshLayout) mView
				.findViewById(R.id.ptr_layout);
		ActionBarPullToRefresh.from(mActivity).allChildrenArePullable()
				.listener(this).setup(mPullToRefreshLayout);
		mScrollView = (StickyScrollView) mView.findViewById(R.id.scrollview);

		// Making the scroll view focusable before its children gives focus somewhere to go when a
		// field clears it, so the field really loses focus and saves.
		mScrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		mScrollView.setFocusable(true);
		mScrollView.setFocusableInTouchMode(true);
		// Any touch on the scroll area clears focus from the name fields, which saves them.
		// Returning false lets scrolling and clicks proceed normally.
		mScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mEditTextRep.hasFocus()) {
					mEditTextRep.clearFocus();
				}
				if (mEditTextCustomer.hasFocus()) {
					mEditTextCustomer.clearFocus();
				}
				return false;
			}
		});

		setUpActionButtons();

		// The first load runs with the id from the arguments. refreshViews reads mInitRescue, so
		// it must exist by the time the response is handled.
		loadNewCall(getArguments().getString("call_id"));

		mInitRescue = new RescueItem();

		return mView;
	}

	private void setUpActionButtons() {
		// Shows the button's content description as a toast placed at the button's top-left corner
		// on screen.
		OnLongClickListener longClickListener = new OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				Toast t = Toast.makeText(mActivity,
						view.getContentDescription(), Toast.LENGTH_SHORT);
				t.setGravity(Gravity.TOP | Gravity.LEFT, location[0],
						location[1]);
				t.show();
				return true;
			}
		};

		mButtonCall = (ImageButton) mView.findViewById(R.id.call);
		mButtonCall.setOnLongClickListener(longClickListener);
		mButtonCall.setOnClickListener(new View.OnClickListener() {

			// Each button keeps its own last-click time. A click at 5000 ms followed by one at
			// 5600 ms differs by 600, which is under 1000, so the second is ignored.
			private long mLastClickTime = 0;

			@Override
			public void onClick(View v) {
				// prevent fast multiple clicks
				long time = SystemClock.elapsedRealtime();
				if (time - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = time;

				// A closed rescue uses the base class's plain click-to-call; an open one uses the
				// rescue call that records a follow-up.
				if (mRescue.mIsClosed) {
					makeClickToCall(false);
				} else {
					makeRescueClickToCall(false);
				}
			}
		});

		mButtonAssign = (ImageButton) mView.findViewById(R.id.assign);
		mButtonAssign.setOnLongClickListener(longClickListener);
		mButtonAssign.setOnClickListener(new View.OnClickListener() {

			private long mLastClickTime = 0;

			@Override
			public void onClick(View v) {
				// prevent fast multiple clicks
				long time = SystemClock.elapsedRealtime();
				if (time - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = time;

				showAssignDialog();
			}
		});

		mButtonNotes = (ImageButton) mView.findViewById(R.id.notes);
		mButtonNotes.setOnLongClickListener(longClickListener);
		mButtonNotes.setOnClickListener(new View.OnClickListener() {

			private long mLastClickTime = 0;

			@Override
			public void onClick(View v) {
				// prevent fast multiple clicks
				long time = SystemClock.elapsedRealtime();
				if (time - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = time;

				showNotesDialog();
			}
		});

		mButtonClose = (ImageButton) mView.findViewById(R.id.close);
		mButtonClose.setOnLongClickListener(longClickListener);
		mButtonClose.setOnClickListener(new View.OnClickListener() {

			private long mLastClickTime = 0;

			@Override
			public void onClick(View v) {
				// prevent fast multiple clicks
				long time = SystemClock.elapsedRealtime();
				if (time - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = time;

				checkCloseStatus(false);
			}
		});

		// Callers never see assign or close. For managers, loadNewCall hides both again once the
		// rescue is found closed.
		if (mRole == BaseApplication.RescueRole.CALLER) {
			mButtonAssign.setVisibility(View.GONE);
			mButtonClose.setVisibility(View.GONE);
		} else {
			mButtonAssign.setVisibility(View.VISIBLE);
			mButtonClose.setVisibility(View.VISIBLE);
		}

		// The call button is shown only when click-to-call is available; refreshViews applies the
		// same check again with the phone number.
		if (!mHasCTC) {
			mButtonCall.setVisibility(View.GONE);
		} else {
			mButtonCall.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		refreshDetails();
	}

	/**
	 * Clearing mInitialLoad means a failed refresh no longer tells the activity to drop this
	 * fragment. This needs mRescue to be loaded.
	 */
	@Override
	protected void refreshDetails() {
		mPullToRefreshLayout.setRefreshing(true);
		mInitialLoad = false;
		loadNewCall(mRescue.mId);
	}

	private void loadNewCall(String rescueId) {
		WebServiceCall w = new WebServiceCall() {

			@Override
			protected void onPostExecute(SoapObject result) {
				mPullToRefreshLayout.setRefreshComplete();

				// A failed or unparsable response removes the fragment only on the first load;
				// later refresh failures just stop the spinner and keep the old data.
				if (result == null) {
					if (mInitialLoad) {
						((SuicidalFragmentListener) mActivity)
								.onFragmentSuicide();
					}
					return;
				}

				try {
					// The parsed rescue is also stored as mCallDetails, which the base class uses,
					// for example for the caller id of click-to-call.
					mCallDetails = mRescue = XmlHelpers.parseGetRescueDetail(result);
				} catch (Exception e) {
					Log.e(getClass().getSimpleName(), e.getMessage(), e);
					Toast.makeText(mActivity, R.string.error_load_rescue,
							Toast.LENGTH_SHORT).show();
					if (mInitialLoad) {
						((SuicidalFragmentListener) mActivity)
								.onFragmentSuicide();
					}
					return;
				}

				// Managers get assign and close only while the rescue is open.
				if (mRole == BaseApplication.RescueRole.MANAGER) {
					mButtonAssign
							.setVisibility(mRescue.mIsClosed ? View.GONE
									: View.VISIBLE);
					mButtonClose.setVisibility(mRescue.mIsClosed ? View.GONE
							: View.VISIBLE);
				}

				// An open rescue shows editable name fields and a closed one shows read-only text;
				// refreshViews fills whichever pair is visible.
				mEditTextRep
						.setVisibility(mRescue.mIsClosed ? View.GONE
								: View.VISIBLE);
				mTextViewRep.setVisibility(mRescue.mIsClosed ? View.VISIBLE
						: View.GONE);
				mEditTextCustomer
						.setVisibility(mRescue.mIsClosed ? View.GONE
								: View.VISIBLE);
				mTextViewCustomer
						.setVisibility(mRescue.mIsClosed ? View.VISIBLE
								: View.GONE);

				// Views are filled before the play button is set up from the rescue's audio URL.
				refreshViews();
				setPlayButton(mRescue.mAudioURL, false);
			}
		};

		mWebServiceCalls.add(w);
		w.execute(mActivity, "GetRescueDetail", "rescueId", rescueId);
	}

	private void refreshViews() {
		// Each field is written only when it differs from the snapshot, so a refresh does not
		// disturb unchanged text.
		if (!mRescue.mType.equals(mInitRescue.mType)) {
			mTextViewType.setText(mRescue.mType);
		}
		if (!mRescue.getFormattedDate().equals(mInitRescue.getFormattedDate())) {
			mTextViewDate.setText(mRescue.getFormattedDate());
		}
		if (!mRescue.mReason.equals(mInitRescue.mReason)) {
			mTextViewReason.setText(mRescue.mReason);
		}

		// An empty detail is hidden every time, and a non-empty one is shown only when it changed.
		if (TextUtils.isEmpty(mRescue.mDetail)) {
			mTextViewDetail.setVisibility(View.GONE);
		} else if (!mRescue.mDetail.equals(mInitRescue.mDetail)) {
			mTextViewDetail.setVisibility(View.VISIBLE);
			mTextViewDetail.setText(mRescue.mDetail);
		}

		// The assigned name is always rewritten. An empty name shows the unassigned label in dark
		// red.
		String assigned = mRescue.mAssigned;
		if (!TextUtils.isEmpty(assigned)) {
			mTextViewAssigned.setText(assigned);
			mTextViewAssigned.setTextColor(getResources().getColor(
					android.R.color.primary_text_light));
		} else {
			mTextViewAssigned.setText(R.string.unassigned);
			mTextViewAssigned.setTextColor(getResources().getColor(
					android.R.color.holo_red_dark));
		}

		if (!mRescue.mCampaignName.equals(mInitRescue.mCampaignName)) {
			mTextViewCampaign.setText(mRescue.mCampaignName);
		}
		if (!mRescue.mAccountName.equals(mInitRescue.mAccountName)) {
			mTextViewAccount.setText(mRescue.mAccountName);
		}

		String rep = mRescue.getRep();
		// Rep and customer are also rewritten when the closed state flips, because the value then
		// belongs in the other view of the pair.
		if (!rep.equals(mInitRescue.getRep())
				|| mRescue.mIsClosed != mInitRescue.mIsClosed) {
			if (!mRescue.mIsClosed) {
				mEditTextRep.setText(rep);
			} else {
				mTextViewRep.setText(rep);
			}
		}
		String cust = mRescue.getCustomer();
		if (!cust.equals(mInitRescue.getCustomer())
				|| mRescue.mIsClosed != mInitRescue.mIsClosed) {
			if (!mRescue.mIsClosed) {
				mEditTextCustomer.setText(cust);
			} else {
				mTextViewCustomer.setText(cust);
			}
		}
		String phone = mRescue.mCallerId;
		if (!phone.equals(mInitRescue.mCallerId)) {
			// Only a 10-digit caller id is formatted. Any other length is shown as-is and disables
			// calling.
			if (phone.length() != 10) {
				mRescue.mCallDisabled = true;
			} else {
				phone = BaseApplication.formatPhoneNumber(phone);
			}
			mTextViewNumber.setText(phone);
		}

		// Checked again: a refresh with an unchanged caller ID skips the check above.
		if (mRescue.mCallDisabled || mRescue.mCallerId.length() != 10 || !mHasCTC) {
			mButtonCall.setVisibility(View.GONE);
		} else {
			mButtonCall.setVisibility(View.VISIBLE);
			// setMovementMethod is called first because it makes the TextView hold its text as a
			// Spannable; the cast on the next line relies on that.
			mTextViewNumber.setMovementMethod(LinkMovementMethod.getInstance());
			final Spannable span = (Spannable) mTextViewNumber.getText();
			span.setSpan(new ClickableSpan() {

				@Override
				public void onClick(View widget) {
					// Collapses the selection to index 0 so the number does not stay highlighted
					// after the tap.
					Selection.setSelection(span, 0);
					showClickToCallDialog(mTextViewNumber.getText().toString());
				}
			}, 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		}

		if (!mRescue.mDnc.equals(mInitRescue.mDnc)) {
			mTextViewDnc.setText(mRescue.mDnc);
		}

		// The action spinner is hidden for a caller with no follow-up result, for an unassigned
		// rescue and for a closed rescue; only the closed case shows a closed label instead.
		if ((mRole == BaseApplication.RescueRole.CALLER && TextUtils.isEmpty(mRescue.mFollowUp))
				|| TextUtils.isEmpty(mRescue.mAssigned) || mRescue.mIsClosed) {
			mSpinnerAction.setVisibility(View.GONE);
			if (mRescue.mIsClosed) {
				mTextViewAction.setText(R.string.closed);
				mTextViewAction.setVisibility(View.VISIBLE);
			}
		} else {
			mTextViewAction.setVisibility(View.GONE);
			mSpinnerAction.setVisibility(View.VISIBLE);

			SpinnerHelper helper = new SpinnerHelper(mSpinnerAction);
			// Managers and other users get different action lists from resources.
			ArrayList<String> actionList = new ArrayList<String>(
					Arrays.asList(getResources().getStringArray(
							mRole == BaseApplication.RescueRole.MANAGER ? R.array.followup_actions_manager
									: R.array.followup_actions_user)));

			ArrayAdapter<String> actionAdapter = new ArrayAdapter<String>(
					mActivity, R.layout.simple_spinner_item, actionList) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					if (position == getCount()) {
						((TextView) v.findViewById(android.R.id.text1))
								.setText("");
						((TextView) v.findViewById(android.R.id.text1))
								.setHint(getItem(getCount()));
					}

					return v;
				}

				@Override
				public int getCount() {
					return super.getCount() - 1; // you dont display last item.
				}
			};
			actionAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The placeholder is appended last, so the getCount override, which drops the final
			// entry, keeps it out of the visible list.
			actionAdapter.add("Select one...");
			// getPosition returns -1 when the current action is not in the list.
			int position = actionAdapter.getPosition(mRescue.getAction());

			NothingSelectedSpinnerAdapter actionSpinnerAdapter = new NothingSelectedSpinnerAdapter(
					actionAdapter, R.layout.simple_spinner_item,
					R.string.select_next_action, mActivity);

			helper.setAdapter(actionSpinnerAdapter);
			// Positions are shifted by one for the wrapping adapter. A current action at index 2
			// selects position 3, and a missing action (-1) selects 0.
			int selection = position + 1;
			helper.setSelection(selection);

			mActionListener = new MyOnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Previous and current are recorded before acting, so resetActionSpinner can
					// return to the earlier position.
					setPrevious(getCurrent());
					setCurrent(position);

					Object selected = parent.getItemAtPosition(position);
					// A null item at the chosen position triggers nothing.
					if (selected == null) {
						return;
					}
					String actionString = selected.toString();
					// Closed and ready for close need extra checks and possibly a dialog. Any
					// other action is stored and saved at once without a follow-up reason.
					if (actionString.equals(getString(R.string.closed))) {
						checkCloseStatus(true);
					} else if (actionString.equals(getString(R.string.ready_for_close))) {
						checkReadyForCloseStatus();
					} else {
						mRescue.setAction(actionString);
						saveRescueResult(-1, "", false);
					}
				}
			};
			// Seeds the listener with the starting position so the first real change records a
			// correct previous value.
			mActionListener.setCurrent(selection);
			helper.setOnItemSelectedListener(mActionListener);
		}

		mLoadingLayout.setVisibility(View.GONE);
		mScrollView.setVisibility(View.VISIBLE);

		// Result types are requested once with the RequiresFurtherAction result. The follow-up
		// rows are built only after they arrive, because each result spinner lists them.
		if (mResultsList == null) {
			WebServiceCall w = new WebServiceCall() {

				@Override
				public void onPostExecute(SoapObject result) {
					// On failure mResultsList stays null, so the next refresh asks again.
					if (result == null) {
						mPullToRefreshLayout.setRefreshComplete();
						mFollowUpLoadingLayout.setVisibility(View.GONE);
						return;
					}
					mResultsList = new ArrayList<IdNameItem>();
					SoapObject typesObject = (SoapObject) result
							.getProperty("FollowUpResultTypeCollection");
					for (int i = 0; i < typesObject.getPropertyCount(); i++) {
						SoapObject resultObject = (SoapObject) typesObject
								.getProperty(i);
						// A non-numeric Id makes Integer.parseInt throw.
						int id = Integer.parseInt(Web.getXml(resultObject,
								"Id"));
						String name = Web.getXml(resultObject, "Name");

						mResultsList.add(new IdNameItem(id, name));
					}
					setUpFollowUpViews();
				}
			};
			mWebServiceCalls.add(w);
			w.execute(mActivity, "GetFollowUpResultTypeList", "rescueId",
					mRescue.mId, "rescueResult", "RequiresFurtherAction");
		} else {
			setUpFollowUpViews();
		}
	}

	private void setUpFollowUpViews() {
		// Each recent activity becomes a note row or a call row in mFollowUpLayout.
		List<RecentActivityItem> activities = mRescue.mRecentActivity;

		if (activities.size() == 0) {
			mTextViewNoFollowUp.setVisibility(View.VISIBLE);
		} else {
			mTextViewNoFollowUp.setVisibility(View.GONE);
		}

		// The list is rebuilt only when it differs from the snapshot; otherwise the existing rows
		// and their spinners are kept.
		if (!activities.equals(mInitRescue.mRecentActivity)) {
			mFollowUpLayout.removeAllViews();
			LayoutInflater li = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			for (int i = 0; i < activities.size(); i++) {
				final RecentActivityItem item = activities.get(i);
				if (item.mType.equals("Note")) {
					// With attachToRoot set to true, inflate returns the parent layout itself, so
					// the newly added row is its last child.
					mFollowUpLayout = (LinearLayout) li.inflate(
							R.layout.row_recent_note, mFollowUpLayout, true);
					RelativeLayout rl = (RelativeLayout) mFollowUpLayout
							.getChildAt(mFollowUpLayout.getChildCount() - 1);

					((TextView) rl.findViewById(R.id.date)).setText(item
							.getFormattedDate());
					((TextView) rl
							.findViewById(R.id.TextViewNotesDescription))
							.setText(item.mDescription);
					((TextView) rl.findViewById(R.id.TextViewNotes))
							.setText(item.mNotes);
				} else { // item is call activity
					mFollowUpLayout = (LinearLayout) li.inflate(
							R.layout.row_recent_call_rescue, mFollowUpLayout,
							true);
					ViewGroup rl = (ViewGroup) mFollowUpLayout.getChildAt(mFollowUpLayout
							.getChildCount() - 1);
					
					// QA flavors show a call row's activity id on long-press, as the date field
					// does for the rescue id.
					if (BuildConfig.FLAVOR.contains(getString(R.string.qa))) {
						rl.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								Crouton.makeText(mActivity,
										item.mId, Style.INFO)
										.show();
								return true;
							}
						});
					}

					addPlayButton(
							(ImageButton) rl.findViewById(R.id.button_play),
							(ProgressBar) rl.findViewById(R.id.progress_audio),
							item.mAudioURL, false);

					TextView selectedCall = (TextView) rl
							.findViewById(R.id.selected_call);
					// Marks the row for the call this rescue was created from.
					if (mRescue.mCallId.equals(item.mCallId)) {
						selectedCall.setVisibility(View.VISIBLE);
					} else {
						selectedCall.setVisibility(View.GONE);
					}

					((TextView) rl.findViewById(R.id.date)).setText(item
							.getFormattedDate());
					((TextView) rl
							.findViewById(R.id.TextViewCallDescription))
							.setText(item.mDescription);
					((TextView) rl.findViewById(R.id.TextViewDuration))
							.setText(String.format("%.2f", item.mDuration)
									+ " " + getString(R.string.mins));
					((TextView) rl.findViewById(R.id.TextViewStatus))
							.setText(item.mStatus);

					final Spinner spinner = (Spinner) rl
							.findViewById(R.id.SpinnerResult);

					// Defaults to an empty string when no user id is stored.
					final String userId = mPrefs.getString("user_id", "");

					// only the user who made the click to call, or a manager,
					// can add a result; not for activity outside this rescue
					// or when the rescue is closed
					if ((item.mUserId.equals(userId) || mRole == BaseApplication.RescueRole.MANAGER)
							&& item.mRescueId.equals(mRescue.mId)
							&& !mRescue.mIsClosed
							&& !TextUtils.isEmpty(item.mId)) {
						final SpinnerHelper helper = new SpinnerHelper(spinner);
						List<String> resultsString = new ArrayList<String>();
						for (IdNameItem resultType : mResultsList) {
							resultsString.add(resultType.mName);
						}
						ArrayAdapter<String> resultsAdapter = new ArrayAdapter<String>(
								mActivity, android.R.layout.simple_spinner_item,
								resultsString);
						resultsAdapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

						// getPosition gives -1 for a result text that is not one of the known
						// types.
						String result = item.mResult;
						int position = resultsAdapter.getPosition(result);
						int selectedPosition = position;

						if ((position == -1) && !TextUtils.isEmpty(result)) {
							// custom result text doesnt exist in array
							String otherString = getString(R.string.other);
							// Example: with types Sale, Other and No Answer and a stored result of
							// Left voicemail, Other at index 1 is replaced by Left voicemail and
							// index 1 is preselected.
							int otherPosition = resultsAdapter
									.getPosition(otherString);
							resultsAdapter.remove(otherString);
							resultsAdapter
									.insert(result, otherPosition);
							resultsAdapter.notifyDataSetChanged();
							selectedPosition = otherPosition;
						}

						NothingSelectedSpinnerAdapter spinnerAdapter = new NothingSelectedSpinnerAdapter(
								resultsAdapter, android.R.layout.simple_spinner_item,
								R.string.select_call_result, mActivity);

						helper.setAdapter(spinnerAdapter);
						// The +1 matches the one-row shift of the wrapping adapter, so -1 (no
						// result) selects 0.
						helper.setSelection(selectedPosition + 1);

						MyOnItemSelectedListener listener = new MyOnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								// Remembered here so a cancelled custom-result dialog can restore
								// this particular spinner.
								mListenerCurrent = this;
								mSpinnerCurrentCallResult = helper;

								setPrevious(getCurrent());
								setCurrent(position);

								String currentItem = parent.getItemAtPosition(
										position).toString();
								// Picking an entry that starts with the Other text opens a dialog
								// for free text; any other entry is saved right away.
								if (currentItem
										.startsWith(getString(R.string.other))) {
									DialogFragment customResultDialog = new CustomCallResultDialog();
									Bundle args = new Bundle();
									args.putString("callId", item.mId);
									customResultDialog.setArguments(args);
									customResultDialog
											.setTargetFragment(RescueDetailFragment.this,
													REQUEST_CODE_CUSTOM_CALL_RESULT);
									customResultDialog.show(getFragmentManager(),
											"custom_result");
								} else {
									setCallResult(item.mId, currentItem);
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}
						};
						// Seeds the listener with the shifted starting position so the previous
						// value is correct after the first change.
						listener.setCurrent(selectedPosition + 1);
						helper.setOnItemSelectedListener(listener);
					} else {
						// Rows the user may not edit show the result as plain text, and hide both
						// the text and its label when there is no result.
						spinner.setVisibility(View.GONE);

						TextView resultText = (TextView) rl
								.findViewById(R.id.TextViewResult);
						if (TextUtils.isEmpty(item.mResult)) {
							((TextView) rl.findViewById(R.id.TextViewResultLabel))
									.setVisibility(View.GONE);
							resultText.setVisibility(View.GONE);
						} else {
							resultText.setVisibility(View.VISIBLE);
							resultText.setText(item.mResult);
						}
					}
				}

				// Separators go only between rows: three activities get two separators.
				if (i != activities.size() - 1) {
					li.inflate(R.layout.list_separator, mFollowUpLayout, true);
				}
			}
		}
		mFollowUpLoadingLayout.setVisibility(View.GONE);
		mFollowUpLayout.setVisibility(View.VISIBLE);

		mPullToRefreshLayout.setRefreshComplete();

		// The snapshot is taken only after the follow-up rows are built, so the next refresh
		// compares against everything just drawn.
		mInitRescue = new RescueItem(mRescue);
	}

	/**
	 * Asks the server to place a call for this rescue. overrideDnc is true only after the user
	 * accepted a DNC warning.
	 */
	private void makeRescueClickToCall(final boolean overrideDnc) {
		WebServiceCall w = new WebServiceCall() {

			@Override
			protected void onPostExecute(SoapObject result) {
				if (result == null) {
					return;
				}

				String dncMessage = Web.getXml(result, "DncMessage");
				boolean canBeOverridden = Boolean.parseBoolean(Web.getXml(
						result, "CanBeOverridden"));

				// A DNC message stops the call and shows the warning, which says whether it can be
				// overridden.
				if (!TextUtils.isEmpty(dncMessage)) {
					showDncMessage(dncMessage, canBeOverridden);
				} else {
					String followUpId = Web.getXml(result, "FollowUpId");
					if (!TextUtils.isEmpty(followUpId)) {
						String to = BaseApplication
								.formatPhoneNumber(mCallDetails.mCallerId);
						String message = getString(R.string.placing_call) + " "
								+ to;
						Crouton.makeText(mActivity, message, Style.INFO)
								.show();
					}

					// if the click to call rings this phone, listen for the
					// call state
					String myPhone = mTelephonyManager.getLine1Number();
					// Separators are stripped so a stored number with dashes or spaces can match
					// the device's line number.
					String ctcNumber = PhoneNumberUtils.stripSeparators(mPrefs
							.getString("ctc_number", ""));

					// If the call rings this device, the call state is watched and the result is
					// asked for when it ends. A null line number always takes the delayed path.
					if (myPhone != null && ctcNumber.equals(myPhone)) {
						mTelephonyListener = new PhoneCallListener(
								RescueDetailFragment.this, mTelephonyManager,
								followUpId);
						mTelephonyManager.listen(mTelephonyListener,
								PhoneStateListener.LISTEN_CALL_STATE);
					} else {
						// otherwise ask for the call result after a short delay
						new Thread() {
							@Override
							public void run() {
								try {
									synchronized (this) {
										wait(3000);
										processCallResult(followUpId);
									}
								} catch (InterruptedException ex) {
								}
							}
						}.start();
					}
				}
			}
		};

		mWebServiceCalls.add(w);
		w.execute(mActivity, "MakeClickToCallForRescue", "rescueId",
				mRescue.mId, "overrideDnc", overrideDnc);
	}

	@Override
	public void onCallCompleted(String followUpId) {
		// An empty follow-up id means a plain call that the base class handles; otherwise the
		// rescue result dialog is shown.
		if (TextUtils.isEmpty(followUpId)) {
			super.onCallCompleted(followUpId);
		} else {
			processCallResult(followUpId);
		}
	}

	/**
	 * Opens the click-to-call result dialog with the follow-up id and the cached result types; its
	 * answer returns under REQUEST_CODE_CLICK_TO_CALL_RESULT.
	 */
	private void processCallResult(String followUpId) {
		DialogFragment resultDialog = new ClickToCallResultDialog();
		Bundle args = new Bundle();
		args.putString("followUpId", followUpId);
		args.putParcelableArrayList("results", mResultsList);
		resultDialog.setArguments(args);
		resultDialog.setTargetFragment(RescueDetailFragment.this,
				REQUEST_CODE_CLICK_TO_CALL_RESULT);
		FragmentTransaction ft = getFragmentManager()
				.beginTransaction();
		ft.add(resultDialog, "ctc_result");
		// commitAllowingStateLoss lets the dialog be added even after the activity has saved its
		// state, at the cost of losing it if that state is restored.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Loads the agents that can take this rescue, then opens the assign dialog, or an information
	 * dialog when there are none.
	 */
	private void showAssignDialog() {
		WebServiceCall w = new WebServiceCall() {

			@Override
			protected void onPostExecute(SoapObject result) {
				if (result == null) {
					return;
				}

				ArrayList<IdNameItem> agentList = new ArrayList<IdNameItem>();
				SoapObject agents = (SoapObject) result
						.getProperty("AgentCollection");
				// An empty agent collection shows the no-agents dialog instead of an empty picker.
				if (agents.getPropertyCount() > 0) {
					for (int i = 0; i < agents.getPropertyCount(); i++) {
						SoapObject agent = (SoapObject) agents.getProperty(i);
						String first = Web.getXml(agent, "FirstName");
						String last = Web.getXml(agent, "LastName");
						int id = Integer.parseInt(Web.getXml(agent, "UserId"));
						// The display name is the first and last name joined by a space.
						agentList.add(new IdNameItem(id, first + " " + last));
					}

					DialogFragment assignDialog = new AssignRescueDialog();
					Bundle args = new Bundle();
					args.putString("rescueId", mRescue.mId);
					args.putBoolean("opp", mRescue.mIsTrainingOpp);
					args.putParcelableArrayList("agents", agentList);
					assignDialog.setArguments(args);
					assignDialog.setTargetFragment(RescueDetailFragment.this,
							REQUEST_CODE_ASSIGN_RESCUE);
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					ft.add(assignDialog, "assign");
					ft.commitAllowingStateLoss();
				} else {
					// no agents
					DialogFragment dialog = new OkDialog();
					Bundle args = new Bundle();
					args.putString("title", getString(R.string.no_agents));
					args.putString("message",
							getString(R.string.no_agents_message));
					dialog.setArguments(args);
					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					ft.add(dialog, "no_agents");
					ft.commitAllowingStateLoss();
				}
			}
		};
		mWebServiceCalls.add(w);
		w.execute(mActivity, "GetAgentList", "rescueId", mRescue.mId);
	}

	private void showNotesDialog() {
		DialogFragment dialog = new AddNotesDialog();
		dialog.setTargetFragment(RescueDetailFragment.this,
				REQUEST_CODE_ADD_NOTES);
		dialog.show(getFragmentManager(), "add_notes");
	}

	/**
	 * Without a follow-up result the user must pick a reason in the close dialog, opened in
	 * ready-for-close mode. With one, the action is saved at once and the activity finishes.
	 */
	private void checkReadyForCloseStatus() {
		if (TextUtils.isEmpty(mRescue.mFollowUp)) {
			showCloseDialog(false, true);
		} else {
			mRescue.setAction(getString(R.string.ready_for_close));
			saveRescueResult(-1, "", true);
		}
	}
	
	/**
	 * Without a follow-up result the close dialog asks for a reason. With one, the confirm dialog
	 * shows the existing result. fromSpinner is passed along so a cancel knows whether to reset
	 * the spinner.
	 */
	private void checkCloseStatus(boolean fromSpinner) {
		if (TextUtils.isEmpty(mRescue.mFollowUp)) {
			showCloseDialog(true, fromSpinner);
		} else {
			// already has a follow-up result, ask the user to confirm
			DialogFragment closeDialog = new ConfirmCloseDialog();
			Bundle args = new Bundle();
			args.putBoolean("fromSpinner", fromSpinner);
			args.putBoolean("opp", mRescue.mIsTrainingOpp);
			args.putString("result", mRescue.mFollowUp);
			closeDialog.setArguments(args);
			closeDialog.setTargetFragment(RescueDetailFragment.this,
					REQUEST_CODE_CONFIRM_CLOSE);
			closeDialog.show(getFragmentManager(), "confirm_close");
		}
	}

	/**
	 * Fetches the reasons valid for a Closed result and opens the close dialog with them. close
	 * decides whether the answer is handled as a close or as ready for close.
	 */
	private void showCloseDialog(final boolean close, final boolean fromSpinner) {
		// fetch possible close reasons from server
		WebServiceCall w = new WebServiceCall() {

			@Override
			public void onPostExecute(SoapObject result) {
				if (result == null) {
					return;
				}
				ArrayList<IdNameItem> reasonsList = new ArrayList<IdNameItem>();
				SoapObject resultsObject = (SoapObject) result
						.getProperty("FollowUpResultTypeCollection");
				for (int i = 0; i < resultsObject.getPropertyCount(); i++) {
					SoapObject resultObject = (SoapObject) resultsObject
							.getProperty(i);
					int id = Integer.parseInt(Web.getXml(resultObject, "Id"));
					String name = Web.getXml(resultObject, "Name");

					reasonsList.add(new IdNameItem(id, name));
				}

				DialogFragment closeDialog = new CloseRescueDialog();
				Bundle args = new Bundle();
				args.putBoolean("close", close);
				args.putBoolean("fromSpinner", fromSpinner);
				args.putBoolean("opp", mRescue.mIsTrainingOpp);
				args.putParcelableArrayList("reasons", reasonsList);
				closeDialog.setArguments(args);
				closeDialog.setTargetFragment(RescueDetailFragment.this,
						close ? REQUEST_CODE_CLOSE_RESCUE : REQUEST_CODE_READY_FOR_CLOSE_RESCUE);
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				ft.add(closeDialog, "close_rescue");
				ft.commitAllowingStateLoss();
			}
		};
		mWebServiceCalls.add(w);
		w.execute(mActivity, "GetFollowUpResultTypeList", "rescueId",
				mRescue.mId, "rescueResult", "Closed");
	}

	/**
	 * Saves the call result, then updates the rescue. A close request closes a manager's rescue at
	 * once and marks it ready for close for other users; otherwise it is marked as needing further
	 * action.
	 */
	private void setClickToCallResult(String followUpId, String result,
			boolean closeRescue) {
		setCallResult(followUpId, result);
		if (closeRescue) {
			if (mRole == BaseApplication.RescueRole.MANAGER) {
				closeRescue(0, "", false);
			} else {
				mRescue.setAction(getString(R.string.ready_for_close));
				saveRescueResult(-1, "", true);
			}
		} else {
			mRescue.setAction(getString(R.string.requires_further_action));
			saveRescueResult(-1, "", false);
		}
	}

	/**
	 * Maps the result text to a result type id. Example: with (1, Sale) and (2, Other), Sale sends
	 * id 1 and no other text, while Left voicemail sends id 2 with Left voicemail as the other
	 * text.
	 */
	private void setCallResult(final String followUpId, final String result) {
		final String otherString = getString(R.string.other);
		int idPassed = -1;
		int idOther = -1;
		for (IdNameItem item : mResultsList) {
			if (item.mName.equals(result)) {
				idPassed = item.mId;
				break;
			}
			if (item.mName.equals(otherString)) {
				idOther = item.mId;
			}
		}
		WebServiceCall w = new WebServiceCall() {

			@Override
			protected void onPostExecute(SoapObject result) {
				if (result == null) {
					return;
				}

				// A refresh shows the saved result and rebuilds the rows if they changed.
				refreshDetails();

				Crouton.makeText(mActivity,
						R.string.call_result_set, Style.CONFIRM).show();
			}
		};
		mWebServiceCalls.add(w);
		w.execute(mActivity, "SaveFollowUpActivity", "followUpActivityId",
				followUpId, "followUpResultId", idPassed != -1 ? idPassed
						: idOther, "otherText",
				idPassed != -1 ? "" : result);
	}

	/**
	 * Adds the note text from the notes dialog to the rescue, then refreshes to show it.
	 */
	private void addNote(String notes) {
		WebServiceCall w = new WebServiceCall() {

			@Override
			protected void onPostExecute(SoapObject result) {
				if (result == null) {
					return;
				}
				refreshDetails();
				Crouton.makeText(mActivity,
						R.string.notes_added, Style.CONFIRM).show();
			}
		};
		mWebServiceCalls.add(w);
		w.execute(mActivity, "AddRescueNote", "rescueId", mRescue.mId, "note",
				notes);
	}

	/**
	 * Closes the rescue on the server and finishes the activity on success, with the toast on the
	 * application context so it outlives the activity.
	 */
	private void closeRescue(int reason,
			String otherText, boolean trainingOportunity) {
		WebServiceCall w = new WebServiceCall() {

			@Override
			protected void onPostExecute(SoapObject result) {
				if (result == null) {
					return;
				}
				Toast.makeText(
						mActivity.getApplicationContext(),
						R.string.rescue_closed, Toast.LENGTH_SHORT)
						.show();
				mActivity.finish();
			}
		};
		mWebServiceCalls.add(w);

		// otherText is sent only when it is non-empty.
		if (TextUtils.isEmpty(otherText)) {
			w.execute(mActivity, "CloseRescue", "rescueId",
					mRescue.mId, "isTrainingOpportunity",
					trainingOportunity, "followUpResultId", reason);
		} else {
			w.execute(mActivity, "CloseRescue", "rescueId",
					mRescue.mId, "isTrainingOpportunity",
					trainingOportunity, "followUpResultId", reason, "otherText",
					otherText);
		}
	}

	/**
	 * Copies the typed names into mRescue and sends them only when mRescue no longer equals the
	 * snapshot, so losing focus without edits sends nothing.
	 */
	private void saveRescue() {
		mRescue.setRep(mEditTextRep.getText().toString());
		mRescue.setCustomer(mEditTextCustomer.getText().toString());
		if (!mInitRescue.equals(mRescue)) {
			WebServiceCall w = new WebServiceCall() {

				@Override
				protected void onPostExecute(SoapObject result) {
					if (result == null) {
						return;
					}
					// Only the names are copied into the snapshot on success, so repeated focus
					// loss does not resend them.
					mInitRescue.setRep(mRescue.mRepFirst, mRescue.mRepLast);
					mInitRescue.setCustomer(mRescue.mCustomerFirst,
							mRescue.mCustomerLast);
					Crouton.makeText(mActivity, R.string.rescue_saved,
							Style.CONFIRM).show();
				}
			};
			mWebServiceCalls.add(w);
			w.execute(mActivity, "SaveRescue", "rescueId", mRescue.mId,
					"repFirstName", mRescue.mRepFirst, "repLastName",
					mRescue.mRepLast, "leadFirstName", mRescue.mCustomerFirst,
					"leadLastName", mRescue.mCustomerLast);
		}
	}

	/**
	 * Saves the rescue's current action when it differs from the snapshot. finish ends the
	 * activity on success; otherwise the snapshot takes the new action.
	 */
	private void saveRescueResult(int reason, final String other,
			final boolean finish) {
		if (!mInitRescue.equals(mRescue)) {
			WebServiceCall w = new WebServiceCall() {

				@Override
				protected void onPostExecute(SoapObject result) {
					if (result == null) {
						// revert the action spinner
						resetActionSpinner();
						return;
					}
					if (finish) {
						Toast.makeText(mActivity.getApplicationContext(),
								R.string.rescue_saved, Toast.LENGTH_SHORT)
								.show();
						mActivity.finish();
					} else {
						// Updating the snapshot's action prevents the same action from being sent
						// again.
						mInitRescue.setAction(mRescue.getAction());
						Crouton.makeText(mActivity, R.string.rescue_saved,
								Style.CONFIRM).show();
					}
				}
			};

			mWebServiceCalls.add(w);

			// A reason of -1 sends only the action. The action has its spaces removed, so Requires
			// Further Action is sent as RequiresFurtherAction.
			if (reason == -1) {
				w.execute(mActivity, "SaveRescueResult", "rescueId",
						mRescue.mId, "rescueResult",
						mRescue.getAction().replace(" ", ""));
			} else {
				w.execute(mActivity, "SaveRescueResult", "rescueId",
						mRescue.mId, "rescueResult",
						mRescue.getAction().replace(" ", ""), "followUpResult",
						reason, "otherText", other);
			}
		}
	}

	/**
	 * Moves the action spinner back to its previous position. It acts only while the spinner is
	 * shown, since mActionListener is created only on the branch that shows it.
	 */
	private void resetActionSpinner() {
		if (mSpinnerAction.getVisibility() == View.VISIBLE) {
			int previous = mActionListener.getPrevious();
			mSpinnerAction.setSelection(previous);
			mActionListener.setCurrent(previous);
		}
	}
}
