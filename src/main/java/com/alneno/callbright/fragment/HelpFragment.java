/*
 * Shows the help and support screen and makes two text views tappable: the phone number starts a
 * call when some activity can handle it, and the FAQ text opens the FAQ address in the app's
 * BrowserActivity. Both cast the view's text to Spannable and cover all of it with one
 * ClickableSpan.
 */
package com.alneno.callbright.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alneno.callbright.R;
import com.alneno.callbright.activity.BrowserActivity;

/**
 * Help and Support screen.
 */

public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_help, container, false);

        // Set basic clickable property of phone number
        TextView helpPhone = (TextView) view.findViewById(R.id.TextViewPhone);
        // The call target is the number exactly as shown in the view, after "tel:".
        final Intent call = new Intent(Intent.ACTION_CALL);
        call.setData(Uri.parse("tel:" + helpPhone.getText().toString()));

        // The number is made clickable only when at least one activity resolves the call intent;
        // otherwise it stays plain text.
        boolean isIntentSafe = (getActivity().getPackageManager()
                .queryIntentActivities(call, 0).size() > 0);
        if (isIntentSafe) {
            helpPhone.setMovementMethod(LinkMovementMethod.getInstance());
            // The cast requires the TextView to hold Spannable text; the span covers the whole
            // text.
            Spannable span = (Spannable) helpPhone.getText();
            ClickableSpan clickable = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    try {
                        startActivity(call);
                    } catch (ActivityNotFoundException e) {
                        // If starting the call still fails, a short error toast is shown instead.
                        Toast.makeText(getActivity(),
                                R.string.error_phone, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            span.setSpan(clickable, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Set basic clickable property of FAQ URL
        TextView helpFaq = (TextView) view.findViewById(R.id.TextViewFaq);
        helpFaq.setMovementMethod(LinkMovementMethod.getInstance());
        Spannable span = (Spannable) helpFaq.getText();
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Open FAQ link in BrowserActivity
                Intent intent = new Intent(getActivity(), BrowserActivity.class);
                // BrowserActivity receives the FAQ address in its "url" extra.
                intent.putExtra("url", getString(R.string.faq_url));
                startActivity(intent);
            }
        };
        span.setSpan(clickable, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title is restored when returning to this screen.
        getActivity().setTitle(R.string.help_and_support);
    }
}
