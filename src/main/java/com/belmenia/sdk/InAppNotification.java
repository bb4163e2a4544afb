/*
 * Shows a panel with a title, body text, an interaction button and an optional thumbnail in its
 * own window panel above an activity's window, placed below the status bar. Builder collects the
 * settings, and the constructor inflates the layout into a container that is kept for the object's
 * lifetime. show() polls every 100 ms until the owner view has a window token, then
 * setVisible(true) downloads a thumbnail if only a URL was given, adds the container, positions
 * it, slides it in, registers a configuration receiver and arms the auto-dismiss timer. The
 * timeout, dismiss() or a swipe on the button removes the window and notifies the dismiss
 * listener, while ViewHandler delivers the delayed and coalesced messages.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenia.R;
import com.belmenia.sdk.vendor.SwipeDismissTouchListener;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Displays a message view at the top of the owner's window that
 * stays on the screen for a user-settable period of time.
 *
 * <p>This class is internal to the SDK and should not be used externally.
 *
*/
final class InAppNotification {
    private static final String TAG = InAppNotification.class.getSimpleName();

    //*********************************************************************************************
    //region Constants
    //*********************************************************************************************
    private static final int MSG_POST_CONFIGURATION_CHANGED = 2;
    /**
     * Message codes dispatched by ViewHandler; they only need to differ from each other on
     * mHandler.
     */
    private static final int MSG_DISMISS_MESSAGE_VIEW = 3;
    private static final int MSG_POST_SET_VISIBLE = 4;
    //endregion

    //*********************************************************************************************
    //region Constructor
    //*********************************************************************************************

    private InAppNotification(Builder builder){
        // The owner is the activity's decor view (see Builder), so its context is what is checked
        // here.
        if (builder.ownerView.getContext() == null) {
            throw new IllegalArgumentException("MessageView's parent must have a valid context");
        }

        // The application context, not the owner's, backs the window manager, the inflater and the
        // receiver registration below.
        mContext = builder.ownerView.getContext().getApplicationContext();
        if(mContext == null) {
            throw new IllegalArgumentException("Unable to get ApplicationContext from parent view");
        }

        mOwnerView = builder.ownerView;
        title = builder.title;
        text = builder.text;
        image = builder.image;
        imageUrl = builder.imageUrl;
        onClickListener = builder.onClickListener;
        onShowListener = builder.onShowListener;
        onDismissListener = builder.onDismissListener;
        viewTimeout = builder.viewTimeout;
        autoDismiss = builder.autoDismiss;

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Built eagerly so that mContainerLayoutParams is already set before any call to
        // setVisible reads it.
        mContainer = createContainer();
    }
    //endregion

    //*********************************************************************************************
    //region Private Member Variables
    //*********************************************************************************************

    private final String title;
    private final String text;
    private final String imageUrl;
    private final View.OnClickListener onClickListener;
    /**
     * Not final because a finished thumbnail download stores its bitmap here.
     */
    private Bitmap image;

    private final OnShowListener onShowListener;
    private final OnDismissListener onDismissListener;

    /**
     * Milliseconds, passed to sendEmptyMessageDelayed; the Builder default is 5000.
     */
    private final int viewTimeout;
    private final boolean autoDismiss;

    private final View mOwnerView;
    private final Context mContext;
    private final WindowManager mWindowManager;
    private final FrameLayout mContainer;
    /**
     * Created in createContainer; the token is filled on the first show, and x, y and width by
     * refreshPositioningVariables.
     */
    private WindowManager.LayoutParams mContainerLayoutParams;
    /**
     * The no-argument Handler constructor in ViewHandler binds to the looper of the thread that
     * builds this object, so all messages and posted runnables run there.
     */
    private final Handler mHandler = new ViewHandler(this);
    private final int[] mOwnerViewRawLocation = new int[2];
    /**
     * Reused buffer for getLocationInWindow so repositioning allocates nothing.
     */
    private final int[] mTempIntArray = new int[2];

    private final IntentFilter mConfigurationChangedFilter =
            new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
    /**
     * Each broadcast removes any queued reposition message before sending a new one, so a burst of
     * configuration changes leads to one reposition.
     */
    private final BroadcastReceiver mConfigurationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A hidden panel has nothing to reposition.
            if (!mIsVisible) return;

