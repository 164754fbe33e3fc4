/*
 * Edits a lead's contact details and saves them to a SOAP web service before handing the edited
 * object back. onCreateDialog fills the fields from the ReactItem passed under EXTRA_DETAILS, and
 * the Save button, wired in onStart, runs saveCallDetails. That method copies the field values
 * into mCallDetails, builds the request envelope and runs a CallTask that shows a blocking
 * progress dialog. Only a non-null task result returns RESULT_OK with the edited details and
 * dismisses the dialog; otherwise the dialog stays open.
 */
package com.alneno.callbright.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.helper.CallTask;
import com.alneno.callbright.helper.XmlHelpers;
import com.alneno.callbright.model.ReactItem;
import com.alneno.callbright.view.FloatingHintEditText;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EditContactDialog extends DialogFragment {
	public static final String EXTRA_DETAILS = "details";
	/**
	 * Shown while the save request runs; it can't be cancelled or touched away, so the user waits
	 * for the request to finish.
	 */
	private ProgressDialog mProgress;
	private RadioButton mRadioIndividual;
	private RadioButton mRadioBusiness;
	private FloatingHintEditText mEditFirst;
	private FloatingHintEditText mEditLast;
	private FloatingHintEditText mEditBusiness;
	private FloatingHintEditText mEditStreet;
	private FloatingHintEditText mEditCity;
	private FloatingHintEditText mEditState;
	private FloatingHintEditText mEditZip;
	private FloatingHintEditText mEditZipPlus4;
	private FloatingHintEditText mEditEmail;

	/**
	 * Details from the arguments, edited in place by saveCallDetails and returned to the caller.
	 */
	private ReactItem	mCallDetails;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.dialog_edit_contact, null);

		mProgress = new ProgressDialog(getActivity());
		mProgress.setMessage(getString(R.string.saving));
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setCancelable(false);
		mProgress.setCanceledOnTouchOutside(false);

		RadioGroup radioGroup = (RadioGroup)view.findViewById(R.id.radio_group);
		mRadioIndividual = (RadioButton)view.findViewById(R.id.individual);
		mRadioBusiness = (RadioButton)view.findViewById(R.id.business);
		final LinearLayout nameLayout = (LinearLayout)view.findViewById(R.id.name_layout);

		mEditFirst = (FloatingHintEditText)view.findViewById(R.id.first_name);
		mEditLast = (FloatingHintEditText)view.findViewById(R.id.last_name);
		mEditBusiness = (FloatingHintEditText)view.findViewById(R.id.business_name);

		mEditStreet = (FloatingHintEditText)view.findViewById(R.id.street);
		mEditCity = (FloatingHintEditText)view.findViewById(R.id.city);
		mEditState = (FloatingHintEditText)view.findViewById(R.id.state);
		mEditZip = (FloatingHintEditText)view.findViewById(R.id.zip);
		mEditZipPlus4 = (FloatingHintEditText)view.findViewById(R.id.plus4);
		mEditEmail = (FloatingHintEditText)view.findViewById(R.id.email);

		radioGroup.setVisibility(View.VISIBLE);

		// The two radios share a group, so checking one unchecks the other and both listeners
		// fire; each applies the same layout, showing the name fields for an individual and the
		// business field for a business.
		mRadioIndividual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					nameLayout.setVisibility(View.VISIBLE);
					mEditBusiness.setVisibility(View.GONE);
				} else {
					nameLayout.setVisibility(View.GONE);
					mEditBusiness.setVisibility(View.VISIBLE);
				}
			}
		});

		mRadioBusiness.setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (!isChecked) {
							nameLayout.setVisibility(View.VISIBLE);
							mEditBusiness.setVisibility(View.GONE);
						} else {
							nameLayout.setVisibility(View.GONE);
							mEditBusiness.setVisibility(View.VISIBLE);
						}
					}
				});

		Bundle args = getArguments();

		// Without arguments the fields stay empty and mCallDetails stays null, while
		// saveCallDetails requires it to be set.
		if (null != args) {
			mCallDetails = args.getParcelable(EXTRA_DETAILS);
			// Checking the radios here fires the listeners, so field visibility matches the lead's
			// type from the start.
			mRadioIndividual.setChecked(!mCallDetails.mLead.mIsBusiness);
			mRadioBusiness.setChecked(mCallDetails.mLead.mIsBusiness);
			mEditFirst.setText(mCallDetails.mLead.mFirst);
			mEditLast.setText(mCallDetails.mLead.mLast);
			mEditBusiness.setText(mCallDetails.mLead.mBusinessName);
			mEditStreet.setText(mCallDetails.mLead.mStreet);
			mEditCity.setText(mCallDetails.mLead.mCity);
			mEditState.setText(mCallDetails.mLead.mState);
			mEditZip.setText(mCallDetails.mLead.mZip);
			mEditZipPlus4.setText(mCallDetails.mLead.mZipPlus4);
			mEditEmail.setText(mCallDetails.mLead.mEmail);
		}

		AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.edit_contact)
		.setView(view)
		.setCancelable(true)
		.setPositiveButton(R.string.save, null)
		.setNegativeButton(android.R.string.cancel, null)
		.create();
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
		AlertDialog dialog = (AlertDialog)getDialog();

		if (dialog != null) {
			Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveCallDetails();
				}
			});
		}
	}

	private void saveCallDetails() {
		// Every field is copied even when hidden, so both the name and the business values are
		// kept.
		mCallDetails.mLead.mIsBusiness = mRadioBusiness.isChecked();
		mCallDetails.mLead.mFirst = mEditFirst.getText().toString();
		mCallDetails.mLead.mLast = mEditLast.getText().toString();
		mCallDetails.mLead.mBusinessName = mEditBusiness.getText().toString();
		mCallDetails.mLead.mStreet = mEditStreet.getText().toString();
		mCallDetails.mLead.mCity = mEditCity.getText().toString();
		mCallDetails.mLead.mState = mEditState.getText().toString();
		mCallDetails.mLead.mZip = mEditZip.getText().toString();
		mCallDetails.mLead.mZipPlus4 = mEditZipPlus4.getText().toString();
		mCallDetails.mLead.mEmail = mEditEmail.getText().toString();

		BaseApplication app = BaseApplication.getInstance();
		SharedPreferences prefs = app.getPrefs();
		CallTask<Boolean> task = new CallTask<Boolean>() {
			@Override
			protected Boolean parseSpecificXml(XmlPullParser parser)
					throws XmlPullParserException, IOException {
				// The response content is skipped; any parse that reaches here counts as success.
				XmlHelpers.skip(parser);
				return true;
			}

			@Override
			protected void onPreExecute() {
				mProgress.show();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				mProgress.dismiss();

				// A null result leaves the dialog open, with the edits already applied to
				// mCallDetails.
				if (null == result) {
					return;
				}

				Intent data = new Intent();
				data.putExtra(EXTRA_DETAILS, mCallDetails);
				getTargetFragment().onActivityResult(
						getTargetRequestCode(),
						Activity.RESULT_OK, data);
				dismiss();
			}
		};

		String header = Web.getSecureSoapHeader(getActivity(),
				"http://services.company.example/Call/1/0");
		StringBuilder sb = new StringBuilder();
		sb.append(header);

		// The request body holds the account id from preferences and then the details' own XML,
		// wrapped in the operation element.
		sb.append(String.format("<SaveCallDetailMinimal " +
				"xmlns=\"http://services.company.example/Call/1/0/WSDL\">" +
				"   <accountId>%s</accountId>" +
				"   %s" +
				"</SaveCallDetailMinimal>",
				prefs.getString("react_account_id", ""),
				mCallDetails.getXML()));

		// Closes the SOAP body and envelope around the operation element.
		sb.append("  </soap:Body>\n" +
				"</soap:Envelope>");
		String xml = sb.toString();

		// Passes the activity, the service URL resource, the SOAP action and the finished envelope
		// to the task.
		task.execute(getActivity(), getString(R.string.call_webservice_url),
				"http://services.company.example/Call/1/0/SaveCallDetailMinimal",
				xml);
	}
}
