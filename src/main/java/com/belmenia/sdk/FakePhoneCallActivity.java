/*
 * Shows a simulated incoming call for a fake-call message, using the extras that buildBundle
 * writes. It plays the default ringtone, shows the caller name and status text, and marks the
 * message read. Accepting stops the ringing and starts the message's video. Declining, or the
 * video finishing, closes the screen. The two flags keep the accept click and the video's prepare
 * callback in step, whichever of them comes first.
 */
package com.belmenia.sdk;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.belmenia.R;

public final class FakePhoneCallActivity extends Activity {

    private static final String TAG = FakePhoneCallActivity.class.getSimpleName();

    /**
     * The keys are shared between buildBundle and onCreate, so both must use the same constants.
     */
    protected static final String EXTRA_VIDEO = "com.belmenia.sdk.fpc.VIDEOURI";
    protected static final String EXTRA_CALLER_NAME = "com.belmenia.sdk.fpc.CALLER_NAME";
    protected static final String EXTRA_MESSAGE_ID = "com.belmenia.sdk.fpc.MESSAGE_ID";
    protected static final String EXTRA_INCOMING_TEXT = "com.belmenia.sdk.fpc.INCOMING_TEXT";
    private TextView callStatusTextView;
    private ImageButton callAcceptButton;
    private VideoView videoView;
    private ImageView gradientImageView;
    private boolean isVideoPrepared = false;
    private boolean hasAcceptedCall = false;
    private Ringtone ringtone;

    /**
     * The title becomes the caller name, the media URL the video, and the text the status line.
     */
    protected static Bundle buildBundle(Message msg){
        Bundle b = new Bundle();
        b.putCharSequence(FakePhoneCallActivity.EXTRA_MESSAGE_ID, msg.getMessageID());
        b.putCharSequence(FakePhoneCallActivity.EXTRA_CALLER_NAME, msg.getTitle());
        b.putCharSequence(FakePhoneCallActivity.EXTRA_VIDEO, msg.getMediaURL());
        b.putCharSequence(FakePhoneCallActivity.EXTRA_INCOMING_TEXT, msg.getText());
        return b;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carnival_activity_phone_call);

        // These defaults apply only when the intent has no extras at all; a key missing from
        // existing extras yields null.
        String videoUrl = "", callerName = "";
        String messageId = null;
        String incomingText = "";
        setupActionBar();
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            callerName = extras.getString(EXTRA_CALLER_NAME);
            videoUrl = extras.getString(EXTRA_VIDEO);
            messageId = extras.getString(EXTRA_MESSAGE_ID);
            incomingText = extras.getString(EXTRA_INCOMING_TEXT);
        }

        TextView callerNameTextView = (TextView) findViewById(R.id.callerNameTextView);
        ImageButton callDeclineButton = (ImageButton) findViewById(R.id.callDeclineButton);
        callStatusTextView = (TextView) findViewById(R.id.callStatusTextView);
        callAcceptButton = (ImageButton) findViewById(R.id.callAcceptButton);
        gradientImageView = (ImageView) findViewById(R.id.gradientImageView);

        videoView = (VideoView) findViewById(R.id.videoView);

        // Empty text keeps the status text that the layout already holds.
        if(!TextUtils.isEmpty(incomingText)) callStatusTextView.setText(incomingText);
        // The listeners are attached before any URI is set on the video view.
        videoView.setOnPreparedListener(new CallOnPreparedListener());
        videoView.setOnCompletionListener(new CallOnCompletionListener());

        callDeclineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRingtone();
                finish();
            }
        });

        callAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callAccepted();
            }
        });

        callerNameTextView.setText(callerName);
        // Without a URL no video source is set.
        if (!TextUtils.isEmpty(videoUrl)) {
            Uri videoUri = Uri.parse(videoUrl);
            videoView.setVideoURI(videoUri);

        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        playRingtone();
        // Runs on every onCreate; a null id sends no request.
        markAsRead(messageId);
    }

    private void markAsRead(String messageId) {
        if (messageId != null) {
            Runnable r = new RequestRunnable.PostMessageMarkAsReadRunnable(messageId);
            Carnival.getInstance().getExecutorQueue().submit(r);
        }
    }

    /**
     * The action bar exists only from API 11 on, so older versions keep the layout as it is.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            final ActionBar actionBar = getActionBar();
            if(actionBar != null){
                actionBar.hide();
            }
        }
    }

    private void playRingtone(){
        // Uses the device's default ringtone instead of a sound shipped with the app.
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone=RingtoneManager.getRingtone(this, alert);
        ringtone.play();
    }

    private void stopRingtone(){
        ringtone.stop();
    }

    /**
     * For example, if accept comes before the video is prepared, the status reads connecting and
     * the gradient stays until onPrepared sees hasAcceptedCall and switches to connected.
     * Otherwise both change here.
     */
    private void callAccepted() {
        hasAcceptedCall = true;
        if(!isVideoPrepared){
            callStatusTextView.setText(getResources().getString(R.string.carnival_call_status_connecting));
            callAcceptButton.setVisibility(View.GONE);
        } else {
            callStatusTextView.setText(getResources().getString(R.string.carnival_call_status_connected));
            callAcceptButton.setVisibility(View.GONE);
            gradientImageView.setVisibility(View.GONE);
        }
        stopRingtone();
        // Called in both cases; a VideoView that is not yet prepared begins playing once it is.
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the ringing even if the call was never answered.
        stopRingtone();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    private class CallOnPreparedListener implements MediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            isVideoPrepared = true;
            if(hasAcceptedCall){
                callStatusTextView.setText(getResources().getString(R.string.carnival_call_status_connected));
                gradientImageView.setVisibility(View.GONE);
            }
        }
    }

    private class CallOnCompletionListener implements MediaPlayer.OnCompletionListener{

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // The end of the video closes the call the same way the decline button does.
            stopRingtone();
            finish();
        }
    }
}
