/*
 * Shows one message in a WebView, or hands it to another app when its content URL is a deep link.
 * onCreate takes the message id from the intent extra or from the last path segment of the
 * EXTRA_MESSAGE_URI extra, looks the message up in the Carnival cache and styles the action bar
 * from it. On a fresh start it loads the page and broadcasts that the message was viewed. Link
 * messages load their URL directly, while others fetch HTML on the executor queue and pass it to
 * the WebView on the UI thread. A nested WebViewClient keeps same-host navigation inside the view,
 * sends other links to outside activities, answers HTTP auth for the back-end host and shows the
 * error layout when a main-frame load fails.
 */
package com.belmenia.sdk;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belmenia.R;

import java.util.Locale;

/**
 * Displays a {@link Message}
 */
public final class MessageActivity extends Activity {

    private static final String TAG = MessageActivity.class.getSimpleName();
    /**
     * Format string that buildUri fills with the API version, the device id and the message id, in
     * that order.
     */
    private static final String baseUri = Global.getBaseURL() + "/v%s/devices/%s/messages/%s.html";

    /*
     * Members
     */
    private String mRootUrl;
    /**
     * Cached copy looked up in onCreate; null when the cache lacks it, and the background fetch in
     * onCreate only fills the cache and does not set this field.
     */
    private Message mMessage;
    /**
     * Rebuilt by setShareIntent each time a page finishes loading; while it is null, tapping the
     * share item does nothing.
     */
    private Intent mShareIntent;

    /*
     * Views
     */
    private RelativeLayout errorLayout;

    /**
     * The web view showing the message; kept here so the back press can navigate its history.
     */
    private WebView mWebView;

    /**
     * The bundle's extras are added after the message id, so a bundle that carries
     * EXTRA_MESSAGE_ID replaces the id taken from the message.
     */
    @NonNull
    public static Intent intentForMessage(@NonNull Context context, @Nullable Bundle bundle, @NonNull Message message) {
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(Carnival.EXTRA_MESSAGE_ID, message.getMessageID());
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carnival_activity_stream);

        errorLayout = (RelativeLayout) findViewById(R.id.errorLayout);

        // Keeps any title the activity already has and uses the string resource only when the
        // title is empty.
        if (TextUtils.isEmpty(getTitle())) {
            setTitle(R.string.carnival_message);
        }

        mRootUrl = getIntent().getStringExtra(Global.EXTRA_MESSAGE_URI);
        String messageId = getIntent().getStringExtra(Carnival.EXTRA_MESSAGE_ID);
        // Without an id extra, the id is the last path segment of the URI extra, or an empty
        // string when that extra is missing.
        if (TextUtils.isEmpty(messageId)) {
            messageId = getMessageIdFromUri(mRootUrl);
        }

        // A null result gives the action bar its default colours and title, keeps the share item
        // hidden and triggers the fetch queued below.
        mMessage = Carnival.getInstance().getCachedMessage(messageId);
        styleActionBar(mMessage);

