package com.alneno.callbright.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alneno.callbright.BuildConfig;
import com.alneno.callbright.R;
import com.alneno.callbright.activity.BrowserActivity;
import com.alneno.callbright.dialog.OpenSourceDialog;
import com.alneno.callbright.dialog.TermsDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

public class AboutFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_about, container, false);
		
		TextView copyrightView = (TextView)view.findViewById(R.id.TextViewCopyright);
		copyrightView.setText(getString(R.string.copyright_start) + " " + Calendar.getInstance().get(Calendar.YEAR) + " " + getString(R.string.copyright_end));
		TextView version = (TextView)view.findViewById(R.id.TextViewVersion);
		version.setText(getString(R.string.version) + " " + BuildConfig.VERSION_NAME);
		// The QA label is shown only when the qa string resource is contained in the flavor name.
		if(BuildConfig.FLAVOR.contains(getString(R.string.qa))) {
			view.findViewById(R.id.TextViewQA).setVisibility(View.VISIBLE);
		}
		
		TextView termsView = (TextView)view.findViewById(R.id.TextViewTerms);
		// The movement method is set before the text is read because a TextView with a movement
		// method keeps its text as a Spannable, which the cast on the next line relies on; without
		// it, taps on the span would also not be delivered.
		termsView.setMovementMethod(LinkMovementMethod.getInstance());
		final Spannable spanTerms = (Spannable)termsView.getText();
		// The span runs from 0 to the text's length, so a tap anywhere on the label triggers it.
		spanTerms.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				TermsDialog dialog = new TermsDialog();
				Bundle args = new Bundle();
				args.putBoolean("isViewing", true);
				dialog.setArguments(args);
				dialog.show(getFragmentManager(), "eula");
				// Moving the selection back to the start clears the highlight LinkMovementMethod
				// leaves on the tapped span.
				Selection.setSelection(spanTerms, 0);
			}
		}, 0, spanTerms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		TextView privacyView = (TextView)view.findViewById(R.id.TextViewPrivacy);
		privacyView.setMovementMethod(LinkMovementMethod.getInstance());
		Spannable privacyText = (Spannable)privacyView.getText();
		privacyText.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				String url = getString(R.string.privacy_url);
				// The check is case-sensitive: a URL ending in .pdf is downloaded, while one
				// ending in .PDF goes to BrowserActivity like any other URL.
				if(url.endsWith(".pdf")) {
					new PdfDownloadTask().execute(url);
					// The toast appears at once, while the download is still running in the
					// background.
					Toast.makeText(getActivity(), R.string.downloading_privacy, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(getActivity(), BrowserActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			}
		}, 0, privacyText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		TextView openSourceView = (TextView)view.findViewById(R.id.TextViewOpenSource);
		openSourceView.setMovementMethod(LinkMovementMethod.getInstance());
		Spannable openSourceText = (Spannable)openSourceView.getText();
		openSourceText.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				OpenSourceDialog dialog = new OpenSourceDialog();
				dialog.show(getFragmentManager(), "open_source");
				Selection.setSelection(openSourceText, 0);
			}
		}, 0, openSourceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.about);
	}
	
	/**
	 * Takes the URL as its single parameter and returns the saved file's absolute path, or an
	 * empty string when any step throws; onPostExecute reads the empty string as failure.
	 */
	class PdfDownloadTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... url) {
            try { 
            	URL u = new URL(url[0]);
            	URLConnection c = u.openConnection();
            	c.connect();

            	InputStream input = new BufferedInputStream(u.openStream());
	            	
            	File root = getActivity().getExternalFilesDir(null);
            	// The name is fixed, and FileOutputStream truncates an existing file, so each
            	// download replaces the previous copy.
            	File file = new File(root, getString(R.string.app_name_short) + "PrivacyPolicy.pdf");	            	
            	OutputStream output = new FileOutputStream(file);
            	byte buffer[] = new byte[1024];
            	int count;
            	// read returns -1 at end of stream, which ends the loop; each pass writes only the
            	// bytes actually read, so a last read of 300 bytes writes 300, not 1024.
            	while ((count = input.read(buffer)) > 0) {
            		output.write(buffer, 0, count);
            	}

            	output.flush();
            	output.close();
            	input.close();
            	return file.getAbsolutePath();
            } catch(Exception ex) {
            	Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
            }
            // Reached only when an exception was caught above.
            return "";
        }
		
		@Override
		protected void onPostExecute(String file) {
			// The user may have left the screen while the download ran.
			if(getActivity() == null) {
				return;
			}
			if(TextUtils.isEmpty(file)) {
				Toast.makeText(getActivity(), "Error downloading privacy policy.", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// getUriForFile throws IllegalArgumentException unless the authority names a
				// provider declared by the app and the file lies in a path that provider exposes.
				Uri uri = FileProvider.getUriForFile(getActivity(), "com.whoscalling.whoscalling.fileprovider", new File(file));
				intent.setDataAndType(uri, "application/pdf");
				// FLAG_GRANT_READ_URI_PERMISSION lets the receiving viewer open the content URI
				// without holding storage access itself.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
