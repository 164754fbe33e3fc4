// Stands in for ActionBar-PullToRefresh's ActionBarPullToRefresh: wires a listener to a PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {
	public static SetupWizard from(Activity activity) {
		return new SetupWizard();
	}

	public static class SetupWizard {
		private OnRefreshListener mListener;

		// The layout's single child is what gets pulled, so there is nothing to choose here
		public SetupWizard allChildrenArePullable() {
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout) {
			layout.setPullListener(mListener);
		}
	}
}
