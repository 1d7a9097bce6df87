package hk.d100;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import com.markupartist.android.widget.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.linphone.ui.MyHorizontalScrollView;

/**
 * Main player activity. Holds static helpers for font styling, time-of-day
 * lookups and schedule comparisons, plus the methods that reset and return
 * the view pager and the menus.
 */
public class PlayersActivity extends FragmentActivity implements Callback {

	
	public static Typeface tfEng;
	public static Typeface tfChi;
	public static Typeface tfEngBold;

	public static ArrayList<Program> programsList;
	public static ArrayList<ChannelSchedule> channelSchedule;
	static long myLocalTime;
	static long lastTimeCheck;
	public static PlayersActivity instance ;
	
	public ScheduleChannelOne fragment5;
	public ScheduleChannelTwo fragment6;
	public ContactUs fragment10;
	public  PlayerPreferences fragment11;
	FavoritesActivity fragment12;
	public  WebViewsPage fragment13;
	public AboutUs fragment14;
	public Fragment fragment15;
	public D100MembersLogin fragment16;
	public D100Archive fragment17;
	
	public Handler h = new Handler();
	public int positionOutside = 0;
	
	boolean isFreshSchedule;
	public SharedPreferences mPref;
	long offset;
	

	   /**
	    * Returns true on the first character in a listed block. An empty string gives false.
	    */
	   public static boolean containsChineseCharacter(String t) {
	     for (int i = 0; i < t.length(); i++) {
	     	if (chineseUnicodeBlocks.contains(Character.UnicodeBlock.of(t.charAt(i)))) {
	        	return true;
	        }
	     }
	     return false;
	   }
	
	
	/**
	 * Dropping the fragment references and building a new adapter makes the pager create fresh
	 * pages. n is only recorded: the pager always returns to page 0.
	 */
	public void changeOtherViewTo(int n) {
		try {
			positionOutside = n;
			fragment10=null;
			fragment11=null;
			fragment12=null;
			fragment13=null;
			fragment14=null;
			fragment15=null;
			fragment16=null;
			fragment17=null;
			mOtherViewsSectionAdapter = new OtherViewsSectionAdapter(getSupportFragmentManager()) ;
		
			mOtherViewsSectionAdapter.notifyDataSetChanged();
			otherViews.setAdapter(mOtherViewsSectionAdapter);
			otherViews.setCurrentItem(0);
		}
		catch (Throwable t) {}
	}

