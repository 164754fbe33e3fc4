package com.alneno.callbright.helper;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Uses a PhoneStateListener that implements onCallStateChanged() to report to its listener
 * once a ringing phone call has ended.
 */
public class PhoneCallListener extends PhoneStateListener {

    /**
     * Receives the call id given to the constructor. It is null when the two-argument constructor
     * is used.
     */
    public interface OnCallCompletedListener {
        void onCallCompleted(String callId);
    }

    private OnCallCompletedListener mListener;
    private TelephonyManager mManager;
    private String mCallId;

    private boolean isPhoneCalling = false;

    public PhoneCallListener(OnCallCompletedListener listener, TelephonyManager manager) {
        mListener = listener;
        mManager = manager;
    }

    public PhoneCallListener(OnCallCompletedListener listener, TelephonyManager manager, String callId) {
        mListener = listener;
        mManager = manager;
        mCallId = callId;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        // Only a call that has rung is reported. The first IDLE that follows fires the listener
        // once and unregisters, while IDLE without a prior RINGING is ignored.
        if (TelephonyManager.CALL_STATE_RINGING == state) {
            isPhoneCalling = true;

        } else if (TelephonyManager.CALL_STATE_IDLE == state) {
            if (isPhoneCalling) {
                //Don't continue to listen for calls once one is complete
                isPhoneCalling = false;
                mManager.listen(this, PhoneStateListener.LISTEN_NONE);

                //Hand the call id back to the listener
                mListener.onCallCompleted(mCallId);
            }
        }
    }

    public void startListening() {
        mManager.listen(this, LISTEN_CALL_STATE);
    }

    public void stopListening() {
        mManager.listen(this, LISTEN_NONE);
    }
}
