package hk.d100;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Builds the list rows for one day off the main thread. Creating a new task cancels the previous
 * one, so at most one is live.
 */
public class ScheduleListSetAdapter extends AsyncTask<Void, Void, Void>{

	boolean doStopExecuting;
	ListView programListView;
	ArrayList<TimeSlot> timeSlots;

	ArrayList<TimeslotProgramDrawable> programsList;

	Context con;

	private static ScheduleListSetAdapter instance;
	
	ScheduleListSetAdapter(Context c, ListView pLF, ArrayList<TimeSlot> timeSlotsForTheDay){
		
		// Flag and cancel the previous task. A cancelled AsyncTask gets onCancelled instead of
		// onPostExecute, so its results are never shown.
		if(instance != null){
			instance.stopExecuting();
		}
		instance = this;
		programListView = pLF;
		timeSlots = timeSlotsForTheDay;
		doStopExecuting = false;
		con = c;
	}

	private void stopExecuting(){
		doStopExecuting = true;
		this.cancel(true);
	}
	
	private ScheduleListSetAdapter(){
		
	}

	@Override
	public void onPreExecute() {
		// Shows the plain time slots at once, before the background pass fetches program data and
		// images.
		if(programListView != null && timeSlots != null){
			programListView.setAdapter(null);
			ListFiller lf = new ListFiller(con, timeSlots, programListView);
			if(lf != null && programListView != null && timeSlots != null){
				programListView.setAdapter(lf);
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if(programListView != null){
			// The stop flag is checked on each slot, so a cancelled pass ends early and its
			// partial list is dropped.
			for(int i=0;timeSlots != null && i<timeSlots.size() && !doStopExecuting; i++){
				TimeSlot t = timeSlots.get(i);

				if(programsList == null){
					programsList = new ArrayList<TimeslotProgramDrawable>();
				}
				TimeslotProgramDrawable tpd = new TimeslotProgramDrawable();
				tpd.timeSlot = t;
				tpd.program = PlayersActivity.nameOfProgramWithId(t);
				if(tpd.program != null){				
					tpd.drawable = tpd.program.getImageDrawable();					
				}
				programsList.add(tpd);
				if(doStopExecuting){
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public void onPostExecute(Void result){

		instance = null;
		// After showing the full rows, the fields are cleared so the finished task holds no list
		// view. shouldScrollUptoCurrentItem is reset so the scroll to the current program happens
		// once.
		if(programListView != null && !doStopExecuting){
			programListView.setAdapter(null);

			ListFiller lf = new ListFiller(con, timeSlots, programsList, programListView);
			if(lf != null && programListView != null && timeSlots != null){
				programListView.setAdapter(lf);
			}
			
			if(PlayersActivity.shouldScrollUptoCurrentItem){
				int position = PlayersActivity.getCurrentProgramPosition();
				position = position < 0 ? 0 : position;
				programListView.setSelection(position);
			}else{
				programListView.setSelectionAfterHeaderView();
			}
			PlayersActivity.shouldScrollUptoCurrentItem = false;
			
			programsList = null;
			timeSlots = null;
			programListView = null;
			
		}

	}


}
