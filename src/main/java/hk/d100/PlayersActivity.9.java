package hk.d100;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.Toast;

import de.timroes.base64.Base64;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class PlayersActivity extends FragmentActivity implements hk.d100.Callback{
	public static ArrayList<LocalArchive> localArchives,downloads;
	public SharedPreferences mPref;
	private DownloadManager dm;
	
	boolean isArchiveDownloadAllowed;

	public Handler h = new Handler();
    
	public static PlayersActivity instance;

	public void timeToSleep() {
    	  String fromTime = "";
          String toTime = "";

          getLocalTimeFrom(D100Application.SERVER_TO_USE+"getCurrentTime.php?offset=");
          Calendar c = Calendar.getInstance();
          // Current time comes from myLocalTime, not the device clock.
          c.setTimeInMillis(myLocalTime);
          c.get(Calendar.DAY_OF_WEEK);
         
          getFavPrograms();
             	  
    	 String currentTime = c.get(Calendar.HOUR_OF_DAY)+":"+c.get(Calendar.MINUTE);
    	 HashMap<Integer, TimeSlot> nextFavoriteProgram = getCurrentProgram(this);
		    	  
		    	  if(nextFavoriteProgram!=null)
		    	  {
		    		  TimeSlot nextProgramChannelOne = nextFavoriteProgram.get(new Integer(1)), nextProgramChannelTwo = nextFavoriteProgram.get(new Integer(2));
		    		  if(nextProgramChannelOne==null&&nextProgramChannelTwo==null)
		    		  {
		    			  Log.e("SleeperThreadWillAlarmAgain", "both are null, stting toTime to currentTime" );
		    			  toTime = currentTime;
		    		  }
		    		  else 
		    			  if(nextProgramChannelOne==null)
		    			  {
		    				  Log.e("SleeperThreadWillAlarmAgain", "channel one current is null, setting to of channel two" );
		    				  toTime = nextProgramChannelTwo.endTime;
		    			  }
		    			  else if(nextProgramChannelTwo==null)
		    			  {
		    				  Log.e("SleeperThreadWillAlarmAgain", "channel two current is null, setting to of channel one" );
		    				  toTime = nextProgramChannelOne.endTime;
		    			  }
		    			  else
		    			  {
		    				  Log.e("SleeperThreadWillAlarmAgain", "comparing times of channel one and two current programs" );
		    				  // The earlier of the two end times wins; on a tie channel one is
		    				  // used.
		    				  if(timeLesserThanOrEqualTo(nextProgramChannelOne.endTime, nextProgramChannelTwo.endTime))
		    				  {
		    					  toTime = nextProgramChannelOne.endTime;
		    				  }
		    				  else toTime = nextProgramChannelTwo.endTime;
		    			  }
		    		  
		    		  fromTime = currentTime;
		    	  }
		    	  
		    	  Log.e("SleeperThreadWillAlarmAgain", "fromTime is "+fromTime+" toTime is "+toTime);
		    	  
		    	  int alarmAfter=5000;
		    	  try{ 
		    	 String[] fromTimeArr = fromTime.split(":");
		    	 String[] toTimeArr = toTime.split(":");
		    	  // If no current program was found, fromTime stays empty and parseInt throws
		    	  // here, so alarmAfter keeps its 5000 ms default.
		    	  int hours = hourDifference(Integer.parseInt(fromTimeArr[0]), Integer.parseInt(toTimeArr[0])) ;
		    	  int minutes = minDifference(Integer.parseInt(fromTimeArr[1]), Integer.parseInt(toTimeArr[1])) ;
		    	  int seconds = 0;
		    	  // For example, 1 hour and 30 minutes gives (3600 + 1800) * 1000 = 5400000 ms.
		    	  alarmAfter = ((hours*3600)+(minutes*60)+(seconds))*1000;
		    	  Log.e("alarmAfter is", ""+alarmAfter);
		    	  }catch(Throwable t){}
		    	  // A negative delay does not schedule anything; it only sets the reset-alarm
		    	  // preference.
		    	  if(alarmAfter>=0){
		    		  Log.e("SleeperThreadWillAlarmAgain", "in "+alarmAfter+"ms");
                      // A zero delay is raised to 500 ms so the waiter is still started.
                      if(alarmAfter==0)
    						alarmAfter = 500;
    					c = Calendar.getInstance();
    					
    					// Waking one minute early: any delay over 60000 ms is cut by 60000, so 1 h
    					// 30 min (5400000 ms) becomes 5340000 ms.
    					if(alarmAfter>60000)
    						alarmAfter-=60*1000;
    					if(alarmAfter>0)
    					{
    						Log.e("SleeperThreadAlarmReceiver", "starting AlarmWaiterService");
    						AlarmWaiterService.alarmAfter = alarmAfter;
    						// A running service gets the new delay through its sleeper thread,
    						// which is started only once; otherwise the service is started and
    						// reads AlarmWaiterService.alarmAfter, which is set just above.
    						if(AlarmWaiterService.alarmWaiterServiceIsRunning)
    						{
    							SleeperThread st = SleeperThread.getInstance(this, alarmAfter);
    							if(st.getState()==Thread.State.NEW )
    							{
    								Log.e("AlarmReceiverSleeperThread", " thread is new, starting it ");
    								st.start();
    							}
    							else
    							{
    								Log.e("AlarmReceiverSleeperThread", " thread is old, restarting it ");
    								st.setSleepTime(alarmAfter);
    								
    							}
    						}
    						else
    							startService(new Intent(this, AlarmWaiterService.class));
    					}
		    	  }
		    	  else	{
		    		  SharedPreferences.Editor e = mPref.edit();
		    		  e.putBoolean(getString(R.string.pref_reset_alarm), true);
		    		  e.commit();
		    	  }
      }
	
	/**
	 * Plain subtraction with no wrap past midnight, so a toTime before fromTime gives a negative
	 * result; malformed input returns 0. For example, "10:45" to "12:15" gives (2*3600 - 30*60) *
	 * 1000 = 5400000 ms.
	 */
	public long timeToSleep(String fromTime, String toTime) {
              
        Log.e("The fromTime is "+fromTime ," The toTime is "+toTime);
                            
            long sleepTime =0;
          
              try {
            	 String[] fromTimeArr = fromTime.split(":");
            	 String[] toTimeArr = toTime.split(":");
            	  int hours = Integer.parseInt(toTimeArr[0]) - Integer.parseInt(fromTimeArr[0]);
            	  int minutes = Integer.parseInt(toTimeArr[1]) - Integer.parseInt(fromTimeArr[1]);
            	  int seconds = 0;
            	  sleepTime = ((hours*3600)+(minutes*60)+(seconds))*1000;
              } catch (Throwable e) {
            	  
              }
          
              return sleepTime;
      }

	Drawable defaultIcon;
	public void updateImage(final Program p, final int channelNo) {
		Log.e("PlayersActivity", "I'm in update image, p is "+p);
		// channelNo is zero-based while p.cid is one-based, so channel 0 matches cid 1.
		if(p==null||p.cid!=channelNo+1)return;
		final Drawable d = p.getImageDrawable();
		if(p!=null)
			if(channelNo==0 && channelOneFragment!=null && d!=null)
			{
				try
				{
					// The drawable is set through post so the view is changed on its own UI
					// thread; only channels 0 to 3 are handled, and nothing changes when the
					// drawable is null.
					channelOneFragment.broadCornerIcon.post(new Runnable() {
						
						@Override
						public void run() {
							
							channelOneFragment.broadCornerIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
							
							if(p!=null&&d!=null)
								channelOneFragment.broadCornerIcon.setImageDrawable(d);
							else if(p!=null)
								channelOneFragment.broadCornerIcon.setImageDrawable(defaultIcon);
						}
					});
				}catch(Exception e)
				{
					
				}
			}
			else
				if(channelNo==1 && channelTwoFragment!=null && d!=null)
				{
					try
					{
						channelTwoFragment.broadCornerIcon.post(new Runnable() {
							
							@Override
							public void run() {
								
								channelTwoFragment.broadCornerIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
								if(p!=null&&d!=null)
									channelTwoFragment.broadCornerIcon.setImageDrawable(d);
								else if(p!=null)
									channelTwoFragment.broadCornerIcon.setImageDrawable(defaultIcon);
							}
						});
					}catch(Exception e)
					{
						
					}
				}
				else
					if(channelNo==2 && channelThreeFragment!=null && d!=null)
					{
						try
						{
							channelThreeFragment.broadCornerIcon.post(new Runnable() {
								
								@Override
								public void run() {
									
									channelThreeFragment.broadCornerIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
									if(p!=null&&d!=null)
										channelThreeFragment.broadCornerIcon.setImageDrawable(d);
									else if(p!=null)
										channelThreeFragment.broadCornerIcon.setImageDrawable(defaultIcon);
								}
							});
						}catch(Exception e)
						{
							
						}
					}
					else
						if(channelNo==3 && channelFourFragment!=null && d!=null)
						{
							try
							{
								channelFourFragment.broadCornerIcon.post(new Runnable() {
									
									@Override
									public void run() {
										
										channelFourFragment.broadCornerIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
										if(p!=null&&d!=null)
											channelFourFragment.broadCornerIcon.setImageDrawable(d);
										else if(p!=null)
											channelFourFragment.broadCornerIcon.setImageDrawable(defaultIcon);
									}
								});
							}catch(Exception e)
							{
								
							}
						}
	}
	
	boolean doLoginAutomatically;
	
	public ScheduleChannelOne fragment5;
	public ScheduleChannelTwo fragment6;
	
	public ChannelOne channelOneFragment;
	public ChannelTwo channelTwoFragment;
	public ChannelThree channelThreeFragment;
	public ChannelFour channelFourFragment;
	
	public boolean viewsAreInvalid()
	{
		// Only the two schedule fragments are checked; the channel fragments may still be null.
		boolean ret= fragment5 == null|| fragment6 == null;
		return ret;
	}
	
	public void messageOK(final String message) 
	{

		AlertDialog ad = new AlertDialog.Builder(PlayersActivity.this).create();
		// The dialog can only be closed with its OK button.
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setMessage(message);
		ad.setButton(getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		});
		ad.show();
	
	}
	
	static long myLocalTime=0;
	
	String password,username;
	
	public static boolean doesExistsFileInDownloads(String fileNameWithExtension)
	{
		boolean ret = false;
		// Returns false while no activity instance exists, even if the file is on disk.
		if(PlayersActivity.instance!=null)
		{
		try
		{
            File innerDirectory = PlayersActivity.getDownloadsFolderAsFile();
            // A null name throws here and is caught, so the result is false.
            File file = new File(innerDirectory, fileNameWithExtension);
            ret = file.exists();
        }catch(Throwable t)
        { t.printStackTrace();}
		}
        
        return ret;
	}
	
	public static String fileNameForSRP(SearchResultPost srp)
	{
		// Null when srp is null.
		String fileName = null;
		if(srp!=null)
		{
			String link = PlayersActivity.getDownloadLink(srp);
			fileName= ImageGetterSetter.getFileNameFromUrl(link);
		}
		return fileName;
	}
	
	public static boolean doesExistsFileInDownloads(SearchResultPost srp)
	{
		boolean ret = false;
        if(PlayersActivity.instance!=null)
        {
            try
            {
            	String fileName = fileNameForSRP(srp);
                ret= doesExistsFileInDownloads( fileName);
            }catch(Throwable t)
            { t.printStackTrace();}
        }
		
        return ret;
	}
	
	public static String getDownloadLink(SearchResultPost srp)
	{
		// Null when the post or its download_link is missing or empty; download_link is appended
		// as it stands.
		return srp!=null&&isNotEmptyOrNull(srp.download_link)?new StringBuilder(String.valueOf(D100Application.getServerToUseFivePointZero(true))).append("?s2member_file_inline=no&s2member_file_remote=yes&s2member_file_download=access-s2member-ccap-archive/file/").append(srp.download_link).toString():null;
	}
	
	
	public void startNewDowloadAndShowDownloadManager(SearchResultPost src) {

		startNewDowloadAndShowDownloadManager(src,false);

	}

    @SuppressLint("NewApi")
	public void startNewDowloadAndShowDownloadManager(SearchResultPost src, boolean isRestarting) {

			Log.e("D100MemebrsSuccessfulSignIn", "getting unam and pass");
			getUserNamePassword();
			Log.e("D100MemebrsSuccessfulSignIn",
					"doLoginAutomatically is " + doLoginAutomatically
							+ " isArchiveDownloadAllowed is "
							+ isArchiveDownloadAllowed);

			// Without automatic login, the post is kept in D100MembersLogin and the login prompt
			// is shown instead of downloading.
			if (!doLoginAutomatically) {
				Log.e("PlayersActivityDownload", "going for login");

				D100MembersLogin.falseEverything();
				D100MembersLogin.isForDownloadingArchive = true;
				D100MembersLogin.theSearchResult = src;
				if(channelOneFragment!=null)
                    channelOneFragment.showMemberLoginWithConfirmation();
			} else {
				
				if (isArchiveDownloadAllowed) {

					// a download of the same post is already running or partly saved
					for (int i =0; isNotEmptyOrNull(downloads) && i<downloads.size(); i++) {
						LocalArchive laTemp = downloads.get(i);
						// A download of the same post counts as already running only when its file
						// or part file is on disk; a restart skips this check.
						if(laTemp!=null&&isNotEmptyOrNull(laTemp.id)&&!isRestarting&&laTemp.id.equals(src.id)
								&&(doesExistsFileInDownloads(src)||partFileExists(getFileName(src))))
						{
							Toast.makeText(PlayersActivity.this, getString(R.string.download_started_already), 1).show();
							return;
						}
					}

									String link = PlayersActivity.getDownloadLink(src);
									
									
									if (!isEmptyOrNull(link)) {

										String authorizationString = username + ":" + password;

                                        String fileName = ImageGetterSetter.getFileNameFromUrl(link);
                                        
										boolean isPreviouslySavedLocalArchive = false;
										LocalArchive laPrevious = null;
										// laPrevious keeps the last element even when no id
										// matched, so it is read only together with
										// isPreviouslySavedLocalArchive.
										for (int i =0; isNotEmptyOrNull(localArchives) && i<localArchives.size(); i++) {
											laPrevious = localArchives.get(i);
											if(laPrevious!=null&&isNotEmptyOrNull(laPrevious.id)&&laPrevious.id.equals(src.id))
											{
												isPreviouslySavedLocalArchive =true;
												break;
											}
										}
										// Counted as already downloaded only when the file exists
										// and the DownloadManager still reports success for the
										// saved id.
										if(isNotEmptyOrNull(fileName)&&!isRestarting&&isPreviouslySavedLocalArchive&&doesExistsFileInDownloads( fileName)&&laPrevious!=null&&statusForDownloadID(laPrevious.dm_id)==DownloadManager.STATUS_SUCCESSFUL){
                                            Toast.makeText(PlayersActivity.this, getString(R.string.downloaded_already), 1).show();
                                            return;
                                        }
                                        // Any leftover complete file is removed so the new
                                        // download does not collide with it.
                                        if(doesExistsFileInDownloads( fileName))
                                            deleteFileInDownloadFolder( fileName);
										
										LocalArchive la;
										// DownloadManager exists only from API level 9, so older
										// devices use a DownloadFile thread.
										if(Build.VERSION.SDK_INT < 9)
										{	la = new LocalArchive(src);
											
											la.filename = fileName;
										   DownloadFile daf = new DownloadFile(la, authorizationString, fileName, link);
										   la.daf = daf;
										   Log.e("D100FileDownloadOlderThanGingerbread", "la is "+la+"la.daf is "+la.daf+" starting it");
										   daf.start();
										}
										else
										{
											Log.e("D100MemebrsSuccessfulSignIn",
											"will use download manager");

											Log.e("DownloadLinkFinder",
											"the link is " + link);

											boolean partFileExsists = partFileExists(fileName);

											DownloadManager.Request request = new DownloadManager.Request(
											Uri.parse(link));
											
											Log.e("PlayersActivityDownload", "request is "+request );
											
											request.setTitle(src.title);

											// Basic auth: base64 of "username:password".
											request.addRequestHeader("Authorization",
											"Basic " + Base64.encode(authorizationString.getBytes()));
											// Resumes from the part file's length with a Range
											// header, for example "bytes=1024-"; a zero length
											// requests the whole file.
											if(partFileExsists)
											{
												long startFrom = getPartFileLength(fileName);
												if(startFrom>0) 
													request.addRequestHeader("Range", new StringBuilder("bytes=").append(startFrom).append("-").toString());
											}
											
											Log.e("PlayersActivityDownload", "added auth header, it is "+request);
												
												
												// getDownloadFolder creates both directories first;
												// if it fails it returns null.
												request.setDestinationUri(getDownloadFolder(fileName));
									
												long enqueue = dm.enqueue(request);
												
												 la = new LocalArchive(src);
												 la.dm_id = enqueue;
												 la.filename = fileName; 
											
												Log.e("DownloadsFilteringDuplicates", "la.dm_id  is"+la.dm_id+"\n downloads is \n"+downloads);
										}
										
										
										
										 // Counts every started download, including restarts.
										 int count = mPref.getInt(getString(R.string.pref_downloads_count), 0);
										
										 count++; 
										 Log.e("PlayersActivityDownload", "count is "+count);
										 SharedPreferences.Editor e = mPref.edit();
										 
										 e.putInt(getString(R.string.pref_downloads_count), count); 
										 e.commit();
										
										  
										 // The newest download goes first in the list, then
										 // duplicates are removed.
										 if (downloads == null) downloads = new ArrayList<LocalArchive>();
										 Log.logToFile("Adding a download", "downloads size before adding is "+downloads+" la is "+la);
										 downloads.add(0, la);
										 Log.logToFile("Adding a download", "downloads size before adding is "+downloads+" la is "+la);
										 saveLocalArchive(la);
										
										 String msg = D100Archive.getStringFromPlayers(isRestarting?R.string.download_readded:R.string.download_added);
										 if(h!=null)
											 h.post(new ToastRunnable(msg)); 
										 
										 Log.e("PlayersActivityDownload", "DO_SHOW_DOWNLOADS_ON_START_DOWNLOAD is false");
										 removeDuplicateFromDownloadsArray();

									}

				}
				else
					messageOK(getString(R.string.archive_download_not_permitted)); 
				
			}

	}

	
	/**
	 * Creates D100 but not Downloads, so the returned folder may not exist yet; returns null on
	 * any error.
	 */
	public static File getDownloadsFolderAsFile()
	  {
		  File a = null;
		  try{
		  File rootDirectory = Environment.getExternalStorageDirectory();

		    File d100Directory = new File(rootDirectory, "D100");

		    if (!(d100Directory.isDirectory())) {

			// mkdir creates one level only, so D100 must exist before the inner folder is made.
			d100Directory.mkdir();

		    }

		    File innerDirectory = new File(d100Directory, "Downloads");
		    
		     a = innerDirectory ;
		    
		  }catch(Throwable t)
		  {
		  }
		return a;
	  }
	
    /**
     * Creates D100 but not Resources; returns null on any error.
     */
    public static File getResourceFolderAsFile()
    {
        File a = null;
        try{
            File rootDirectory = Environment.getExternalStorageDirectory();

            File d100Directory = new File(rootDirectory, "D100");

            if (!(d100Directory.isDirectory())) {

                d100Directory.mkdir();

            }

            File innerDirectory = new File(d100Directory, "Resources");

            a = innerDirectory ;

        }catch(Throwable t)
        {
        }
        return a;
    }

	
	 public Uri getDownloadFolder(String filename) {
		    
		  Uri a = null;
		  try{
		  File rootDirectory = Environment.getExternalStorageDirectory();

		    File d100Directory = new File(rootDirectory, "D100");

		    if (!(d100Directory.isDirectory())) {

			d100Directory.mkdir();

		    }

		    File innerDirectory = new File(d100Directory, "Downloads");

		    if (!(innerDirectory.isDirectory())) {

			innerDirectory.mkdir();

		    }
		    
		    File fname = new File(innerDirectory, filename);
		    
		     a = Uri.fromFile(fname);
		    
		  }catch(Throwable t)
		  {
		  }
		return a;
		    
	    }
	 
	 /**
	  * Same layout as getDownloadFolder, but under TempDownloads.
	  */
	 public Uri getTempDownloadFolder(String filename) {
		    
		  Uri a = null;
		  try{
		  File rootDirectory = Environment.getExternalStorageDirectory();

		    File d100Directory = new File(rootDirectory, "D100");

		    if (!(d100Directory.isDirectory())) {

			d100Directory.mkdir();

		    }

		    File innerDirectory = new File(d100Directory, "TempDownloads");

		    if (!(innerDirectory.isDirectory())) {

			innerDirectory.mkdir();

		    }
		    
		    File fname = new File(innerDirectory, filename);
		    
		     a = Uri.fromFile(fname);
		    
		  }catch(Throwable t)
		  {
		  }
		return a;
		    
	    }
	
	/**
	 * False for a null or empty list or item; empty elements never match.
	 */
	public static boolean stringArrayContainsItem(ArrayList<String> list, String item)
	{
		boolean ret = false;
		if(isNotEmptyOrNull(list)&&isNotEmptyOrNull(item))
			for(int i=0;i<list.size();i++)
		{
			String element = list.get(i);
			ret = isNotEmptyOrNull(element)&&element.equals(item);
			if(ret)
				break;
		}
		return ret;
	}
	
	long [] getEnquequedIds()
	{
		long [] a= null;
		return a;
	}
	
	public void saveSearchResultPost(SearchResultPost srp)
	{
		if(mPref!=null&&srp!=null)
		{
			SharedPreferences.Editor e = mPref.edit();
			// Entries are keyed by prefix plus a 1-based index; the new count is written in the
			// same commit as the fields.
			int count = mPref.getInt(getString(R.string.pref_local_count), 0);
			count++;
			e.putString(getString(R.string.pref_local_id_count)+count, srp.id);
			e.putString(getString(R.string.pref_local_url_count)+count, srp.url);
			e.putString(getString(R.string.pref_local_title_count)+count, srp.title);
			e.putString(getString(R.string.pref_local_thumbnail_count)+count, srp.thumbnail);
			e.putString(getString(R.string.pref_local_tags_count)+count, srp.tags);
			e.putString(getString(R.string.pref_local_date_count)+count, srp.date);
			e.putString(getString(R.string.pref_local_listen_count)+count, srp.listen_link);
			e.putString(getString(R.string.pref_local_download_count)+count, srp.download_link);
			e.putString(getString(R.string.pref_local_watch_count)+count, srp.watch_link);
			e.putInt(getString(R.string.pref_local_count), count);
			e.commit();
		}
	}
	
	/**
	 * Returns the first entry with a matching id, or null if there is none or the id is empty.
	 */
	public static LocalArchive localArchiveWithId(String id)
	{
		Log.e("D100ArchivesFavs", "localArchives is "+localArchives+" id is "+id);
		LocalArchive ret = null;
		if(isNotEmptyOrNull(localArchives)&&isNotEmptyOrNull(id))
			for(int i=0;i<localArchives.size();i++)
		{
			LocalArchive laTmp = localArchives.get(i);
			if(laTmp!=null&&isNotEmptyOrNull(laTmp.id)&&laTmp.id.equals(id))
			{
				ret=laTmp;
				break;
			}
		}
		return ret;
	}
    
}
