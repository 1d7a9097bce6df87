/*
 * Shows one channel's day schedule in a list. onCreateView inflates the layout, wires the three
 * day buttons and the player button to onClick, and starts a ScheduleListSetAdapter task for the
 * day in the static showDay. Any click clears PlayersActivity.shouldScrollUptoCurrentItem and
 * then, for a day button, calls getDaySchedule. That method reads the day's slots from the shared
 * PlayersActivity.channelSchedule, sorts them in place and starts a new task on the same ListView,
 * which stops the older one.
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
 * Fragment that lists the schedule of channel index 2 for one day; the three buttons pick day
 * indexes 0 (Monday, standing for Mon-Fri), 5 and 6, Monday being 0.
 */
@SuppressLint("HandlerLeak")
public class ScheduleChannelThree extends Fragment implements View.OnClickListener{

	ListView programListView;
	ImageButton player;
	Button monfriButton, satButton, sunButton;
	/**
	 * Static, so one value is shared by every instance of this fragment; onCreateView reads it
	 * each time the view is built.
	 */
	public static int	showDay	= 1;
	protected GestureDetector	gestureScanner;
	
	NotificationData notificationManager;
	
	private final boolean programReady = false;
	private final String text_noNetwork = "\u5699\u8e1d\u856d\u5699\u8e1d\u856d\u5699\u7de8\u5699\u8e1d\u856d\u5699\u8e1d\u856d\u5699\u8e1d\u856d";

	public ListFiller programListFiller;

	public View thisActivity;

	public ScheduleChannelThree()
	{
		super();
	}

	/**
	 * The task gets this list and channel index 2; programs may be null, in which case the task
	 * installs no adapter. On API 11 and above, THREAD_POOL_EXECUTOR lets it run alongside other
	 * AsyncTasks rather than queue on the default serial executor.
	 */
	public void startScheduleListReferesher(ArrayList<TimeSlot> programs){		
		ScheduleListSetAdapter slr = new ScheduleListSetAdapter(getActivity(), programListView, programs, 2);
		if(Build.VERSION.SDK_INT >= 11){
			slr.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			slr.execute();
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = inflater.inflate(R.layout.schedule, container,false);
		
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
			// Any Throwable from the lookup is swallowed and leaves temp null, so a missing
			// schedule shows an empty list instead of failing view creation.
			temp = PlayersActivity.channelSchedule.get(2).weeklyProgrammes.get(showDay).daysProgrammes;
		}catch(Throwable t){
			
		}
		this.startScheduleListReferesher(temp);
	
		
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		int height = display.getHeight(); // deprecated
		
		LinearLayout.LayoutParams lp ;
		lp = (LinearLayout.LayoutParams) ((LinearLayout)thisActivity.findViewById(R.id.LinearLayout03)).getLayoutParams();
		// The button row is one twentieth of the display height, e.g. 1280 px gives 64 px.
		lp.height = height/20;
		((LinearLayout)thisActivity.findViewById(R.id.LinearLayout03)).setLayoutParams(lp);
		// Mon-Fri starts highlighted in orange and the weekend buttons in the darker shade;
		// onClick does not recolor them.
		monfriButton.setBackgroundColor(Color.rgb(251,165,26));
		satButton.setBackgroundColor(Color.rgb(138,50,55));
		sunButton.setBackgroundColor(Color.rgb(138,50,55));
		
		PlayersActivity.applyFontsToAll(thisActivity);
		return thisActivity;
	}
	
	@Override
	public void onClick(View v) {
		PlayersActivity.shouldScrollUptoCurrentItem = false;
		if(v == monfriButton){
			getDaySchedule(0);
		}
		else if(v == satButton){
			getDaySchedule(5);
		}
		else if(v == sunButton){
			getDaySchedule(6);
		}		
	}
	
	public void getDaySchedule(int day){
		ArrayList<TimeSlot> l = null;		
		try{
			l = PlayersActivity.channelSchedule.get(2).weeklyProgrammes.get(day).daysProgrammes;
		}catch(Throwable t){
			
		}
		// Skips everything when the fragment is detached, the lookup failed or the view has not
		// been built yet.
		if(getActivity() != null && l != null && programListView != null){
			// Sorting in place reorders the list held in channelSchedule, so every other reader
			// sees the sorted order too.
			Collections.sort(l, new CompareTimeSlotByIndex());
			this.startScheduleListReferesher(l);
			// Reached only when a caller other than onClick set the flag, since onClick clears it
			// first; a negative position such as -1 is clamped to 0.
			if(PlayersActivity.shouldScrollUptoCurrentItem){
				int position = PlayersActivity.getCurrentProgramPosition(2);
				position = position < 0 ? 0 : position;
				programListView.setSelection(position);
			}else{
				programListView.setSelectionAfterHeaderView();
			}
			
		}
	}
	
	/**
	 * Returns true at the first network whose state is CONNECTED; with no networks the loop never
	 * runs and the result is false. Needs the fragment attached, since it calls getActivity().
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

	
	public void hideAllDetails(){
		// getChildCount counts only the row views currently laid out, not every adapter item; each
		// row's schedule_items view is collapsed and tagged "Invisible" as its state marker.
		for(int i=0; i < programListView.getChildCount(); i++){
			View details = programListView.getChildAt(i).findViewById(R.id.schedule_items);
			if(details != null){
				details.setVisibility(View.GONE);
				details.setTag("Invisible");
			}
		}
	}
	

	
}
