/*
 * A TextView that works as a drop-down picker. setItems fills a PopupMenu and sets the starting
 * text. Lifting a touch opens that menu, or calls the no-items listener when the menu is empty.
 * Picking a menu entry copies its title into the text. One TextWatcher is tracked so that clear
 * and reset can detach it.
 */
package com.alneno.callbright.view;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PopupTextView extends TextView {
    private Context mContext;
    private PopupMenu mMenu;
    private OnNoItemsClickListener mNoItemsListener;
    private TextWatcher mWatcher;

    public PopupTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        mContext = context;
        setFocusable(false);
        mMenu = new PopupMenu(context, this);
        mMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                setText(item.getTitle());
                return true;
            }
        });
    }

    public void setItems(int stringArrayId, boolean disabledInNoValues) {
        setItems(stringArrayId, "", disabledInNoValues);
    }

    public void setItems(List<String> items, boolean disabledInNoValues) {
        setItems(items, "", disabledInNoValues);
    }

    public void setItems(int stringArrayId, String defaultSelection, boolean disabledInNoValues) {
        // -1 means no array, so an empty list is passed and the view is emptied.
        if (stringArrayId != -1) {
            setItems(Arrays.asList(mContext.getResources().getStringArray(stringArrayId)),
                    defaultSelection, disabledInNoValues);
        } else {
            setItems(new ArrayList<String>(), defaultSelection, disabledInNoValues);
        }
    }

    /**
     * With a null or empty list the text is cleared and the view is disabled only if
     * disabledInNoValues is true. Otherwise the text becomes defaultSelection if the list contains
     * it, else the only item, else empty. For example, [A, B] with default "" gives "", while [A]
     * gives "A".
     */
    public void setItems(List<String> items, String defaultSelection, boolean disabledInNoValues) {
        mMenu.getMenu().clear();
        if (items == null || items.isEmpty()) {
            setText(null);
            if (disabledInNoValues) {
                setEnabled(false);
            } else {
                setEnabled(true);
            }
            return;
        } else {
            setEnabled(true);
        }

        for (String item : items) {
            mMenu.getMenu().add(item);
        }

        if (items.contains(defaultSelection)) {
            setText(defaultSelection);
        } else if (items.size() == 1) {
            setText(items.get(0));
        } else {
            setText("");
        }
    }

    public void setOnNoItemsListener(OnNoItemsClickListener listener) {
        mNoItemsListener = listener;
    }

    /**
     * Only one watcher is kept, and the previous one is detached first so it stops seeing text
     * changes.
     */
    public void setTextWatcher(TextWatcher watcher) {
        if (mWatcher != null) {
            super.removeTextChangedListener(mWatcher);
        }
        mWatcher = watcher;
        super.addTextChangedListener(watcher);
    }

    public void setSelection(int position) {
        if (mMenu.getMenu().size() > 0) {
            // position indexes the menu entries in the order setItems added them.
            setText(mMenu.getMenu().getItem(position).getTitle());
        }
    }

    public void clear() {
        if (mWatcher != null) {
            super.removeTextChangedListener(mWatcher);
            mWatcher = null;
        }
        setItems(null, false);
    }

    /**
     * The watcher is detached while the view is emptied and disabled, so the watcher does not see
     * the cleared text. It is then reattached, unlike clear, which drops it.
     */
    public void reset() {
        if (mWatcher != null) {
            super.removeTextChangedListener(mWatcher);
        }
        setItems(null, true);
        if (mWatcher != null) {
            super.addTextChangedListener(mWatcher);
        }
    }

    public void showMenu() {
        if (mMenu.getMenu().size() > 0) {
            mMenu.show();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (me.getAction() == MotionEvent.ACTION_UP) {
            if (mMenu.getMenu().size() > 0) {
                mMenu.show();
            } else if (mNoItemsListener != null) {
                mNoItemsListener.onNoItemsClick();
            }
        }
        // Every touch event is consumed, and only ACTION_UP acts.
        return true;
    }

    public interface OnNoItemsClickListener {
        void onNoItemsClick();
    }
}
