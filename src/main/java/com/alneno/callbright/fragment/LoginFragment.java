/*
 * Signs a user in and then runs a chain of asynchronous web-service calls that fill
 * SharedPreferences before opening the home screen. Auto-login starts validate() with stored
 * credentials behind a splash view, and manual login starts it from the form. Each step's
 * onPostExecute starts the next one: validate, an optional token fetch, Login, the terms dialog,
 * account list and selection, user settings, the phone-number dialog, rescue types, user
 * information, account information, then launchApp. Dialogs report back through onActivityResult
 * by request code, which either resumes the chain or logs out. Most steps dismiss dialogs and stop
 * on a null response, but the rescue-type step logs out instead.
 */
package com.alneno.callbright.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.BuildConfig;
import com.alneno.callbright.R;
import com.alneno.callbright.Web;
import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.activity.LoginActivity;
import com.alneno.callbright.dialog.RescueAccountDialog;
import com.alneno.callbright.dialog.SetPhoneNumbersDialog;
import com.alneno.callbright.dialog.TermsDialog;
import com.alneno.callbright.dialog.UpdateDialog;
import com.alneno.callbright.dialog.YesNoDialog;
import com.alneno.callbright.helper.CallTask;
import com.alneno.callbright.helper.WebServiceCall;
import com.alneno.callbright.helper.XmlHelpers;
import com.alneno.callbright.model.GetAccountInformationItem;
import com.alneno.callbright.model.ReactLoginResult;
import com.alneno.callbright.view.FloatingHintEditText;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginFragment extends Fragment {
	/**
	 * Read from the fragment arguments in onCreateView, which dereferences getArguments(), so
	 * arguments must be set before the view is created.
	 */
	public static final String EXTRA_IS_AUTOLOGIN = "isAutoLogin";

	/**
	 * Handled in onActivityResult: RESULT_OK reruns validate(), and any other result logs out.
	 */
	public static final int REQUEST_CODE_RETRY = 1;
	/**
	 * These codes are passed to dialogs through setTargetFragment, and onActivityResult dispatches
	 * on them, so each value must stay distinct.
	 */
	private final int REQUEST_CODE_CONFIRM_ACCOUNT = 2;
	private final int REQUEST_CODE_SELECT_ACCOUNT = 3;
	private final int REQUEST_CODE_PHONE_NUMBERS = 4;
	private final int REQUEST_CODE_EULA = 5;

	private FloatingHintEditText mEditUsername;
	private FloatingHintEditText mEditPassword;
	private ProgressDialog mProgressDialog;
	private AlertDialog mAlertDialog;

	/**
	 * Tasks the chain has started, kept so onDestroy can cancel them; onCreateView recreates the
	 * list before any call is made.
	 */
	private List<AsyncTask> mWebServiceCalls;

	private SharedPreferences mPrefs;

	/**
	 * Lower-cased in attemptLogin, and also used as the prefix of the per-user terms-acceptance
	 * preference key.
	 */
	private String mUsername;
	private String mPlainPassword;
	/**
	 * The hash sent as Password to both ValidateUserAccess and Login, and later stored in
	 * preferences for auto-login.
	 */
	private String mMD5Password;
	/**
	 * Set from ForceAccountSelection in the Login response. It makes checkRescueAccount demand a
	 * choice, and makes cancelling the account picker log out.
	 */
	private boolean mForceAccount;
	private boolean mIsAutoLogin;
	/**
	 * Name of the account whose Id matched the current AccountId in GetAccountList;
	 * RescueAccountDialog receives it as the preselected entry.
	 */
	private String mSelectedAccount;

	public LoginFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The list must exist before validate() below adds its task to it.
		mWebServiceCalls = new ArrayList<AsyncTask>();
		// With readAgain false, the notification defaults are written only if defaults have never
		// been set, so user choices are not overwritten.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.pref_notifications, false);
		mPrefs = BaseApplication.getInstance().getPrefs();
		mUsername = mPrefs.getString("username", "");
		mIsAutoLogin = false;

		// Auto-login shows no form and creates no progress dialog, so mProgressDialog stays null
		// on this path; dismissDialogs checks for that.
		if (getArguments().getBoolean(EXTRA_IS_AUTOLOGIN)) {
			ViewGroup splashView = (ViewGroup) inflater.inflate(R.layout.activity_splash, container, false);
			mIsAutoLogin = true;
			mPlainPassword = mPrefs.getString("plain_password", "");
			mMD5Password = mPrefs.getString("password", "");
			//Validate the stored credentials.
			validate();

			return splashView;
		} else {
			if (mPrefs.contains("lockout_time")) {
				//Check if the user is still in their time out.
				float minutes = (Calendar.getInstance().getTimeInMillis() - mPrefs.getLong("lockout_time", 0)) / (1000 * 60.0F);
				if (minutes < 10) {
					((LoginActivity) getActivity()).lockOutApp();
				} else {
					//Remove the timeout if the timeout is over.
					mPrefs.edit().remove("lockout_time").remove("login_attempts").apply();
				}
			}

			View loginView = inflater.inflate(R.layout.activity_login, container, false);

			// Back presses and outside touches cannot close the spinner while the chain runs; only
			// dismissDialogs closes it.
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage(getString(R.string.signing_in));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);

			mEditUsername = (FloatingHintEditText) loginView.findViewById(R.id.EditTextUsername);
			mEditUsername.setText(mUsername);
			mEditPassword = (FloatingHintEditText) loginView.findViewById(R.id.EditTextPassword);
			mEditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView view, int id, KeyEvent event) {
					// Only the layout's custom IME action starts a login. Returning false lets the
					// system handle other editor actions.
					if (id == getResources().getInteger(R.integer.unique_ime_action_id)) {
						attemptLogin();

						return true;
					}

					return false;
				}
			});

			loginView.findViewById(R.id.ButtonLogin).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					attemptLogin();
				}
			});

			TextView copyrightTextView = (TextView) loginView.findViewById(R.id.TextViewCopyright);
			copyrightTextView.setText(getString(R.string.copyright_start) + " " + Calendar.getInstance().get(Calendar.YEAR) + " " +
					getString(R.string.copyright_end));

			// The QA banner appears when the build flavor name contains the qa string resource.
			if (BuildConfig.FLAVOR.contains(getString(R.string.qa))) {
				loginView.findViewById(R.id.TextViewQA).setVisibility(View.VISIBLE);
			}

			return loginView;
		}
	}

	/**
	 * Concatenates a fixed prefix, the username and the password, takes the MD5 digest and
	 * Base64-encodes it, so the same password gives different hashes for different usernames. An
	 * empty password yields "" instead of a hash. getBytes uses the platform default charset.
	 */
	private String rawToMD5Password(String userName, String password) {
		if (!TextUtils.isEmpty(password)) {
			String hashString = "0|\\|3 \\/\\/45 4554UL73D" + userName + password;
			return Base64.encode(DigestUtils.md5(hashString.getBytes()));
		}

		return "";
	}

	/**
	 * Avoids repeating the manufacturer when the model already starts with it. For example,
	 * manufacturer "abc" with model "abc X1" gives "Abc X1", and with model "X1" it also gives
	 * "Abc X1". The result is sent as deviceType in login().
	 */
	private String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return getCapitalized(model);
		} else {
			return getCapitalized(manufacturer) + " " + model;
		}
	}

	/**
	 * Upper-cases only the first character and leaves the rest unchanged; null or empty input
	 * returns "".
	 */
	private String getCapitalized(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}

		char first = s.charAt(0);

		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_RETRY) {
			if (resultCode == Activity.RESULT_OK) {
				validate();
			} else {
				BaseApplication.getInstance().logout(getActivity());
			}
		} else if (requestCode == REQUEST_CODE_CONFIRM_ACCOUNT) {
			if (resultCode == Activity.RESULT_OK) {
				getUserSettings();
			} else {
				// Declining the confirmation opens the account picker without forcing a choice, so
				// a cancel there continues with the current account.
				selectAccount(false);
			}
		} else if (requestCode == REQUEST_CODE_SELECT_ACCOUNT) {
			// Cancelling logs out only when the server forced a selection; any other result
			// continues to user settings.
			if (resultCode == Activity.RESULT_CANCELED && mForceAccount) {
				BaseApplication.getInstance().logout(getActivity());
			} else {
				getUserSettings();
			}
		} else if (requestCode == REQUEST_CODE_PHONE_NUMBERS) {
			if (resultCode == Activity.RESULT_CANCELED) {
				BaseApplication.getInstance().logout(getActivity());
			} else {
				// On any non-cancelled result, data must carry the two extras, because it is
				// dereferenced here.
				onPhoneNumbersSet(data.getStringExtra("phoneNumber"), data.getStringExtra("callerId"));
			}
		} else if (requestCode == REQUEST_CODE_EULA) {
			if (resultCode == Activity.RESULT_CANCELED) {
				BaseApplication.getInstance().logout(getActivity());
			} else {
				// Acceptance is stored per user, under the username followed by
				// "has_accepted_terms", so a different user sees the terms again.
				mPrefs.edit().putBoolean(mUsername + "has_accepted_terms", true).apply();
				getRescueAccounts();
			}
		}
	}

	private void dismissDialogs() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	/**
	 * Returns the stored token only when app_version equals 71, the value GCMRegistrationTask
	 * writes with the token; otherwise it returns "", which makes validate fetch a new token.
	 */
	private String getRegistrationId() {
		String id = mPrefs.getString("registration_id", "");
		if (mPrefs.getInt("app_version", Integer.MIN_VALUE) != 71) {
			return "";
		}
		return id;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		//Dismiss any open dialogs and cancel pending calls.
		dismissDialogs();

		// cancel(true) may interrupt a running task, and a cancelled AsyncTask does not run
		// onPostExecute, so no later step of the chain starts after the fragment is destroyed.
		for (AsyncTask task : mWebServiceCalls) {
			task.cancel(true);
		}
	}

	private void attemptLogin() {
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEditUsername.getWindowToken(), 0);
		// Lower-casing with a fixed locale keeps the username, and so the password hash, the same
		// regardless of the device language.
		mUsername = mEditUsername.getText().toString().toLowerCase(Locale.US);
		mPlainPassword = mEditPassword.getText().toString();
		mMD5Password = rawToMD5Password(mUsername, mPlainPassword);

		boolean cancel = false;
		View focusView = null;

		// The username is checked first, so only one error shows at a time.
		if (TextUtils.isEmpty(mUsername)) {
			cancel = true;
			focusView = mEditUsername;
			Crouton.makeText(getActivity(), R.string.error_username_required, Style.ALERT).show();
		} else if (TextUtils.isEmpty(mPlainPassword)) {
			cancel = true;
			focusView = mEditPassword;
			Crouton.makeText(getActivity(), R.string.error_password_required, Style.ALERT).show();
		}

		if (cancel) {
			focusView.requestFocus();
		} else {
			//Check the username and password before continuing.
			mEditPassword.setText("");
			mProgressDialog.show();
			validate();
		}
	}

	private void validate() {
		WebServiceCall task = new WebServiceCall() {
			@Override
			protected void onPostExecute(SoapObject responseXml) {
				if (responseXml == null) {
					dismissDialogs();
				} else {
					// Any non-null response clears the attempt counter, including one that rejects
					// the login.
					mPrefs.edit().remove("login_attempts").commit();

					boolean forceAppUpdate = Boolean.parseBoolean(Web.getXml(responseXml, "ForceAppUpdate"));
					String accountRole = Web.getXml(responseXml, "RescueManagementPermission");
					boolean hasMissed = Boolean.parseBoolean(Web.getXml(responseXml, "HasMissed"));

					if (Boolean.parseBoolean(Web.getXml(responseXml, "IsValidLogin"))) {
						if (forceAppUpdate) {
							DialogFragment newFragment = new UpdateDialog();
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							ft.add(newFragment, "update");
							ft.commitAllowingStateLoss();
						} else {
							// Signs in directly when the role is "None" and the missed-call
							// feature is off, or when a valid token is already stored. For
							// example, role "View" with no stored token runs GCMRegistrationTask
							// first, and that task then calls login().
							if ((accountRole.equals("None") && !hasMissed) || !TextUtils.isEmpty(getRegistrationId())) {
								login();
							} else {
								new GCMRegistrationTask().execute();
							}
						}
					} else {
						//Turned down without an error code: say so, and leave the splash for the form.
						dismissDialogs();
						Toast.makeText(getActivity(), R.string.error_invalid_login, Toast.LENGTH_LONG).show();
						if (mIsAutoLogin) {
							BaseApplication.getInstance().logout(getActivity());
						}
					}
				}
			}
		};

		// The arguments are the context, the service method name, then alternating parameter names
		// and values.
		mWebServiceCalls.add(task.execute(getActivity(), "ValidateUserAccess", "Username", mUsername, "Password", mMD5Password));
	}

	private void login() {
		WebServiceCall task = new UserLoginTask();

		// The push key is read from preferences at this point, so after GCMRegistrationTask it is
		// the new token. On the direct path it may be "".
		mWebServiceCalls.add(task.execute(getActivity(), "Login", "Username", mUsername, "Password", mMD5Password,
				"pushNotificationKey", mPrefs.getString("registration_id", ""), "deviceType", getDeviceName(),
				"operatingSystem", "Android", "operatingSystemVersion", Build.VERSION.RELEASE, "appVersion",
				"1.71"));
	}

	/**
	 * Blocks in the background, asking for the token repeatedly until a non-empty one is returned,
	 * then stores it and continues the chain with login().
	 */
	private class GCMRegistrationTask extends AsyncTask<Object, Void, String> {
		private Context mContext;

		@Override
		protected String doInBackground(Object... params) {
			String registrationId = "";
			mContext = getActivity().getApplicationContext();

			while (registrationId.equals("")) {
				registrationId = FirebaseInstanceId.getInstance().getToken();
				if (registrationId == null) {
					registrationId = "";
				}
				Log.d("ContentValues", "Registration ID received: " + !registrationId.isEmpty());
			}

			return registrationId;
		}

		@Override
		public void onPostExecute(String registrationId) {
			if (TextUtils.isEmpty(registrationId)) {
				dismissDialogs();
				Toast.makeText(getActivity(), R.string.error_gcm, Toast.LENGTH_LONG).show();
			} else {
				// Writes the token together with the version value that getRegistrationId checks,
				// so later sign-ins reuse this token.
				mPrefs.edit().putString("registration_id", registrationId).putInt("app_version", 71).commit();
				login();
			}
		}
	}

	/**
	 * Stores the session, account and role data from the Login response, then moves on to the
	 * terms check.
	 */
	private class UserLoginTask extends WebServiceCall {
		@Override
		protected void onPostExecute(SoapObject responseXml) {
			if (responseXml == null) {
				dismissDialogs();
			} else {
				boolean hasCtc = Boolean.parseBoolean(Web.getXml(responseXml, "HasClickToCall"));
				String accountId = Web.getXml(responseXml, "AccountId");
				String accountName = Web.getXml(responseXml, "AccountName");
				String accountRole = Web.getXml(responseXml, "RescueManagementPermission");
				mForceAccount = Boolean.parseBoolean(Web.getXml(responseXml, "ForceAccountSelection"));

				//Role: 2 = edit, 1 = view, 0 = none, -1 = unknown.
				//"plain_password" marks a stored sign-in; it holds the hash sign-in sends, not the typed password.
				mPrefs.edit().putString("username", mUsername).putString("plain_password", mMD5Password)
						.putString("password", mMD5Password).putString("user_id", Web.getXml(responseXml, "UserId"))
						.putInt("session_id", Integer.parseInt(Web.getXml(responseXml, "SessionId")))
						.putString("account", accountId).putString("account_name", accountName)
						.putBoolean("has_ctc", hasCtc)
						.putBoolean("is_enterprise", Boolean.parseBoolean(Web.getXml(responseXml, "IsEnterpriseUser")))
						.putInt("role", accountRole.equals("Edit") ? BaseApplication.RescueRole.MANAGER :
								accountRole.equals("View") ? BaseApplication.RescueRole.CALLER :
										accountRole.equals("None") ? BaseApplication.RescueRole.NONE : -1)
						.commit();

				showTerms();
			}
		}
	}

	/**
	 * Shows the terms dialog if this username has not accepted the terms; its result comes back as
	 * REQUEST_CODE_EULA, and accepting continues with getRescueAccounts. Otherwise it goes
	 * straight to getRescueAccounts.
	 */
	private void showTerms() {
		if (!mPrefs.getBoolean(mUsername + "has_accepted_terms", false)) {
			DialogFragment dialog = new TermsDialog();
			Bundle args = new Bundle();
			args.putBoolean("isViewing", false);
			dialog.setArguments(args);
			dialog.setTargetFragment(LoginFragment.this, REQUEST_CODE_EULA);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(dialog, "eula");
			ft.commitAllowingStateLoss();
		} else {
			getRescueAccounts();
		}
	}

	/**
	 * The account list is fetched only for enterprise users whose stored role is not NONE.
	 */
	public void getRescueAccounts() {
		if (mPrefs.getBoolean("is_enterprise", false) && mPrefs.getInt("role", 0) != BaseApplication.RescueRole.NONE) {
			WebServiceCall task = new WebServiceCall() {
				@Override
				protected void onPostExecute(SoapObject responseXml) {
					if (responseXml == null) {
						dismissDialogs();
						return;
					}

					Set<String> accountSet = new HashSet<String>();
					Set<String> accountEntries = new HashSet<String>();
					String currentAccountId = Web.getXml(responseXml, "AccountId");
					SoapObject accountCollection = (SoapObject) responseXml.getProperty("AccountCollection");
					for (int i = 0; i < accountCollection.getPropertyCount(); i++) {
						SoapObject accountItem = (SoapObject) accountCollection.getProperty(i);
						String accountId = Web.getXml(accountItem, "Id");
						String accountName = Web.getXml(accountItem, "Name");
						// account_list keeps "id|name" pairs, while account_entries keeps only
						// names. Both are HashSets, so order is lost and duplicate names collapse;
						// two accounts both named "Main" give one entry.
						accountSet.add(accountId + "|" + accountName);
						accountEntries.add(accountName);

						// If no Id matches, mSelectedAccount keeps whatever value it already had.
						if (accountId.equals(currentAccountId)) {
							mSelectedAccount = accountName;
						}
					}

					mPrefs.edit().putStringSet("account_entries", accountEntries).putStringSet("account_list", accountSet).commit();

					checkRescueAccount();
				}
			};

			mWebServiceCalls.add(task.execute(getActivity(), "GetAccountList"));
		} else {
			//Not an enterprise user with a rescue role, so no account selection is needed.
			getUserSettings();
		}
	}

	private void selectAccount(boolean forceAccount) {
		// Picker entries come from a set, so their order is not that of the server's list.
		Set<String> accountSet = mPrefs.getStringSet("account_entries", new HashSet<String>());
		String[] accounts = accountSet.toArray(new String[accountSet.size()]);
		DialogFragment dialog = new RescueAccountDialog();
		Bundle args = new Bundle();
		args.putStringArray("accounts", accounts);
		args.putString("selected", mSelectedAccount);
		args.putBoolean("forceSelection", forceAccount);
		dialog.setArguments(args);
		dialog.setTargetFragment(LoginFragment.this, REQUEST_CODE_SELECT_ACCOUNT);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(dialog, "select_account");
		ft.commitAllowingStateLoss();
	}

	/**
	 * Decides among three outcomes: force a selection, confirm the current account, or continue to
	 * user settings.
	 */
	private void checkRescueAccount() {
		String account = mPrefs.getString("account_name", "");
		Set<String> accountSet = mPrefs.getStringSet("account_entries", new HashSet<String>());

		if (mForceAccount || TextUtils.isEmpty(account)) {
			//Make the user select an account when forced to or when none is set.
			if (!accountSet.isEmpty()) {
				selectAccount(true);
			} else {
				// With nothing to choose from, the role is reduced to NONE, so getRescueSettings
				// skips the rescue-type fetch.
				mPrefs.edit().putInt("role", BaseApplication.RescueRole.NONE).commit();
				getUserSettings();
			}
		} else {
			// Auto-login keeps the current account without asking.
			if (!mIsAutoLogin) {
				//Let the user confirm the current account.
				DialogFragment dialog = new YesNoDialog();
				Bundle args = new Bundle();
				args.putString("title", getString(R.string.confirm_account));
				args.putString("message", getString(R.string.confirm_account_message) + " " + account + ".");
				args.putString("yesButton", getString(android.R.string.ok));
				args.putString("noButton", getString(R.string.change_account));
				dialog.setArguments(args);
				dialog.setTargetFragment(LoginFragment.this, REQUEST_CODE_CONFIRM_ACCOUNT);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.add(dialog, "confirm_account");
				ft.commitAllowingStateLoss();
			} else {
				getUserSettings();
			}
		}
	}

	/**
	 * Stores the six notification flags under the missed_get_* keys that registerForMissed later
	 * sends back.
	 */
	private void getUserSettings() {
		WebServiceCall task = new WebServiceCall() {
			@Override
			protected void onPostExecute(SoapObject responseXml) {
				if (responseXml == null) {
					dismissDialogs();
					return;
				}

				boolean missedPush = Boolean.parseBoolean(Web.getXml(responseXml, "PushMissed"));
				boolean afterHoursPush = Boolean.parseBoolean(Web.getXml(responseXml, "PushAfterHours"));
				boolean abandonedPush = Boolean.parseBoolean(Web.getXml(responseXml, "PushAbandoned"));
				boolean busyPush = Boolean.parseBoolean(Web.getXml(responseXml, "PushBusy"));
				boolean completedPush = Boolean.parseBoolean(Web.getXml(responseXml, "PushCompleted"));
				boolean noAnswerPush = Boolean.parseBoolean(Web.getXml(responseXml, "PushNoAnswer"));
				mPrefs.edit().putBoolean("missed_get_missed_notif", missedPush)
						.putBoolean("missed_get_after_hours_notif", afterHoursPush)
						.putBoolean("missed_get_abandoned_notif", abandonedPush)
						.putBoolean("missed_get_busy_notif", busyPush)
						.putBoolean("missed_get_completed_notif", completedPush)
						.putBoolean("missed_get_no_answer_notif", noAnswerPush).commit();

				// Click-to-call users need a phone number. If it is empty, the dialog collects it
				// and reports back through REQUEST_CODE_PHONE_NUMBERS to onPhoneNumbersSet.
				if (mPrefs.getBoolean("has_ctc", false)) {
					String phoneNumber = Web.getXml(responseXml, "PhoneNumber");
					String callerId = Web.getXml(responseXml, "CallerId");

					if (TextUtils.isEmpty(phoneNumber)) {
						DialogFragment dialog = new SetPhoneNumbersDialog();
						Bundle args = new Bundle();
						args.putString("caller_id", callerId);
						dialog.setArguments(args);
						dialog.setTargetFragment(LoginFragment.this, REQUEST_CODE_PHONE_NUMBERS);
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.add(dialog, "confirm_account");
						ft.commitAllowingStateLoss();
					} else {
						onPhoneNumbersSet(phoneNumber, callerId);
					}
				} else {
					getRescueSettings();
				}
			}
		};

		mWebServiceCalls.add(task.execute(getActivity(), "GetUserSettings"));
	}

	/**
	 * Both the dialog path and the direct path meet here before the rescue-type step.
	 */
	public void onPhoneNumbersSet(String phoneNumber, String callerId) {
		mPrefs.edit().putString("ctc_number", phoneNumber).putString("caller_id", callerId).commit();
		getRescueSettings();
	}

	/**
	 * Only managers fetch rescue types. A null response here logs out instead of just dismissing
	 * dialogs.
	 */
	private void getRescueSettings() {
		if (mPrefs.getInt("role", -1) == BaseApplication.RescueRole.MANAGER) {
			WebServiceCall task = new WebServiceCall() {
				@Override
				protected void onPostExecute(SoapObject responseXml) {
					if (responseXml == null) {
						BaseApplication.getInstance().logout(getActivity());
						return;
					}

					Set<String> valueSet = new HashSet<String>();
					Set<String> entrySet = new HashSet<String>();
					Set<String> subscribedSet = new HashSet<String>();
					SoapObject rescueTypeCollection = (SoapObject) responseXml.getProperty("RescueTypeCollection");
					for (int i = 0; i < rescueTypeCollection.getPropertyCount(); i++) {
						SoapObject rescueTypeItem = (SoapObject) rescueTypeCollection.getProperty(i);
						String valueId = Web.getXml(rescueTypeItem, "Id");
						String entryItem = Web.getXml(rescueTypeItem, "Name");
						// Uses the same layout as the account sets: "id|name" pairs in
						// rescue_type_list, names in rescue_type_entries, and subscribed names in
						// rescue_type_values.
						valueSet.add(valueId + "|" + entryItem);
						entrySet.add(entryItem);
						boolean isSelected = Boolean.parseBoolean(Web.getXml(rescueTypeItem, "IsSubscribed"));
						if (isSelected) {
							subscribedSet.add(entryItem);
						}
					}

					mPrefs.edit().putStringSet("rescue_type_list", valueSet).putStringSet("rescue_type_entries", entrySet)
							.putStringSet("rescue_type_values", subscribedSet).commit();

					reactLogin();
				}
			};

			mWebServiceCalls.add(task.execute(getActivity(), "GetRescueTypeList"));
		} else {
			reactLogin();
		}
	}

	/**
	 * Builds the SOAP envelope by hand: the header from Web.getSoapHeader, the body with the
	 * stored username filled into userId by String.format, then the closing tags. The closing tags
	 * end soap:Body, which this method never opens, so the header string must open it.
	 */
	private void reactLogin() {
		CallTask<ReactLoginResult> task = new CallTask<ReactLoginResult>() {
			@Override
			protected ReactLoginResult parseSpecificXml(XmlPullParser parser) throws XmlPullParserException, IOException {
				// Only GetUserInformationResponse is parsed; any other element is skipped and
				// yields an empty result.
				if (parser.getName().equals("GetUserInformationResponse")) {
					return XmlHelpers.parseGetUserInformation(parser);
				} else {
					XmlHelpers.skip(parser);

					return new ReactLoginResult();
				}
			}

			@Override
			protected void onPostExecute(ReactLoginResult result) {
				if (result == null) {
					dismissDialogs();
				} else {
					mPrefs.edit().putBoolean("has_react", result.mHasReact).putBoolean("has_missed", result.mHasMissed)
							.putInt("react_number_of_accounts", result.mNumberOfAccounts)
							.putBoolean("react_can_view_all_accounts", result.mCanViewAllAccounts)
							.putBoolean("react_can_view_child_accounts", result.mCanViewChildAccounts)
							.putBoolean("react_can_view_reseller_accounts", result.mCanViewResellerAccounts)
							.putBoolean("react_is_reseller_account", result.mIsResellerAccount)
							.putBoolean("react_can_view_details", result.mCanViewDetails)
							.putBoolean("react_can_edit_caller", result.mCanEditContact)
							.putBoolean("react_can_edit_rep", result.mCanEditRep)
							.putBoolean("react_can_playback", result.mCanPlayAudio)
							.putString("react_default_account_id", result.mDefaultAccountId)
							.putString("react_default_group_id", result.mDefaultGroupId)
							.putString("react_default_group_name", result.mDefaultGroupName)
							.commit();
					// The active account and group are set only when none is stored, so an earlier
					// choice survives later logins. The react_default_* values are rewritten on
					// each login.
					if (TextUtils.isEmpty(mPrefs.getString("react_account_id", ""))) {
						mPrefs.edit().putString("react_account_id", result.mDefaultAccountId)
								.putString("react_group_id", result.mDefaultGroupId)
								.putString("react_group_name", result.mDefaultGroupName).commit();
					}

					getReactAccount();
				}
			}
		};

		String soapHeader = Web.getSoapHeader(getActivity(), "http://services.vendor.example/User/1/0");
		String soapBody = "    <GetUserInformation           xmlns=\"http://services.vendor.example/User/1/0/WSDL\">\n" +
				"      <userId>%s</userId>\n" +
				"      <getGroups>false</getGroups>\n" +
				"      <isLogin>true</isLogin>\n" +
				"      <fromMobile>true</fromMobile>\n" +
				"    </GetUserInformation>\n";
		String message = soapHeader + String.format(soapBody, mPrefs.getString("username", "")) +
				"  </soap:Body>\n" +
				"</soap:Envelope>";

		mWebServiceCalls.add(task.execute(getActivity(), getString(R.string.user_webservice_url),
				"http://services.vendor.example/User/1/0/GetUserInformation", message));
	}

	/**
	 * Uses the secure header and looks up the stored react_account_id, which reactLogin has just
	 * filled when it was empty.
	 */
	private void getReactAccount() {
		CallTask<GetAccountInformationItem> task = new CallTask<GetAccountInformationItem>() {
			@Override
			protected GetAccountInformationItem parseSpecificXml(XmlPullParser parser) throws XmlPullParserException, IOException {
				if (parser.getName().equals("GetAccountInformationResponse")) {
					return new GetAccountInformationItem(parser);
				} else {
					XmlHelpers.skip(parser);

					return new GetAccountInformationItem();
				}
			}

			@Override
			protected void onPostExecute(GetAccountInformationItem item) {
				if (item == null) {
					dismissDialogs();
					return;
				}

				// The name is stored only when the response is for the account currently selected.
				if (mPrefs.getString("react_account_id", "").equals(item.mAccountId)) {
					mPrefs.edit().putString("react_account_name", item.mAccountName).commit();
				}

				// registerForMissed is not awaited; launchApp runs immediately after starting it.
				if (mPrefs.getBoolean("has_missed", false)) {
					registerForMissed();
				}

				launchApp();
			}
		};

		String soapHeader = Web.getSecureSoapHeader(getActivity(), "http://services.vendor.example/Account/1/0");
		String soapBody = "    <GetAccountInformation           xmlns=\"http://services.vendor.example/Account/1/0/WSDL\">\n" +
				"      <accountId>%s</accountId>\n" +
				"    </GetAccountInformation>\n";
		String message = soapHeader + String.format(soapBody, mPrefs.getString("react_account_id", "")) +
				"  </soap:Body>\n" +
				"</soap:Envelope>";
		mWebServiceCalls.add(task.execute(getActivity(), getString(R.string.account_webservice_url),
				"http://services.vendor.example/Account/1/0/GetAccountInformation", message));
	}

	private void registerForMissed() {
		String reactGroup = mPrefs.getString("react_group_id", "");

		WebServiceCall task = new WebServiceCall() {
			@Override
			protected void onPostExecute(SoapObject responseXml) {
				//The result is not used.
			}
		};
		// Each flag defaults to true if missing, and reactGroup is sent as 0 when no group is
		// stored.
		task.execute(getActivity(), "SaveMissedCallNotificationSettings",
				"pushMissed", mPrefs.getBoolean("missed_get_missed_notif", true),
				"pushAfterHours", mPrefs.getBoolean("missed_get_after_hours_notif", true),
				"pushAbandoned", mPrefs.getBoolean("missed_get_abandoned_notif", true),
				"pushBusy", mPrefs.getBoolean("missed_get_busy_notif", true),
				"pushCompleted", mPrefs.getBoolean("missed_get_completed_notif", true),
				"pushNoAnswer", mPrefs.getBoolean("missed_get_no_answer_notif", true),
				"reactAccount", mPrefs.getString("react_account_id", ""),
				"reactGroup", TextUtils.isEmpty(reactGroup) ? 0 : reactGroup);
	}

	/**
	 * Finishing the activity keeps Back from returning to the login screen after sign-in.
	 */
	private void launchApp() {
		dismissDialogs();
		startActivity(new Intent(getActivity(), HomeActivity.class));
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

		getActivity().finish();
	}
}
