/*
 * Turns Firebase data messages into system notifications that open a call or rescue detail screen.
 * onMessageReceived drops every message unless the default preferences contain a "plain_password"
 * key. Otherwise it passes the data map and the message's collapse key to createNotification,
 * which maps the key to a notification type. buildPendingIntent turns the type and the rescue or
 * call id into a two-screen back stack, and sendNotification posts the notification with the type
 * as its id, then sends a local refresh broadcast. mContext and mPrefs are set at the start of
 * each message, so the helpers depend on onMessageReceived having run first.
 */
package com.alneno.callbright.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alneno.callbright.BaseApplication;
import com.alneno.callbright.R;
import com.alneno.callbright.activity.CallDetailPagerActivity;
import com.alneno.callbright.activity.HomeActivity;
import com.alneno.callbright.activity.LoginActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class FCMBroadcastReceiver extends FirebaseMessagingService {

    private final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private final String EXTRA_MESSAGE = "message";
    private final String EXTRA_CALL_ID = "callId";
    private final String EXTRA_RESCUE_ID = "rescueId";
    private final String EXTRA_TYPE = "collapse_key";
    /**
     * These four values are compared with the collapse key; any other key leaves the type at -1
     * and gives no queue tag.
     */
    private final String PUSH_TYPE_ASSIGNED = "RescueAssigned";
    private final String PUSH_TYPE_NEW_RESCUE = "RescueAdded";
    private final String PUSH_TYPE_RESULT_REMINDER = "FollowUpActivityReminder";
    private final String PUSH_TYPE_MISSED_CALL = "MissedCall";

    /**
     * Assigned on each message before any helper runs; buildPendingIntent and sendNotification
     * read it instead of taking a context argument.
     */
    private Context mContext;
    private SharedPreferences mPrefs;
    private Map mMessageBody;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        this.mContext = getApplicationContext();
        this.mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        Intent actionIntent = new Intent(this, LoginActivity.class);
        Bundle intentExtras = actionIntent.getExtras();

        Log.d("ContentValues", "From: " + remoteMessage.getFrom());

        // While the default preferences lack a "plain_password" entry, a message produces neither
        // a notification nor a refresh broadcast.
        if (!mPrefs.contains("plain_password")) {
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("ContentValues", "Message data payload: " + remoteMessage.getData());
            // Only data payloads produce a notification; a notification-only payload is just
            // logged below.
            mMessageBody = remoteMessage.getData();
            this.createNotification(remoteMessage.getCollapseKey(), mMessageBody);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("ContentValues", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void createNotification(String type, Map data) {
        // The data map holds strings, and a missing key yields null; a null or empty rescueId
        // makes the tap target the call id instead.
        String message = (String) data.get(EXTRA_MESSAGE);
        String rescueId = (String) data.get(EXTRA_RESCUE_ID);
        String callId = (String) data.get(EXTRA_CALL_ID);

        // 0 = new rescue, 1 = rescue assigned, 2 = result reminder, 3 = missed call
        int actionType = -1;

        // Example: a collapse key of "MissedCall" gives MISSED_CALL, which later selects default
        // priority and the missedCall extra. An unmatched key keeps -1, and that value is still
        // used as the notification id.
        if (type.equals(PUSH_TYPE_ASSIGNED)) {
            actionType = BaseApplication.NotificationType.RESCUE_ASSIGNED;
        } else if (type.equals(PUSH_TYPE_NEW_RESCUE)) {
            actionType = BaseApplication.NotificationType.RESCUE_ADDED;
        } else if (type.equals(PUSH_TYPE_RESULT_REMINDER)){
            actionType = BaseApplication.NotificationType.RESCUE_REMINDER;
        } else if (type.equals(PUSH_TYPE_MISSED_CALL)) {
            actionType = BaseApplication.NotificationType.MISSED_CALL;
        }

        //Build pending intent
        PendingIntent intent = buildPendingIntent(type, rescueId, callId, actionType);

        sendNotification(message, intent, actionType);
    }

    private PendingIntent buildPendingIntent(String type, String rescueId, String callId, int actionType) {
        // A non-empty rescueId makes both intents point at the rescue; otherwise they carry callId
        // as a missed call.
        boolean showRescue = !TextUtils.isEmpty(rescueId);

        //If it was a rescue, set the destination the the rescue (or assigned to current user) queue
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        String fragmentTag = "";
        if (type.equals(PUSH_TYPE_ASSIGNED) || type.equals(PUSH_TYPE_RESULT_REMINDER)) {
            fragmentTag = "AssignedToCurrentUser";
        } else if (type.equals(PUSH_TYPE_NEW_RESCUE)) {
            fragmentTag = "Unassigned";
        }

        //This section and the the following set the backstate when tapping home
        Intent intentOne = new Intent();
        // HomeActivity is added first, so it sits under the detail screen and Back from the detail
        // lands on home.
        intentOne.setClass(mContext, HomeActivity.class);
        // The action carries the type because PendingIntent matching ignores extras. With request
        // code 0 on every call, distinct actions keep each type's pending intent separate, while
        // FLAG_UPDATE_CURRENT overwrites the extras of an earlier one of the same type.
        intentOne.setAction(String.valueOf(actionType));
        if (showRescue) {
            intentOne.putExtra("queue", fragmentTag);
        }
        if (actionType == BaseApplication.NotificationType.MISSED_CALL) {
            intentOne.putExtra("missedCall", true);
        }
        stackBuilder.addNextIntent(intentOne);

        Intent intentTwo = new Intent(mContext, CallDetailPagerActivity.class);
        intentTwo.setAction(String.valueOf(actionType));
        // The pager gets a one-element list holding the same id it selects; for example, rescueId
        // "42" gives list ["42"], selected "42" and type "rescue".
        intentTwo.putStringArrayListExtra("list", new ArrayList<String>
                (Arrays.asList(showRescue ? rescueId : callId)));
        intentTwo.putExtra("type", showRescue ? "rescue" : "missed");
        intentTwo.putExtra("selected", showRescue ? rescueId : callId);
        if (showRescue) {
            // Rescue taps ask the detail screen to validate the rescue, and the queue tag and
            // message resource give it a fallback: new rescues get error_assigned, every other
            // type error_reassigned.
            intentTwo.putExtra("checkValid", true);
            intentTwo.putExtra("queue", fragmentTag); //Tag For invalid callDetail destination
            intentTwo.putExtra("invalidMessage", type
                    .equals(PUSH_TYPE_NEW_RESCUE) ? R.string.error_assigned : R.string.error_reassigned);
        }
        stackBuilder.addNextIntent(intentTwo);

        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void sendNotification(String message, PendingIntent intent, int type) {
        NotificationManager notificationManager = (NotificationManager)
                this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A channel is required from Android O on. Creating it on every message is harmless,
            // because the system keeps an existing channel with the same id and only updates its
            // name and description.
            String channelId = this.mContext.getString(R.string.default_notification_channel_id);
            String channelName = this.mContext.getString(R.string.default_notification_channel_name);

            // This branch always uses the system default sound; the ringtone, vibrate and
            // flash_led preferences apply only below O.
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription("default notification channel");
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(false);

            notificationManager.createNotificationChannel(notificationChannel);

            Notification.Builder notificationBuilder = new Notification.Builder(mContext,
                    mContext.getString(R.string.default_notification_channel_id))
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setContentText(message)
                    .setContentTitle(mContext.getString(R.string.app_name_short))
                    .setOnlyAlertOnce(true)
                    .setPriority(type != BaseApplication.NotificationType.MISSED_CALL ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
                    .setColor(ContextCompat.getColor(mContext, R.color.notification_bg))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setSound(defaultSoundUri);

            notification = notificationBuilder.build();
        } else {
            // Below O, sound, vibration and lights come from preferences: "ringtone" is parsed as
            // a URI, and when flash_led is set the light blinks in brand_dark, 500 ms on and 5000
            // ms off.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.mContext)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setContentText(message)
                    .setContentTitle(mContext.getString(R.string.app_name_short))
                    .setOnlyAlertOnce(true)
                    .setPriority(type != BaseApplication.NotificationType.MISSED_CALL ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                    .setColor(ContextCompat.getColor(mContext, R.color.notification_bg))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setSound(Uri.parse(mPrefs.getString("ringtone", "")));

            if (mPrefs.getBoolean("vibrate", false)) {
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            if (mPrefs.getBoolean("flash_led", false)) {
                notificationBuilder.setLights(mContext.getResources().getColor(R.color.brand_dark), 500, 5000);
            }

            notification = notificationBuilder.build();
        }

        // The type is the notification id, so a new notification of the same type replaces the
        // previous one instead of stacking.
        notificationManager.notify(type, notification);

        // A local broadcast lets any component registered for ACTION_REFRESH_RESCUES reload its
        // data after each posted notification.
        Intent refreshIntent = new Intent(BaseApplication.Constants.ACTION_REFRESH_RESCUES);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(refreshIntent);
    }
}
