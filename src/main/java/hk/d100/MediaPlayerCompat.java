/*
 * Common surface over a media player, so callers can drive playback without knowing the
 * implementation. Listener setters take Object, so each implementation decides which listener type
 * it accepts. Duration and position come back as Long and can be set with a long, alongside the
 * int seekTo. A data source is given either as a Uri with request headers and the service, or as a
 * plain string.
 */
package hk.d100;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

public interface MediaPlayerCompat {

	public abstract boolean isPlaying();

	public abstract void stop();

	public abstract void start();

	public abstract void setWakeMode(Context context, int wake_lock);

	public abstract void setOnPreparedListener(Object value);

	public abstract void setOnInfoListener(Object value);

	public abstract void setOnErrorListener(Object value);

	public abstract void setOnCompletionListener(Object value);

	public abstract void setOnBufferingUpdateListener(Object value);

	public abstract Long getDurationCompat();

	public abstract Long getCurrentPositionCompat();

	public abstract void seekToCompat(long value);

	public abstract void seekTo(final int position);

	public abstract void release();

	public abstract void reset();

	public abstract void prepareAsync();
	
	public abstract void setDataSource(D100Service service, Uri uri, HashMap<String, String> headers) throws IOException;

	public abstract void setDataSource(String searchResultPostmp3Link) throws IOException;
}
