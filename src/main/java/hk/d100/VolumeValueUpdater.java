/*
 * Polls the music stream's maximum and current volume on a background thread and pushes both to
 * PlayersActivity.instance for as long as that instance is non-null. It waits 400 ms between polls
 * while isVisible is set, and 3000 ms otherwise.
 */
package hk.d100;

import android.media.AudioManager;

class VolumeValueUpdater extends Thread
{

	private final AudioManager am;
	long value;

	VolumeValueUpdater (AudioManager am)
	{
		Log.e ("VolumeControl", "in constructor am is" + am);
		
		this.am = am;
		
		this.value = -1;
	}
	
	public static boolean isVisible;
	
	@Override
	public void run ()
	{		
		while (PlayersActivity.instance != null)
		{
	    	int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    	int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		
	    	// value starts at -1, and -1 % 6 is -1 in Java, so the first log line comes on the
	    	// second pass and then on every sixth pass.
	    	if (value % 6 == 0)
	    		Log.e ("VolumeControl", "in thread, maxVolume is" + maxVolume + " currentVolume is " + currentVolume);
			
			value++;
			
			if (PlayersActivity.instance != null)
				PlayersActivity.instance.updateSystemVolume(maxVolume, currentVolume);
			
			try {
				int sleepfor = 0;
				if (isVisible)
					sleepfor = 400;
				else
					sleepfor = 3000;
				
				Thread.sleep(sleepfor);
			} catch (Throwable e) {
				
			}
			
		}
	}
	
}
