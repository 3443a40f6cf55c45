package com.nordanix.platform.android;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays the movie named by StartMovieActivity full screen and finishes when it ends. A name that
 * is not an absolute path is looked up under the external files path passed with it.
 */
public class GluMovieActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    private VideoView m_VideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String filename = getIntent().getStringExtra("com.nordanix.platform.android.Filename");
        String externalPath = getIntent().getStringExtra("com.nordanix.platform.android.ExternalPath");
        // Only a relative name is prefixed, by plain concatenation, so externalPath must end with
        // a separator: "/ext/" + "intro.mp4". A null filename is passed on as it is.
        if (filename != null && !filename.startsWith(File.separator) && externalPath != null)
        {
            filename = externalPath + filename;
        }
        GluDebug.DDD("Movie: " + filename);

        m_VideoView = new VideoView(this);
        m_VideoView.setOnCompletionListener(this);
        m_VideoView.setOnErrorListener(this);
        setContentView(m_VideoView);
        m_VideoView.setVideoPath(filename);
        m_VideoView.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Returning true marks the error handled, so VideoView shows no error dialog and does not
        // call onCompletion.
        finish();
        return true;
    }
}
