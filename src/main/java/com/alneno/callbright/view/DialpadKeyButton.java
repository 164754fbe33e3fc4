package com.alneno.callbright.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Dialpad key whose children (dialpad_key_number, dialpad_key_letters) come from the layout. It
 * reports press and release to its OnPressedListener.
 */
public class DialpadKeyButton extends FrameLayout {
    private OnPressedListener mOnPressedListener;

    public interface OnPressedListener {
        void onPressed(View view, boolean pressed);
    }

    public DialpadKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnPressedListener(OnPressedListener listener) {
        mOnPressedListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Only a change is reported, so a key is never counted twice
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && mOnPressedListener != null) {
            mOnPressedListener.onPressed(this, pressed);
        }
    }
}
