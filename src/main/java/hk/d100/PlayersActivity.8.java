package hk.d100;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;

/**
 * Places the current program names on the channel views, sets the lock
 * screen and remote control metadata, shows favourites, and a few time helpers.
 */
public class PlayersActivity extends FragmentActivity implements hk.d100.Callback
{
    ViewPager otherViews ;
    String name ;
    public static PlayersActivity instance = null ;
    public static ArrayList<Program>programsList = null ;
    public static ArrayList<Program>favoriteProgramsList ;

    public SharedPreferences mPref ;
    static long myLocalTime = 0 ;

    public static boolean scheduleOrganiserIsRunning = false ;

    private AudioManager am ;

    public ChannelOne channelOneFragment ;
    public ChannelTwo channelTwoFragment ;
    public ChannelThree channelThreeFragment ;
    public ChannelFour channelFourFragment ;

    private ViewPager mScheduleChangerViewPager ;

    private Bitmap defaultCover = null ;

    /**
     * One counter serves all four channels. A non-null program on any channel resets it to zero,
     * so each channel does not get its own five retries.
     */
    int retryCount = 0 ;
    public void setCurrentProgram(Program p, int channelNo)
    {
        if(p == null)
        {
            // A null program asks for the schedule again, but only while no schedule organiser is
            // running and at most five times in a row. After that, null programs are ignored until
            // some channel gets a real program.
            if(scheduleOrganiserIsRunning == false)
            {
                if(retryCount < 5)
                {
                    retryCount++ ;
                    getTheSchedule(channelNo, true) ;
                }
            }
        }
        else
        {
            retryCount = 0 ;
            Log.e("PlayersActivitySchedSetCurrentProgram", "p is not null p cNo is" + p.cid + " channel no is  " + channelNo + " fragment4 != null && fragment4.currentProgramField != null is " + (channelThreeFragment != null && channelThreeFragment.currentProgramField != null)) ;

            switch(channelNo)
            {


                case 0 :
                {


                    Program pOrg = null ;

                    if(channelOneFragment != null && channelOneFragment.currentProgramField != null)
                    {
                        try
                        {
                            pOrg = (Program) channelOneFragment.currentProgramField.getTag();
                        }
                        catch(Exception ee)
                        {

                        }
                    }


                    Log.e("PlayersActivitySchedSetCurrentProgram", "p is not same as currently displayed") ;



                    String name = null ;

                    if(p == null)
                    {
                        name = this.getString(R.string.offline) ;
                    }
                    else
                    {
                        name = p.name ;
                    }




                    boolean isTablet = isTablet();
                    boolean xhdpi = isXHdpi();
                    Log.e("is xhdpi is", " "+xhdpi) ;
                    // Short names on phones are centred and then repeated, while longer names are
                    // only right-padded. p.name must not be null here, because name.length() would
                    // throw.
                    if(isTablet == false && isSmall() == false && name.length() <= 10)
                    {
                        String nameOrg = name ;
                        String suffix = "" ;

                        int len = 0 ;
                        // Channel 0 uses 22 on xhdpi and 25 otherwise. The other channels use 22
                        // and 35, so the same name is padded differently per channel.
                        if(xhdpi)
                        {
                            len = 22 ;
                        }
                        else {
                            len = 25 ;
                        }


                        // Worked example for "News" (4 chars) with len 22. Appending pairs until
                        // the length is at least 11 gives 4, 6, 8, 10, 12. Prepending pairs until
                        // it is at least 22 gives 14, 16, 18, 20, 22.
                        while((name.length() < len/2))
                        {
                            name += "  " ;
                        }


                        while((name.length() < len))
                        {
                            name = "  " + name ;
                        }
                        if(nameOrg.length() < 10)
                        {
                            // repeat short names until the text is at least 100 characters long
                            suffix = "" ;
                            // Continuing the example, each pass prepends the 22-char block: 22,
                            // 44, 66, 88, 110. The loop stops at 110. A name of exactly 10 chars
                            // is padded but never repeated. The padded block is never empty, so
                            // the loop always ends.
                            while(suffix.length() < 100)
                            {
                                suffix = name + suffix ;
                            }



                            name = suffix ;
                        }
                    }
                    else
                    {
                        int len = 0 ;
                        if(isSmall())
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }

                        if(xhdpi)
                        {
                            name = "    " + name ;
                        }


                        // Pads with pairs of spaces until the length is at least len. For example,
                        // a 12-char name with len 35 grows 12, 14 … 36. On xhdpi the four leading
                        // spaces count toward len.
                        while((name.length() < len))
                        {
                            name += "  " ;
                        }
                    }



                    final String finalisedName = name ;


                    Log.e("PlayersActivitySchedSetCurrentProgram", "(fragment1 != null) is "+(channelOneFragment != null)) ;


                    if((channelOneFragment != null) && (channelOneFragment.currentProgramField != null))
                    {
                        Log.e("PlayersActivitySchedSetCurrentProgram", "posting runnable") ;
                        // The text, tag, font, line count and image are set together inside the
                        // posted runnable, so they change as one step on the view's thread. The
                        // fragment field is read again when the runnable runs, not when it is
                        // posted.
                        channelOneFragment.currentProgramField.post(new Runnable(){

                            @Override
                            public void run()
                            {
                                channelOneFragment.currentProgramField.setText(finalisedName) ;

                                Log.e("PlayersActivitySchedSetCurrentProgram", "text for channel 1 current set inside run") ;

                                // The tag keeps the program object, which the getTag() calls above
                                // read back as pOrg.
                                channelOneFragment.currentProgramField.setTag(p);


                                applyFontsToAll(channelOneFragment.currentProgramField);

                                channelOneFragment.currentProgramField.setLines(1);




                                updateImage(p, 0);

                            }}) ;
                    }
                    break ;
                }



                case 1 :
                {


                    Program pOrg = null ;
                    if(channelTwoFragment != null && channelTwoFragment.currentProgramField != null)
                    {
                        try
                        {
                            pOrg = (Program) channelTwoFragment.currentProgramField.getTag();
                        }
                        catch(Exception ee)
                        {

                        }


                    }

                    String name = null ;

                    if(p == null)
                    {
                        name = this.getString(R.string.offline) ;
                    }
                    else
                    {
                        name = p.name ;
                    }


                    boolean isTablet = getResources().getBoolean(R.bool.isTablet) ;
                    boolean xhdpi = isXHdpi();
                    Log.e("is xhdpi is", " "+xhdpi) ;





                    if(isTablet == false && isSmall() == false && name.length() <= 10)
                    {
                        String nameOrg = name ;
                        String suffix = "" ;

                        int len = 0 ;
                        if(xhdpi)
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }

                        while((name.length() < len/2))
                        {
                            name += "  " ;
                        }


                        while((name.length() < len) )
                        {
                            name = "  " + name ;
                        }

                        if(nameOrg.length() < 10)
                        {
                            // repeat short names until the text is at least 100 characters long
                            suffix = "" ;
                            while(suffix.length() < 100)
                            {
                                suffix = name + suffix ;
                            }
                            name = suffix ;
                        }


                    }
                    else
                    {
                        int len = 0 ;
                        if(isSmall())
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }
                        if(xhdpi)
                        {
                            name = "    " + name ;
                        }
                        while((name.length() < len))
                        {
                            name += "  " ;
                        }
                    }


                    final String finalisedName = name ;

                    if((channelTwoFragment != null) && (channelTwoFragment.currentProgramField != null))
                    {

                        // The text, tag, font, line count and image are set together inside the
                        // posted runnable, so they change as one step on the view's thread.
                        channelTwoFragment.currentProgramField.post(new Runnable(){

                            @Override
                            public void run()
                            {
                                channelTwoFragment.currentProgramField.setText(finalisedName) ;
                                channelTwoFragment.currentProgramField.setTag(p);

                                applyFontsToAll(channelTwoFragment.currentProgramField);

                                channelTwoFragment.currentProgramField.setLines(1);

                                updateImage(p, 1);

                            }}) ;
                    }


                    break ;
                }