	@SuppressLint("NewApi")
	  public static void applyFontsToAll(View v,boolean isParentPagerSlidingTitleStrip) {
			// No-op below SDK 9 and for a null view.
			if (android.os.Build.VERSION.SDK_INT < 9) {
				return;
			}
			if (v==null) 
				return;
			try {
				if (v instanceof TextView || v instanceof EditText) {
					boolean hasChinese = false;
		
					try {
						CharSequence text;
						// An empty EditText is judged by its hint, so the hint's language picks
						// the font.
						if (((v instanceof EditText)) && (isEmptyOrNull(((EditText)v).getText()))) {
							text = ((EditText)v).getHint();
						} else {
							text = ((TextView)v).getText();
						}
		
						hasChinese = (isNotEmptyOrNull(text))
								&& (!isToBeForcedToEnglish(text))
								&& (containsChineseCharacter(text.toString()));
					}
					catch (Throwable t) {}
						
					// Bold headings take the Chinese face when the text is Chinese, otherwise the
					// bold English face. A null typeface leaves the current one in place.
					if (intArrayContainsInt(boldHeadings, v.getId())) {
						if (hasChinese) {
							if (tfChi != null) {
								((TextView) v).setTypeface(tfChi);
							}
							/**
							 * change text size for bold chinese headings 
							 */
							int id = v.getId();
							// Enlarges every other bold Chinese heading by 1.3x. getTextSize is in
							// pixels and setTextSize takes sp: 20 px at scaledDensity 2 becomes 10
							// sp, then 13 sp. Each call scales again, so two calls give 1.69x.
							if (id != R.id.heading && id != R.id.itemHeader && id != R.id.WebViewsheading) {
								float orgSize = pixelsToSp(v.getContext(),((TextView)v).getTextSize());
								((TextView)v).setTextSize((float)(orgSize*1.3)); 
							}
						} else {
							if (tfEngBold != null)
								((TextView) v).setTypeface(tfEngBold);
						}
					} else {
						if (hasChinese) {
							if (tfChi != null)
								((TextView) v).setTypeface(tfChi);
						} else {
							if (tfEng != null)
								((TextView) v).setTypeface(tfEng);
						}
					}
				} else if (v instanceof ViewGroup) {
					if (android.os.Build.VERSION.SDK_INT > 11) {
						// These containers and devices get no layout animation. All others get a
						// fresh LayoutTransition.
						if (NonAnimatingDevices.isCurrentDeviceNonAnimation() || isParentPagerSlidingTitleStrip || isOnOftheChannelLayouts(v) || (v instanceof Spinner) ||  (v instanceof FancyCoverFlow) || (v instanceof PullToRefreshListView)) {
							((ViewGroup) v).setLayoutTransition(null);
						}
						else {
				              LayoutTransition layoutTransition = new LayoutTransition();
				              ((ViewGroup) v).setLayoutTransition(layoutTransition);
				        }
					}
				    for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
				        View h = ((ViewGroup) v).getChildAt(i);
				        // The no-animation flag is passed down, so once it is set, the whole
				        // subtree stays unanimated.
				        applyFontsToAll(h,((v instanceof FancyCoverFlow) || isOnOftheChannelLayouts(v) || isParentPagerSlidingTitleStrip));
				    }
					
				}
			} catch (Throwable t) {
				StackTraceElement[] stes = t.getStackTrace();
				String message = " ";
				for (StackTraceElement s : stes) {
					message+=s+"\n";
				}
				Log.e(" apple font exception",message);
				// Returning here skips underline removal for this view.
				return;
			}
			try {
				// The cast fails for non-TextViews and for text that is not Spannable, and the
				// failure is ignored.
				removeUnderlines((Spannable) ((TextView) v).getText());
			}
			catch (Throwable t) {
				
			}
	  }

	
	public static void applyOnTouchListenerToAll(View v) {
	}
 
	
	public static boolean contentInvalid() {
		// Exactly the negation of contentValid: both lists must be non-null and non-empty for
		// content to be valid.
		return ( (programsList == null || programsList.size()< 1) || (channelSchedule == null || channelSchedule.size()< 1 ));
	}
	
	public static boolean contentValid() {
		return ( (programsList != null && programsList.size()> 0) && (channelSchedule != null && channelSchedule.size()> 0 ));
	}
	
	
	static public Calendar convertTimeToLocal(Calendar d) {
		String formatPattern = "HH:mm";
	    SimpleDateFormat sdf = new SimpleDateFormat(formatPattern);
	    TimeZone timeZone = TimeZone.getDefault();
	    /* set SimpleDateFormat's TimeZone to 'timeZone' */
	    sdf.setTimeZone(timeZone);
	    Log.e("The local time is",sdf.format(d.getTime()));
	    Calendar localCal = sdf.getCalendar();
	    return localCal;
	}

	
	static public TimeSlot getCurrentProgram(int cid) {
		
		 Calendar d = Calendar.getInstance();
		 long currentTime = System.currentTimeMillis();
		 // The clock is kept in myLocalTime and advanced by the real time passed since
		 // lastTimeCheck, not read directly.
		 long elapsedTime = currentTime - lastTimeCheck;
		 Log.e("The elapsed time is", elapsedTime+"");
		 myLocalTime+=elapsedTime;
		 d.setTimeZone(d.getTimeZone());
		 d.setTimeInMillis(myLocalTime);
		 int hour = d.get(Calendar.HOUR_OF_DAY);
		 int min =  d.get(Calendar.MINUTE);
		 int day = d.get(Calendar.DAY_OF_WEEK);
		 
		 // Monday is day 0; hours before 6:00 still belong to the previous day
		 day = day -2;
		 if (day < 0) {
			 day = 6;
		 }
		 if (hour < 6) {
			 day--;
		 }
		 
		 if (day < 0) {
			 day = 6;
		 }
		 
		 // Side effect: every lookup also moves the activity's selected day to the computed day.
		 if(instance!=null) {
			 instance.selectDay = day;
		 }
		 
		 
		 Log.e("the day is  ", day+"");
		 
		 // Not zero-padded, so 9:05 becomes "9:5". The comparisons parse both parts as ints, so
		 // padding does not matter.
		 String timeString = hour + ":" + min;
		 
		 Log.e("the time is  ", timeString + "");
		 
		 ChannelSchedule channelToCheck = null;
		 DaySchedule dayToCheck = null;
		 try {
			 channelToCheck = channelSchedule.get(cid);
			 dayToCheck = channelToCheck.weeklyProgrammes.get(day);
		 }
		 catch (Exception e) {}
		 
		 if (channelToCheck == null || dayToCheck == null) {
			 return null;
		 }
		 
		 for (int i=0;i<dayToCheck.daysProgrammes.size();i++) {
			 TimeSlot t = dayToCheck.daysProgrammes.get(i);
			 Log.e("getCurrentProgram" , "timeString is " + timeString + " t.startTime is " + t.startTime + " t.endTime is " + t.endTime);
			 // A slot whose start is not before its end in DAY_HOURS_ORDER is treated as running
			 // past the day change and checked with the wrapping test instead.
			 if (!timeGreaterThanOrEqualTo(t.startTime, t.endTime)) {
				 if (timeGreaterThanOrEqualTo(timeString, t.startTime) && timeLesserThanOrEqualTo(timeString, t.endTime)) {
					 return t;
				 }
			 }
			 else {
				 if (timeInBetweenDayChangingDay(t.startTime,t.endTime, timeString)) {
					 return t;
				 }
			 }
		}
		 lastTimeCheck = currentTime;
		 //still if nothing is found for current time, return null
		 return null;
	}
	
	static public int getCurrentProgramPosition() {
		return getCurrentProgramPosition(0);
	}
	
	
	/**
	 * Returns the slot's index in the day's list, or -1 when no channel, day or slot matches.
	 */
	static public int getCurrentProgramPosition(int cid) {
		
		 Calendar d = Calendar.getInstance();
		 long currentTime = System.currentTimeMillis();
		 long elapsedTime = currentTime - lastTimeCheck;
		 Log.e("The elapsed time is", elapsedTime+"");
		 myLocalTime+=elapsedTime;
		 d.setTimeZone(d.getTimeZone());
		 d.setTimeInMillis(myLocalTime);
		 int hour = d.get(Calendar.HOUR_OF_DAY);
		 int min =  d.get(Calendar.MINUTE);
		 int day = d.get(Calendar.DAY_OF_WEEK);
		 
		 // Monday is day 0; hours before 6:00 still belong to the previous day
		 day = day -2;
		 if (day < 0) {
			 day = 6;
		 }
		 if (hour < 6) {
			 day--;
		 }
		 
		 if (day < 0) {
			 day = 6;
		 }
		 
		 if(instance!=null) {
			 instance.selectDay = day;
		 }
		 
		 
		 Log.e("the day is  ", day+"");
		 
		 String timeString = hour + ":" + min;
		 
		 Log.e("the time is  ", timeString + "");
		 
		 ChannelSchedule channelToCheck = null;
		 DaySchedule dayToCheck = null;
		 try {
			 channelToCheck = channelSchedule.get(cid);
			 dayToCheck = channelToCheck.weeklyProgrammes.get(day);
		 }
		 catch (Exception e) {}

		 int returnThis = -1;
		 if (dayToCheck == null) {
			 return returnThis;
		 }
		 
		 try {
			 channelToCheck = channelSchedule.get(cid);
			 dayToCheck = channelToCheck.weeklyProgrammes.get(day);
		 }
		 catch (Exception e) {}

		 if (channelToCheck == null || dayToCheck == null) {
			 return returnThis;
		 }
		 
		 for (int i=0;i<dayToCheck.daysProgrammes.size();i++) {
			 TimeSlot t = dayToCheck.daysProgrammes.get(i);
			 if (!timeGreaterThanOrEqualTo(t.startTime, t.endTime)) {
				 if (timeGreaterThanOrEqualTo(timeString, t.startTime) && timeLesserThanOrEqualTo(timeString, t.endTime)) {
					 return i;
				 }
			 }
			 else {
				 if (timeInBetweenDayChangingDay(t.startTime,t.endTime, timeString)) {
					 return i;
				 }
			 }
		}
		 lastTimeCheck = currentTime;
		 //still if nothing is found for current time, return -1
		 return returnThis;
	}
	
	
	public static int[] DAY_HOURS_ORDER;

	
    
	/**
	 * Hours are ranked by their index in DAY_HOURS_ORDER, not by clock value. The array must hold
	 * 24 entries. Returns -1 for an hour not in it.
	 */
	public static int positionInOrder(int hour) {
		for (int i=0;i<24;i++) {
			if (DAY_HOURS_ORDER[i] == hour) {
				return i;
			}
		}
		return -1;
	}
	

	/**
	 * Unlike the three comparisons below, malformed input here yields false instead of throwing
	 * NumberFormatException or ArrayIndexOutOfBoundsException.
	 */
	public static boolean timeGreaterThan(String a, String b) {
		try {
		String[] ahourmins = a.split(":");
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);
		if (positionInOrder(ahours) > positionInOrder(bhours)) {
			return true;
		}
		else if (positionInOrder(ahours) == positionInOrder(bhours) && amins > bmins) {
			return true;
		}
		}
		catch (Throwable t) {}
		return false;
	}
	
	
	public static boolean timeGreaterThanOrEqualTo(String a, String b) {
		String[] ahourmins = a.split(":");
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);
		if (positionInOrder(ahours) > positionInOrder(bhours)) {
			return true;
		}
		else if (positionInOrder(ahours) == positionInOrder(bhours) && amins >= bmins) {
			return true;
		}
		return false;
	}
	
	
	
	public static boolean timeLesserThan(String a, String b) {
		String[] ahourmins = a.split(":");
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);
		if (positionInOrder(ahours) < positionInOrder(bhours)) {
			return true;
		}
		else if (positionInOrder(ahours) == positionInOrder(bhours) && amins < bmins) {
			return true;
		}
		return false;
	}
	
	public static boolean timeLesserThanOrEqualTo(String a, String b) {
		String[] ahourmins = a.split(":");
		String[] bhourmins = b.split(":");
		int ahours = Integer.parseInt(ahourmins[0]);
		int amins = Integer.parseInt(ahourmins[1]);
		int bhours = Integer.parseInt(bhourmins[0]);
		int bmins = Integer.parseInt(bhourmins[1]);
		if (positionInOrder(ahours) < positionInOrder(bhours)) {
			return true;
		}
		else if (positionInOrder(ahours) == positionInOrder(bhours) && amins <= bmins) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only applies when toTime is at or before fromTime. The end and check hours are shifted by
	 * 24. Example: from 23:00 to 2:00, checking 1:30 gives 25 > 23 and 25 < 26, so it returns
	 * true.
	 */
	public static boolean timeInBetweenDayChangingDay(String fromTime, String toTime, String timeToCheck) {
		try {
		if (timeLesserThanOrEqualTo(toTime,fromTime)) {
			String[] ahourmins = fromTime.split(":");
			String[] bhourmins = toTime.split(":");
			String[] chourmins = timeToCheck.split(":");
			int ahours = Integer.parseInt(ahourmins[0]);
			int amins = Integer.parseInt(ahourmins[1]);
			int bhours = Integer.parseInt(bhourmins[0]);
			int bmins = Integer.parseInt(bhourmins[1]);
			int chours = Integer.parseInt(chourmins[0]);
			int cmins = Integer.parseInt(chourmins[1]);
			int bHoursContinous = bhours+24;
			int cHoursContinous = chours+24;
			if (cHoursContinous > ahours  && cHoursContinous < bHoursContinous) {
				return true;
			}
			else if (cHoursContinous == ahours  && cmins >= amins) {
				return true;
			}
			else if (cHoursContinous == bhours  && cmins <= bmins) {
				return true;
			}
		}
		}
		catch (Throwable t) {}
		return false;
		
	}
	
	
	public static void unbindDrawables(View view) {
		if (view!=null) {
		    // Requests garbage collection for every view visited, including each child in the
		    // recursion.
		    System.gc();
		    Runtime.getRuntime().gc();

		    try {
		      if (view.getBackground() != null) {
		        view.getBackground().setCallback(null);
		      }
		      if (view instanceof ImageView) {
		          ((ImageView)view).setImageDrawable(null);
		      }
		      if (view instanceof ViewGroup) {
		        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
		          unbindDrawables(((ViewGroup) view).getChildAt(i));
		        }
		      }
		    }
		    catch (Throwable t) {
		      Log.e("Exception Occurred", "ok");
		    }
		}  
	  }
	
	

	public void comeBackToMain() {
		Log.e("I'm coming back to main","ok");
		rightMenuShowing = false;
		leftMenuShowing = false;
		// Scrolling to the left menu's width hides it and shows the main content. Setting position
		// -1 collapses any open program description.
		int left =  leftMenu.getMeasuredWidth();
		lsv.smoothScrollTo(left,0);
		lsv.smoothScrollTo(left,0);
		if (fragment5 !=  null && fragment5.programListFiller != null) {
			fragment5.programListFiller.descriptionShowingPosition = -1;
		}
		if (fragment6 !=  null && fragment6.programListFiller != null) {
			fragment6.programListFiller.descriptionShowingPosition = -1;
		}
	}
	
	/**
	 * Same as comeBackToMain, but jumps without animation.
	 */
	public void comeBackToMainForce() {
		Log.e("I'm coming back to main","ok");
		rightMenuShowing = false;
		leftMenuShowing = false;
		int left =  leftMenu.getMeasuredWidth();
		lsv.scrollTo(left,0);
		if (fragment5 !=  null && fragment5.programListFiller != null) {
			fragment5.programListFiller.descriptionShowingPosition = -1;
		}
		if (fragment6 !=  null && fragment6.programListFiller != null) {
			fragment6.programListFiller.descriptionShowingPosition = -1;
		}
	}
	
	public static boolean leftMenuShowing = false;
	public static boolean rightMenuShowing = false;
	
	public static boolean isXHdpi() {
		if (instance!=null) {
		return instance.getResources().getBoolean(R.bool.isXHdpi);
		}
		else {
			return false;
		}
	}
	
	 /**
	  * Returns false while instance is null; the exception is swallowed.
	  */
	 public static boolean isTablet() {
		 boolean isTablet = false;
		 try {
    		isTablet = instance.getResources().getBoolean(R.bool.isTablet);
		 }
		 catch (Throwable t) {}
    	return isTablet;
    }
	
	public static boolean isSmall() {
		 boolean isSmall = false;
		 try {
			isSmall = instance.getResources().getBoolean(R.bool.isSmall);
		 }
		 catch (Throwable t) {}
    	return isSmall;
    }
	

	public static void comeBackToMainStatic() {
		try {
		instance.comeBackToMain();
		}
		catch (Throwable t) {
			
		}
	}
	/**
	 * Sets showDay to 1 on all four schedule screens.
	 */
	public static void resetAllSchedulesToOne() {
		 ScheduleChannelOne.showDay = 1;
		 ScheduleChannelTwo.showDay = 1;
		 ScheduleChannelThree.showDay = 1;
		 ScheduleChannelFour.showDay = 1;
	}
	
	/**
	 * Returns the first program whose pid matches, or null when none match or the list is null.
	 */
	public static Program nameOfProgramWithId(int id) {
		for (int i=0;programsList!=null && i< programsList.size();i++) {
			Program p = programsList.get(i);
			if (p.pid == id) {
				return p;
			}
		}
		return null;
	}
	
	public static float pixelsToSp(Context context, Float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px/scaledDensity;
    }
	
	/**
	 * Does blocking network I/O on the calling thread and leaves its result in isFreshSchedule.
	 */
	public void checkIfNewSchedule(String url,int attemptNo) {
		isFreshSchedule = false;
		try {
		offset = TimeZone.getDefault().getRawOffset();
		String lastId = mPref.getString(getString(R.string.pref_last_schedule_id), "");
		Log.e("AlarmReceiver lastId is", " " + lastId);
		// The default is the current offset, so the first run never counts as a time zone change.
		long oldOffset = mPref.getLong(getString(R.string.pref_old_offset), offset);
		SharedPreferences.Editor e1 = mPref.edit();				
		// The new offset is stored before the network check, so a change forces a fresh schedule
		// only once.
		e1.putLong(getString(R.string.pref_old_offset), offset);
		e1.commit();
		if (oldOffset!=offset) {
			isFreshSchedule = true;
		}
		else {
			if (lastId != null && lastId.length() > 0) {
				Log.e("AlarmReceiver" , " lastId is valid " + lastId);
				HttpParams httpParameters = new BasicHttpParams();
		        int connTimeOut = 30000;
				// Newer SDKs get shorter limits: 10 s connect and 15 s read, against 30 s and 40
				// s.
				if  (android.os.Build.VERSION.SDK_INT>10) {
		        	connTimeOut = 10000;
		        }
		        int soTimeOut = 40000;
		        if  (android.os.Build.VERSION.SDK_INT>10) {
		        	soTimeOut = 15000;
		        }

		        HttpConnectionParams.setConnectionTimeout(httpParameters, connTimeOut);
		        HttpConnectionParams.setSoTimeout(httpParameters, soTimeOut);
	    		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
	    		HttpPost httpPost = new HttpPost(url+lastId);
	    		
	    		HttpResponse httpResponse = httpClient.execute(httpPost);
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(),"UTF-8"));
	    		// Only the first line is read, and any line containing "OK" means the stored
	    		// schedule is current. A null line throws, which leads to a retry.
	    		String body =reader.readLine();
	    		     
	    		Log.e("The body is", " " + body);
	    		if (body.contains("OK")) {
	    			isFreshSchedule = false;
	    		}
	    		else {
	    			isFreshSchedule = true;
	    		}
	    		
	    	}
	    	else {
    			isFreshSchedule = true;
    		}
	    	}
		}
		catch (Throwable t) {
			// Only attemptNo 1 retries. A second failure, or any other attemptNo, leaves
			// isFreshSchedule false.
			if (attemptNo == 1) {
				Log.e("AlarmReceiver","First Try Failed, trying again");
				checkIfNewSchedule(url, 2);
			}
			else {
				Log.e("AlarmReceiver","Second Try Failed, set to is not a freshschedule");
				isFreshSchedule = false;
			}
		}
	}
	
	MyHorizontalScrollView lsv;
	
	View leftMenu;
	
	ViewPager otherViews;
	
	OtherViewsSectionAdapter mOtherViewsSectionAdapter;
	


}
