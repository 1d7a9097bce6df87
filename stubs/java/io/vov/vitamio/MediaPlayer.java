/*
 * Stand-in for io.vov.vitamio.MediaPlayer, the player of the Vitamio media engine (not served by any
 * registry). It hands every call on to android.media.MediaPlayer, whose listener types it shares.
 * Only the members hk.d100.VitamioMediaPlayer calls are added here.
 */
package io.vov.vitamio;

import android.content.Context;

public class MediaPlayer extends android.media.MediaPlayer {

	/** Bytes asked for by setBufferSize; android.media.MediaPlayer sizes its own buffer. */
	private long bufferSize;

	public MediaPlayer(Context context) {
		super(context);
	}

	/**
	 * Vitamio's network buffer size in bytes. The Android player buffers by itself, so the
	 * request is only kept and can be read back.
	 */
	public void setBufferSize(long bufSize) {
		bufferSize = bufSize;
	}

	public long getBufferSize() {
		return bufferSize;
	}
}