                case 2 :
                {

                    Log.e("PlayersActivitySchedSetCurrentProgram", "inside the case of channel 3") ;


                    Program pOrg = null ;
                    if(channelThreeFragment != null && channelThreeFragment.currentProgramField != null)
                    {
                        try
                        {
                            pOrg = (Program) channelThreeFragment.currentProgramField.getTag();

                            Log.e("PlayersActivitySchedSetCurrentProgram", "porg is "+pOrg+ " p is "+p) ;

                        }
                        catch(Exception ee)
                        {

                        }


                    }


                    if((p != null && channelThreeFragment != null && channelThreeFragment.currentProgramField != null))
                    {
                        // Skips the update when the shown text already contains the name. The
                        // padding and repetition below keep the raw name as a substring of the
                        // displayed text, so contains() still matches after formatting. Any shown
                        // text that merely contains p.name also counts as the same program.
                        if(channelThreeFragment.currentProgramField.getText().toString().contains(p.name))
                        {
                            Log.e("PlayersActivitySchedSetCurrentProgram", "same, returning ") ;
                            return ;
                        }
                    }



                    String name = null ;

                    if(p == null)
                    {
                        name = this.getString(R.string.offline) ;
                    }
                    else
                    {
                        name = p.name ;
                    }



                    boolean isTablet = getResources().getBoolean(R.bool.isTablet) ;
                    boolean xhdpi = isXHdpi();
                    Log.e("is xhdpi is", " "+xhdpi) ;



                    if(isTablet == false && isSmall() == false && name.length() <= 10)
                    {
                        String nameOrg = name ;
                        String suffix = "" ;

                        int len = 0 ;
                        if(xhdpi)
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }

                        while((name.length() < len/2))
                        {
                            name += "  " ;
                        }


                        while((name.length() < len) )
                        {
                            name = "  " + name ;
                        }

                        if(nameOrg.length() < 10)
                        {
                            // repeat short names until the text is at least 100 characters long
                            suffix = "" ;
                            while(suffix.length() < 100)
                            {
                                suffix = name + suffix ;
                            }
                            name = suffix ;
                        }


                    }
                    else
                    {
                        int len = 0 ;
                        if(isSmall())
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }
                        if(xhdpi)
                        {
                            name = "    " + name ;
                        }
                        while((name.length() < len))
                        {
                            name += "  " ;
                        }
                    }

                    final String finalisedName = name ;

                    if((channelThreeFragment != null) && (channelThreeFragment.currentProgramField != null))
                    {
                        // The text, tag, font, line count and image are set together inside the
                        // posted runnable, so they change as one step on the view's thread.
                        channelThreeFragment.currentProgramField.post(new Runnable(){

                            @Override
                            public void run()
                            {
                                channelThreeFragment.currentProgramField.setText(finalisedName) ;

                                channelThreeFragment.currentProgramField.setTag(p);


                                applyFontsToAll(channelThreeFragment.currentProgramField);

                                channelThreeFragment.currentProgramField.setLines(1);




                                updateImage(p, 2);

                            }}) ;
                    }
                    break ;
                }


                case 3 :
                {

                    Log.e("PlayersActivitySchedSetCurrentProgram", "inside the case of channel 4") ;


                    Program pOrg = null ;
                    if(channelFourFragment != null && channelFourFragment.currentProgramField != null)
                    {
                        try
                        {
                            pOrg = (Program) channelFourFragment.currentProgramField.getTag();

                            Log.e("PlayersActivitySchedSetCurrentProgram", "porg is "+pOrg+ " p is "+p) ;

                        }
                        catch(Exception ee)
                        {

                        }


                    }


                    if((p != null && channelFourFragment != null && channelFourFragment.currentProgramField != null))
                    {
                        // Skips the update when the shown text already contains the name. The
                        // padding and repetition below keep the raw name as a substring of the
                        // displayed text, so contains() still matches after formatting. Any shown
                        // text that merely contains p.name also counts as the same program.
                        if(channelFourFragment.currentProgramField.getText().toString().contains(p.name))
                        {
                            Log.e("PlayersActivitySchedSetCurrentProgram", "same, returning ") ;
                            return ;
                        }
                    }



                    String name = null ;

                    if(p == null)
                    {
                        name = this.getString(R.string.offline) ;
                    }
                    else
                    {
                        name = p.name ;
                    }



                    boolean isTablet = getResources().getBoolean(R.bool.isTablet) ;
                    boolean xhdpi = isXHdpi();
                    Log.e("is xhdpi is", " "+xhdpi) ;



                    if(isTablet == false && isSmall() == false && name.length() <= 10)
                    {
                        String nameOrg = name ;
                        String suffix = "" ;

                        int len = 0 ;
                        if(xhdpi)
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }

                        while((name.length() < len/2))
                        {
                            name += "  " ;
                        }


                        while((name.length() < len) )
                        {
                            name = "  " + name ;
                        }

                        if(nameOrg.length() < 10)
                        {
                            // repeat short names until the text is at least 100 characters long
                            suffix = "" ;
                            while(suffix.length() < 100)
                            {
                                suffix = name + suffix ;
                            }
                            name = suffix ;
                        }


                    }
                    else
                    {
                        int len = 0 ;
                        if(isSmall())
                        {
                            len = 22 ;
                        }
                        else
                        {
                            len = 35 ;
                        }
                        if(xhdpi)
                        {
                            name = "    " + name ;
                        }
                        while((name.length() < len))
                        {
                            name += "  " ;
                        }
                    }

                    final String finalisedName = name ;

                    if((channelFourFragment != null) && (channelFourFragment.currentProgramField != null))
                    {
                        // The text, tag, font, line count and image are set together inside the
                        // posted runnable, so they change as one step on the view's thread.
                        channelFourFragment.currentProgramField.post(new Runnable(){

                            @Override
                            public void run()
                            {
                                channelFourFragment.currentProgramField.setText(finalisedName) ;

                                channelFourFragment.currentProgramField.setTag(p);


                                applyFontsToAll(channelFourFragment.currentProgramField);

                                channelFourFragment.currentProgramField.setLines(1);




                                updateImage(p, 3);

                            }}) ;
                    }
                    break ;
                }

            }
        }

    }

    /**
     * commit() writes synchronously. Saving a channel always marks playback as stopped.
     */
    void setLastPlayedChannel(int channelNumberInLocalSystem)
    {
        SharedPreferences.Editor e = mPref.edit() ;
        e.putInt(this.getString(R.string.pref_channel), channelNumberInLocalSystem) ;
        e.putBoolean("isPlaying", false) ;
        e.commit() ;
    }

    /**
     * Shifts the system clock by the stored inaccuracy, which defaults to 0. For example, a clock
     * of 1,000,000 ms with an inaccuracy of 1,500 gives 998,500.
     */
    void setLocalTime()
    {
        long inaccurracy = mPref.getLong(this.getString(R.string.pref_time_inaccuracy), 0) ;
        myLocalTime = System.currentTimeMillis() - inaccurracy ;
        Log.e("myLocalTime is", " " + myLocalTime) ;
    }



    /**
     * Rebuilds the remote control client from scratch on every call. It unregisters the old
     * client, builds a new one for the chosen receiver, sets title, artwork, state and flags,
     * registers it, and then registers the media button receiver. Every failure is swallowed and
     * logged.
     */
    @SuppressLint("NewApi")
    public void setProgramName(Program p, boolean isPlaying, int channelNo)
    {

        Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", new StringBuilder().append( "I'm in setProgramName, isPlaying is ").append(isPlaying).append(" p is ").append(p).toString()) ;

        try
        {
            if(isPlaying == false)
            {
                Log.e("D100ServiceOnDestroyPlayersActivitySetProgramName", new StringBuilder().append( "isPlaying is ").append(isPlaying).append(" setting up for restart").toString()) ;

            }

            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);


            try {
                if (D100Service.myRemoteControlClient != null)
                {
                    // The old client is unregistered before its static reference is replaced, so
                    // the audio manager is never left holding a client that is no longer
                    // referenced.
                    am.unregisterRemoteControlClient(D100Service.myRemoteControlClient);
                }
            } catch (Throwable e) {

            }

            Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " setting up audiomanager ") ;

            // While playing, media button presses go to LockScreenNotificationsReceiver. Otherwise
            // they go to LockScreenNotificationsReceiverToPlay.
            ComponentName myEventReceiver = new ComponentName(this, isPlaying ? LockScreenNotificationsReceiver.class : LockScreenNotificationsReceiverToPlay.class);
            Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " setting up ComponentName ") ;
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " setting up mediaButtonIntent ") ;
            mediaButtonIntent.putExtra("intent_number", System.currentTimeMillis());

            mediaButtonIntent.setComponent(myEventReceiver);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(
                    this.getApplicationContext(), 0, mediaButtonIntent, 0);




            // This inner catch is separate from the outer one, so a failure while building or
            // registering the client still lets the media button receiver be registered below.
            try {
                D100Service.myRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
                Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " setting up D100Service.myRemoteControlClient ") ;



                int lastPlayedChannel = mPref.getInt(this.getString(R.string.pref_channel), 0) ;

                SearchResultPost srp = null ;
                if(PlayersActivity.instance != null && PlayersActivity.instance.archiveFragment != null)
                {
                    srp = PlayersActivity.instance.archiveFragment.srp ;
                }


                if(srp == null)
                {
                    srp = this.getLastPlayedSearchResultPost() ;
                }


                // srp is dereferenced here. If neither the archive fragment nor the stored result
                // gives one, this throws into the inner catch and the client is left unregistered.
                Log.e("D100ChannelThreePlayStopped", new StringBuilder().append( "lastPlayedChannel is ").append(lastPlayedChannel).append(" srp.d is ").append(srp.d).toString()) ;

                Drawable d = null ;

                // Channel 2 takes its artwork from the search result post. The other channels use
                // the program cover, and defaultCover is used when no drawable is found. A
                // non-null drawable must be a BitmapDrawable or the cast throws.
                if(lastPlayedChannel == 2)
                {
                    d = srp.d ;
                }
                else
                {
                    d = ((p == null ) ? null :p.getCoverDrawable()) ;
                }


                Bitmap AlbumArt = null ;
                if(d != null)
                {
                    AlbumArt = ((BitmapDrawable)d).getBitmap() ;
                }
                else
                {
                    AlbumArt = defaultCover ;
                }





                String textToPut = null ;

                // The title falls back to text_d100 when the program or its name is missing or
                // empty. On channel 2 a non-empty srp.title overrides both.
                if(( p != null && p.name != null && p.name.length() > 0 ))
                {
                    textToPut = p.name ;
                }
                else
                {
                    textToPut = this.getString(R.string.text_d100) ;
                }


                if(lastPlayedChannel == 2 && srp != null && PlayersActivity.isNotEmptyOrNull(srp.title))
                {
                    textToPut = srp.title  ;
                }

                // Passing true to editMetadata clears the earlier metadata, so only this title and
                // artwork remain.
                D100Service.myRemoteControlClient.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, textToPut)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, AlbumArt)
                        .apply();


                Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " setting up name and album art ") ;
                D100Service.myRemoteControlClient.setPlaybackState(isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_STOPPED) ;
                D100Service.myRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);


                Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " registerRemoteControlClient ") ;

                am.registerRemoteControlClient(D100Service.myRemoteControlClient);
            } catch (Throwable e) {

            }

            am.registerMediaButtonEventReceiver(myEventReceiver);
            Log.e("D100ServiceOnDestroyPlayersActivityOnSetProgramName", " registerRemoteControlClient done ") ;
        }
        catch(Throwable t)
        {
            StackTraceElement[]stes = t.getStackTrace() ;
            String s = "" ;

            // Joins every stack frame with newlines so that the whole trace goes into a single log
            // entry.
            for(int i = 0; stes != null && i < stes.length; i++)
            {
                s += stes[i] + "\n" ;
            }


            Log.e("in throwable the exception is", " " + s) ;
        }
    }

    /**
     * This overload always reports the stopped state.
     */
    public void setProgramName(Program p,  int channelNo)
    {
        setProgramName(p, false,channelNo) ;
    }



    /**
     * Rebuilds favoriteProgramsList from the stored favourite ids on every call. An id matches a
     * program when it equals the program's pid as a string. The list order follows the favourite
     * set first, then programsList.
     */
    public void showFavorites()
    {
        Set<String> favPrograms = getFavPrograms() ;

        favoriteProgramsList = new ArrayList<Program>() ;
        if(favPrograms != null && programsList != null && programsList.size() > 0)
        {



            Iterator<String> i = favPrograms.iterator() ;

            Log.e("the size of i is", ""+favPrograms.size()) ;
            while(i.hasNext())
            {
                String s = i.next() ;
                for(int k =0 ; k < programsList.size(); k++)
                {
                    Program p = programsList.get(k) ;
                    boolean notContains = true ;
                    // A pid already in the list is not added twice, even if programsList holds it
                    // more than once.
                    for(int l = 0; favoriteProgramsList != null && l < favoriteProgramsList.size(); l++)
                    {
                        Program pr = favoriteProgramsList.get(l) ;
                        if(pr != null && s.equals(""+pr.pid))
                        {
                            notContains = false ;
                            break ;
                        }
                    }
                    if(s.equals(""+p.pid) && notContains == true)
                    {

                        favoriteProgramsList.add(p) ;
                    }
                }
            }
        }

        // The favourites page is shown even when the list is empty, for example when programsList
        // is null or empty.
        changeOtherViewTo(3) ;
        otherViews.setVisibility(View.VISIBLE) ;

    }



    /*
     * shows a placeholder page in the schedule pager when no schedule is available */
    private NoScheduleAdapter mNoScheduleAdapter ;

    /**
     * Replaces the schedule pager's adapter with a one-page placeholder. A new adapter is made on
     * each call, and any exception (such as a missing pager) is ignored.
     */
    void showNoScheduleInfoLayouts()
    {
        try{

            mNoScheduleAdapter = new NoScheduleAdapter(getSupportFragmentManager());

            mScheduleChangerViewPager.setAdapter(mNoScheduleAdapter);

        }
        catch(Exception e)
        {
            /*
             * do nothing */
        }
    }



    /**
     * Only logs the current time in two formats and returns nothing. Lowercase hh is 12-hour time
     * and HH is 24-hour time.
     */
    public void timeInHK()
    {



        try
        {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss Z");

            Date datetime = new Date();
            sdf.setTimeZone(TimeZone.getTimeZone("UTC+8"));
            Log.e("utc +8 "+sdf.format(datetime), " ok ") ;
            Log.e("utc +8 "+sdf.format(datetime), " ok ") ;
            Log.e("utc +8 "+sdf.format(datetime), " ok ") ;
            Log.e("utc +8 "+sdf.format(datetime), " ok ") ;

            Calendar calendar = new GregorianCalendar (TimeZone.getTimeZone ("GMT"));
            DateFormat formatter = new SimpleDateFormat ("dd MMM yyyy HH:mm:ss z");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC+8"));
            String hkTime =  formatter.format(calendar.getTime()) ;
            Log.e("using calendar " + hkTime, " ok ") ;
        }
        catch(Exception e)
        {
            Log.e("using calendar in exception ", "" + e.getClass().toString()) ;
        }

    }



    /**
     * Always has exactly one page, and each getItem call returns a fresh NoScheduleFragment.
     */
    class NoScheduleAdapter extends FragmentStatePagerAdapter {

        public NoScheduleAdapter(FragmentManager fm)
        {
            super(fm) ;
        }



        @Override
        public int getCount()
        {
            return 1;
        }

        @Override
        public Fragment getItem(int arg0)
        {
            return new NoScheduleFragment() ;
        }

    }

}
