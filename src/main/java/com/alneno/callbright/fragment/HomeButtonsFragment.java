package com.alneno.callbright.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.view.ScaledButton;

/**
 * Fragment that displays 6 buttons the user may choose from to open
 * a specific screen:  react, missed, rescues, reports, dialer and
 * settings.  All clicks are forwarded to the activity which hosts
 * this fragment.
 */

public class HomeButtonsFragment extends Fragment {

    /**
     * Interface to send button clicks from fragment to activity.
     */
    public interface OnButtonClickedListener {
        /**
         * The hosting activity must implement this; every click casts getActivity() to it and
         * throws ClassCastException otherwise.
         */
        public void onButtonClicked(BaseApplication.Screen screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(
                R.layout.fragment_home_buttons, container, false);

        // Prepare all buttons
        ScaledButton react = (ScaledButton) view.findViewById(R.id.react_button);
        ScaledButton missed = (ScaledButton) view.findViewById(R.id.missed_button);
        ScaledButton rescues = (ScaledButton) view.findViewById(R.id.rescues_button);
        ScaledButton reports = (ScaledButton) view.findViewById(R.id.reports_button);
        ScaledButton dialer = (ScaledButton) view.findViewById(R.id.dialer_button);
        ScaledButton settings = (ScaledButton) view.findViewById(R.id.settings_button);

        SharedPreferences prefs = BaseApplication.getInstance().getPrefs();

        // Hide react button if user is not allowed (no permission)
        if (!prefs.getBoolean("has_react", true)) {
            react.setVisibility(View.GONE);
        } else {
            // If user is allowed, add click listener
            react.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnButtonClickedListener) getActivity())
                            .onButtonClicked(BaseApplication.Screen.React);
                }
            });
        }

        // Hide missed appointments button if user is not allowed
        if (!prefs.getBoolean("has_missed", true)) {
            missed.setVisibility(View.GONE);
        } else {
            // If user is allowed, add click listener
            missed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnButtonClickedListener) getActivity())
                            .onButtonClicked(BaseApplication.Screen.Missed);
                }
            });
        }

        // Hide rescues button if user is not allowed
        if (prefs.getInt("role", 0) == BaseApplication.RescueRole.NONE) {
            rescues.setVisibility(View.GONE);
        } else {
            // If user is allowed, add click listener
            rescues.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnButtonClickedListener) getActivity())
                            .onButtonClicked(BaseApplication.Screen.Rescue);
                }
            });
        }

        // Hide reports button if user is not allowed
        if (prefs.getInt("role", 0) != BaseApplication.RescueRole.MANAGER && !prefs.getBoolean("has_missed", true)) {
            reports.setVisibility(View.GONE);
        } else {
            // If user is allowed, add click listener
            reports.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnButtonClickedListener) getActivity())
                            .onButtonClicked(BaseApplication.Screen.Reports);
                }
            });
        }

        // Hide dialer button if user is not allowed
        if (!prefs.getBoolean("has_ctc", false)) {
            dialer.setVisibility(View.GONE);
        } else {
            // If user is allowed, add click listener
            dialer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnButtonClickedListener) getActivity())
                            .onButtonClicked(BaseApplication.Screen.Dialer);
                }
            });
        }

        // Settings button must always be available
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnButtonClickedListener) getActivity())
                        .onButtonClicked(BaseApplication.Screen.Settings);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The logo-only action bar lasts only while this screen is resumed. onPause restores the
        // title for other screens.
        getActivity().getActionBar().setDisplayUseLogoEnabled(true);
        getActivity().getActionBar().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().getActionBar().setDisplayUseLogoEnabled(false);
        getActivity().getActionBar().setDisplayShowTitleEnabled(true);
    }


}
