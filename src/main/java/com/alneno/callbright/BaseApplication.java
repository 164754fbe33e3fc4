/*
 * Sets up the app process: initializes Firebase, keeps a static reference to the Application and
 * its default SharedPreferences, and, for matching builds, logs uncaught crashes to a file before
 * handing them to the platform handler. Static helpers share screenshots, open the store listing,
 * format phone numbers, durations and timestamps, and map rescue queue names to list positions by
 * role. logout clears session and account keys from the same preferences that getPrefs exposes,
 * then restarts at the login screen. Nested classes hold constant keys and codes. getInstance and
 * getPrefs return null until onCreate has run.
 */
package com.alneno.callbright;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.alneno.callbright.activity.LoginActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Declared as the application class, so the platform creates exactly one instance per process and
 * calls onCreate before any activity or service starts.
 */
public final class BaseApplication extends Application {

    /**
     * Static so that helpers and other classes can reach the Application without a Context. It is
     * assigned in onCreate and stays null before then.
     */
    private static BaseApplication mInstance;
    /**
     * The default preferences file. logout removes keys from this same file, so any value written
     * through getPrefs that is listed there is lost at logout.
     */
    private SharedPreferences mPrefs;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so that Firebase is ready before any component of the app asks for it.
        FirebaseApp.initializeApp(this);

