/*
 * Shows one channel's day schedule in a list and can reload it on demand. onCreateView inflates
 * the layout, wires the day and player buttons, and starts a ScheduleListSetAdapter task for the
 * static showDay; if inflation throws it returns an empty view and asks PlayersActivity to go back
 * to the main screen. refresh re-reads the same day from the shared
 * PlayersActivity.channelSchedule and loads it when it has slots, otherwise asks
 * PlayersActivity.instance to fetch the schedule. Day buttons go through onClick to
 * getDaySchedule, which sorts and loads the chosen day the same way.
 */
package hk.d100;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment that lists the schedule of channel index 1 for one day; the three buttons pick day
 * indexes 0 (Monday, standing for Mon-Fri), 5 and 6, Monday being 0.
 */
@SuppressLint("HandlerLeak")
public class ScheduleChannelTwo extends Fragment implements View.OnClickListener{

	ListView programListView;
	ImageButton player;
	Button monfriButton, satButton, sunButton;
	/**
	 * Static, so one value is shared by every instance of this fragment; both onCreateView and
	 * refresh read it.
	 */
	public static int	showDay	= 1;
	protected GestureDetector	gestureScanner;
	
	NotificationData notificationManager;
	
	private final boolean programReady = false;
	private final String text_noNetwork = "\u5699\u8e1d\u856d\u5699\u8e1d\u856d\u5699\u7de8\u5699\u8e1d\u856d\u5699\u8e1d\u856d\u5699\u8e1d\u856d";

	public ListFiller programListFiller;

	public View thisActivity;

	public ScheduleChannelTwo()
	{
		super();
	}

	/**
	 * Binds the task to this list and channel index 1; a null list makes the task install no
	 * adapter. THREAD_POOL_EXECUTOR on API 11 and above keeps it from waiting on the default
	 * serial executor.
	 */
	public void startScheduleListReferesher(ArrayList<TimeSlot> programs){		
		ScheduleListSetAdapter slr = new ScheduleListSetAdapter(getActivity(), programListView, programs, 1);
		if(Build.VERSION.SDK_INT >= 11){
			slr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			slr.execute();
		}
	}
	