            mHandler.removeMessages(MSG_POST_CONFIGURATION_CHANGED);
            mHandler.sendEmptyMessage(MSG_POST_CONFIGURATION_CHANGED);
        }
    };
    /**
     * Created once and reused so the hide path can cancel this same instance with removeCallbacks.
     */
    private Runnable mPostedVisibleInitializer;

    private boolean mIsVisible;
    /**
     * Tracks registration so the receiver is never registered twice, and so it is not unregistered
     * when absent, which Context.unregisterReceiver rejects with IllegalArgumentException.
     */
    private boolean isReceiverRegistered = false;
    //endregion

    //*********************************************************************************************
    //region Public Api
    //*********************************************************************************************

    /**
     *  Show the message view, retrying until the owner view is attached to a window
     */
    public void show() {
        // Without a window token the panel cannot be attached, so a new retry is posted every 100
        // ms for as long as the token stays null.
        if(mOwnerView.getWindowToken() != null) {
            setVisible(true);
        }else{
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            }, 100);
        }
    }

    /**
     * Hide or dismiss message view displays on top of the ownerview screen
     */
    public void dismiss() {
        // Hiding is animated, so the window is removed and the dismiss listener called only when
        // the slide-out ends.
        setVisible(false);
    }

    //endregion

    //*********************************************************************************************
    //region Private Helpers
    //*********************************************************************************************

    private FrameLayout createContainer() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        // NOT_FOCUSABLE keeps key input with the activity, and NOT_TOUCH_MODAL passes touches
        // outside the panel to the windows behind it.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        lp.gravity = Gravity.TOP;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // A panel window type needs the token of an application window, which setVisible copies
        // from the owner view before addView.
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        lp.format = PixelFormat.TRANSLUCENT;

        mContainerLayoutParams = lp;
        FrameLayout container = new FrameLayout(mContext);

        // Measures children even when they are GONE, so a hidden thumbnail still takes part in
        // measuring.
        container.setMeasureAllChildren(true);

        /** Inflate the message layout into the container*/

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with the container as root attaches the layout, so getChildAt(0) is its root
        // view, the target of the animations and the swipe listener.
        inflater.inflate(R.layout.carnival_view_message,container);
        return container;
    }

    /**
     * Runs on every show after addView and rebinds texts, the click listener, the thumbnail and a
     * new swipe listener from the current fields.
     */
    private void formatContainer() {
        TextView titleView = (TextView) mContainer.findViewById(R.id.titleTextView);
        TextView contentView = (TextView) mContainer.findViewById(R.id.bodyTextView);

        Button viewMessageButton = (Button) mContainer.findViewById(R.id.interactionButton);

        ImageView thumbnailView = (ImageView ) mContainer.findViewById(R.id.thumbnailImageView);

        titleView.setText(title);
        contentView.setText(text);

        viewMessageButton.setOnClickListener(onClickListener);

        // After a download attempt image is never null, since a failure stores a 1x1 placeholder,
        // so on that path the thumbnail stays visible.
        if(image == null){
            thumbnailView.setVisibility(View.GONE);
        }else {
            thumbnailView.setImageBitmap(formatThumbnail(image));
        }

        // Swipes move the layout root (child 0); canDismiss returning true lets every swipe
        // dismiss it.
        SwipeDismissTouchListener swipeDismissTouchListener =  new SwipeDismissTouchListener
                (mContainer.getChildAt(0),
                null,
                new SwipeDismissTouchListener.DismissCallbacks() {

                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {

                        // Hidden at once because the window is removed later; setVisible sets it
                        // VISIBLE again before the next addView.
                        mContainer.setVisibility(View.GONE);
                        // Clearing the flag lets a later show() run the full add path instead of
                        // returning early.
                        mIsVisible = false;
                        unregisterConfigurationReceiver();
                        Handler handler = new Handler();
                        // Removal is posted to the looper of the current thread instead of running
                        // inside the swipe callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mContainer.getWindowToken() != null)
                                    mWindowManager.removeView(mContainer);
                            }
                        });

                        if (onDismissListener != null) {
                            onDismissListener.onDismiss(InAppNotification.this);
                        }
                    }
                });

        // Attached only on API 12 and up; below that the button has no swipe handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            viewMessageButton.setOnTouchListener(swipeDismissTouchListener);
        }
    }

    /**
     * Masks the bitmap with a rounded rectangle. The rectangle is 50 px wider than the bitmap, so
     * its right corners fall outside the output and only the left corners are rounded; for a
     * 100x80 bitmap the mask spans 0..150 by 0..80 while the output stays 100x80.
     */
    private Bitmap formatThumbnail(Bitmap bitmap) {
        int overhang = 50;
        int unit = TypedValue.COMPLEX_UNIT_DIP;
        int roundDp = 3;

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap
                .Config
                .ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Converts 3 dp to pixels for the current density, for example 6 px at density 2.0.
        float roundPx = TypedValue.applyDimension(unit, roundDp,
                mContext.getResources().getDisplayMetrics());

        // Only this color's full alpha matters: under SRC_IN the bitmap's own colors show wherever
        // the mask is opaque.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(0, 0, bitmap.getWidth() + overhang, bitmap.getHeight());

        paint.setAntiAlias(true);
        // Starts from a fully transparent canvas, so pixels outside the rounded mask stay
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the source bitmap only where the mask was drawn, cutting it to the rounded
        // shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Shared entry point for show, hide, timeout and the download callback; mIsVisible tracks the
     * state, and only a change of state adds or removes the window.
     */
    private void setVisible(boolean visible) {
        if (visible) {
            // With no token, one immediate MSG_POST_SET_VISIBLE is queued if none is pending; the
            // handler retries only if a token exists by then.
            if (mOwnerView.getWindowToken() == null) {
                if (!mHandler.hasMessages(MSG_POST_SET_VISIBLE)) {
                    mHandler.sendEmptyMessage(MSG_POST_SET_VISIBLE);
                }

                return;
            }
            //refresh view timer for auto dismiss timer
            dismissControlsDelayed(viewTimeout);
        }

        // The auto-dismiss timer was already re-armed above, so calling show() on a visible panel
        // extends its timeout without adding it again.
        if (mIsVisible == visible) return;

        if (visible) {
            // The token is captured once, on the first successful show.
            if (mContainerLayoutParams.token == null) {
                mContainerLayoutParams.token = mOwnerView.getWindowToken();
            }
            // The download branch returns without marking the panel visible; onPostExecute stores
            // a non-null bitmap and calls setVisible(true) again, which then takes the add branch.
            if(image == null && !TextUtils.isEmpty(imageUrl)){
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        try {
                            URL url = new URL(imageUrl);
                            HttpURLConnection connection = (HttpURLConnection) url
                                    .openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            InputStream input = connection.getInputStream();
                            // decodeStream returns null when the bytes are not a decodable image,
                            // which the next line handles.
                            Bitmap bitmap = BitmapFactory.decodeStream(input);
                            connection.disconnect();
                            // Fall back to a placeholder so the download is not retried forever
                            return bitmap != null ? bitmap : Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);
                        } catch (IOException e) {
                            Log.e(Global.LOG_TAG, "IO Error loading message thumbnail:" +
                                    e.getLocalizedMessage());
                            return Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // onPostExecute runs on the main thread, so the view work in setVisible is
                        // done there.
                        image = bitmap;
                        setVisible(true);
                    }
                }.execute();
            }else{
                // A swipe left the container hidden.
                mContainer.setVisibility(View.VISIBLE);
                // Uses the layout params carrying the owner's token; x, y and width are corrected
                // by the posted initializer afterwards.
                mWindowManager.addView(mContainer, mContainerLayoutParams);
                // Called after addView, so a fresh swipe listener and bindings are set on each
                // show.
                formatContainer();
                //Initiate UI Components and update view position after rendering view
                if (mPostedVisibleInitializer == null) {
                    mPostedVisibleInitializer = new Runnable() {
                        @Override
                        public void run() {
                            // Posted rather than run directly so positioning happens after the
                            // add; by then mIsVisible is true, so updateViewLayout applies the new
                            // position.
                            refreshPositioningVariables();
                            //Slide the message view in from the left
                            Animation animationSlideInLeft = AnimationUtils.loadAnimation(mContext,
                                    android.R.anim.slide_in_left);
                            if (animationSlideInLeft != null) {

                                View view = mContainer.getChildAt(0);
                                // 250 ms, the same duration as the slide-out on hide.
                                animationSlideInLeft.setDuration(250);
                                if (view != null) {
                                    view.startAnimation(animationSlideInLeft);
                                }
                            }
                        }
                    };
                }

                mHandler.post(mPostedVisibleInitializer);

                if (!isReceiverRegistered) {
                    // Registered on the application context and left registered until hide or
                    // swipe unregisters it.
                    mContext.registerReceiver(mConfigurationChangedReceiver,
                            mConfigurationChangedFilter);
                    isReceiverRegistered = true;
                }

                mIsVisible = true;

                // Notify listener view has been set to show
                if (onShowListener != null) {
                    onShowListener.onShow(this);
                }
            }
        } else {
            // Unregistered first so configuration changes during the slide-out do not reposition a
            // panel that is leaving.
            unregisterConfigurationReceiver();

            Animation animationSlideOutRight = AnimationUtils.loadAnimation(mContext,
                    android.R.anim.slide_out_right);
            if (animationSlideOutRight != null) {

                animationSlideOutRight.setDuration(250);

                Animation.AnimationListener animationSlideOutRightListener = new Animation
                        .AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    /* On animation end dismiss view and notify dismiss listener*/
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removal and the dismiss listener are posted to mHandler instead of
                        // running inside the animation callback.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked because WindowManager.removeView throws for a view that
                                // is not attached, for example after a swipe already removed it.
                                if (mContainer.getWindowToken() != null) {
                                    mWindowManager.removeView(mContainer);
                                }
                                if (onDismissListener != null) {
                                    onDismissListener.onDismiss(InAppNotification.this);
                                }
                            }
                        });
                    }
                };

                animationSlideOutRight.setAnimationListener(animationSlideOutRightListener);

                View view = mContainer.getChildAt(0);
                if (view != null) {
                    view.startAnimation(animationSlideOutRight);
                }
            } else {
                // Without an animation the view is removed at once, and the dismiss listener is
                // not called on this path.
                if (mContainer.getWindowToken() != null) {
                    mWindowManager.removeView(mContainer);
                }
            }

            //Remove the pending visible initializer callback
            mHandler.removeCallbacks(mPostedVisibleInitializer);
            // Cleared right away even though the window stays until the animation ends, so a
            // show() during the slide-out takes the add path.
            mIsVisible = false;
        }
    }

    //Unregister the configuration change receiver
    private void unregisterConfigurationReceiver() {
        // Shared by hide and swipe-dismiss, so the flag prevents a second unregister.
        if (isReceiverRegistered) {
            mContext.unregisterReceiver(mConfigurationChangedReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * With autoDismiss off no timer is set. Otherwise the latest call wins: shown at t=0 with 5000
     * ms and a configuration change at t=3000, the panel hides at t=8000.
     */
    private void dismissControlsDelayed(int delay) {
        if (autoDismiss) {
            mHandler.removeMessages(MSG_DISMISS_MESSAGE_VIEW);
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_MESSAGE_VIEW, delay);
        }
    }

    private int getStatusBarHeight(Context context) {
        // Fallback height in pixels, used when the platform resource is not found.
        int result = 64;
        // getIdentifier returns 0 when the name does not resolve, so only a positive id is read.
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Places the panel at the owner's x in its window, with the owner's width, and below the
     * status bar. For a decor view at window (0,0), 1080 px wide, with a 72 px status bar, the
     * panel sits at x=0, y=72, width=1080.
     */
    private void refreshPositioningVariables() {
        if (mOwnerView.getWindowToken() == null) return;

        final int ownerWidth = mOwnerView.getWidth();
        final int containerOwnerYOffset = getStatusBarHeight(mOwnerView.getContext());

        mOwnerView.getLocationOnScreen(mOwnerViewRawLocation);
        final int[] ownerViewWindowLoc = mTempIntArray;
        mOwnerView.getLocationInWindow(ownerViewWindowLoc);

        mContainerLayoutParams.x = ownerViewWindowLoc[0];
        mContainerLayoutParams.width = ownerWidth;
        mContainerLayoutParams.y = ownerViewWindowLoc[1] + containerOwnerYOffset;

        // While hidden, only the params change; they take effect on the next addView.
        if (mIsVisible) {
            mWindowManager.updateViewLayout(mContainer, mContainerLayoutParams);
        }
    }

    /**
     * A configuration change also restarts the auto-dismiss countdown from its full length.
     */
    private void onPostConfigurationChanged() {
        dismissControlsDelayed(viewTimeout);
        refreshPositioningVariables();
    }
    //endregion

    //*********************************************************************************************
    //region Callback interfaces Api
    //*********************************************************************************************

    /**
     * Interface definition for a callback to be invoked when a view is shown.
     */
    protected interface OnShowListener {
        /**
         * Called when the view is shown.
         * @param messageView The shown message view.
         */
        void onShow(InAppNotification messageView);
    }

    /**
     * Interface definition for a callback to be invoked when a view is dismissed.
     */
    protected interface OnDismissListener {
        /**
         * Called when the view is dismissed.
         *
         * @param messageView The dismissed message view.
         */
        void onDismiss(InAppNotification messageView);
    }

    //endregion

    //*********************************************************************************************
    //region Static Handler
    //*********************************************************************************************

    /**
     * Handler class that receives messages
     * Holds the notification weakly to avoid leaking it
     */
    private static final class ViewHandler
            extends Handler {
        /**
         * Weak, so a queued or delayed message does not keep the notification reachable; once it
         * is collected, messages are dropped.
         */
        WeakReference<InAppNotification> inAppNotificationWeakReference;

        public ViewHandler(InAppNotification inAppNotification) {
            inAppNotificationWeakReference = new WeakReference<InAppNotification>(inAppNotification);
        }

        @Override
        public void handleMessage(Message msg) {
            if (inAppNotificationWeakReference.get() == null) return;
            InAppNotification inAppNotification = inAppNotificationWeakReference.get();

            switch (msg.what) {
                case MSG_POST_CONFIGURATION_CHANGED:
                    inAppNotification.onPostConfigurationChanged();
                    break;

                case MSG_DISMISS_MESSAGE_VIEW:
                    inAppNotification.setVisible(false);
                    break;

                // Retries only if a token has appeared; otherwise the request is dropped and
                // show()'s own polling continues.
                case MSG_POST_SET_VISIBLE:
                    if(inAppNotification.mOwnerView.getWindowToken() != null) {
                        inAppNotification.setVisible(true);
                    }
                    break;
            }
        }
    }
    //endregion

    //*********************************************************************************************
    //region Builder Pattern
    //*********************************************************************************************

    /**
     * Creates a {@link InAppNotification}. Setter calls can be chained, similar to:
     *
     * <pre>{@code
     * inAppNotification = new InAppNotification.Builder(activity)
     * .setTitle("Message was received")
     * .setText("Mimic samples of message sizes. Add a title, button and some content.")
     * .setImage(bitmap)
     * .setImageUrl("https://images.example/placeholder/128/128")
     * .setOnClickListener(onClickListener)
     * .setOnShowListener(onShowListener)
     * .setOnDismissListener(onDismissListener)
     * .setViewTimeout(15000)
     * .build();
     * }</pre>
     *
     */
    protected static final class Builder {
        private View ownerView;
        private String title;
        private String text;
        private String imageUrl;
        private Bitmap image;
        private OnShowListener onShowListener;
        private OnDismissListener onDismissListener;
        private View.OnClickListener onClickListener;
        /**
         * Defaults: 5000 ms timeout with auto-dismiss on.
         */
        private int viewTimeout = 5000;
        private boolean autoDismiss = true;

        /**
         *
         * @param activity to present on.
         */
        public Builder(@NonNull Activity activity) {
            // The decor view is the owner, so its window token and its on-screen position drive
            // attaching and positioning.
            ownerView = activity.getWindow().getDecorView();
        }

        public Builder setTitle(String title){
            this.title = title;
            return this;
        }

        public Builder setText(String text){
            this.text = text;
            return this;
        }
        public Builder setImage(Bitmap image){
            this.image = image;
            return this;
        }
        public Builder setImageUrl(String imageUrl){
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setOnClickListener(View.OnClickListener onClickListener){
            this.onClickListener = onClickListener;
            return this;
        }

        public Builder setOnShowListener(OnShowListener onShowListener){
            this.onShowListener = onShowListener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener onDismissListener){
            this.onDismissListener = onDismissListener;
            return this;
        }

        /**
         * In milliseconds; it only takes effect while autoDismiss is true.
         */
        public Builder setViewTimeout(int viewTimeout){
            this.viewTimeout = viewTimeout;
            return this;
        }
        /**
         * Returns void, so it cannot be chained and must be called on its own before build().
         */
        public void setAutoDismiss(boolean autoDismiss){
            this.autoDismiss = autoDismiss;
        }

        /**
         * The constructor inflates the layout and may throw IllegalArgumentException for a missing
         * context; nothing appears until show() is called.
         */
        public InAppNotification build() {
            return new InAppNotification(this);
        }
    }
    //endregion
}
