// Stands in for ActionBar-PullToRefresh's PullToRefreshLayout: the support library's SwipeRefreshLayout (one child).
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PullToRefreshLayout extends SwipeRefreshLayout {
	// Named in full: inside this class OnRefreshListener means SwipeRefreshLayout's own
	private uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener mPullListener;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void setPullListener(uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener listener) {
		mPullListener = listener;
	}

	/** Hides the indicator shown by a pull or by setRefreshing(true). */
	public void setRefreshComplete() {
		setRefreshing(false);
	}

	// A pull released far enough turns refreshing on within the gesture; the listener hears of it
	// at once (not after the indicator's animation)
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean wasRefreshing = isRefreshing();
		boolean handled = super.onTouchEvent(ev);
		notifyIfStarted(wasRefreshing);
		return handled;
	}

	@Override
	public void onStopNestedScroll(View target) {
		boolean wasRefreshing = isRefreshing();
		super.onStopNestedScroll(target);
		notifyIfStarted(wasRefreshing);
	}

	private void notifyIfStarted(boolean wasRefreshing) {
		if (!wasRefreshing && isRefreshing() && mPullListener != null)
			mPullListener.onRefreshStarted(this);
	}
}
