/*
 * Adapts the framework MediaPlayer to the app's MediaPlayerCompat interface. The listener setters
 * take plain Objects and install one only when it implements the matching MediaPlayer listener
 * type. The position and duration getters widen ints to Long and use -1 to report failure.
 * seekToCompat narrows its long to an int and goes through the seekTo override.
 */
package hk.d100;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Adapts MediaPlayer to MediaPlayerCompat. Almost every call swallows any Throwable, so failures
 * leave no trace for the caller. stop, prepareAsync and the setDataSource calls are the only calls that let exceptions through.
 */
public class AndroidMediaPlayer extends MediaPlayer implements MediaPlayerCompat {
    @Override
    public void setOnCompletionListener(final Object restartPlayer) {
        try {
            // A null listener or one of the wrong type is ignored, and any listener set earlier
            // stays in place.
            if (restartPlayer != null && (restartPlayer instanceof OnCompletionListener)) {
                super.setOnCompletionListener((OnCompletionListener) restartPlayer);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void setOnPreparedListener(final Object playerPrepared) {
        try {
            if (playerPrepared != null && (playerPrepared instanceof OnPreparedListener)) {
                super.setOnPreparedListener((OnPreparedListener) playerPrepared);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void setOnBufferingUpdateListener(final Object bufferUpdated) {
        try {
            if (bufferUpdated != null && (bufferUpdated instanceof OnBufferingUpdateListener)) {
                super.setOnBufferingUpdateListener((OnBufferingUpdateListener) bufferUpdated);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void setOnErrorListener(final Object playerOnError) {
        try {
            if (playerOnError != null && (playerOnError instanceof OnErrorListener)) {
                super.setOnErrorListener((OnErrorListener) playerOnError);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void setOnInfoListener(final Object onInfo) {
        try {
            if (onInfo != null && (onInfo instanceof OnInfoListener)) {
                super.setOnInfoListener((OnInfoListener) onInfo);
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public void setDataSource(final D100Service d100Service, final Uri myUri, final HashMap<String, String> headers) throws IOException {
        try {
            // The declared IOException reaches the caller; other errors are swallowed.
            super.setDataSource(d100Service, myUri, headers);
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
        }
    }

    @Override
    public void seekToCompat(final long position) {
        // The position must fit in an int, because the cast keeps only the low 32 bits: 2147483648
        // becomes -2147483648.
        int i = (int) position;
        try {
            // This calls the seekTo override below, which also catches Throwable.
            seekTo(i);
        } catch (Throwable e) {
        }

    }

    @Override
    public void setDataSource(String url) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        try {
            super.setDataSource(url);
        } catch (IOException | IllegalStateException e) {
            throw e;
        } catch (Throwable e) {
        }
    }

    @Override
    public Long getCurrentPositionCompat() {
        Long l;
        try {
            l = (long) super.getCurrentPosition();
        } catch (Throwable e) {
            // -1 cannot be a real position, so callers can tell a failure from a valid result of 0
            // or more.
            l = (long) -1;
        }
        return l;
    }

    @Override
    public Long getDurationCompat() {
        Long l;
        try {
            l = (long) super.getDuration();
        } catch (Throwable e) {
            l = (long) -1;
        }
        return l;
    }

    @Override
    public void prepareAsync() {
        try {
            super.prepareAsync();
        } catch (IllegalStateException e) {
            // Only IllegalStateException is passed on; every other Throwable is dropped.
            throw e;
        } catch (Throwable e) {
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
    }

    @Override
    public void reset() {
        try {
            super.reset();
        } catch (Throwable e) {
        }
    }

    @Override
    public void start() {
        try {
            super.start();
        } catch (Throwable e) {
        }
    }

    @Override
    public void release() {
        try {
            super.release();
        } catch (Throwable e) {
        }

    }

    @Override
    public void seekTo(int newPosition) {
        try {
            // Both seekTo and seekToCompat reach the player through this call.
            super.seekTo(newPosition);
        } catch (Throwable e) {
        }
    }

}
