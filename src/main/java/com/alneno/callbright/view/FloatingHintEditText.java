package com.alneno.callbright.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText whose hint stays as a small label above the text once text is entered.
 */
public class FloatingHintEditText extends EditText {
    private final Paint mHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FloatingHintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHintPaint.setTextSize(getTextSize() * 0.6f);
        // Room above the text for the label
        setPadding(getPaddingLeft(), getPaddingTop() + (int) mHintPaint.getTextSize(),
                getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence hint = getHint();
        if (hint != null && length() > 0) {
            mHintPaint.setColor(getCurrentHintTextColor());
            canvas.drawText(hint.toString(), getScrollX() + getCompoundPaddingLeft(),
                    getScrollY() + getPaddingTop() - mHintPaint.descent(), mHintPaint);
        }
    }
}
