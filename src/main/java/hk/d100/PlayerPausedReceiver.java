/*
 * Mirrors the current programme on the lock-screen media controls and switches which receiver gets
 * media buttons according to play state. When its broadcast arrives, onReceive decodes a fallback
 * cover if none is held, then calls setProgramName with isPlaying false for the programme and
 * channel kept in the static fields. setProgramName replaces the client stored in
 * D100Service.myRemoteControlClient: it unregisters the old one, builds a new one, fills in title
 * and artwork, sets state and transport flags, and registers it with the AudioManager.
 */
package hk.d100;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Build;

public class PlayerPausedReceiver extends BroadcastReceiver {


	public PlayerPausedReceiver() {}

	/**
	 * Static, so onReceive re-publishes whatever programme and channel other code last stored
	 * here.
	 */
	public static Program currentProgram;
	public static int currentChannel;
	/**
	 * Fallback artwork for a programme without a cover; it is decoded only in onReceive, so it
	 * stays null if setProgramName runs on this instance before any broadcast.
	 */
	Bitmap defaultCover;
	public void setProgramName(Context con, Program p, boolean isPlaying, int channelNo){
	    String audioService=Context.AUDIO_SERVICE;

	    // RemoteControlClient needs API 14, so older devices and a null context skip the
	    // lock-screen update entirely.
	    if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH||con==null)return;

	    Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName","I'm in setProgramName, isPlaying is "+isPlaying+" p is "+p); //you should see this in LogCat

	    try{
	    	if(isPlaying==false)Log.e("D100ServiceOnDestroyPlayersActivitySetProgramName","isPlaying is "+isPlaying+" setting up for restart"); //you should see this in LogCat
	        AudioManager manager = (AudioManager) con.getSystemService(audioService);

	        // The previous client is unregistered before it is replaced, so the old instance is
	        // not left registered with the AudioManager.
	        if(D100Service.myRemoteControlClient!=null)manager.unregisterRemoteControlClient(D100Service.myRemoteControlClient);
	        Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName"," setting up audiomanager ");


	        // While playing, media button broadcasts target LockScreenNotificationsReceiver;
	        // otherwise they target LockScreenNotificationsReceiverToPlay, so the target follows
	        // the state.
	        final ComponentName myEventReceiver = new ComponentName(con, (isPlaying?(LockScreenNotificationsReceiver.class):(LockScreenNotificationsReceiverToPlay.class)));
	        Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName"," setting up ComponentName ");

	        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
	        Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName"," setting up mediaButtonIntent ");


	        mediaButtonIntent.putExtra("intent_number",System.currentTimeMillis());
	        mediaButtonIntent.setComponent(myEventReceiver);
	        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(con, 0, mediaButtonIntent, 0);
	        D100Service.myRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
	        Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName"," setting up D100Service.myRemoteControlClient ");

	        final Drawable d = (p==null?null:p.getCoverDrawable());
	        final Bitmap AlbumArt;
	        // The cast expects a BitmapDrawable; a missing programme or cover falls back to
	        // defaultCover.
	        if(p!=null&&d!=null)AlbumArt=((BitmapDrawable)d).getBitmap();
	        else AlbumArt=defaultCover;

	        	// The title falls back to the text_d100 string when there is no programme or its
	        	// name is null or empty; editMetadata(true) starts from empty metadata.
	        	D100Service.myRemoteControlClient.editMetadata(true)
		                   .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, 	(p==null||p.name==null||p.name.length()<=0)?con.getString(R.string.text_d100):p.name)
		                   .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, AlbumArt)
		                   .apply();
	        Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName"," setting up name and album art ");

	        // A paused broadcast maps to PLAYSTATE_STOPPED.
	        D100Service.myRemoteControlClient.setPlaybackState(isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_STOPPED);
            D100Service.myRemoteControlClient.setTransportControlFlags(
                    RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                    RemoteControlClient.FLAG_KEY_MEDIA_STOP);
	        
	        Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName"," registerRemoteControlClient ");
	        manager.registerRemoteControlClient(D100Service.myRemoteControlClient);
	        manager.registerMediaButtonEventReceiver(myEventReceiver);
	        Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName"," registerRemoteControlClient done ");
	    }catch(Throwable t){
	    	StackTraceElement[] stes=t.getStackTrace();
	    	String s="";
	    	for(int i=0;stes!=null&&i<stes.length;i++)s+=stes[i]+"\n";
	    	Log.e("in throwable the exception is"," "+s);
	    }
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("D100ServiceOnDestroyPlayerPausedreceiver","I have received the broadcast");
		// Decoding errors are ignored, which leaves defaultCover null, so the artwork key is then
		// given null.
		if(defaultCover==null)try{defaultCover=BitmapFactory.decodeResource(context.getResources(), R.drawable.programme_cover);}catch(Throwable t){}
		setProgramName(context, currentProgram,false,currentChannel);
	}


}
