/*
 * Public entry point of the SDK, kept as one lazily created singleton whose static methods share
 * its state. startEngine validates the app key, then init stores the key and application context
 * and creates a one-thread executor. Most later calls wrap their work in a RequestRunnable and
 * submit it to that queue, so requests run one at a time in call order and throw
 * IllegalStateException before the engine starts. Each anonymous ResponseHandler adapts the
 * runnable's result to the matching public handler and calls it only when one was given. A
 * notification icon or unique id set before startEngine is held in a field and applied during
 * startEngine, and stopEngine drops the instance so the next call starts from a blank one.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class Carnival {

  /**
   * Created by getInstance on first use and set back to null by stopEngine.
   */
  private static Carnival instance;
  /**
   * Null until init runs; every init replaces it with a new pool.
   */
  private ExecutorService executor;
  private String appKey;
  /**
   * Zero means no icon was set before the engine started, and startEngine stores only a non-zero
   * value.
   */
  private int notificationIcon = 0;
  /**
   * Holds a unique id set before startEngine; null when none is pending.
   */
  private String uniqueId;
  /**
   * Non-null only after init. Several methods use it to test whether the engine has started.
   */
  private Context applicationContext;
  /**
   * Filled by getMessages and keyed by message ID, so a later message with the same ID replaces
   * the earlier one.
   */
  private HashMap<String, Message> messageCache = new HashMap<>();
  /**
   * Only the listener's class is stored here, not an instance.
   */
  private Class<? extends CarnivalMessageListener> onMessageReceivedListener;
  private OnInAppNotificationDisplayListener notificationDisplayListener;
  /**
   * On by default and read through isInAppNotificationsEnabled.
   */
  private boolean inAppNotificationsEnabled = true;

  private Carnival() {}

  protected static Carnival getInstance() {
    // After stopEngine, the next call builds a new instance with no context and no executor.
    if (instance == null) {
      instance = new Carnival();
    }

    return instance;
  }

  protected static Carnival init(Context context, String appKey) {
    // The existing singleton is reused, so listeners, display settings and a pending unique id
    // survive. Only the key, the context and the executor are replaced.
    Carnival instance = getInstance();
    instance.appKey = appKey;
    instance.applicationContext = context.getApplicationContext();
    // A one-thread pool runs queued requests one at a time, in the order they were submitted. A
    // pool from an earlier start finishes its queue and then ends its thread.
    if (instance.executor != null) {
      instance.executor.shutdown();
    }
    instance.executor = Executors.newFixedThreadPool(1);

    return instance;
  }

  protected ExecutorService getExecutorQueue() {
    // Every queued API call passes through here, so calls such as updateLocation or setTags throw
    // before startEngine and after stopEngine.
    if (executor == null) {
      throw new IllegalStateException("Carnival.init() Must be called first");
    }
    return executor;
  }

  /**
   * Key under which the icon resource id is stored in the Global.PREFS_KEY preferences.
   */
  protected static final String NOTIFICATION_ICON = "com.belmenia.sdk.NotificationIcon";

  /**
   * Allows the developer to override the icon used for Notifications in the Status Bar. If the engine has not
   * been started yet, the icon is kept and stored once {@link Carnival#startEngine(Context, String)} runs.
   *
   * @param iconID
   */
  public static void setNotificationIcon(int iconID) {
    if (getInstance().getApplicationContext() == null) {
      getInstance().notificationIcon = iconID;
      return;
    }
    SharedPreferences.Editor prefsEditor = getNotificationPrefsEditor();
    prefsEditor.putInt(NOTIFICATION_ICON, iconID);
    // apply writes the preference in the background, unlike the commit used in startEngine.
    prefsEditor.apply();
  }

  /**
   * Sets the Action Notification Receiver, which is sent custom Extras provided by Action Notifications when its
   * buttons are pressed.
   *
   * @param intent
   */
  public static void setNotificationResponder(Intent intent) {
    // The intent lives in a static field of GcmIntentService rather than on this instance, so
    // stopEngine does not clear it.
    GcmIntentService.notificationResponder = intent;
  }

  /**
   * Allows the developer to override the default behavior of listening for Push Messages.
   *
   * @param listener extends CarnivalMessageListener
   */
  public static void setMessageReceivedListener(Class<? extends CarnivalMessageListener> listener) {
    // getMessageReceivedListener hands this class back to its callers.
    getInstance().onMessageReceivedListener = listener;
  }

  /**
   * Enables or disables in-app Notifications. Turning them back on triggers a check for new Messages.
   *
   * @param enabled (True) will start showing these Notifications, and (False) will prevent them from showing
   */
  public static void setInAppNotificationsEnabled(boolean enabled) {

    final boolean oldSetting = getInstance().inAppNotificationsEnabled;
    // Set first: checkForNewMessages does nothing while the setting is off.
    getInstance().inAppNotificationsEnabled = enabled;
    // Only a change from off to on triggers the check. Enabling when already on, or disabling,
    // does nothing more.
    if (!oldSetting && enabled) {
      EventTracker.getInstance().checkForNewMessages();
    }
  }

  protected static boolean isInAppNotificationsEnabled() {
    return getInstance().inAppNotificationsEnabled;
  }

  /**
   * Must be called before obtaining/setting additional values into a Device object
   *
   * @param context
   * @param appKey
   */
  public static void startEngine(Context context, String appKey) {
    if (context == null) {
      throw new IllegalArgumentException("context cannot be null");
    }
    if (appKey == null) {
      throw new IllegalArgumentException("app key cannot be null");
    }
    // Exactly 40 characters is the only format rule checked here, so a key of 39 or 41 characters
    // is rejected before any state changes.
    if (appKey.length() != 40) {
      throw new IllegalArgumentException("app key has to be 40 characters long");
    }

    // init shuts down any earlier executor, so a second startEngine gets a fresh queue.
    final Carnival carnival = init(context.getApplicationContext(), appKey);

    EventTracker eventTracker = EventTracker.getInstance();

    // Tracking starts before the pending settings below are stored and before the start request is
    // queued.
    eventTracker.startTracking(context);

    // Store a NotificationIcon the developer set before the engine was started.
    if (carnival.notificationIcon != 0) {
      SharedPreferences.Editor prefsEditor = getNotificationPrefsEditor();
      prefsEditor.putInt(NOTIFICATION_ICON, carnival.notificationIcon);
      // commit writes synchronously, so the icon is stored before the start request is queued.
      prefsEditor.commit();
    }
    // Likewise a unique id set before the start, so the device registered below carries it.
    if (carnival.uniqueId != null) {
      new Device().setUniqueId(carnival.uniqueId);
    }

    // This is the first task on the new pool, so any queued call made after startEngine returns
    // runs after it.
    Runnable runnable = new RequestRunnable.StartEngineRunnable(context);
    carnival.getExecutorQueue().submit(runnable);
  }

  /**
   * Sets a listener that decides whether an in-app Notification is presented.
   *
   * @param listener
   */
  public static void setOnInAppNotificationDisplayListener(OnInAppNotificationDisplayListener listener) {
    getInstance().notificationDisplayListener = listener;
  }

  protected static OnInAppNotificationDisplayListener getOnInAppNotificationDisplayListener() {
    return getInstance().notificationDisplayListener;
  }

  /**
   * Updates the device's location on carnival servers.
   *
   * @param location
   */
  public static void updateLocation(Location location) {
    Runnable runnable = new RequestRunnable.PostLocationRunnable(location);
    // No handler is taken, so the caller never learns whether the update succeeded.
    getInstance().getExecutorQueue().submit(runnable);
  }

  /**
   * Enables/disables the ability for Carnival to track the location/geoip of the device.
   * @param enabledGeoIp
   */
  public static void setGeoIpTrackingEnabled(boolean enabledGeoIp) {
    // The handler passed is null, so the result is not reported to the caller.
    Runnable runnable = new RequestRunnable.PutGeoIpEnabledRunnable(enabledGeoIp, null);
    getInstance().getExecutorQueue().submit(runnable);
  }

  /**
   * Sets the user identifier tied to the Device
   * @param userId
   * @param handler
     */
  public static void setUserId(final @Nullable String userId, final @Nullable CarnivalHandler<Void> handler) {
    Runnable runnable = new RequestRunnable.PutUserIdRunnable(userId, new RequestRunnable.ResponseHandler<Void>() {
      @Override
      public void onSuccess(int statusCode, Void response) {
        if (handler != null) {
          // The runnable's Void result is dropped and the caller's handler receives null.
          handler.onSuccess(null);
        }
      }

      @Override
      public void onFailure(int statusCode, Error error) {
        if (handler != null) {
          handler.onFailure(error);
        }
      }
    });
    getInstance().getExecutorQueue().submit(runnable);
  }

  /**
   * retrieves Tags tied to the device
   * @param responseHandler
     */
  public static void getTags(TagsHandler responseHandler) {
    // Identical to getTagsWithResponse.
    getTagsWithResponse(responseHandler);
  }

  public static int getUnreadMessageCount() {
    // Answered by Message directly; no request is queued.
    return Message.getUnreadMessageCount();
  }

  /**
   * Retrieves the Device ID
   *
   * @param carnivalHandler
   */
  public static void getDeviceId(final @Nullable CarnivalHandler<String> carnivalHandler) {

    // Unlike the other queued calls, this checks the context itself, so a call before startEngine
    // fails with this message instead of the executor one.
    if (getInstance().applicationContext == null) {
      throw new IllegalStateException("getDeviceId() must be called after Carnival.startEngine()");
    }

    Runnable runnable = new RequestRunnable.GetDeviceRunnable(new RequestRunnable.ResponseHandler<Device>() {
      @Override
      public void onSuccess(int statusCode, Device device) {
        if (carnivalHandler != null) {
          // The id is taken from the Device the runnable fetched.
          carnivalHandler.onSuccess(device.getDeviceId());
        }
      }

      @Override
      public void onFailure(int statusCode, Error error) {
        if (carnivalHandler != null) {
          carnivalHandler.onFailure(error);
        }
      }
    });
    getInstance().getExecutorQueue().submit(runnable);
  }

  /**
   * Retrieves the device's Messages asynchronously and caches them in memory.
   *
   * @param messagesHandler
   */
  public static void getMessages(final @Nullable MessagesHandler messagesHandler) {

    Runnable runnable = new RequestRunnable.GetMessagesRunnable(new RequestRunnable.ResponseHandler<List<Message>>() {
      @Override
      public void onSuccess(int statusCode, List<Message> messages) {
        // Cache message in memory so it can be used later
        for (Message message : messages) {
          // Messages are cached before the handler runs, so getCachedMessage already finds them
          // when the handler sees them.
          getInstance().putCachedMessage(message);
        }

        if (messagesHandler != null) {
          // The handler receives a new list, so changes it makes do not reach the list the
          // runnable returned.
          messagesHandler.onSuccess(new ArrayList<Message>(messages));
        }
      }

      @Override
      public void onFailure(int statusCode, Error error) {
        if (messagesHandler != null) {
          messagesHandler.onFailure(error);
        }
      }
    });
    getInstance().getExecutorQueue().submit(runnable);
  }

  /**
   * Logs a custom event from the Carnival source. Empty or null events are ignored.
   *
   * @param event
   */
  public static void logEvent(@Nullable String event) {
    logEvent(EventSource.SOURCE_CARNIVAL, event);
  }

  /**
   * Logs a custom event from the given source. Empty or null events are ignored.
   *
   * @param source
   * @param event
   */
  public static void logEvent(@NonNull EventSource source, @Nullable String event) {
    if (TextUtils.isEmpty(event)) {
      return;
    }
    // Only the source's name is kept with the event text. The event goes to EventTracker, not to
    // the request queue.
    CustomEvent customEvent = new CustomEvent(source.getName(), event);
    EventTracker.getInstance().putEvent(customEvent);
  }

  /**
   * Registers an Impression generated by devices interaction with messages
   * @param impressionType
   * @param message
     */
  public static void registerMessageImpression(CarnivalImpressionType impressionType, @Nullable Message message) {

    if (message == null) {
      return;
    }

    // The event name is the impression type's numeric code as a string, and the message ID links
    // it to the message.
    SessionEvent event = new SessionEvent(String.valueOf(impressionType.getCode()));
    event.setMessageId(message.getMessageID());
    // add impression event
    EventTracker eventTracker = EventTracker.getInstance();
    eventTracker.putEvent(event);
  }

  public static void setMessageRead(@Nullable Message message, @Nullable MessagesReadHandler handler) {

    // Create an ArrayList<> of one Message object
    ArrayList<Message> messages = new ArrayList<Message>();
    // Both entry points share the list-based path, so a single message becomes a one-element list.
    messages.add(message);

    setMessagesRead(messages, handler);
  }

  public static void setMessagesRead(@Nullable List<Message> messages, @Nullable MessagesReadHandler handler) {
    if (messages == null || messages.isEmpty()) {
      return;
    }

    // The local read flags are set before the request is queued and are not reset if the request
    // fails.
    for (Message message : messages) {
      if (message != null) {
        message.setRead(true);
      }
    }

    Runnable runnable = new RequestRunnable.PostMessagesMarkAsReadRunnable(messages, new RequestRunnable.ResponseHandler<Void>() {
          @Override
          public void onSuccess(int statusCode, Void response) {
            if (handler != null) {
              handler.onSuccess();
            }
          }

          @Override
          public void onFailure(int statusCode, Error error) {
            if (handler != null) {
              handler.onFailure(error);
            }
          }
        });
    getInstance().getExecutorQueue().submit(runnable);
  }

  public static void deleteMessage(@Nullable Message message, @Nullable MessageDeletedHandler handler) {
    if (message != null) {
      // A null message queues nothing, and the handler is never called.
      Runnable runnable = new RequestRunnable.DeleteMessageRunnable(message.getMessageID(), new RequestRunnable.ResponseHandler<Void>() {
        @Override
        public void onSuccess(int statusCode, Void response) {
          if (handler != null) {
            handler.onSuccess();
          }
        }

        @Override
        public void onFailure(int statusCode, Error error) {
          if (handler != null) {
            handler.onFailure(error);
          }
        }
      });
      getInstance().getExecutorQueue().submit(runnable);
    }
  }

  public static void getTagsWithResponse(TagsHandler responseHandler) {
    Runnable runnable = new RequestRunnable.GetTagsRunnable(new RequestRunnable.ResponseHandler<Device>() {
      @Override
      public void onSuccess(int statusCode, Device response) {
        if (responseHandler != null) {
          // Success hands back only the tags of the returned Device.
          responseHandler.onSuccess(response.getTags());
        }
      }

      @Override
      public void onFailure(int statusCode, Error error) {
        if (responseHandler != null) {
          responseHandler.onFailure(error);
        }
      }
    });
    getInstance().getExecutorQueue().submit(runnable);
  }

  public static void setTagsWithResponse(List<String> tags, TagsHandler responseHandler) {
    Runnable runnable = new RequestRunnable.SetTagsRunnable(tags, new RequestRunnable.ResponseHandler<Device>() {
      @Override
      public void onSuccess(int statusCode, Device device) {
        if (responseHandler != null) {
          // The handler receives the tags on the Device the runnable returns, not the list that
          // was passed in.
          responseHandler.onSuccess(device.getTags());
        }
      }

      @Override
      public void onFailure(int statusCode, Error error) {
        if (responseHandler != null) {
          responseHandler.onFailure(error);
        }
      }
    });
    getInstance().getExecutorQueue().submit(runnable);
  }

  public static void setTags(List<String> tags) {
    // No handler is given, so the outcome is not reported.
    setTagsWithResponse(tags, null);
  }

  public static void setAttribute(String key, String val) {
    setAttribute(key, val, null);
  }

  public static void setAttribute(String key, String val, @Nullable AttributesHandler handler) {
    // The class argument records the value's type next to it, and the scalar overloads differ only
    // in that class.
    Device.Attribute attribute = new Device.GenericAttribute<>(val, String.class);
    submitAttribute(key, attribute, handler);
  }

  public static void setAttribute(String key, Integer val) {
    setAttribute(key, val, null);
  }

  public static void setAttribute(String key, Integer val, @Nullable AttributesHandler handler) {
    Device.Attribute attribute = new Device.GenericAttribute<>(val, Integer.class);
    submitAttribute(key, attribute, handler);
  }

  public static void setAttribute(String key, Float val) {
    setAttribute(key, val, null);
  }

  public static void setAttribute(String key, Float val, @Nullable AttributesHandler handler) {
    Device.Attribute attribute = new Device.GenericAttribute<>(val, Float.class);
    submitAttribute(key, attribute, handler);
  }

  public static void setAttribute(String key, Date val) {
    setAttribute(key, val, null);
  }

  public static void setAttribute(String key, Date val, @Nullable AttributesHandler handler) {
    // Dates get their own attribute type instead of the generic wrapper.
    Device.Attribute attribute = new Device.DateAttribute(val);
    submitAttribute(key, attribute, handler);
  }

  public static void setAttribute(String key, Boolean val) {
    setAttribute(key, val, null);
  }

  public static void setAttribute(String key, Boolean val, @Nullable AttributesHandler handler) {
    Device.Attribute attribute = new Device.GenericAttribute<>(val, Boolean.class);
    submitAttribute(key, attribute, handler);
  }

  public static void setAttribute(String key, ArrayList<?> val) {
    setAttribute(key, val, null);
  }

  public static void setAttribute(@NonNull String key, @NonNull ArrayList<?> val, @Nullable AttributesHandler handler) {
    // An empty list removes the attribute instead of storing an empty array.
    if (val.size() > 0) {
      Object firstObj = val.get(0);
      // Only the first element decides the array type. For example, ["a", "b"] becomes a String
      // array, while a list that starts with a Double or a Long is rejected.
      Class clazz = firstObj.getClass();
      if (String.class == clazz
          || Integer.class == clazz
          || Float.class == clazz
          || Date.class == clazz
          || Boolean.class == clazz) {

        Device.Attribute attribute = new Device.ArrayAttribute<>(val, clazz);
        submitAttribute(key, attribute, handler);
      } else {
        throw new IllegalArgumentException("Array Attribute must be of type String, Integer, Float, Date, or Boolean");
      }
    } else {
      removeAttribute(key, handler);
    }
  }

  private static void submitAttribute(String key, Device.Attribute attribute, final AttributesHandler handler) {
    // The Device returned on success is not passed on; the handler only learns that the request
    // worked.
    Runnable runnable = new RequestRunnable.PutAttributesOnDeviceRunnable(key, attribute, new RequestRunnable.ResponseHandler<Device>() {
      @Override
      public void onSuccess(int statusCode, Device device) {
        if (handler != null) {
          handler.onSuccess();
        }
      }

      @Override
      public void onFailure(int statusCode, Error error) {
        if (handler != null) {
          handler.onFailure(error);
        }
      }
    });
    getInstance().getExecutorQueue().submit(runnable);
  }

  public static void removeAttribute(String key) {
    removeAttribute(key, null);
  }

  public static void removeAttribute(String key, @Nullable AttributesHandler handler) {
    // Success carries no value, matching the AttributesHandler used by submitAttribute.
    Runnable runnable = new RequestRunnable.RemoveAttributeRunnable(key, new RequestRunnable.ResponseHandler<Void>() {
      @Override
      public void onSuccess(int statusCode, Void response) {
        if (handler != null) {
          handler.onSuccess();
        }
      }

      @Override
      public void onFailure(int statusCode, Error error) {
        if (handler != null) {
          handler.onFailure(error);
        }
      }
    });
    getInstance().getExecutorQueue().submit(runnable);
  }

  public static void setUniqueId(String uniqueId) {
    // Before startEngine, no request is queued and the id is kept for startEngine to store.
    if (getInstance().getApplicationContext() == null) {
      // A later setUniqueId before the start overwrites the pending id, so only the last one is
      // stored.
      getInstance().uniqueId = uniqueId;
    } else {
      Runnable runnable = new RequestRunnable.PutUniqueIdRunnable(uniqueId);
      getInstance().getExecutorQueue().submit(runnable);
    }
  }

  protected Class<? extends CarnivalMessageListener> getMessageReceivedListener() {
    return onMessageReceivedListener;
  }

  protected String getAppKey() {
    return appKey;
  }

  protected Context getApplicationContext() {
    return applicationContext;
  }

  protected void updateMessagesCache() {
    getMessages(null);
  }

  protected Message getCachedMessage(@Nullable String messageId) {
    // Returns null when nothing is cached under the given id.
    return messageCache.get(messageId);
  }

  protected void putCachedMessage(Message message) {
    messageCache.put(message.getMessageID(), message);
  }

  protected Boolean isStarted() {
    // True once init has stored a context. It is false again after stopEngine, because the next
    // getInstance builds a fresh instance.
    return getApplicationContext() != null;
  }

  private static SharedPreferences.Editor getNotificationPrefsEditor() {
    // Needs the application context, so it is reached only after a started check or from
    // startEngine after init.
    SharedPreferences appSharedPrefs = getInstance().getApplicationContext().getSharedPreferences(Global.PREFS_KEY,
        Context.MODE_PRIVATE);
    return appSharedPrefs.edit();
  }

  protected static void stopEngine() {
    if (instance != null) {
      Carnival carnival = getInstance();
      // shutdownNow interrupts the running request and drops queued ones that have not started. An
      // executor that was already shut down is left as is.
      if (carnival.isQueueRunning()) {
        carnival.getExecutorQueue().shutdownNow();
      }
      EventTracker eventTracker = EventTracker.getInstance();
      // Tracking is stopped with the old context before the instance is cleared, and the Device
      // cache is cleared last.
      eventTracker.stopTracking(instance.getApplicationContext());
      instance = null;
      Device.clearCache();
    }
  }

  private boolean isQueueRunning() {
    return executor != null && !executor.isShutdown();
  }

  private static String debugInfo() {
    // Builds one line each for endpoint, app key, project id, device id and the cached Device as
    // JSON indented by two spaces. On a JSONException, the text built up to that point is
    // returned.
    StringBuilder builder = new StringBuilder();
    Device device = Device.fromCache();
    Device tmpDevice = new Device();
    try {
      builder.append("Endpoint: ").append(Global.getBaseURL())
          .append("\n")
          .append("App ID: ").append(getInstance().getAppKey())
          .append("\n")
          .append("Project ID: ").append(GCMHelper.getGcmProjectId())
          .append("\n")
          .append("Device ID: ").append(tmpDevice.getDeviceId() != null ? tmpDevice.getDeviceId() : "No Device ID")
          .append("\n")
          .append("Device: ").append(device != null ? device.toJson().toString(2) : "No cached Device");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return builder.toString();
  }

  private static void testInAppMessage(Activity activity) {
    // Builds an in-app notification from a blank Message. Showing it records an in-app view
    // impression, and a click sends a local broadcast carrying the message as JSON and its ID.
    final Context context = activity.getApplicationContext();
    final Message message = new Message();
    InAppNotification.Builder builder = new InAppNotification.Builder(activity);
    builder.setTitle(message.getTitle())
        .setText(message.getText())
        .setImageUrl(message.getImageURL())
        .setOnShowListener(new InAppNotification.OnShowListener() {
          @Override
          public void onShow(InAppNotification inAppNotification) {
            registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, message);
          }
        })
        .setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Intent i = new Intent(Global.CARNIVAL_DISPLAY_STREAM);
            i.putExtra(Global.CARNIVAL_MESSAGE, message.toJSON().toString());
            i.putExtra("com.carnivalmobile.messageId", message.getMessageID());
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
          }
        });
    InAppNotification notification = builder.build();
    notification.show();
  }

  private static Device getDevice() {
    return null;
  }

  public static final String ACTION_MESSAGE_COUNT_UPDATE =
      "com.belmenia.sdk.MESSAGE_COUNT_UPDATE";
  public static final String ACTION_MESSAGE_READ =
      "com.belmenia.sdk.MESSAGE_READ";

  public static final String EXTRA_UNREAD_MESSAGE_COUNT = "UNREAD_MESSAGE_COUNT";
  public static final String EXTRA_MESSAGE_ID = "com.belmenia.sdk.MESSAGE_ID";
  public static final String EXTRA_MESSAGE_TYPE = "com.belmenia.sdk.MESSAGE_TYPE";

  /**
   * Generic callback for queued calls that return a value, such as the device id from getDeviceId,
   * or null from setUserId.
   */
  public interface CarnivalHandler<T> {
    void onSuccess(T data);
    void onFailure(Error error);
  }

  /**
   * Used by every setAttribute and removeAttribute overload; success carries no value.
   */
  public interface AttributesHandler {
    void onSuccess();
    void onFailure(Error error);
  }

  public interface TagsHandler {
    void onSuccess(List<String> tags);
    void onFailure(Error error);
  }

  public interface MessagesHandler {
    void onSuccess(ArrayList<Message> messages);
    void onFailure(Error error);
  }

  public interface MessageDeletedHandler {
    void onSuccess();
    void onFailure(Error error);
  }

  public interface MessagesReadHandler {
    void onSuccess();
    void onFailure(Error error);
  }

  public interface OnInAppNotificationDisplayListener {
    /**
     * @param message the Carnival Message that may be displayed.
     * @return false to prevent the notification from being displayed.
     */
    public boolean shouldPresentInAppNotification(Message message);
  }
}
