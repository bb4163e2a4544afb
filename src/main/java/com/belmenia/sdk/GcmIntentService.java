package com.belmenia.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.lang.reflect.Constructor;

/**
 * Handles GCM
 */
public final class GcmIntentService extends GcmListenerService {

    private final static String TAG = GcmIntentService.class.getSimpleName();

    private static final String DEFAULT_NOTIFICATION_ID = "123";
    protected static Intent notificationResponder = null;

    public GcmIntentService() {
        super();
    }

    @Override
    public final void onMessageReceived(String from, Bundle data) {
        // An empty payload is ignored entirely: no notification, listener call or broadcast.
        if (!data.isEmpty()) {
            String heartbeat = data.getString("heartbeat");
            // Heartbeat pushes ("true" in any letter case) end here and show nothing to the user.
            if (!TextUtils.isEmpty(heartbeat) && heartbeat.equalsIgnoreCase("true")) {
                return;
            }

            // If the push notification contains the '_u' field (which is the url of an "http(s)"
            // link, don't show the message. Instead, show the link.
            if (data.containsKey("_u")) {
                // Link pushes bypass the message lookup, the listener and the message-received
                // broadcast.
                publishUrlLinkNotification(data);
            } else {
                getMessageForNotification(data);
            }
        }
    }

    /**
     * Decides whether the app's listener or this service posts the notification for a fetched
     * message.
     */
    private void onMessageReceived(@NonNull Bundle bundle, @Nullable Message message) {
        Class<? extends CarnivalMessageListener> listenerClass = Carnival.getInstance().getMessageReceivedListener();
        CarnivalMessageListener listener = null;
        if (listenerClass != null) {
            try {
                // A new listener instance is made for every message, so the class needs a public
                // no-argument constructor. If it fails, the error is logged and the default
                // notification is posted instead.
                Constructor<? extends CarnivalMessageListener> constructor = listenerClass.getConstructor();
                listener = constructor.newInstance();
            } catch(Exception e) {
                Log.e(Global.LOG_TAG, "Failed to instantiate message listener " + listenerClass.getCanonicalName() + ": " + e.getLocalizedMessage());
            }
        }

        if (listener != null) {
            // A listener returning true takes over display, and no notification is posted here.
            boolean notificationHandled = listener.onMessageReceived(getApplicationContext(), bundle, message);

            if (!notificationHandled) {
                publishCarnivalMessage(bundle, message);
            }
        } else {
            publishCarnivalMessage(bundle, message);
        }
    }

    private void getMessageForNotification(@NonNull final Bundle bundle) {
        // Pushes without "_nid" all use "123", so they share one notification slot and replace
        // each other.
        String notificationId = bundle.getString(Global.EXTRA_NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID);
        Runnable runnable = new RequestRunnable.GetMessageFromNotificationIdRunnable(notificationId,
                new RequestRunnable.ResponseHandler<Message>() {
                    @Override
                    public void onSuccess(int statusCode, Message message) {
                        // Messages of type "fake_call_message" skip the app listener and are
                        // always published directly.
                        if (message != null && Message.TYPE_FAKE_CALL_MESSAGE.equals(message.getType())) {
                            publishCarnivalMessage(bundle, message);
                        } else {
                            onMessageReceived(bundle, message);
                        }

                        if (message != null) {
                            // A local broadcast, so it stays inside this app, sent only when a
                            // message was fetched. A failed lookup or a null message sends nothing.
                            Intent i = new Intent(Global.CARNIVAL_MESSAGE_RECEIVED);
                            i.setPackage(getPackageName());
                            i.putExtra(Global.CARNIVAL_MESSAGE, message.toJSON().toString());
                            LocalBroadcastManager.getInstance(GcmIntentService.this).sendBroadcast(i);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Error error) {
                        // A failed lookup still posts a notification built from the push data
                        // alone, with no message attached.
                        onMessageReceived(bundle, null);
                    }
                });

        // run() is called directly, so the request runs on the thread that delivered the push.
        runnable.run();
    }

    /**
     * Formats the {@link android.support.v4.app.NotificationCompat.Builder} with the additional push notification information.
     *
     * @param builder a {@link android.support.v4.app.NotificationCompat.Builder} for this particular notification
     * @return The provided <code>builder</code> with the appropriate fields filled out and ready to publish
     */
    @NonNull
    protected NotificationCompat.Builder formatNotification(@NonNull NotificationCompat.Builder builder) {
        // Reads the push data from the builder extras, so callers must call addExtras before this
        // method.
        Bundle bundle = builder.getExtras();
        Context context = getApplicationContext();
        String alert = (String) bundle.get("alert");
        String title = getApplicationName(context);
        int notificationIcon = getNotificationIcon(context);

        // Set attributes for the Android Compat notification.
        builder.setAutoCancel(true);
        builder.setContentText(alert);
        builder.setContentTitle(title);
        builder.setSmallIcon(notificationIcon);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));

