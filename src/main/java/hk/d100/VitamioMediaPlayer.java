/*
 * Wraps the Vitamio MediaPlayer so that code holding the MediaPlayerCompat type can drive it
 * without handling the player's exceptions. The listener setters take plain Objects and register
 * one only when it implements the matching Vitamio listener interface. The data-source setters
 * raise the buffer size right after setting the source. The Compat getters widen int results to
 * Long and use -1 for a failed read.
 */
package hk.d100;

import android.content.Context;
import android.net.Uri;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;
import java.util.HashMap;

/**
 * Adapts the Vitamio player to MediaPlayerCompat. Every call but prepareAsync swallows any
 * Throwable; prepareAsync lets an IllegalStateException reach the caller.
 */
public class VitamioMediaPlayer extends MediaPlayer implements MediaPlayerCompat {

	public VitamioMediaPlayer(Context con) {
		super(con);
	}

	@Override
	public void seekTo(int newPosition) {
		try {
		Log.v("SEEK", "new Position: "+newPosition);
		super.seekTo(newPosition);
		} catch (Throwable e) {
			
		}
		
	}

	@Override
	public void setOnCompletionListener(Object restartPlayer) {
		try {
		if (restartPlayer != null)
		{
			// An object of any other type is dropped without error, and super is not called, so no
			// listener is registered by this call.
			if (restartPlayer instanceof MediaPlayer.OnCompletionListener)
				super.setOnCompletionListener((MediaPlayer.OnCompletionListener)restartPlayer);
		}
		}catch (Throwable e) {
			
		}
	}

	@Override
	public void setOnPreparedListener(Object playerPrepared) {
		try {
		if (playerPrepared != null)
		{		
			if (playerPrepared instanceof MediaPlayer.OnPreparedListener)
				super.setOnPreparedListener((MediaPlayer.OnPreparedListener)playerPrepared);
		}
		}catch (Throwable e) {
			
		}
	}

	@Override
	public void setOnBufferingUpdateListener(Object bufferUpdated) {
		try {
		if (bufferUpdated != null)
		{		
			if (bufferUpdated instanceof MediaPlayer.OnBufferingUpdateListener)
				super.setOnBufferingUpdateListener((MediaPlayer.OnBufferingUpdateListener)bufferUpdated);
		}
		}catch (Throwable e) {
			
		}		
	}

	@Override
	public void setOnErrorListener(Object playerOnError) {
		try {
		if (playerOnError != null)
		{		
			if (playerOnError instanceof MediaPlayer.OnErrorListener)
				super.setOnErrorListener((MediaPlayer.OnErrorListener)playerOnError);
		}
		}catch (Throwable e) {
			
		}		
	}

	@Override
	public void setOnInfoListener(Object onInfo) {
		try {
		if (onInfo != null)
		{		
			if (onInfo instanceof MediaPlayer.OnInfoListener)
				super.setOnInfoListener((MediaPlayer.OnInfoListener)onInfo);
		}
		}catch (Throwable e) {
			
		}
	}
	
	@Override
	public void setDataSource (D100Service d100Service, Uri myUri, HashMap<String, String> headers) throws IOException
	{
		try {
		super.setDataSource(d100Service, myUri, headers);
		// Runs only if setDataSource returned normally; any failure skips the buffer change and is
		// swallowed, so the declared IOException never leaves this method.
		super.setBufferSize(999999999L);
		} catch (Throwable e) {
			
		}
	}
	
	@Override
	public void setDataSource(String url) throws IOException 
	{
		
		try {
		super.setDataSource(url);
		// Same order as the three-argument overload: the source first, then the buffer size.
		super.setBufferSize(999999999L);
		} catch (Throwable e) {
			
		}		
	}
	
	@Override
	public Long getCurrentPositionCompat() {
		Long returnThis;
		try
		{
		 returnThis = (long) super.getCurrentPosition();
		}
		catch (Throwable e)
		{
			// -1 marks a failed read, so callers must check for it before treating the value as a
			// position.
			returnThis = (long) -1;
		}
		
		return returnThis;
	}
	
	@Override
	public Long getDurationCompat() {
		Long returnThis;
		
		try
		{		
		 returnThis = (long) super.getDuration();
		 
		}catch (Throwable e)
		{
			// Same -1 failure value as getCurrentPositionCompat.
			returnThis = (long) -1;
		}
		
		return returnThis;
	}	

	@Override
	public void prepareAsync() {
		try {
		super.prepareAsync();
		} catch (IllegalStateException e) {
			// Rethrown so the caller learns the player was in the wrong state to prepare; every
			// other failure is dropped.
			throw e;
		} catch (Throwable e) {
			
		}
	}

	@Override
	public void stop() {
		try {
		super.stop();
		} catch (Throwable e) {
			
		}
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
	public void seekToCompat(long positionLong) {
		// The narrowing cast keeps only the low 32 bits, so a value such as 2147483648L becomes
		// -2147483648.
		int position = (int) positionLong;
		try {
		// Goes through this class's seekTo, which logs the position and swallows its own failures.
		this.seekTo(position);
		} catch (Throwable e) {
			
		}
	}	
}
