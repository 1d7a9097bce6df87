package hk.d100;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Builds the list rows for one day off the main thread. Creating a new task cancels the previous
 * one of the same list, so at most one per list is live.
 */
public class ScheduleListSetAdapter extends AsyncTask<Void, Void, Void>{

	boolean doStopExecuting;
	ListView programListView;
	ArrayList<TimeSlot> timeSlots;

	ArrayList<TimeslotProgramDrawable> programsList;

	Context con;

	int cid;
	boolean doScroll = PlayersActivity.shouldScrollUptoCurrentItem;
	
	ScheduleListSetAdapter(Context c, ListView pLF, ArrayList<TimeSlot> timeSlotsForTheDay, int channelIndex){
		
		// Flag and cancel the previous task. A cancelled AsyncTask gets onCancelled instead of
		// onPostExecute, so its results are never shown.
		Object instance = pLF == null ? null : pLF.getTag(R.id.programs);
		if(instance != null){
			((ScheduleListSetAdapter) instance).stopExecuting();
		}
		if(pLF != null) pLF.setTag(R.id.programs, this);
		cid = channelIndex;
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

		// After showing the full rows, the fields are cleared so the finished task holds no list
		// view. The scroll follows shouldScrollUptoCurrentItem as it was when the task was made;
		// the flag stays set for the other lists, and picking a day resets it.
		if(programListView != null && !doStopExecuting){
			programListView.setAdapter(null);

			ListFiller lf = new ListFiller(con, timeSlots, programsList, programListView);
			if(lf != null && programListView != null && timeSlots != null){
				programListView.setAdapter(lf);
			}
			
			if(doScroll){
				int position = PlayersActivity.getCurrentProgramPosition(cid);
				position = position < 0 ? 0 : position;
				programListView.setSelection(position);
			}else{
				programListView.setSelectionAfterHeaderView();
			}
			
			programsList = null;
			timeSlots = null;
			programListView = null;
			
		}

	}


}
