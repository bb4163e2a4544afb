package com.belmenia.sdk;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Extends a notification builder to inject Carnival specific fields and behavior.
 */
class CarnivalNotificationExtender implements NotificationCompat.Extender {

    private static final String TAG = CarnivalNotificationExtender.class.getSimpleName();

    @NonNull private Context context;

    @Nullable private Message message;

    /**
     * Default constructor.
     *
     * @param context Android application context.
     */
    public CarnivalNotificationExtender(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Extends a notification builder by injecting Carnival specific fields and behavior.
     *
     * @param builder Notification builder.
     * @return Notification builder enriched with Carnival content.
     */
    @Override
    public @NonNull NotificationCompat.Builder extend(@NonNull NotificationCompat.Builder builder) {

        Bundle bundle = builder.getExtras();
        NotificationCompat.Style style = null;

        PackageManager packageManager = this.context.getApplicationContext().getPackageManager();
        Intent intent = new Intent();

        if (this.message != null) {
            // This type is matched case-sensitively, while the other types ignore case. Any
            // unmatched type still opens MessageActivity, with no style.
            if (Message.TYPE_FAKE_CALL_MESSAGE.equals(this.message.getType())) {
                intent.setClass(this.context, FakePhoneCallActivity.class);

                Bundle fakePhoneCallBundle = FakePhoneCallActivity.buildBundle(this.message);
                bundle.putAll(fakePhoneCallBundle);
            } else {
                if (Message.TYPE_TEXT.equalsIgnoreCase(this.message.getType())) {
                    style = new NotificationCompat.BigTextStyle().bigText(this.message.getText());
                }
                else if (Message.TYPE_IMAGE.equalsIgnoreCase(this.message.getType())) {
                    // Blocks the calling thread for up to five seconds while the image downloads;
                    // a null result leaves the notification without a picture style.
                    Bitmap imgBitmap = this.fetchImageForMessage(this.message);
                    if (imgBitmap != null) {
                        SharedPreferences preferences = Carnival.getInstance().getApplicationContext().getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
                        // The key defaults to 0 when no notification icon has been stored.
                        int resourceId = preferences.getInt(Carnival.NOTIFICATION_ICON, 0);
                        Bitmap icon = BitmapFactory.decodeResource(this.context.getResources(), resourceId);

                        style = new NotificationCompat.BigPictureStyle()
                            .bigPicture(imgBitmap)
                            .setBigContentTitle(this.message.getTitle())
                            .setSummaryText(this.message.getText())
                            .bigLargeIcon(icon);

                        // The downloaded image also becomes the collapsed large icon.
                        builder.setLargeIcon(imgBitmap);
                    }
                }

                intent.setClass(this.context, MessageActivity.class);
                bundle.putCharSequence(Carnival.EXTRA_MESSAGE_ID, this.message.getMessageID());
            }
        }

        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //  if the intent can't be resolved, fall back to the generic default intent.
        if (resolveInfos.size() == 0) {
            // The fallback replaces the intent, so the CLEAR_TOP flag added above is dropped;
            // getDefaultIntent adds its own flags. It may return null, and then no content intent
            // is set.
            intent = this.getDefaultIntent(this.context);
        }

        //  push the extras & the intent to the builder, if there is one to use
        if (intent != null) {
            // These are the builder's own extras, so the fake-call fields and message ID land both
            // in the notification and in the launched intent.
            intent.putExtras(bundle);
            builder.setContentIntent(this.pendingIntentForIntent(this.context, intent));
        }

        // The style is applied even when null, which clears any style set earlier on this builder.
        builder.setStyle(style);
        return builder;
    }

    /**
     * Sets the message that will be used putting the content into the notification.
     *
     * @param message A {@link Message} instance received from Carnival.
     * @return An instance of this class with the specified message.
     */
    public CarnivalNotificationExtender setMessage(@Nullable Message message) {
        this.message = message;
        return this;
    }

    /**
     * Returns an intent to fire up the default action for the application.
     *
     * @param context The context of the application.
     * @return A generic intent.
     */
    private Intent getDefaultIntent(Context context) {
        Intent intent = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            // A missing package is swallowed, and the method then returns null.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            intent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
            if (intent != null) {
                intent
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        } catch (PackageManager.NameNotFoundException e) {}

        return intent;
    }

    /**
     * Build a stack of activities before starting a Message.
     *
     * By using Task Stack Builder, Android makes sure that navigating back from the opened
     * activity will use the default app experience and let the user navigate your app with
     * the minimal swipes or taps (using Android back and up navigation features).
     *
     * @param context Android application context.
     * @param intent Android intent which is to be dispatched.
     * @param requestCode The notification's own request code, so its extras are not replaced.
     * @return The PendingIntent whose activity stack is ready to be dispatched.
     */
    private PendingIntent buildStack(Context context, Intent intent, int requestCode) {
        Intent defaultIntent = this.getDefaultIntent(context);

        // Use Task Stack Builder to add the default intent as the first parent of the activity
        // and prepare a stack of intents which will be dispatched to the user.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Putting the launcher activity below the message activity makes Back land in the app.
        // Without it, the stack holds the message activity alone.
        if (defaultIntent != null) {
            stackBuilder.addNextIntent(defaultIntent);
        }
        return stackBuilder
                .addNextIntent(intent)
                .getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Fetches the image for a Message on a background task, waiting up to five seconds for it.
     *
     * @param message The Message containing an image URL.
     * @return A Bitmap with the fetched image, or null if the URL is malformed or the wait fails.
     */
    private Bitmap fetchImageForMessage(Message message) {

        URL url;
        final int TIMEOUT = 5;
        try {
            url = new URL(message.getImageURL());
        } catch (MalformedURLException ex){
            Log.e(Global.LOG_TAG, "Malformed Message (" + message.getMessageID() + ") image url: " + ex.getLocalizedMessage());
            return null;
        }

        AsyncTask<URL, Void, Bitmap> task = new AsyncTask<URL, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(URL... params) {
                Bitmap bitmap = null;
                try {
                    URL imgUrl = params[0];
                    HttpURLConnection connection  = (HttpURLConnection) imgUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(input);
                    connection.disconnect();
                } catch (IOException ex) {
                    Log.e(Global.LOG_TAG, "IO Error loading Message image:" + ex.getLocalizedMessage());
                    // An IO failure returns a 1x1 blank bitmap rather than null, so the caller
                    // still builds a big-picture style around an empty image. Only a malformed
                    // URL, a failed wait or an undecodable stream yields null.
                    bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
                }
                return bitmap;
            }
        }.execute(url);

        //  wait
        Bitmap bitmap = null;
        try {
            // On timeout the task is not cancelled; it runs on and its result is discarded.
            bitmap = task.get(TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Log.e(Global.LOG_TAG, "Failed to wait for Message Image in GcmIntentService: " + ex.getLocalizedMessage());
        }

        return bitmap;
    }

    /**
     * Handles routing of the pending intent by using a TaskStackBuilder for Message
     * and fake phone call activities, and a plain PendingIntent otherwise.
     *
     * @param context Execution context for the application.
     * @param intent Intent to be dispatched by the PendingIntent.
     * @return The PendingIntent object ready to be dispatched.
     */
    private PendingIntent pendingIntentForIntent(@NonNull Context context, @NonNull Intent intent) {

        // Applied before either path, so both the stacked and the plain PendingIntent carry it.
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

        PendingIntent pendingIntent;

        //  request code derived from the current time
        int requestCode = (int) (System.currentTimeMillis() & 0xfffffff);

        //  Retrieve the class name included in the component name of a resolved intent.
        String componentClassName = null;
        ComponentName componentName = intent.getComponent();
        if (componentName != null)
            componentClassName = componentName.getClassName();

        boolean fromHiddenActivity = false;
        if (componentClassName != null) {
            // Only these two activities get a back stack. The launcher fallback and other targets
            // take the plain PendingIntent path.
            fromHiddenActivity =
                    componentClassName.equals(MessageActivity.class.getName()) ||
                            componentClassName.equals(FakePhoneCallActivity.class.getName());
        }

        if (fromHiddenActivity) {
            pendingIntent = this.buildStack(context, intent, requestCode);
        } else {
            // Masking to the low 28 bits keeps the request code non-negative. For example,
            // 0xfffffff is 268,435,455 ms, so codes repeat about every 74.6 hours. Distinct codes
            // keep each notification's PendingIntent, and its extras, from being replaced under
            // FLAG_UPDATE_CURRENT.
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }

}