        // Create the loading indicator
        final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);

        // An 18dp horizontal bar raised by 7dp, both converted for screen density; at density 2.0
        // that gives a 36px height and a -14px top margin.
        FrameLayout.LayoutParams paramsPBar = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getPixels(18));
        paramsPBar.setMargins(0, -getPixels(7), 0, 0);
        progressBar.setLayoutParams(paramsPBar);

        // Added to the window's content frame rather than the inflated layout, so it overlays the
        // top edge of the content.
        FrameLayout decorView = (FrameLayout) this.getWindow().getDecorView();
        FrameLayout contentView = (FrameLayout) decorView.findViewById(android.R.id.content);
        contentView.addView(progressBar);

        /*
         * Create the webview
         */
        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setWebViewClient(new MessageWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {

                // Disable indeterminate mode once the loading actually begins
                if (progressBar.isIndeterminate()) {
                    progressBar.setIndeterminate(false);
                }

                progressBar.setProgress(progress);
                // At 100 the bar fades to alpha 0 on API 11 and above and is set to GONE below
                // that.
                if (progress == 100) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(progressBar, "alpha", 1f, 0f);
                        anim.setDuration(600);
                        anim.start();
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    // A later page load shows the bar again.
                    progressBar.setAlpha(1f);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });

        // Only on a fresh start; after recreation the WebView state comes back through
        // onRestoreInstanceState, so neither the load nor the viewed broadcast is repeated.
        if (savedInstanceState == null) {
            loadUrlForMessage(messageId);
            parseUriForBroadcast(mRootUrl);
        }

        // Fetches a message the cache lacked and caches it; the result reaches neither mMessage
        // nor the action bar of this activity.
        if (mMessage == null && !TextUtils.isEmpty(messageId)) {
            Runnable runnable = new RequestRunnable.GetMessageRunnable(messageId, new RequestRunnable.ResponseHandler<Message>() {
                @Override
                public void onSuccess(int statusCode, Message message) {
                    Carnival.getInstance().putCachedMessage(message);
                }

                @Override
                public void onFailure(int statusCode, Error error) { /* Not implemented */ }
            });

            Carnival.getInstance().getExecutorQueue().submit(runnable);
        }

        // Register impressions and mark message as read on launch of activity
        Carnival.registerMessageImpression(CarnivalImpressionType.IMPRESSION_TYPE_DETAIL_VIEW, mMessage);
        // Runs on every onCreate, including recreation, unlike the load and broadcast above.
        Carnival.setMessageRead(mMessage, null);
    }

    /*
     * Load content into the web view
     */

    private void loadUrlForMessage(String messageId) {
        // Hides any earlier error first, so a refresh clears the error layout before it retries.
        showError(false);
        // The URI extra wins when present; otherwise a URL is built from the message id. In both
        // branches a non-http content URL opens through ACTION_VIEW and finishes this activity, a
        // URL with type=link_message loads directly, and any other URL is fetched as HTML.
        if(mRootUrl != null) {
            if(mMessage != null && isDeepLink(mMessage.getContentURL())) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(mMessage.getContentURL());
                i.setData(uri);
                startActivity(i);
                finish(); // close the message since we are redirecting to a deep link
            } else if (isLinkMessage(mRootUrl)) {
                mWebView.loadUrl(mRootUrl);
            } else {
                loadHtml(mRootUrl);
            }
        } else if (messageId != null){
            // Stored so later refreshes and the WebViewClient's host check reuse the built URL.
            mRootUrl = buildUri(messageId);

            if(mMessage != null && isDeepLink(mMessage.getContentURL())) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(mMessage.getContentURL());
                i.setData(uri);
                startActivity(i);
                finish(); // close the message since we are redirecting to a deep link
            } else if (isLinkMessage(mRootUrl)) {
                mWebView.loadUrl(mRootUrl);
            } else {
                loadHtml(mRootUrl);
            }
        }
    }

    /**
     * The HTML is loaded with the back-end base URL so relative links resolve against it, and with
     * url as the history entry. Both callbacks post to the UI thread because WebView and view
     * calls must run there.
     */
    private void loadHtml(final String url) {
        Runnable runnable = new RequestRunnable.GetHtmlRunnable(url, new RequestRunnable.ResponseHandler<String>() {
            @Override
            public void onSuccess(int statusCode, final String response) {
                MessageActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        mWebView.loadDataWithBaseURL(Global.getBaseURL(), response,
                                "text/html", "utf-8", url);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Error error) {
                MessageActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        showError(true);
                    }
                });
            }
        });

        Carnival.getInstance().getExecutorQueue().submit(runnable);
    }

    /*
     * UI stuff
     */

    private void styleActionBar(@Nullable Message message) {
        // Defaults are opaque white text on opaque black with the generic message title.
        int foregroundColour = 0xFFFFFFFF;
        int backgroundColour = 0xFF000000;
        String title = getResources().getString(R.string.carnival_message);

        if (message != null) {
            // Stored colours lack the '#', so for example "ffffff" becomes "#ffffff", which is
            // white.
            foregroundColour = Color.parseColor("#" + message.getForegroundColour());
            backgroundColour = Color.parseColor("#" + message.getBackgroundColour());
            title = message.getTitle();
        }

        // Styles only an action bar that exists; the icon is set to a transparent colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && getActionBar() != null) {
            ActionBar actionBar = getActionBar();
            actionBar.setIcon(android.R.color.transparent);
            actionBar.setBackgroundDrawable(new ColorDrawable(backgroundColour));
            actionBar.setDisplayHomeAsUpEnabled(true); // provides the back button

            Spannable text = new SpannableString(title);
            // The span covers the whole title, so every character takes the foreground colour.
            text.setSpan(new ForegroundColorSpan(foregroundColour), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            actionBar.setTitle(text);
        }
    }

    /**
     * Sends ACTION_MESSAGE_READ with the last path segment as the id and the type query parameter
     * as the type; a null or empty URL sends nothing and returns an empty id.
     */
    private String parseUriForBroadcast(@Nullable String rootUrl) {
        String messageId = "";
        if (!TextUtils.isEmpty(rootUrl)) {
            Uri uri = Uri.parse(rootUrl);
            String messageType = uri.getQueryParameter("type");
            messageId = uri.getLastPathSegment();

            broadcastMessageViewed(messageId, messageType);
        }

        return messageId;
    }

    private void broadcastMessageViewed(String messageId, String messageType) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        Intent i = new Intent(Carnival.ACTION_MESSAGE_READ);
        i.putExtra(Carnival.EXTRA_MESSAGE_ID, messageId);
        i.putExtra(Carnival.EXTRA_MESSAGE_TYPE, messageType);
        lbm.sendBroadcast(i);
    }

    /**
     * Returns the last path segment unchanged, or an empty string for a null or empty URL.
     */
    private String getMessageIdFromUri(@Nullable String rootUrl) {
        String messageId = "";
        if (!TextUtils.isEmpty(rootUrl)) {
            Uri uri = Uri.parse(rootUrl);
            messageId = uri.getLastPathSegment();
        }

        return messageId;
    }

    /**
     * Multiplies by the display density and truncates, so 18dp at density 1.5 gives 27px.
     */
    private int getPixels(int dipValue) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
    }

    /**
     * A new Device is created on each call to supply the device id placed between the API version
     * and the message id.
     */
    private String buildUri(String messageId) {
        Device device = new Device();

        return String.format(Locale.US, baseUri, Global.API_VERSION, device.getDeviceId(), messageId);
    }

    /**
     * True only when the type query parameter equals link_message, ignoring case; a URL without
     * that parameter is not a link.
     */
    private boolean isLinkMessage(@Nullable String rootUrl) {
        boolean isLink = false;

        if (!TextUtils.isEmpty(rootUrl)) {
            Uri uri = Uri.parse(rootUrl);
            String messageType = uri.getQueryParameter("type");

            isLink = Message.TYPE_LINK.equalsIgnoreCase(messageType);
        }

        return isLink;
    }

    private boolean isDeepLink(@Nullable String rootUrl) {
        boolean isDeepLink = false;

        if (!TextUtils.isEmpty(rootUrl) && rootUrl.length() > 4) {
            String urlPrefix = rootUrl.substring(0, 4);

            if (!urlPrefix.equalsIgnoreCase("http")) {
                isDeepLink = true;
            }
        }

        return isDeepLink;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message, menu);

        // The share item shows only for a cached message marked shareable.
        MenuItem item = menu.findItem(R.id.menu_item_share);
        if (mMessage != null) {
            item.setVisible(mMessage.isShareable());
        } else {
            item.setVisible(false);
        }

        return true;
    }

    private void setShareIntent(String title, Uri linkUri) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TITLE, title);
        i.putExtra(Intent.EXTRA_TEXT, linkUri.toString());

        mShareIntent = i;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Home is the up arrow enabled in styleActionBar and simply closes the activity.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.menu_item_share && mShareIntent != null) {
            startActivity(Intent.createChooser(mShareIntent, null));
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Life cycle stuff
     */

    @Override
    protected void onResume() {
        super.onResume();
        // WebView.onResume and onPause exist from API 11, so older devices skip them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history and page so onRestoreInstanceState can bring them back
        // instead of reloading.
        mWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and leaves the activity only from its first
        // entry.
        if(mWebView.copyBackForwardList().getCurrentIndex() > 0) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Public UI methods
     */

    public void onRefreshPressed(View v) {
        // A null id still reloads when mRootUrl is set; with neither an id nor a root URL the call
        // only hides the error layout.
        String messageId = mMessage != null ? mMessage.getMessageID() : null;
        loadUrlForMessage(messageId);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showError(final boolean show) {
        // On API 13 and above the layout fades its alpha and sets its visibility once the
        // animation ends; below that the change is immediate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Cross-fade the error layout in or out
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            errorLayout.animate().setDuration(shortAnimTime).alpha(show ? 1.0f : 0.0f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            errorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            errorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Decides where each clicked link goes and reacts to auth requests, finished pages and load
     * errors.
     */
    private class MessageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The host and the type parameter both come from the message's content URL when it has
            // one, and from the root URL otherwise.
            String baseUrl;
            if (mMessage != null && !TextUtils.isEmpty(mMessage.getContentURL())) {
                baseUrl = mMessage.getContentURL();
            } else {
                baseUrl = mRootUrl;
            }

            Uri rootUri = Uri.parse(baseUrl);
            Uri uri = Uri.parse(url);
            String messageType = rootUri.getQueryParameter("type");

            // A link with no host, or one whose host doesn't contain the base host, goes to an
            // outside activity; a host that contains the base host as a substring, such as a
            // subdomain of it, stays in the WebView.
            if (TextUtils.isEmpty(uri.getHost()) || ! uri.getHost().contains(rootUri.getHost())) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(uri);
                startActivity(i);

                if (Message.TYPE_LINK.equalsIgnoreCase(messageType)) {
                    finish(); // close the message since this is a link message and we have navigated away from the site
                }

                return true;
            } else {
                return false; // allow the webview to open the link itself
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, @NonNull HttpAuthHandler handler, String host, String realm) {
            // Supplies credentials only to the back-end host, with the app key as the user name.
            if (isBackendHost(host)) {
                handler.proceed(Carnival.getInstance().getAppKey(), "");
            }
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        private boolean isBackendHost(String host) {
            // Compares hosts ignoring case; a null host on either side means no match.
            String baseHost = Uri.parse(Global.getBaseURL()).getHost();
            return host != null && baseHost != null && host.equalsIgnoreCase(baseHost);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Every finished page, including same-host navigation, replaces the share intent with
            // the current page URL and the activity title.
            Uri uri = Uri.parse(url);
            setShareIntent(getTitle().toString(), uri);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A failed image or other part of a page that loaded leaves the page shown.
            if (request.isForMainFrame()) {
                showError(true);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // As in onReceivedError, only HTTP errors on the main frame show the error layout.
            if (request.isForMainFrame()) {
                showError(true);
            }
        }
    }
}