	/**
	 * An empty or missing day leads to a fetch through PlayersActivity.instance instead of showing
	 * an empty list, so that path needs the instance to be set. Only Exceptions from the lookup
	 * are caught here, while getDaySchedule catches any Throwable.
	 */
	public void refresh()
	{
		ArrayList<TimeSlot> temp = null;
		try{
			
			temp = PlayersActivity.channelSchedule.get(1).weeklyProgrammes.get(showDay).daysProgrammes;
		}catch(Exception t){
			
		}
		if(temp != null && temp.size() > 0){
			Collections.sort(temp, new CompareTimeSlotByIndex());
			this.startScheduleListReferesher(temp);
		}
			
		else
			PlayersActivity.instance.getTheSchedule(PlayersActivity.currentChannelBeingDisplayed, false);
		
		// No code in this class assigns programListFiller. When another class has set it, it
		// replaces the adapter that the task's onPreExecute installed, until the task's
		// onPostExecute installs its own.
		if(programListFiller != null && programListView != null){
			Log.e("ChannelOne Schedule", "I'm setting the adapter");
			Log.e("ChannelOne Schedule", "I'm setting the adapter");
			Log.e("ChannelOne Schedule", "I'm setting the adapter");
			Log.e("ChannelOne Schedule", "I'm setting the adapter");
			Log.e("ChannelOne Schedule", "I'm setting the adapter");
			programListView.setAdapter(programListFiller);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On failure the view fields stay null; getDaySchedule then does nothing because of its
		// programListView check.
		try{
			thisActivity = inflater.inflate(R.layout.schedule, container,false);
		}catch(Throwable t){
			
			if(PlayersActivity.instance != null){
				PlayersActivity.instance.comeBackToMain();
				
			}
			
			// A bare view keeps the return value non-null for the fragment manager.
			return new View(getActivity());
		}
		
		player = (ImageButton)thisActivity.findViewById(R.id.player);
		monfriButton = (Button) thisActivity.findViewById(R.id.Button01);
		satButton = (Button) thisActivity.findViewById(R.id.Button02);
		sunButton = (Button) thisActivity.findViewById(R.id.Button03);
		monfriButton.setOnClickListener(this);
		satButton.setOnClickListener(this);
		sunButton.setOnClickListener(this);
		player.setOnClickListener(this);
		
		programListView = (ListView) thisActivity.findViewById(R.id.programs);
		
		ArrayList<TimeSlot> temp = null;
		try{
			// Any Exception from the lookup leaves temp null, which the task treats as nothing to
			// show.
			temp = PlayersActivity.channelSchedule.get(1).weeklyProgrammes.get(showDay).daysProgrammes;
		}catch(Exception t){
			
		}
		this.startScheduleListReferesher(temp);
	
		
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		int height = display.getHeight(); // deprecated
		
		LinearLayout.LayoutParams lp ;
		lp = (LinearLayout.LayoutParams) ((LinearLayout)thisActivity.findViewById(R.id.LinearLayout03)).getLayoutParams();
		// One twentieth of the display height, e.g. 1920 px gives a 96 px button row.
		lp.height = height/20;
		((LinearLayout)thisActivity.findViewById(R.id.LinearLayout03)).setLayoutParams(lp);
		monfriButton.setBackgroundColor(Color.rgb(251,165,26));
		satButton.setBackgroundColor(Color.rgb(138,50,55));
		sunButton.setBackgroundColor(Color.rgb(138,50,55));
		
		PlayersActivity.applyFontsToAll(thisActivity);
		return thisActivity;
	}
	
	@Override
	public void onClick(View v) {
		// Cleared first, so a day picked by the user opens at the top of its list.
		PlayersActivity.shouldScrollUptoCurrentItem = false;
		Log.e("I'm in channel one schedule", "ok");
		if(v == monfriButton){
			getDaySchedule(0);
		}
		else if(v == satButton){
			Log.e("I'm in satButton on click", "ok");
			getDaySchedule(5);
		}
		else if(v == sunButton){
			getDaySchedule(6);
		}		
	}
	
	public void getDaySchedule(int day){
		ArrayList<TimeSlot> l = null;		
		try{
			l = PlayersActivity.channelSchedule.get(1).weeklyProgrammes.get(day).daysProgrammes;
		}catch(Throwable t){
			
		}
		// Guards against a detached fragment, a failed lookup and a view that was never built.
		if(getActivity() != null && l != null && programListView != null){
			// In-place sort, so the shared list in channelSchedule is reordered for every reader.
			Collections.sort(l, new CompareTimeSlotByIndex());
			this.startScheduleListReferesher(l);
			// False whenever the call came from onClick; a negative position from
			// getCurrentProgramPosition, e.g. -1, becomes 0.
			if(PlayersActivity.shouldScrollUptoCurrentItem){
				int position = PlayersActivity.getCurrentProgramPosition(1);
				position = position < 0 ? 0 : position;
				programListView.setSelection(position);
			}else{
				programListView.setSelectionAfterHeaderView();
			}
			
		}
	}
	
	/**
	 * True at the first network in the CONNECTED state, false when none is or when the array is
	 * empty; requires an attached fragment for getActivity().
	 */
	public boolean isConnected(){
		ConnectivityManager conMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int i = 0; i < conMgr.getAllNetworkInfo().length; i++) {
			if (conMgr.getAllNetworkInfo()[i].getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	public void showLoadingView(){}
	public void hideLoadingView(){}
	
	
	public void hideAllDetails(){
		// Walks only the row views now laid out; a null child is skipped, and each row's
		// schedule_items view is collapsed and tagged "Invisible".
		for(int i=0; i < programListView.getChildCount(); i++){
			View v = programListView.getChildAt(i);
			if(v != null){
				View details = v.findViewById(R.id.schedule_items);
				if(details != null){
					details.setVisibility(View.GONE);
					details.setTag("Invisible");
				}		
			}	
		}
	}
	

	
}
