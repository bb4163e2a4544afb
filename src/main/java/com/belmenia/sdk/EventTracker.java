/*
 * Tracks app sessions by counting activities that are started but not yet stopped, using
 * Application lifecycle callbacks registered by startTracking. The first counted start opens a
 * Session and posts it through the executor queue. The session is ended and posted again when the
 * count falls back to zero. While an activity is in front, two local receivers are registered. One
 * turns a received message into an in-app banner; clicking the banner rebroadcasts the message to
 * the other, which records a tap and opens the matching activity. All the callbacks share the
 * counters, flags, current session and current activity held in the fields.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import org.json.JSONException;

class EventTracker {
    private static final String TAG = EventTracker.class.getSimpleName();
    /**
     * Lazily created by getInstance and shared by every caller after that.
     */
    protected static EventTracker instance;

    /**
     * Returns null between endSession and the next counted activity start, because no session is
     * open then.
     */
    protected final String getSessionHash() {
        if (currentSession != null) return currentSession.getSessionHash();
        return null;
    }

    /**
     * Counts starts minus stops, leaving out stop/start pairs caused by configuration changes;
     * zero means no activity of the app is visible.
     */
    private int stackCount = 0;
    /**
     * Set by a configuration-change stop so that the start that follows is not counted a second
     * time.
     */
    private boolean isRotating = false;
    /**
     * While true, the next counted start opens a new session; endSession sets it back to true.
     */
    private boolean firstAppOpen = true;
    private Session currentSession;
    private Application.ActivityLifecycleCallbacks callback;
    /**
     * Set between start or resume and pause; both receivers return early when it is null, because
     * there is no activity to show UI on.
     */
    private Activity currentActivity = null;

    private final BroadcastReceiver carnivalMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // A message arriving with no activity in front, or with in-app notifications off, is
            // dropped and not queued for later.
            if (currentActivity == null || !Carnival.isInAppNotificationsEnabled()) {
                return;
            }
            String jsonMessage = intent.getStringExtra(Global.CARNIVAL_MESSAGE);
            try {
                final Message message = new Message(jsonMessage);
                boolean displayInApp = true;
                Carnival.OnInAppNotificationDisplayListener listener = Carnival.getOnInAppNotificationDisplayListener();
                // With no listener registered, every message is shown; a listener can veto single
                // messages.
                if (listener != null) displayInApp = listener.shouldPresentInAppNotification(message);

                if (displayInApp) {
                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes every status-bar notification this app has posted before the banner
                    // appears.
                    mNotificationManager.cancelAll();

                    InAppNotification.Builder builder = new InAppNotification.Builder(currentActivity);
                    builder.setTitle(message.getTitle())
                            .setText(message.getText())
                            .setImageUrl(message.getImageURL())
                            .setOnShowListener(new InAppNotification.OnShowListener() {
                                @Override
                                public void onShow(InAppNotification inAppNotification) {
                                    // The impression is recorded when the banner is actually
                                    // shown, not when it is built.
                                    Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW,
                                            message);
                                }
                            })
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The click rebroadcasts the whole message as JSON on the
                                    // display-stream action, where carnivalInterfaceReceiver picks
                                    // it up while the receivers are registered.
                                    Intent i = new Intent(Global.CARNIVAL_DISPLAY_STREAM);
                                    i.putExtra(Global.CARNIVAL_MESSAGE, message.toJSON().toString());
                                    i.putExtra("com.carnivalmobile.messageId", message.getMessageID());
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                                }
                            });
                    builder.build().show();

                }
            } catch (JSONException e) {
                // malformed message, ignore
            }

        }
    };


    private final BroadcastReceiver carnivalInterfaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (currentActivity == null) return;

            String messageJSON = intent.getStringExtra(Global.CARNIVAL_MESSAGE);
            Message message = null;

            // A missing or empty extra, or JSON that fails to parse, leaves message null, so
            // nothing opens and no tap is recorded.
            if (!TextUtils.isEmpty(messageJSON)) {
                try {
                    message = new Message(messageJSON);
                } catch (JSONException e) {
                    // malformed message, ignore
                }
            }
            if (message != null) {
                Intent i;
                // Fake-call messages carry every field to FakePhoneCallActivity in a bundle; all
                // other types pass only the message id to MessageActivity.
                if (message.getType().equals(Message.TYPE_FAKE_CALL_MESSAGE)) {
                    i = new Intent(currentActivity.getApplicationContext(), FakePhoneCallActivity.class);
                    Bundle fpcBundle = FakePhoneCallActivity.buildBundle(message);
                    i.putExtras(fpcBundle);
                } else {
                    i = new Intent(currentActivity.getApplicationContext(), MessageActivity.class);
                    i.putExtra(Carnival.EXTRA_MESSAGE_ID, message.getMessageID());
                }

                // The tap is recorded before the activity launches, into the open session only.
                trackInAppMessageTap(message);
                currentActivity.startActivity(i);

            }
        }
    };

    /**
     * With no open session the tap is dropped, unlike putEvent, which posts a one-off session
     * instead.
     */
    private void trackInAppMessageTap(Message message) {
        if (currentSession != null) {
            SessionEvent inAppTap = new SessionEvent(SessionEvent.EVENT_IN_APP_TAP);
            inAppTap.setMessageId(message.getMessageID());
            currentSession.addEvent(inAppTap);
        }
    }


    private EventTracker() {
    }

    /**
     * Synchronized so that two threads can't each create an instance; the instance's own fields
     * are not guarded.
     */
    public synchronized static EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    /**
     * The context's application context must be an Application, because it is cast before the
     * callbacks are registered.
     */
    public void startTracking(Context context) {
        // A repeated start replaces the callbacks of the earlier one instead of adding to them.
        stopTracking(context);
        callback = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The last activity finishing ends the session here, as onActivityStopped skips it.
                if (stackCount == 0 && activity.isFinishing()) {
                    endSession();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The null check keeps a second pause from unregistering again; the catch covers
                // receivers that were never registered.
                if (currentActivity != null) {
                    try {
                        LocalBroadcastManager.getInstance(currentActivity).unregisterReceiver(carnivalMessageReceiver);
                        LocalBroadcastManager.getInstance(currentActivity).unregisterReceiver(carnivalInterfaceReceiver);
                    } catch (IllegalArgumentException e) {
                        // receiver wasn't registered
                    }
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (currentActivity == null) {
                    // A pause removed the receivers; a resume without a new start brings them back.
                    registerReceivers(activity);
                }
                currentActivity = activity;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
                registerReceivers(currentActivity);

                // Null when the activity was not opened from a notification; it is stored in the
                // new session.
                String notificationId = activity.getIntent().getStringExtra(Global.EXTRA_NOTIFICATION_ID);

                // For example, with one activity and a rotation, the stop sets isRotating and this
                // start only clears it, so stackCount stays at 1 and the session continues.
                if (!isRotating) {
                    if (firstAppOpen) {
                        firstAppOpen = false;
                        currentSession = new Session(notificationId);
                        currentSession.start();
                        // Only an app open that did not come from a notification asks for new
                        // in-app messages.
                        if (notificationId == null) {
                            checkForNewMessages();
                        }
                        // The session is posted as soon as it starts; endSession posts it again
                        // once it is ended.
                        Runnable runnable = new RequestRunnable.PostSessionRunnable(currentSession);
                        Carnival.getInstance().getExecutorQueue().submit(runnable);
                    }
                    stackCount++;
                } else {
                    isRotating = false;
                }

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // For example, A starts (count 1), then B starts (2), and A stops (1). If B is
                // then left with Home, its stop brings the count to 0 while it is not finishing,
                // so the session ends here.
                if (activity.isChangingConfigurations()) {
                    isRotating = true;
                } else {
                    stackCount--;
                    if (stackCount == 0 && !activity.isFinishing()) {
                        endSession();
                    }
                }
            }
        };
        // The cast fails with an exception if the application context is not an Application.
        Application app = (Application) context.getApplicationContext();
        if (app != null) {
            app.registerActivityLifecycleCallbacks(callback);
        }
    }

    /**
     * Local broadcasts: no other app can send these or read them.
     */
    private void registerReceivers(Context context) {
        // Called from start and resume, so receivers are registered again each time an activity
        // comes forward.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.registerReceiver(carnivalMessageReceiver, new IntentFilter(Global.CARNIVAL_MESSAGE_RECEIVED));
        lbm.registerReceiver(carnivalInterfaceReceiver, new IntentFilter(Global.CARNIVAL_DISPLAY_STREAM));
    }

    /**
     * Ends and posts the current session; the next activity started opens a new one.
     */
    private void endSession() {
        // The session is ended, posted and dropped in that order; firstAppOpen is reset even with
        // no session, so the next start opens one.
        if (currentSession != null) {
            currentSession.end();
            Runnable runnable = new RequestRunnable.PostSessionRunnable(currentSession);
            Carnival.getInstance().getExecutorQueue().submit(runnable);
            currentSession = null;
        }
        firstAppOpen = true;
    }

    protected void checkForNewMessages() {
        // When in-app notifications are off, no request is made at all.
        if (Carnival.isInAppNotificationsEnabled()) {
            Runnable runnable = new RequestRunnable.GetInAppMessageRunnable(new RequestRunnable.ResponseHandler<Message>() {
                @Override
                public void onSuccess(int statusCode, Message message) {
                    // A null message means there is nothing to show; a non-null one reaches
                    // carnivalMessageReceiver only while the receivers are registered.
                    if (message != null) {
                        Intent i = new Intent(Global.CARNIVAL_MESSAGE_RECEIVED);
                        i.putExtra(Global.CARNIVAL_MESSAGE, message.toJSON().toString());

                        // Uses the application context, because this callback is not tied to any
                        // activity.
                        LocalBroadcastManager.getInstance(Carnival.getInstance().getApplicationContext()).sendBroadcast(i);
                    }
                }

                @Override
                public void onFailure(int statusCode, Error error) {
                    // noop
                }
            });
            Carnival.getInstance().getExecutorQueue().submit(runnable);
        }
    }

    /**
     * With no open session, the event is wrapped in a new session of its own and posted at once;
     * otherwise it is added to the current session, which endSession posts. Events that are
     * neither SessionEvent nor CustomEvent are ignored in both cases.
     */
    protected void putEvent(Event event) {
        if (currentSession == null) {
            Session session = new Session();
            if (event instanceof SessionEvent) {
                session.addEvent((SessionEvent) event);
            } else if (event instanceof CustomEvent) {
                session.addEvent((CustomEvent) event);
            }
            Runnable runnable = new RequestRunnable.PostSessionRunnable(session);
            Carnival.getInstance().getExecutorQueue().submit(runnable);
        } else {
            if (event instanceof SessionEvent) {
                currentSession.addEvent((SessionEvent) event);
            } else if (event instanceof CustomEvent) {
                currentSession.addEvent((CustomEvent) event);
            }
        }
    }

    /**
     * Only unregisters the lifecycle callback; the receivers, the counters and the current session
     * are left as they are.
     */
    protected void stopTracking(Context context) {
        if (callback != null) {
            Application app = (Application) context.getApplicationContext();
            if (app != null) {
                app.unregisterActivityLifecycleCallbacks(callback);
            }
        }
    }

    /**
     * Replaces the session without ending or posting the one that was open.
     */
    protected void setCurrentSession(Session session) {
        currentSession = session;
    }

}
