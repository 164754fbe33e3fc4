package com.alneno.callbright.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class ScaledButton extends Button {
    private Bitmap mIcon;

    public ScaledButton(Context context) {
        super(context);
    }

    public ScaledButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaledButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIcon(int id) {
        mIcon = BitmapFactory.decodeResource(this.getResources(), id);
    }

    @Override
    protected void onSizeChanged(int pixelsWidth, int pixelsHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(pixelsWidth, pixelsHeight, oldWidth, oldHeight);
        // The icon is applied only here, so setIcon() shows nothing until the next size change
        // with nonzero width and a height of at least 3 px, the least that gives a 1 px icon.
        if (pixelsWidth > 0 && pixelsHeight >= 3 && mIcon != null) {
            // Square icon side is 40% of the height, e.g. 100 px tall gives 40 x 40 px.
            int size = (int) (pixelsHeight * .4);
            this.setSingleLine(true);
            this.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(
                    getResources(), Bitmap.createScaledBitmap(mIcon, size, size, true)),
                    null, null, null);
        }
    }
}