        mInstance = this;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        //set catch on uncaught exception and write error to the external files dir
        if (BuildConfig.FLAVOR.contains(getString(R.string.qa)))
        {
            // The crash logger is installed only when the flavor name contains the qa string
            // resource. The existing default handler is captured before it is replaced so the new
            // handler can pass the crash on to it afterwards.
            final Thread.UncaughtExceptionHandler androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            Thread.UncaughtExceptionHandler alternateHandler = new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread thread, Throwable ex)
                {
                    //write to log file
                    StringWriter errors = new StringWriter();
                    // The autoflushing PrintWriter collects the whole stack trace, including
                    // causes, into the StringWriter so it can be written out as one string.
                    PrintWriter pw = new PrintWriter(errors, true);
                    ex.printStackTrace(pw);
                    pw.flush();
                    errors.flush();

                    // Each entry begins with the local time from Date.toString, followed by the
                    // trace and a blank line, so entries stay apart when appended.
                    String time = Calendar.getInstance(Locale.getDefault()).getTime().toString();
                    String message = time + System.getProperty("line.separator") +
                            errors.toString() + System.getProperty("line.separator");

                    File externalFilesDir = getApplicationContext().getExternalFilesDir(null);
                    File mediaFile = new File(externalFilesDir, "log.txt");

                    try
                    {
                        // The true flag opens the file in append mode. Each crash adds to log.txt
                        // in the app's external files directory instead of replacing earlier
                        // entries.
                        BufferedWriter bw = new BufferedWriter(new FileWriter(mediaFile,true));
                        bw.append(message);
                        bw.newLine();
                        bw.close();
                    }
                    catch (IOException ioe)
                    {
                    }

                    // Runs even when the write fails, because the IOException is swallowed above.
                    // The crash still ends the way the platform handler would end it.
                    androidDefaultUEH.uncaughtException(thread, ex);
                }
            };
            // Set process-wide, so it covers every thread that has no handler of its own.
            Thread.setDefaultUncaughtExceptionHandler(alternateHandler);
        }
    }

    public static BaseApplication getInstance()
    {
        return mInstance;
    }

    public SharedPreferences getPrefs()
    {
        return mPrefs;
    }

    /**
     * Names the file "<context class simple name>_yyyyMMddHHmmss.png" in the external files
     * directory. It captures the whole window through the root view's drawing cache and offers the
     * PNG in a share chooser. Any failure is logged and nothing is shown.
     */
    public static void takeScreenshot(Context context, View view)
    {
        // create image path
        String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Calendar.getInstance(Locale.getDefault()).getTime());
        String path = context.getExternalFilesDir(null) + "/" + context.getClass().getSimpleName() + "_" + date + ".png";

        // create bitmap screen capture from cached view
        View rootView = view.getRootView();
        // The cache is turned on only long enough to copy it. createBitmap makes an independent
        // copy, so turning the cache off afterwards does not invalidate the image.
        rootView.setDrawingCacheEnabled(true);
        Bitmap image = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        // compress image and save to file
        File imageFile = new File(path);
        try
        {
            OutputStream fout = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality argument of 0 is ignored and the image is saved at
            // full fidelity.
            image.compress(Bitmap.CompressFormat.PNG, 0, fout);
            fout.flush();
            fout.close();

            // launch intent to share file
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/png");
            share.putExtra(Intent.EXTRA_SUBJECT, "Callbright screenshot");

            File req = new File(path);
            // The chooser is offered only if the written file can be read back. Otherwise the
            // method returns silently.
            if (req.exists() && req.canRead())
            {
                // The authority string must match a FileProvider declared in the manifest.
                // getUriForFile throws if the authority or path is not covered, and the catch
                // below handles that.
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.whoscalling.whoscalling.fileprovider", req));
                context.startActivity(Intent.createChooser(share,"Send screenshot using..."));
            }
        }
        catch (Exception ex)
        {
            // Logs at debug level with the caller's class name as tag and the file path as
            // message. Errors are only logged, so the caller gets no signal.
            Log.d(context.getClass().getSimpleName(), path, ex);
        }
    }

    /**
     * Opens the store listing for this application ID. It uses the market scheme when an app can
     * handle it and otherwise falls back to the web URL.
     */
    public static void update(Activity activity)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID));

        // make sure it's available
        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
        // An empty result means no installed activity handles the market URI. Starting it anyway
        // would throw ActivityNotFoundException.
        if (list.size() > 0)
        {
            activity.startActivity(intent);
        }
        else
        {
            // market isn't available, so open link in browser
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID));
            // Reuses the same ACTION_VIEW intent with only the data changed to an http URL, which
            // a browser resolves.
            activity.startActivity(intent);
        }
    }

    /**
     * Removes login, session, lockout and per-account selection keys. commit writes them
     * synchronously, so LoginActivity reads the cleared values. Keys not listed, such as RINGTONE,
     * VIBRATE, HAS_ACCEPTED_TERMS, REGISTRATION_ID and APP_VERSION, survive logout. Every
     * notification the app has posted is also cancelled.
     */
    public void logout(Context context)
    {
        //clear shared prefs and clear notifications
        mPrefs.edit()
                .remove(Preferences.LOCKOUT_TIME)
                .remove(Preferences.LOGIN_ATTEMPTS)
                .remove(Preferences.SESSION_ID)
                .remove(Preferences.USERNAME)
                .remove(Preferences.PLAIN_PASSWORD)
                .remove(Preferences.MD5_PASSWORD)
                .remove(Preferences.SHA256_PASSWORD)
                .remove(Preferences.USER_ID)
                .remove(Preferences.RESCUE_ROLE)
                .remove(Preferences.HAS_REACT)
                .remove(Preferences.HAS_MISSED)
                .remove(Preferences.HAS_CTC)
                .remove(Preferences.IS_ENTERPRISE)
                .remove(Preferences.RESCUE_ACCOUNT_LIST)
                .remove(Preferences.RESCUE_ACCOUNT_NAMES)
                .remove(Preferences.RESCUE_ACCOUNT_ID)
                .remove(Preferences.RESCUE_ACCOUNT_NAME)
                .remove(Preferences.RESCUE_DATE_RANGE)
                .remove(Preferences.RESCUE_TYPE_ITEMS)
                .remove(Preferences.RESCUE_TYPE_NAMES)
                .remove(Preferences.RESCUE_TYPES_SELECTED)
                .remove(Preferences.CTC_NUMBER)
                .remove(Preferences.CALLER_ID)
                .remove(Preferences.REACT_DEFAULT_ACCOUNT_ID)
                .remove(Preferences.REACT_DEFAULT_GROUP_ID)
                .remove(Preferences.REACT_DEFAULT_GROUP_NAME)
                .remove(Preferences.REACT_ACCOUNT_ID)
                .remove(Preferences.REACT_ACCOUNT_NAME)
                .remove(Preferences.REACT_GROUP_NAMES)
                .remove(Preferences.REACT_GROUP_LIST)
                .remove(Preferences.REACT_GROUP_ID)
                .remove(Preferences.REACT_GROUP_NAME)
                .remove(Preferences.MISSED_GET_MISSED_NOTIF)
                .remove(Preferences.MISSED_GET_AFTER_HOURS_NOTIF)
                .remove(Preferences.MISSED_GET_ABANDONED_NOTIF)
                .remove(Preferences.MISSED_GET_BUSY_NOTIF)
                .remove(Preferences.MISSED_GET_COMPLETED_NOTIF)
                .remove(Preferences.MISSED_GET_NO_ANSWER_NOTIF)
                .commit();

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        Intent login = new Intent(context, LoginActivity.class);
        // NEW_TASK allows starting from a non-activity Context. CLEAR_TASK drops the existing back
        // stack, so Back cannot return to screens from the ended session.
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(login);
    }

    /**
     * Splits before each uppercase letter with a zero-width lookahead and joins the parts with
     * spaces. For example, "AssignedToCurrentUser" gives "Assigned To Current User", "ABC" gives
     * "A B C", and "missedCall" gives "missed Call".
     */
    public static String splitCapWords(String str)
    {
        String words[] = str.split("(?=[A-Z])");
        String r = "";
        for (String s : words)
        {
            // Skips the empty piece that a split can produce before a leading capital, so the
            // result never begins with a blank word.
            if (!TextUtils.isEmpty(s))
                r += s + " ";
        }

        // Removes the trailing space left by the loop. An empty input returns "".
        return r.trim();
    }

    /**
     * Inputs of three characters or fewer are returned unformatted. A null argument throws at the
     * length check.
     */
    public static String formatPhoneNumber(String number)
    {
        if (number.length() > 3)
        {
            String n = PhoneNumberUtils.formatNumber(number);
            // Only a number formatted with a separator after its first three characters, such as
            // 555-123-4567, gets them in parentheses; any other is returned as formatted.
            if (Character.isDigit(n.charAt(3)))
                return n;
            // Skips the separator at index 3 and puts the first three characters in parentheses.
            // For example, "555-123-4567" becomes "(555) 123-4567".
            return "(" + n.substring(0, 3) + ") " + n.substring(4);
        }
        else
        {
            return number;
        }
    }

    /**
     * Parses the text as wall time in the default time zone, then adds that zone's offset at the
     * parsed instant. The result is the millisecond value the same wall time would have in UTC.
     * For example, in a zone at UTC-5, "...T10:00:00" parses to 15:00 UTC, and adding -5h gives
     * 10:00 UTC. Unparseable text returns 0, the epoch.
     */
    public static long stringToLongDate(String dateRaw, String format)
    {
        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            long timestamp = sdf.parse(dateRaw).getTime();
            // getOffset takes the instant, so daylight saving at that moment is included. Near a
            // DST transition, the instant used can differ from the one the wall time had in UTC.
            int offset = TimeZone.getDefault().getOffset(timestamp);
            return timestamp + offset;
        }
        catch (ParseException ex)
        {
            Log.d("could not parse date", "Date:" + dateRaw, ex);
            return 0;
        }
    }

    public static String getDurationString(float duration)
    {
        // Rounds half-up to two decimals, so 3.14159f gives "3.14". No Locale is passed, so the
        // decimal separator follows the device locale, for example "3,14".
        return String.format("%.2f", duration);
    }

    /**
     * Spaces are removed first, so labels produced by splitCapWords map back. For example, "Ready
     * For Close" gives 4 for MANAGER and 3 for any other role. The manager list has "Unassigned"
     * at 0, which shifts the rest by one. Unknown or differently cased text gives -1. Only MANAGER
     * is tested, so NONE and CALLER share the second list.
     */
    public static int getQueueInt(int role, String text)
    {
        text = text.replace(" ", "");

        if (role == RescueRole.MANAGER)
        {
            if (text.equals("Unassigned"))
                return 0;
            else if (text.equals("AssignedToCurrentUser"))
                return 1;
            else if (text.equals("AssignedNoResults"))
                return 2;
            else if (text.equals("AssignedResults"))
                return 3;
            else if (text.equals("ReadyForClose"))
                return 4;
            else if (text.equals("Closed"))
                return 5;
            else
                return -1;
        }
        else
        {
            if (text.equals("AssignedToCurrentUser"))
                return 0;
            else if (text.equals("AssignedNoResults"))
                return 1;
            else if (text.equals("AssignedResults"))
                return 2;
            else if (text.equals("ReadyForClose"))
                return 3;
            else if (text.equals("Closed"))
                return 4;
            else
                return -1;
        }
    }

    /**
     * The inverse of getQueueInt for the same role. Each index returns the unspaced name, and any
     * index outside the role's range returns an empty string. Both methods must be changed
     * together to stay consistent.
     */
    public static String getQueueString(int role, int index)
    {
        if (role == RescueRole.MANAGER)
        {
            switch (index)
            {
                case 0:
                    return "Unassigned";
                case 1:
                    return "AssignedToCurrentUser";
                case 2:
                    return "AssignedNoResults";
                case 3:
                    return "AssignedResults";
                case 4:
                    return "ReadyForClose";
                case 5:
                    return "Closed";
                default:
                    return "";
            }
        }
        else
        {
            switch (index)
            {
                case 0:
                    return "AssignedToCurrentUser";
                case 1:
                    return "AssignedNoResults";
                case 2:
                    return "AssignedResults";
                case 3:
                    return "ReadyForClose";
                case 4:
                    return "Closed";
                default:
                    return "";
            }
        }
    }

    public static final class Constants
    {
        /**
         * The action string is built on the application ID prefix.
         */
        public static final String ACTION_REFRESH_RESCUES = "com.whoscalling.whoscalling.ACTION_REFRESH_RESCUES";

        /**
         * Eight colors given as #RRGGBB hex strings.
         */
        public static final String[] REPORT_COLORS = {
                "#99CC00", "#FF4444", "#33B5E5", "#CCCC33", "#CC33CC", "#FFBB33", "#AA66CC", "#33CCCC"
        };

        public static final String MISSED_CALL_NOTICE = "Note:  The total number of missed calls may include missed calls that occurred during and after hours.  " +
                "Similarly, the total number of after hour calls may include calls that were missed or completed.";
        public static final String TOTAL_MISSED_CALLS = "Total Missed Calls:";
        public static final String TOTAL_AFTER_HOUR_CALLS = "Total After Hour Calls:";
    }

    /**
     * Plain int codes instead of an enum. In this class only MANAGER is compared, in the queue
     * mappings.
     */
    public static class RescueRole
    {
        public static final int NONE = 0;
        public static final int CALLER = 1;
        public static final int MANAGER = 2;
    }

    public static class DateFormat
    {
        /**
         * For times like "2024-05-01T10:00:00.1234567Z": parsing stops after the seconds, so the
         * seven-digit fraction (which SimpleDateFormat would read as milliseconds) and the 'Z' are
         * left unread, and the time is parsed in the default time zone.
         */
        public static final String LONG = "yyyy-MM-dd'T'HH:mm:ss";
        /**
         * Uses the same pattern as LONG, so both parse and format identical text.
         */
        public static final String SHORT = "yyyy-MM-dd'T'HH:mm:ss";
    }

    public static class MediaStatus
    {
        public static final int STOPPED = 0;
        public static final int PREPARING = 1;
        public static final int PLAYING = 2;
    }

    public static class NotificationType
    {
        public static final int RESCUE_ADDED = 0;
        public static final int RESCUE_ASSIGNED = 1;
        public static final int RESCUE_REMINDER = 2;
        public static final int MISSED_CALL = 3;
    }

    public static class ReportType
    {
        public static final int MISSED = 0;
        public static final int RESCUE = 1;
    }

    /**
     * These values are declared in this order, so ordinal() and values() follow it.
     */
    public enum Screen
    {
        React, Missed, Rescue, Reports, Dialer, Settings
    }

    /**
     * Keys into the default SharedPreferences. Some stored strings differ from the constant names,
     * for example MD5_PASSWORD is "password" and RESCUE_ACCOUNT_ID is "account". Changing a string
     * value leaves earlier saved data under the old key, where it can no longer be found.
     */
    public static class Preferences
    {
        public static final String PREF_SCREEN = "screen";

        //frequently used
        public static final String GENERAL_CATEGORY = "general";
        public static final String NOTIFICATIONS_CATEGORY = "notifications";
        public static final String APP_VERSION = "app_version";
        public static final String USER_ID = "user_id";
        public static final String USERNAME = "username";
        public static final String PLAIN_PASSWORD = "plain_password";
        public static final String MD5_PASSWORD = "password";
        public static final String SHA256_PASSWORD = "sha256_password";
        /**
         * Not removed by logout, so it survives across sessions.
         */
        public static final String REGISTRATION_ID = "registration_id";

        //used during login
        public static final String CTC_NUMBER = "ctc_number";
        public static final String CALLER_ID = "caller_id";

        //used during login and reports
        public static final String HAS_REACT = "has_react";
        public static final String HAS_MISSED = "has_missed";
        public static final String HAS_CTC = "has_ctc";
        public static final String IS_ENTERPRISE = "is_enterprise";

        /**
         * Not removed by logout, so acceptance carries over to the next login.
         */
        public static final String HAS_ACCEPTED_TERMS = "has_accepted_terms";

        //used during react
        public static final String REACT_DEFAULT_ACCOUNT_ID = "react_default_account_id";
        public static final String REACT_DEFAULT_GROUP_ID = "react_default_group_id";
        public static final String REACT_DEFAULT_GROUP_NAME = "react_default_group_name";

        public static final String REACT_CAN_PLAYBACK_AUDIO = "react_can_playback";
        public static final String REACT_CAN_EDIT_CONTACT = "react_can_edit_caller";
        public static final String REACT_CAN_EDIT_REP = "react_can_edit_rep";
        public static final String REACT_CAN_VIEW_ALL_ACCOUNTS = "react_can_view_all_accounts";
        public static final String REACT_CAN_VIEW_CHILD_ACCOUNTS = "react_can_view_child_accounts";
        public static final String REACT_CAN_VIEW_RESELLER_ACCOUNTS = "react_can_view_reseller_accounts";
        public static final String REACT_CAN_VIEW_DETAILS = "react_can_view_details";
        public static final String REACT_IS_RESELLER_ACCOUNT = "react_is_reseller_account";
        public static final String REACT_NUMBER_OF_ACCOUNTS = "react_number_of_accounts";

        //react menu items
        public static final String REACT_GET_CLICKABLE= "react_get_clickable";
        public static final String REACT_GET_CLICK_TO_CALL = "react_get_click_to_call";
        public static final String REACT_GET_INBOUND = "react_get_inbound";
        public static final String REACT_GET_OUTBOUND = "react_get_outbound";
        public static final String REACT_DATE_RANGE = "react_date_range";
        public static final String REACT_SORT = "react_sort";
        public static final String REACT_ACCOUNT_CAT = "account_cat";
        public static final String REACT_ACCOUNT_PREF = "react_account";
        public static final String REACT_ACCOUNT_ID = "react_account_id";
        public static final String REACT_ACCOUNT_NAME = "react_account_name";
        public static final String REACT_GROUP_NAMES = "react_group_entries";
        public static final String REACT_GROUP_LIST = "react_group_list";
        public static final String REACT_GROUP_ID = "react_group_id";
        public static final String REACT_GROUP_NAME = "react_group_name";

        //react results
        public static final String REACT_COUNT = "react_count";

        //used during rescue
        public static final String RESCUE_TYPES_SELECTED = "rescue_type_values";
        /**
         * Removed at logout. The value read under it is what gets passed as role to getQueueInt
         * and getQueueString.
         */
        public static final String RESCUE_ROLE = "role";
        public static final String RESCUE_DATE_RANGE = "rescue_date_range";

        //rescue account prefs
        public static final String RESCUE_ACCOUNT_LIST = "account_list";
        public static final String RESCUE_ACCOUNT_NAMES = "account_entries";
        public static final String RESCUE_ACCOUNT_ID = "account";
        public static final String RESCUE_ACCOUNT_NAME = "account_name";
        public static final String RESCUE_TYPE_NAMES = "rescue_type_entries";
        public static final String RESCUE_TYPE_ITEMS = "rescue_type_list";

        //used during missed calls
        public static final String MISSED_DATE_RANGE = "missed_date_range";
        public static final String MISSED_CATEGORY = "missed_category";
        public static final String MISSED_NOTIF_CATEGORY = "missed_notif_category";
        public static final String MISSED_NOTIF_SCREEN = "missed_notif_screen";
        public static final String MISSED_NOTIF_CALL_STATUS = "missed_notif_call_status";
        public static final String MISSED_CALL_STATUS = "missed_call_status";
        public static final String MISSED_RESULT = "missed_result";
        public static final String MISSED_SORT = "missed_sort";
        public static final String MISSED_GET_MISSED = "missed_get_missed";
        public static final String MISSED_GET_AFTER_HOURS = "missed_get_after_hours";
        public static final String MISSED_GET_NO_ANSWER = "missed_get_no_answer";
        public static final String MISSED_GET_ABANDONED = "missed_get_abandoned";
        public static final String MISSED_GET_BUSY = "missed_get_busy";
        public static final String MISSED_GET_COMPLETED = "missed_get_completed";
        public static final String MISSED_GET_CALLED_BACK = "missed_get_called_back";
        public static final String MISSED_GET_NO_ACTION = "missed_get_no_action";

        //missed call results
        public static final String MISSED_COUNT = "missed_count";

        //settings
        public static final String RINGTONE = "ringtone";
        public static final String VIBRATE = "vibrate";
        public static final String FLASH_LED = "flash_led";

        /**
         * These two master switches are kept at logout, while the six per-status switches below
         * are removed.
         */
        public static final String MISSED_NOTIFICATIONS = "missed_notifications";
        public static final String RESCUE_NOTIFICATIONS = "rescue_notifications";

        /**
         * These six keys are in the logout removal list, so they return to their defaults after
         * logout.
         */
        public static final String MISSED_GET_MISSED_NOTIF = "missed_get_missed_notif";
        public static final String MISSED_GET_AFTER_HOURS_NOTIF = "missed_get_after_hours_notif";
        public static final String MISSED_GET_ABANDONED_NOTIF = "missed_get_abandoned_notif";
        public static final String MISSED_GET_BUSY_NOTIF = "missed_get_busy_notif";
        public static final String MISSED_GET_COMPLETED_NOTIF = "missed_get_completed_notif";
        public static final String MISSED_GET_NO_ANSWER_NOTIF = "missed_get_no_answer_notif";

        /**
         * SESSION_ID, LOGIN_ATTEMPTS and LOCKOUT_TIME are all removed by logout, which also resets
         * any attempt count or lockout.
         */
        public static final String SESSION_ID = "session_id";
        public static final String LOGIN_ATTEMPTS = "login_attempts";
        public static final String LOCKOUT_TIME = "lockout_time";
    }
}
