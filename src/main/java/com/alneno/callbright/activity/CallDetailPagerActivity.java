/*
 * Shows a swipeable pager of call detail pages, one per ID in the list passed in the intent,
 * opening on the selected ID. When the check flag is set, it first asks the web service for the
 * current rescue list. It builds the pager only if the selected ID is still in that list.
 * Otherwise it shows the given message and closes. The adapter picks the detail fragment from the
 * call type extra, and a fragment can close the whole activity through the listener callback.
 */
package com.alneno.callbright.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.fragment.CallDetailFragment;
import com.alneno.callbright.fragment.ReactDetailFragment;
import com.alneno.callbright.fragment.RescueDetailFragment;
import com.alneno.callbright.helper.WebServiceCall;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.ksoap2.serialization.SoapObject;

/**
 * Contains all types of call detail
 */
public class CallDetailPagerActivity extends Activity implements CallDetailFragment.SuicidalFragmentListener {
    /**
     * Intent extra keys and call type values, shared with other screens such as the date range
     * settings, which reuse the missed key.
     */
    public static final String EXTRA_CHECK_VALID = "checkValid";
    public static final String EXTRA_SELECTED = "selected";
    public static final String EXTRA_CALL_TYPE = "type";
    public static final String EXTRA_CALL_TYPE_REACT = "react";
    public static final String EXTRA_CALL_TYPE_RESCUE = "rescue";
    public static final String EXTRA_CALL_TYPE_MISSED = "missed";
    public static final String EXTRA_LIST = "list";
    public static final String EXTRA_INVALID_MESSAGE_RES_ID = "invalidMessage";
    public static final String EXTRA_QUEUE = "queue";

    private List<String> mListIDs;
    private ViewPager mPager;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_call_detail_pager);

        mPager = (ViewPager) findViewById(R.id.pager);

        final Bundle extras = getIntent().getExtras();
        mListIDs = extras.getStringArrayList(EXTRA_LIST);
        final String selected = extras.getString(EXTRA_SELECTED);

        // Used for rescue items
        if (extras.getBoolean(EXTRA_CHECK_VALID)) {
            // Only create the pager if the current item is still in the list
            int dateRange = 30;
            // Offset in whole hours, because the int millisecond offset goes through integer
            // division. For example, +5:30 is 19,800,000 ms, which becomes 19,800 s, then 330 min,
            // then 5.
            long utcOffset = TimeZone.getDefault().getOffset(Calendar.getInstance().getTime().getTime()) / 1000 / 60 / 60;

            // The call passes the context and the operation name, then alternating parameter names
            // and values.
            new WebServiceCall() {
                @Override
                protected void onPostExecute(SoapObject response) {
                    // A null response closes the screen with no message.
                    if (response == null) {
                        CallDetailPagerActivity.this.finish();
                    } else {
                        SoapObject responseCollection = (SoapObject) response.getProperty("RescueSummaryCollection");
                        boolean isActive = false;
                        SoapObject item;

                        // Scans every returned item without stopping early, so the selected ID
                        // counts as active if any item's Id matches it.
                        for (int i = 0; i < responseCollection.getPropertyCount(); i++) {
                            item = (SoapObject) responseCollection.getProperty(i);

                            if (Web.getXml(item, "Id").equals(selected)) {
                                isActive = true;
                            }
                        }
                        if (isActive) {
                            // The pager is built only once the selected ID is known to still
                            // exist.
                            setPagerAdapter();
                        } else {
                            // Recently deleted
                            Toast.makeText(CallDetailPagerActivity.this, extras.getInt(EXTRA_INVALID_MESSAGE_RES_ID), Toast.LENGTH_LONG).show();
                            CallDetailPagerActivity.this.finish();
                        }
                    }
                }
            }.execute(this, "GetRescueList", "rescueType", extras.getString(EXTRA_QUEUE), "dateRange", dateRange, "utcOffset", utcOffset);
        } else {
            setPagerAdapter();
        }
    }

    /**
     * Needs mListIDs to be set first. It runs either directly from onCreate or from the web call's
     * completion.
     */
    private void setPagerAdapter() {
        PagerAdapter adapterPager = new PagerAdapter(getFragmentManager());

        mPager.setAdapter(adapterPager);
        // Opens on the selected ID's position in the list.
        mPager.setCurrentItem(mListIDs.indexOf(getIntent().getStringExtra(EXTRA_SELECTED)));
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onFragmentSuicide() {
        // A child fragment asks to close, which closes the whole pager.
        finish();
    }

    /**
     * Pager adapter for the viewpager
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // One page per ID, so the list size sets the page count.
            return mListIDs.size();
        }

        @Override
        public CallDetailFragment getItem(int position) {
            // Read on each call, so every page created gets the same fragment type.
            String type = getIntent().getStringExtra(EXTRA_CALL_TYPE);

            // React and missed calls both use ReactDetailFragment, with the flag true only for
            // missed. Any type other than rescue or react falls through to the missed case.
            if (type.equals(EXTRA_CALL_TYPE_RESCUE)) {
                // Rescue call
                return RescueDetailFragment.newInstance(mListIDs.get(position));
            } else if (type.equals(EXTRA_CALL_TYPE_REACT)) {
                // React call
                return ReactDetailFragment.newInstance(mListIDs.get(position), false);
            } else {
                // Missed call
                return ReactDetailFragment.newInstance(mListIDs.get(position), true);
            }
        }
    }
}
