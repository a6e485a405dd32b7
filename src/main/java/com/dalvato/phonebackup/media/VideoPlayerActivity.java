/*
 * Plays one video full screen from a URI passed as a string extra, with the standard media
 * controller for playback control. If the extra is missing, no layout is set and nothing plays.
 * Any exception while starting playback, or any error reported by the player, ends the activity.
 * The options menu has a single "Action" entry that opens a dialog by id.
 */
package com.dalvato.phonebackup.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.vallevel.phonebackup.R;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener {
    private VideoView video;
    /**
     * Menu.FIRST is the item id matched in onOptionsItemSelected.
     */
    private final int MENU_ACTION = (Menu.FIRST);
    private static final int DIALOG_SHOW_VIDEO_ACTIONS = 111;
    public static final String VIDEO_URI = "vuri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String uriString = getIntent().getStringExtra(VIDEO_URI);
        if (uriString != null) {
            final Uri videoUri = Uri.parse(uriString);
            setContentView(R.layout.video_player);
            video = (VideoView)findViewById(R.id.video_preview);
            video.setOnClickListener(this);
            video.setOnErrorListener(this);
            video.setOnCompletionListener(this);
            video.setOnPreparedListener(this);
            // onCreate already runs on the UI thread, so this runnable executes at once rather
            // than being queued.
            runOnUiThread(new Runnable() {

                public void run() {
                    playVideo(videoUri);

                }
            });

        }
    }

    private void playVideo(final Uri videoUri) {

        // Stops any playback still in progress before setting up the new URI.
        if (video != null && video.isPlaying()) {
            video.stopPlayback();
        }
        try {
            MediaController mediaController = new MediaController( this );
            video.setMediaController(mediaController);
            video.setVideoURI(videoUri);
            video.setKeepScreenOn(true);
            video.requestFocus();
            video.start();;
        } catch (Exception e) {
            // Ends the activity when playback cannot be set up.
            finish();
            video = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        video = null;
        finish();
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        finish();
        video = null;
        // Returning false leaves the error marked as unhandled by this listener.
        return false;
    }

    public void onCompletion(MediaPlayer mp) {

    }

    public void onPrepared(MediaPlayer mp) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The view reference is dropped whenever the activity stops.
        video = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The item id is MENU_ACTION, so the switch below matches it.
        menu.add(Menu.NONE, MENU_ACTION, Menu.NONE, "Action");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_ACTION:
                showDialog(DIALOG_SHOW_VIDEO_ACTIONS);

                break;
            default:
                break;
        }
        // Returns true for every item, including ids this activity does not handle.
        return true;
    }
}
