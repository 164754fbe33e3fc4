/*
 * Draws bar chart rows from a list of BarItem. Each row has a label, a count and a horizontal bar
 * whose width is the count's share of mMaxValue, taken from the width left after the title column,
 * the count text and the padding. Rows labelled with the total-reviewed string, or with color -1,
 * become full-width title rows with no bar or count. Pixel sizes are read once in the constructor
 * and reused for every row.
 */
package com.alneno.callbright.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alneno.callbright.R;
import com.alneno.callbright.model.BarItem;

import java.util.ArrayList;

public class ReportsItemAdapter extends ArrayAdapter<BarItem> {
	private final Context mContext;
	private final ArrayList<BarItem> mBars;
	/**
	 * This is the divisor for every bar's width. A count equal to it fills all the available
	 * space.
	 */
	private final int mMaxValue;
	
	// Dimension stuff
	private float mDensity;
	private float mBaseWidth;
	private float mPadding;

	public ReportsItemAdapter(Context context, ArrayList<BarItem> list, int max_value) {
		super(context, R.layout.row_report, list);
		mContext = context;
		mBars = list;
		mMaxValue = max_value;
		
		final Resources resources = context.getResources();
		// Used to scale the measured count text width into pixels.
		mDensity = resources.getDisplayMetrics().density;

		// load the values
		mBaseWidth = resources.getDimension(R.dimen.reports_bar_title_width);
		mPadding = resources.getDimension(R.dimen.default_padding);
	}
	
	@Override
	public boolean isEnabled(int position) {
        // Every row is disabled, so the chart cannot be clicked.
        return false;
    }

	@Override
	public int getCount() {
		return mBars.size();
	}

	@Override
	public BarItem getItem(int position) {
		return mBars.get(position);
	}
	
	// Begin View Holder Pattern
	public class ViewHolder {
		TextView title;
		TextView count;
		TextView bar;
	}
	// End View Holder Pattern

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			view = inflater.inflate(R.layout.row_report, null);
			
			holder = new ViewHolder();
			holder.bar = (TextView) view.findViewById(R.id.Bar);
			holder.title = (TextView) view.findViewById(R.id.TextViewTitle);
			holder.count = (TextView) view.findViewById(R.id.TextViewCount);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		BarItem item = getItem(position);
		
		// Text Views
		holder.title.setText(item.mLabel);
		holder.count.setText(String.valueOf(item.mCount));
		
		// Title-only rows have no bar
		if (item.mLabel.equals(mContext.getString(R.string.total_reviewed))
				|| item.mColor == -1) {
			// Changed the params for the title
			holder.title.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			// On title-only rows, a count of -1 gives a left-aligned bare label. Any other count
			// is appended after a space and centered, so label "X" with count 12 shows "X 12".
			holder.title.setMaxLines(Integer.MAX_VALUE);
			holder.bar.setVisibility(View.GONE);
			holder.count.setVisibility(View.GONE);
			if (item.mCount == -1) {
				holder.title.setGravity(Gravity.LEFT);
				holder.title.setText(holder.title.getText());
			} else {
				holder.title.setGravity(Gravity.CENTER);
				holder.title.setText(holder.title.getText() + " " + item.mCount);
			}
		} else {
			// Changed the params for the title
			float width = mContext.getResources().getDimension(R.dimen.reports_bar_title_width);
			// The title width and gravity are reset on every bar row because a reused row may have
			// been a full-width title row.
			holder.title.setLayoutParams(new RelativeLayout.LayoutParams((int) width, RelativeLayout.LayoutParams.WRAP_CONTENT));
			holder.title.setGravity(Gravity.RIGHT);
			holder.title.setMaxLines(2);
			
			holder.bar.setVisibility(View.VISIBLE);
			holder.count.setVisibility(View.VISIBLE);
			// The bar is as tall as two title lines plus 10 pixels.
			holder.bar.setHeight(holder.title.getLineHeight() * 2 + 10);
			
			if (item.mCount == 0) {
				// A zero count collapses the bar and drops the count's padding, so the number sits
				// at the title's edge.
				holder.bar.getLayoutParams().width = 0;
				holder.count.setPadding(0, 0, 0, 0);
			} else {
				// Count Width
				float txt_width = new Paint().measureText(String.valueOf(item.mCount)) * mDensity;				
				// Width of canvas * percent
				float availSpace = (float) parent.getWidth() - (mBaseWidth + txt_width + mPadding * 3);
				float perc = (float) item.mCount / (float) mMaxValue;				
				ViewGroup.LayoutParams params = holder.bar.getLayoutParams();				
				params.width = (int) (perc * availSpace);
				holder.count.setPadding((int) mPadding, 0, (int) mPadding, 0);
				// The bar is shaded from the item's color at the top to black at the bottom.
				GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{item.mColor, Color.BLACK});
				holder.bar.setBackground(gradientDrawable);
			}
		}
		return view;
	}
}
