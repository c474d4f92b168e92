/*
 * Reads the title and a raw resource id from the starting intent, then plays that resource in the
 * VideoView through an android.resource URI built from the package name and the id, looping it.
 * Without a videoID extra it plays R.raw.bixby.
 */
package com.talvovex.bxactions;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.VideoView;

/**
 * Plays the guide video given as extra "videoID" (a raw resource) under the title "titleText".
 */
public class PermissionApp extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_app);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("titleText"));
        VideoView video = (VideoView) findViewById(R.id.video);
        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/"
                + getIntent().getIntExtra("videoID", R.raw.bixby)));
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Looping is set on the player that the VideoView hands over once it is prepared.
                player.setLooping(true);
            }
        });
        video.start();
    }
}
