/*
 * Runs a click-to-call dialer screen: digit keys, paste and delete edit a formatted number field,
 * and a text watcher keeps mNumber as the digits only, which decides which buttons are enabled.
 * Pressing call disables the call button and sends the number to the "MakeClickToCall" web
 * service. The reply either opens a DNC dialog, whose result comes back through onActivityResult
 * and may resend with the DNC override, or records the call in history and may watch the phone's
 * call state so that onCallCompleted re-enables the buttons. Key presses also play DTMF tones
 * through a ToneGenerator that is created in onResume, released in onPause and guarded by a lock.
 */
package com.alneno.callbright.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.adapter.CallHistoryDbAdapter;
import com.alneno.callbright.dialog.ClickToCallDncMessageDialog;
import com.alneno.callbright.helper.PhoneCallListener;
import com.alneno.callbright.helper.WebServiceCall;
import com.alneno.callbright.view.DialpadKeyButton;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashSet;

import org.ksoap2.serialization.SoapObject;

/**
 * Click-to-call fragment.
 */

public class DialerFragment extends Fragment implements
        DialpadKeyButton.OnPressedListener,
        ClipboardManager.OnPrimaryClipChangedListener,
        PhoneCallListener.OnCallCompletedListener {

    /**
     * Request code that ties the DNC dialog's result, set through setTargetFragment, back to
     * onActivityResult.
     */
    private static final int ACCEPT_DNC_MESSAGE = 1;
    private SharedPreferences mPrefs;

    private ClipboardManager mClipboard;
    private TelephonyManager mTelephonyManager;
    /**
     * Set only after a call is placed and the device's line number matches the stored CTC number;
     * onDestroy unregisters it when non-null.
     */
    private PhoneCallListener mTelephonyListener;

    private TextView mTextViewNumber;
    private ImageButton mButtonPaste;
    private ImageButton mButtonDelete;
    private ImageButton mButtonCall;

    private CallHistoryDbAdapter mDb;

    /**
     * Holds only the digits of the number field, kept in sync by the text watcher; its length
     * drives setButtonsEnabled.
     */
    private String mNumber;
    /**
     * Prefix of the confirmation shown when a call is placed; the formatted number is appended to
     * it.
     */
    private String mMessage;

    /**
     * Passed as the duration to startTone so a tone plays until stopTone is called when the last
     * key is released.
     */
    private static final int TONE_LENGTH_INFINITE = -1;
    /**
     * Volume given to the ToneGenerator constructor, on its 0 to 100 scale.
     */
    private static final int TONE_RELATIVE_VOLUME = 80;
    private static final int DIAL_TONE_STREAM_TYPE = AudioManager.STREAM_DTMF;

    private ToneGenerator mToneGenerator;
    /**
     * Guards every read and write of mToneGenerator, which lifecycle callbacks create, release and
     * set to null.
     */
    private final Object mToneGeneratorLock = new Object();
    /**
     * Read from system settings on each onResume; when false, playTone and stopTone both return at
     * once.
     */
    private boolean mDTMFToneEnabled;

    /* Keeps track of which key is pressed */
    private final HashSet<View> mPressedDialpadKeys = new HashSet<View>(12);

    /**
     * Clipboard callback registered in onAttach; re-evaluates whether the paste button can be
     * used.
     */
    @Override
    public void onPrimaryClipChanged() {
        setPasteEnabled();
    }

    /**
     * Enables paste only when the primary clip is plain text and holds at least one digit; each
     * failed check disables the button and returns. For example, a clip "Call (555) 123-4567"
     * enables it, while "hello" does not.
     */
    private void setPasteEnabled() {
        // Return early if clipboard is empty
        if (!mClipboard.hasPrimaryClip()) {
            mButtonPaste.setImageResource(R.drawable.ic_dialer_paste_disabled);
            mButtonPaste.setEnabled(false);
            return;
        }

        // Get description
        ClipDescription clipDescription = mClipboard.getPrimaryClipDescription();

        // Return early if mime type is not plain text
        if (!clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            mButtonPaste.setImageResource(R.drawable.ic_dialer_paste_disabled);
            mButtonPaste.setEnabled(false);
            return;
        }

        // Only the first clip item is examined, matching what the paste button later reads.
        ClipData cd = mClipboard.getPrimaryClip();
        ClipData.Item item = cd.getItemAt(0);

        // Return early if clip has no text
        CharSequence text = item.getText();
        if (TextUtils.isEmpty(text)) {
            mButtonPaste.setImageResource(R.drawable.ic_dialer_paste_disabled);
            mButtonPaste.setEnabled(false);
            return;
        }

        // Return early if text in clip has no digits
        String digits = text.toString().replaceAll("[^0-9]", "");
        if (TextUtils.isEmpty(digits)) {
            mButtonPaste.setImageResource(R.drawable.ic_dialer_paste_disabled);
            mButtonPaste.setEnabled(false);
            return;
        }

        mButtonPaste.setImageResource(R.drawable.ic_dialer_paste);
        mButtonPaste.setEnabled(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the DNC dialog uses a request code here; other codes fall through and do nothing.
        switch (requestCode) {
            case ACCEPT_DNC_MESSAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // The user accepted the DNC warning, so the request is resent with overrideDnc
                    // set to true.
                    makeClickToCall(true);
                } else {
                    // makeClickToCall disabled the call button before asking; without this,
                    // cancelling the dialog would leave it disabled.
                    setButtonsEnabled();
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mDb = new CallHistoryDbAdapter(activity);
        mClipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Registered here and removed in onDetach, so the listener lives as long as the fragment
        // is attached.
        mClipboard.addPrimaryClipChangedListener(this);
        mTelephonyManager = (TelephonyManager) getActivity().getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Needed for onCreateOptionsMenu to be called and the history item shown.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialer_activity, container, false);

        mPrefs = BaseApplication.getInstance().getPrefs();
        mMessage = getString(R.string.placing_call);

        mTextViewNumber = (TextView) view.findViewById(R.id.number);
        if (mTextViewNumber != null) {
            Bundle b = getArguments();
            if (b != null) {
                // A number passed in arguments is shown in the field once the views are set up.
                mNumber = b.getString("number");
            } else {
                mNumber = "";
            }
            // Views are wired only when the layout has a number field.
            setUpViews(view);
        }

        return view;
    }

    private void setUpViews(final View view) {
        // These three arrays are index-aligned from 0 to 9: buttonsIds[i] receives the label
        // numbersIds[i] and the letters lettersIds[i].
        int[] buttonsIds = new int[] {
            R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
            R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine,
        };

        int[] numbersIds = new int[] {
            R.string.dialpad_0_number, R.string.dialpad_1_number,
            R.string.dialpad_2_number, R.string.dialpad_3_number,
            R.string.dialpad_4_number, R.string.dialpad_5_number,
            R.string.dialpad_6_number, R.string.dialpad_7_number,
            R.string.dialpad_8_number, R.string.dialpad_9_number
        };

        int[] lettersIds = new int[] {
            R.string.dialpad_0_letters, R.string.dialpad_1_letters,
            R.string.dialpad_2_letters, R.string.dialpad_3_letters,
            R.string.dialpad_4_letters, R.string.dialpad_5_letters,
            R.string.dialpad_6_letters, R.string.dialpad_7_letters,
            R.string.dialpad_8_letters, R.string.dialpad_9_letters
        };

        // Watch for phone number changes
        mTextViewNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, whether typed, pasted, deleted or set in code, recomputes the
                // digit-only number and the button states; "(555) 123-4567" gives the ten digits
                // that enable calling.
                mNumber = s.toString().replaceAll("[^0-9]", "");
                setButtonsEnabled();
            }
        });

        Resources resources = getResources();

        // Set up number and letters and click listener for first 10 numbers
        for (int i = 0, len = buttonsIds.length; i < len; i++) {
            DialpadKeyButton numberButton = (DialpadKeyButton) view.findViewById(buttonsIds[i]);
            numberButton.setLayoutParams(new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Digit keys report presses through onPressed rather than click listeners, so the tone
            // can start on press and stop on release.
            numberButton.setOnPressedListener(this);

            TextView numberField = (TextView) numberButton.findViewById(R.id.dialpad_key_number);
            TextView lettersField = (TextView) numberButton.findViewById(R.id.dialpad_key_letters);

            String numberString = resources.getString(numbersIds[i]);
            numberField.setText(numberString);
            // The number label doubles as the accessibility description of the key.
            numberButton.setContentDescription(numberString);

            // Keys without a letters field are skipped.
            if (lettersField != null) {
                lettersField.setText(resources.getString(lettersIds[i]));
            }
        }

        // Set up paste button
        mButtonPaste = (ImageButton) view.findViewById(R.id.paste);
        mButtonPaste.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mButtonPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the same first item that setPasteEnabled checked; the number is replaced,
                // not appended to.
                ClipData cd = mClipboard.getPrimaryClip();
                ClipData.Item item = cd.getItemAt(0);
                String digits = item.getText().toString().replaceAll("[^0-9]", "");
                if (!TextUtils.isEmpty(digits)) {
                    // Setting the text fires the watcher, which updates mNumber and the buttons.
                    mTextViewNumber.setText(PhoneNumberUtils.formatNumber(digits));
                }
            }
        });

        // Set up delete button
        mButtonDelete = (ImageButton) view.findViewById(R.id.back);
        mButtonDelete.setLayoutParams(new TableRow.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works on digits so separators are never deleted; "555-1234" becomes "5551234",
                // then "555123", and is reformatted.
                String number = mTextViewNumber.getText().toString().replaceAll("[^0-9]", "");
                if (number.length() > 0) {
                    number = number.substring(0, number.length() - 1);
                    mTextViewNumber.setText(PhoneNumberUtils.formatNumber(number));
                }
            }
        });

        // Long click on delete button will clear texts from number field
        mButtonDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clearing the text makes the watcher set mNumber to empty, which disables delete
                // and call.
                mTextViewNumber.setText("");
                return true;
            }
        });

        // Set up call button
        mButtonCall = (ImageButton) view.findViewById(R.id.call);
        mButtonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first request always asks the service without the DNC override.
                makeClickToCall(false);
            }
        });

        // Fill number field
        if (!TextUtils.isEmpty(mNumber)) {
            mTextViewNumber.setText(PhoneNumberUtils.formatNumber(mNumber));
        }

        setPasteEnabled();
        setButtonsEnabled();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.dialer);

        // Retrieve DTMF preference
        mDTMFToneEnabled = Settings.System.getInt(getActivity().getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;

        // Initialize Tone Generator
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) {
                // ToneGenerator creation can throw; the generator then stays null and playTone and
                // stopTone skip quietly.
                try {
                    mToneGenerator = new ToneGenerator(DIAL_TONE_STREAM_TYPE, TONE_RELATIVE_VOLUME);
                } catch (RuntimeException e) {
                    Log.d(getClass().getSimpleName(), e.getMessage(), e);
                    mToneGenerator = null;
                }
            }
        }

        // Drops pressed keys whose release may have been missed while the fragment was not
        // resumed.
        mPressedDialpadKeys.clear();
    }

    @Override
    public void onPause() {
        super.onPause();

        // DTMF Tone should be stopped when activity is paused
        stopTone();
        mPressedDialpadKeys.clear();

        // Release the ToneGenerator
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                // Set to null so onResume builds a new generator.
                mToneGenerator = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTelephonyListener != null) {
            // Stops call-state updates, so onCallCompleted is not called after the fragment is
            // destroyed.
            mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mClipboard.removePrimaryClipChangedListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dialer, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_history:
                // Replaces the dialer with the call history using card-flip animations; the back
                // stack entry lets Back return to the dialer.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                        R.animator.card_flip_left_in, R.animator.card_flip_left_out);
                ft.replace(R.id.fragment_container, new CallHistoryFragment());
                ft.addToBackStack("dialer");
                ft.commit();
                return true;
        }

        // Other menu items are not handled here.
        return false;
    }

    /**
     * Stop the tone if it is played
     */
    private void stopTone() {
        // Only stop the tone if it is played
        if (!mDTMFToneEnabled) return;

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) return;
            mToneGenerator.stopTone();
        }
    }

    /**
     * Sends mNumber to the web service and handles its reply asynchronously; overrideDnc is true
     * only when resending after the user accepted the DNC dialog.
     */
    private void makeClickToCall(boolean overrideDnc) {
        // Disable dialer button until webservice is called so that it
        // cannot be clicked multiple times
        mButtonCall.setImageResource(R.drawable.ic_dialer_call_disabled);
        // The call button stays disabled until the DNC dialog returns a result, a call-state
        // listener reports completion, or the number text changes.
        mButtonCall.setEnabled(false);

        new WebServiceCall(){
            @Override
            protected void onPostExecute(SoapObject result) {
                // A null result returns without changing any view.
                if (result == null) return;
                String dncMessage = Web.getXml(result, "DncMessage");

                // If there is DNC message, show dialog to proceed
                if (!TextUtils.isEmpty(dncMessage)) {
                    // The reply may arrive after the fragment was detached; the dialog is only
                    // shown while it is still added.
                    if (isAdded()) {
                        DialogFragment dialog = new ClickToCallDncMessageDialog();
                        Bundle b = new Bundle();
                        b.putString("dncMessage", dncMessage);

                        // If dialog is override-able, set argument to true
                        boolean canOverride = Boolean.parseBoolean(
                                Web.getXml(result, "CanBeOverridden"));
                        if (canOverride) {
                            b.putBoolean("canOverride", true);
                        } else {
                            b.putBoolean("canOverride", false);
                        }

                        dialog.setArguments(b);
                        // Makes the dialog's result arrive in onActivityResult with
                        // ACCEPT_DNC_MESSAGE.
                        dialog.setTargetFragment(DialerFragment.this, ACCEPT_DNC_MESSAGE);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.add(dialog, "ctc_warning");
                        // Allows the commit when the reply arrives after the activity saved its
                        // state.
                        ft.commitAllowingStateLoss();
                    }
                // Otherwise place call
                } else {
                    String first = Web.getXml(result, "LeadFirstName");
                    String last = Web.getXml(result, "LeadLastName");

                    // Save number in database
                    mDb.open();
                    // The stored name is first and last joined by a space and trimmed, so an empty
                    // first name with last name "Smith" gives "Smith".
                    mDb.createHistoryItem(mNumber, (first + " " + last).trim());
                    mDb.close();

                    String number = BaseApplication.formatPhoneNumber(
                            mTextViewNumber.getText().toString());
                    // Built from the formatted field text, not from the digit-only mNumber.
                    String message = mMessage + " " + number;
                    if (isAdded()) {
                        Crouton.makeText(getActivity(), message, Style.INFO).show();

                        // Monitors the phone call so that phone number
                        // will be reenabled when call is disconnected
                        String droidNumberPhone = mTelephonyManager.getLine1Number();
                        String ctcNumber = PhoneNumberUtils.stripSeparators(
                                mPrefs.getString("ctc_number", ""));

                        // Ignore listener if we don't know droid's number
                        if (droidNumberPhone == null) return;

                        // Ignore listener if CTC number doesn't match droid's number
                        if (!ctcNumber.equals(droidNumberPhone)) return;

                        mTelephonyListener = new PhoneCallListener(DialerFragment.this,
                                mTelephonyManager);
                        // From here PhoneCallListener reports back through onCallCompleted.
                        mTelephonyManager.listen(mTelephonyListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }
            }
        }.execute(getActivity(), "MakeClickToCall", "leadPhoneNumber", mNumber,
                "overrideDnc", overrideDnc);
    }

    @Override
    public void onCallCompleted(String number) {
        setButtonsEnabled();
    }

    private void setButtonsEnabled() {
        // Toggle enabled/disable states of buttons
        if (mNumber.length() == 0) {
            mButtonDelete.setImageResource(R.drawable.ic_dialer_delete_disabled);
            mButtonDelete.setEnabled(false);
        } else {
            mButtonDelete.setImageResource(R.drawable.ic_dialer_delete);
            mButtonDelete.setEnabled(true);
        }

        // Phone numbers must be exactly 10 digits to enable CTC
        if (mNumber.length() == 10) {
            mButtonCall.setImageResource(R.drawable.ic_dialer_call);
            mButtonCall.setEnabled(true);
        } else {
            mButtonCall.setImageResource(R.drawable.ic_dialer_call_disabled);
            mButtonCall.setEnabled(false);
        }
    }

    @Override
    public void onPressed(View view, boolean pressed) {
        // On press a tone starts, the key's label is appended and the key is tracked; on release
        // the key is dropped from the set.
        if (pressed) {
            switch (view.getId()) {
                case R.id.one: {
                    keyPressed(KeyEvent.KEYCODE_1);
                    break;
                }
                case R.id.two: {
                    keyPressed(KeyEvent.KEYCODE_2);
                    break;
                }
                case R.id.three: {
                    keyPressed(KeyEvent.KEYCODE_3);
                    break;
                }
                case R.id.four: {
                    keyPressed(KeyEvent.KEYCODE_4);
                    break;
                }
                case R.id.five: {
                    keyPressed(KeyEvent.KEYCODE_5);
                    break;
                }
                case R.id.six: {
                    keyPressed(KeyEvent.KEYCODE_6);
                    break;
                }
                case R.id.seven: {
                    keyPressed(KeyEvent.KEYCODE_7);
                    break;
                }
                case R.id.eight: {
                    keyPressed(KeyEvent.KEYCODE_8);
                    break;
                }
                case R.id.nine: {
                    keyPressed(KeyEvent.KEYCODE_9);
                    break;
                }
                case R.id.zero: {
                    keyPressed(KeyEvent.KEYCODE_0);
                    break;
                }
                // Paste and back map to POUND and STAR, which keyPressed turns into no tone.
                case R.id.paste: {
                    keyPressed(KeyEvent.KEYCODE_POUND);
                    break;
                }
                case R.id.back: {
                    keyPressed(KeyEvent.KEYCODE_STAR);
                    break;
                }
                default: {
                    Log.i(getClass().getSimpleName(), "Unexpected onTouch(ACTION_DOWN) " +
                            "event from: " + view);
                    break;
                }
            }

            // Add corresponding key to number field
            String digit = ((TextView) view.findViewById(R.id.dialpad_key_number))
                    .getText().toString();
            addNumber(digit);

            mPressedDialpadKeys.add(view);
        } else {
            // Skips the pressed-state animation so the key shows as released at once.
            view.jumpDrawablesToCurrentState();
            mPressedDialpadKeys.remove(view);
            // The tone stops only when no tracked key is still held, so with two keys down,
            // releasing one leaves the tone running.
            if (mPressedDialpadKeys.isEmpty()) {
                stopTone();
            }
        }
    }

    /**
     * Maps digit key codes to matching DTMF tones; any other code plays nothing.
     */
    private void keyPressed(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                playTone(ToneGenerator.TONE_DTMF_0);
                break;
            case KeyEvent.KEYCODE_1:
                playTone(ToneGenerator.TONE_DTMF_1);
                break;
            case KeyEvent.KEYCODE_2:
                playTone(ToneGenerator.TONE_DTMF_2);
                break;
            case KeyEvent.KEYCODE_3:
                playTone(ToneGenerator.TONE_DTMF_3);
                break;
            case KeyEvent.KEYCODE_4:
                playTone(ToneGenerator.TONE_DTMF_4);
                break;
            case KeyEvent.KEYCODE_5:
                playTone(ToneGenerator.TONE_DTMF_5);
                break;
            case KeyEvent.KEYCODE_6:
                playTone(ToneGenerator.TONE_DTMF_6);
                break;
            case KeyEvent.KEYCODE_7:
                playTone(ToneGenerator.TONE_DTMF_7);
                break;
            case KeyEvent.KEYCODE_8:
                playTone(ToneGenerator.TONE_DTMF_8);
                break;
            case KeyEvent.KEYCODE_9:
                playTone(ToneGenerator.TONE_DTMF_9);
                break;
        };
    }

    private void addNumber(String number) {
        // The new digit is appended to the already formatted text, and formatNumber lays the
        // separators out again for the whole string.
        String digits = mTextViewNumber.getText().toString() + number;
        String formatted = PhoneNumberUtils.formatNumber(digits);
        mTextViewNumber.setText(formatted);
    }

    private void playTone(int tone) {
        // Only turn on DTMF tone if user preference is enabled
        if (!mDTMFToneEnabled) return;

        AudioManager audioManager =
                (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // If device is not in normal mode, do not play tones
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            return;
        }

        synchronized (mToneGeneratorLock) {
            if (mToneGenerator == null) return;
            // The tone lasts until stopTone, which onPressed calls when the last held key is
            // released.
            mToneGenerator.startTone(tone, TONE_LENGTH_INFINITE);
        }
    }
}