        Object badge = bundle.get("badge");
        if (badge != null) {
            String badgeString = badge.toString();
            // The badge may be any type; its string form must parse as an int, e.g. "3" sets the
            // number to 3.
            builder.setNumber(Integer.parseInt(badgeString));
        }

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // In silent or vibrate mode any payload sound is ignored and only vibration and lights are
        // used.
        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT
                || am.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            // Set to vibrate
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            // Play the sound in the payload or default notification sound.
            if (bundle.containsKey("sound")) {
                String sound = bundle.getString("sound");
                // Without a "sound" key no defaults or sound are set, so the notification is
                // silent.
                if ("default".equalsIgnoreCase(sound)) {
                    builder.setDefaults(Notification.DEFAULT_ALL);
                } else {
                    // Check to see if the app has a sound resource for the sound name
                    int soundId = getResources().getIdentifier(sound, "raw", getPackageName());
                    // A name such as "chime" resolves to a raw resource of the same name. An ID of
                    // 0 means no such resource, and the value is parsed as a URI instead.
                    if (soundId != 0) {
                        // Build a uri for the package sound resource
                        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + soundId));
                    } else {
                        // Assume the provided sound is a uri to a sound source.
                        builder.setSound(Uri.parse(sound));
                    }
                }
            }
        }

        return builder;
    }

    /**
     * Takes an {@link Intent} and formats a {@link PendingIntent} for the {@link android.support.v4.app.NotificationCompat.Builder}
     *
     * @param intent The {@link Intent} that will be added to the {@link PendingIntent}
     * @return The provided {@link PendingIntent} with correctly filled out attributes.
     */
    @NonNull
    private PendingIntent pendingIntentForIntent(@NonNull Intent intent) {
        // Mark the intent as launched from the background
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

        // Create a unique request code for the intent
        int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);

        // For MessageActivity or FakePhoneCallActivity, build a full activity stack;
        // otherwise, just send intent like regular
        PendingIntent contentIntent;
        // The mask keeps the low 28 bits, so the request code is never negative. It repeats every
        // 268435455 ms, about 74.6 hours.
        String intentClassName = null;
        ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            intentClassName = componentName.getClassName();
        }

        // Only explicit intents for these two activities get a back stack. The link intent has no
        // component and always takes the plain path.
        if (intentClassName != null &&
                (intentClassName.equals(MessageActivity.class.getName())
                        || intentClassName.equals(FakePhoneCallActivity.class.getName()))) {

            contentIntent = buildStack(getApplicationContext(), intent);

        } else {
            contentIntent = PendingIntent.getActivity(getApplicationContext(),
                    requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return contentIntent;
    }

    /**
     * Publishes a notification for the push data and the given message.
     *
     * @param bundle  {@link android.os.Bundle} containing the push notification data.
     * @param message {@link com.belmenia.sdk.Message} populated from REST call
     *                (or null)
     */
    private void publishCarnivalMessage(@NonNull Bundle bundle, @Nullable Message message) {
        // The notification ID is the hash of the "_nid" string, so repeated IDs replace the shown
        // notification. The default "123" hashes to 48690.
        int notificationId = bundle.getString(Global.EXTRA_NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID).hashCode();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.addExtras(bundle);

        // formatNotification must run after addExtras because it reads alert, badge and sound from
        // the extras.
        builder = formatNotification(builder);

        // Extend a NotificationCompat with custom fields to handle Carnival media messages
        CarnivalNotificationExtender extender = new CarnivalNotificationExtender(getApplicationContext());
        // The message may be null when the lookup failed.
        extender.setMessage(message);
        builder.extend(extender);

        // Post the notification to the NotificationManager
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Handles a {@link android.os.Bundle} containing the URL of a link.
     *
     * @param bundle {@link android.os.Bundle} containing a URL for a link (under the key "_u").
     *               The {@link android.os.Bundle} may also contain a recipe for the {@link android.support.v4.app.NotificationCompat.Builder}.
     */
    private void publishUrlLinkNotification(@NonNull Bundle bundle) {
        String url = bundle.getString("_u");
        // Uses the same ID scheme as message notifications, so a link push can replace a message
        // notification with the same "_nid".
        int notificationId = bundle.getString(Global.EXTRA_NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID).hashCode();
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.addExtras(bundle);
        // formatNotification leaves the content intent alone, so setting it first is preserved.
        builder.setContentIntent(pendingIntentForIntent(intent));

        // The returned builder is the same instance, so the return value is not needed.
        formatNotification(builder);

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * Creates the default notification intent. This intent will bring the app out of the background
     * to whatever the default activity is.
     *
     * @param c {@link android.content.Context}
     * @return the intent to bring the app out of the background
     */
    @Nullable
    private Intent getDefaultIntent(@NonNull final Context c) {
        Intent i = null;
        try {
            PackageManager pm = c.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
            // Null when the app declares no launcher activity or the package lookup fails.
            i = pm.getLaunchIntentForPackage(pi.packageName);
            if (i != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a running launcher activity instead of stacking
                // a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        } catch (PackageManager.NameNotFoundException nnfe) {

        }
        return i;
    }

    /**
     * Creates {@link PendingIntent} to looping back to {@link MessageActivity}.
     * <p/>
     * The call goes up the regular activity stack.
     *
     * @param c      {@link android.content.Context}
     * @param intent {@link Intent} associated with the to give to MessageActivity the appropriate Message
     * @return the pending intent for the intended MessageActivity
     */
    @NonNull
    private PendingIntent buildStack(@NonNull final Context c, @NonNull final Intent intent) {
        Intent i = getDefaultIntent(c);
        TaskStackBuilder tsb = TaskStackBuilder.create(c);
        // When present, the launcher activity sits beneath the target, so Back returns into the
        // app.
        if (i != null) {
            tsb.addNextIntent(i);
        }
        // Every stack built here uses request code 0. With FLAG_UPDATE_CURRENT, a later stack
        // replaces the extras of one still pending.
        return tsb.addNextIntent(intent).getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Gets the human-readable application name.
     *
     * @param context {@link android.content.Context}
     * @return the name of the application
     */
    @NonNull
    private String getApplicationName(@NonNull final Context context) {
        // Returns an empty title when the package lookup fails.
        String applicationName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            applicationName = String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager));
        } catch (PackageManager.NameNotFoundException nnfe) {

        }

        return applicationName;
    }

    /**
     * Get the application icon ID.
     *
     * @param context {@link android.content.Context}
     * @return Return the application icon ID. Returns default resource in case of failure
     */
    private int getNotificationIcon(@NonNull final Context context) {
        SharedPreferences appSharedPrefs = context.getSharedPreferences(Global.PREFS_KEY, MODE_PRIVATE);
        int notificationIcon = appSharedPrefs.getInt(Carnival.NOTIFICATION_ICON, 0);
        // A stored value of 0 means no icon was configured, so the app's own icon is used.
        if (notificationIcon == 0) {
            // Need to get user's notification icon
            String packageName = this.getPackageName();
            PackageManager packageManager = getPackageManager();

            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                notificationIcon = applicationInfo.icon;
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                Log.e(Global.LOG_TAG, "Unable to get application icon for notification: " + nameNotFoundException.getLocalizedMessage());
            }
        }

        // Used when the app also has no icon; a fixed fallback resource ID.
        if (notificationIcon == 0) {
            // Couldn't find icon. Use default.
            notificationIcon = android.R.drawable.stat_sys_warning;
        }

        return notificationIcon;
    }
}
