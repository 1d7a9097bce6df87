package hk.d100;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.Toast;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlayersActivity extends FragmentActivity implements Callback{
	
	/**
	 * These lists are static, so they outlive the activity instance and are shared with the
	 * background save thread.
	 */
	public static ArrayList<ChannelSchedule> channelSchedule;
	public static PlayersActivity instance;
	public static ArrayList<Program> programsList;
	public ChannelFour channelFourFragment;
	public ChannelOne channelOneFragment;
	public ChannelThree channelThreeFragment;
	public ChannelTwo channelTwoFragment;
	Fragment f;
	public WebViewsPage fragment13;
	ArrayList<Program> imageRetrievalPrograms;
	boolean isFreshSchedule;
	public SharedPreferences mPref;
	String name;
	ArrayList<Toast> retrievingToast;
	public boolean forceGetSchedule = false;
	
	public void processMessageNew(String messageType) {
		// Clearing the queue stops images from an earlier run from being fetched again.
		if(imageRetrievalPrograms!=null) imageRetrievalPrograms.clear();
		Log.e("PlayersActivitySchedProcessMessageNew"," getting schedule from database ");
		// Loading the stored schedule first gives the hash comparison below something to compare
		// against, and leaves a usable schedule in place if no JSON is fetched or parsing fails.
		scheduleFromDataBase();
		Log.e("PlayersActivitySchedProcessMessageNew"," got schedule from database ");
		
		JSONObject jsonObj = null;
		
		Log.e("PlayersActivitySchedProcessMessageNew","It is a freshSchedule "+isFreshSchedule);
		// forceGetSchedule is reset whenever a fetch is attempted.
		if(isFreshSchedule || contentInvalid()){
			forceGetSchedule = false;
			jsonObj = JSONParser.getJSONFromUrl(messageType);
			Log.e("PlayersActivitySchedProcessMessageNew","Obtaining JSON complete ");
		}
		
		getFavPrograms();
		
		// When no JSON was fetched or an error was flagged, the schedule loaded from the database
		// stays in effect.
		if(!JSONParser.errorOccured && jsonObj != null){

			// Posting to the content view runs the toast on the UI thread. Each toast is kept in
			// retrievingToast.
			if(instance!=null) instance.findViewById(android.R.id.content).post(new Runnable() {
				@Override
				public void run() {
					if(retrievingToast == null) retrievingToast = new ArrayList<Toast>();
					Toast t = Toast.makeText(instance, getString(R.string.fetching_schedule), Toast.LENGTH_LONG);
					t.show();
					retrievingToast.add(t);
				}
			});
			
			
			boolean scheduleObtainedCorrect = true;
			boolean scheduleProgramsCorrect = true;
			boolean isFromDatabase = false;
			
			ArrayList<ChannelSchedule> tempChannelSchedule = new ArrayList<ChannelSchedule>();
			ArrayList<Program> tempProgramsList = new ArrayList<Program>();
				try{
		        	JSONObject schedule = jsonObj.getJSONObject("schedule");

					
					JSONArray programme = schedule.getJSONArray("programme");
					
					for (int i = 0; i < programme.length(); i++) {
						try{
							Program p = new Program();
							JSONObject pj = programme.getJSONObject(i);
			
							// The long is narrowed to int, so an id outside the int range wraps.
							p.pid = (int)pj.getLong("pid");
							p.cid = (int)pj.getLong("cid");
							
							p.coverHash = pj.getString("coverhash");
							p.imageHash = pj.getString("iconhash");
							
							// Markup and entities are reduced to plain text.
							p.name = Html.fromHtml(pj.getString("name")).toString();
							p.description = Html.fromHtml(pj.getString("info")).toString();
							Log.e("PlayersActivitySchedProcessMessageNew","Looping through JSON");
							

							JSONArray hj = pj.getJSONArray("host");
							p.host = new ArrayList<String>();
							for(int j=0;j<hj.length();j++){
								p.host.add(Html.fromHtml(hj.getString(j)).toString());
							}
							
							p.image = pj.getString("icon");
							if(p.image!=null && p.image.length() > 0) p.doObtainImage = true;
							p.cover = pj.getString("cover");
							if(p.cover!=null && p.cover.length() > 0) p.doObtainCover = true;
							p.facebookURL = pj.getString("facebook");
							Log.e("The facebook URL is"," "+p.facebookURL);
							
							// This lookup runs before the new program list is installed, so it
							// finds the previously held program and lets unchanged icons and
							// covers be reused by hash.
							Program pTemp = nameOfProgramWithId(p.pid);
							
							// The icon is queued for download when there is an icon URL and there
							// is no previous program, the previous hash is missing, or the hash
							// has changed.
							if(p.image!=null && p.image.length() > 0 && (pTemp==null || pTemp.imageHash==null || pTemp.imageHash.length() < 1 || !pTemp.imageHash.equals(p.imageHash))){
								Log.e("AlarmReceiverProcessMessageNew","Found a program item with links, and new hash "+" icon: "+p.image+" \n cover "+p.cover);
								
								if(imageRetrievalPrograms==null) imageRetrievalPrograms = new ArrayList<Program>();
								imageRetrievalPrograms.add(p);
							}else if(pTemp!=null && pTemp.imageHash!=null && pTemp.imageHash.length() > 0 && pTemp.imageHash.equals(p.imageHash)){
								Drawable dTemp = pTemp.getImageDrawable();
								if(dTemp!=null) {
									p.setImageDrawable(dTemp, this);
									Log.e("AlarmReceiverProcessMessageNew","Found a program with matching hash of icon, using existing image in memory: "+p.image+" \n cover "+p.cover);
								}else if(pTemp.image!=null && pTemp.image.length() > 0){
									if(imageRetrievalPrograms==null) imageRetrievalPrograms = new ArrayList<Program>();
									imageRetrievalPrograms.add(p);
									Log.e("AlarmReceiverProcessMessageNew","Found a program with matching hash of icon, but no existing image in memory, will have to retrieve: "+p.image+" \n cover "+p.cover);
								}
							}
							
							// A cover is reused only when its hash matches and a drawable is
							// already loaded. No cover download is queued here.
							if(pTemp!=null && pTemp.coverHash!=null && pTemp.coverHash.length() > 0 && pTemp.coverHash.equals(p.coverHash) ){
								Drawable dTemp = pTemp.getCoverDrawable();
								if(dTemp!=null) {
									p.setCoverDrawable(dTemp, this);
								}
							}
							
							tempProgramsList.add(p);
						}catch(Throwable t){
							// a malformed program entry is skipped
						}	
					}
					// An empty parse keeps the previous program list and marks the result as not
					// fresh, so the database is not overwritten with it.
					if(tempProgramsList!=null && tempProgramsList.size() > 0){
						Log.e("PlayersActivitySchedProcessMessageNew","equating programsList to tempProgramsList");
						programsList = tempProgramsList;
					}else{
						isFromDatabase = true;
						Log.e("PlayersActivitySchedProcessMessageNew","problem occured in program list obtained from json or database");
					}
					
					// This is false only when neither the JSON nor the database supplied any
					// programs.
					if(programsList == null || programsList.size() <  1) scheduleProgramsCorrect = false; 
					
					JSONArray ch = schedule.getJSONArray("channel");
					for (int i = 0; i < ch.length(); i++) {
						try{
							ChannelSchedule cs = new ChannelSchedule();
							JSONObject cj = ch.getJSONObject(i);
			
							cs.cid = (int)cj.getLong("cid");
														
							cs.weeklyProgrammes = new ArrayList<DaySchedule>();
							
							JSONArray dj = cj.getJSONArray("day");
							for (int j = 0; j < dj.length(); j++) {
								DaySchedule ds = new DaySchedule();
								JSONObject djo = dj.getJSONObject(j);
								
								ds.dayOfWeek = (int)djo.getLong("dayofweek");
								
								ds.daysProgrammes = new ArrayList<TimeSlot>();
								
								JSONArray tj = djo.getJSONArray("slot");
								
								for (int k = 0; k < tj.length(); k++) {
									
									JSONObject tjo = tj.getJSONObject(k);
									TimeSlot t = new TimeSlot();
									
									
									t.pid = (int)tjo.getLong("pid");
									t.startTime = tjo.getString("start");
									t.endTime = tjo.getString("end");
									
									// The position within the day is 1-based.
									t.orderInDay = k+1;
									{
										DayAndTime dt = new DayAndTime();
										dt.day = ds.dayOfWeek;
										dt.startTime = t.startTime;
										dt.endTime = t.endTime;
										
										// This lookup runs after the new program list has been
										// installed, so air times are attached to the freshly
										// parsed programs, which start with no air times.
										Program p = nameOfProgramWithId(t.pid);
										
										if(p!=null){
											if(p.airTimes == null){ 
												p.airTimes = new ArrayList<DayAndTime>();
											}

											if(p.airTimes!=null){
												p.airTimes.add(dt);
											}
										}
										
									}
									
									ds.daysProgrammes.add(t);
								}
								
								
								cs.weeklyProgrammes.add(ds);
							}
							
							// If any day or slot fails to parse, the whole channel is dropped by
							// the catch below.
							tempChannelSchedule.add(cs);
		
						}catch(Throwable t){
							Log.e("PlayersActivitySchedProcessMessageNew","error parsing schedule part of json",t);
						}
					}
					
					if(tempChannelSchedule!=null && tempChannelSchedule.size() > 0){
						Log.e("PlayersActivitySchedProcessMessageNew","equating channelSchedule to tempChannelSchedule");
						channelSchedule = tempChannelSchedule;
					}else{
						isFromDatabase = true;
						Log.e("PlayersActivitySchedProcessMessageNew","problem occured in channel list obtained from json or database");
					}
					
					if(channelSchedule == null || channelSchedule.size() <  1) scheduleObtainedCorrect = false;
					SharedPreferences.Editor e = mPref.edit();
					
					String s = "";
					// The schedule id is stored only when both lists are non-empty. Otherwise an
					// empty id is stored, so the schedule is not treated as current.
					if(scheduleObtainedCorrect && scheduleProgramsCorrect) s = 	(schedule.getLong("sid"))+"";
					Log.e("PlayersActivitySchedProcessMessageNew","putting pref_last_schedule_id as "+s);
					
					e.putString(getString(R.string.pref_last_schedule_id), s);
					e.commit();
					
					
					
					Log.e("PlayersActivitySchedProcessMessageNew","isFromDatabase ? - "+isFromDatabase);
					
					// The database is rewritten only when both programs and channels came from the
					// JSON. The save runs on its own thread and reads the static lists when it
					// runs.
					if(!isFromDatabase){
						Log.e("PlayersActivitySchedProcessMessageNew","not from db, starting storage to dB.. isFromDatabase ? - "+isFromDatabase);

						Thread sthread =  new Thread(){
							@Override
							public void run() {
								saveScheduleToDataBase();
							}
						};
						sthread.start();
					}
					
					
				}catch(Throwable t){
					// fall back to the stored schedule and clear the last schedule id
					scheduleFromDataBase();
					String stacktrace = " ";

					StackTraceElement[] f = t.getStackTrace();
					for (int i = 0; i < f.length; i++) {
						stacktrace += f[i]+"\n";
					}
					
					SharedPreferences.Editor e = mPref.edit();
					e.putString(getString(R.string.pref_last_schedule_id), "");
					e.commit();

					Log.e("The trace is", " "+stacktrace);
				}
	        
		}
	}
	
	public void releaseAllGraphics() {
		
		contentValid();
		
	}
	
	/**
	 * Reloads the corner views and the web view, hides the previews and refreshes the current program and schedule
	 */
	public void reloadAllViews(boolean dontResyncChannelView,
			int currentChannel) {
		if (channelOneFragment!=null && channelOneFragment.broadcorner!=null){
			channelOneFragment.broadcorner.reload();
		}
		if (channelTwoFragment!=null && channelTwoFragment.broadcorner!=null){
			channelTwoFragment.broadcorner.reload();
		}
		if (channelThreeFragment!=null && channelThreeFragment.previewSpace!=null){
			channelThreeFragment.previewSpace.setVisibility(View.GONE);
		}
		if (channelFourFragment!=null && channelFourFragment.previewSpace!=null){
			channelFourFragment.previewSpace.setVisibility(View.GONE);
		}
		{
			TimeSlot t = getCurrentProgram(currentChannel);
			Program p = null;
			if(t!=null) p = nameOfProgramWithId(t.pid);
			if(p!=null) setCurrentProgram(p, currentChannel);
		}
		if (fragment13!=null){
			fragment13.wv.reload();
		}
		ScheduleOrganiser so = new ScheduleOrganiser(currentChannel);
		// With both lists populated, the organiser's result step is called directly on this
		// thread. Otherwise it is started with execute().
		if(channelSchedule != null 
				&& programsList != null 
				&& channelSchedule.size() >= 1 
				&& programsList.size() >= 1){
			so.onPostExecute(null);
		}else{
			so.execute();
		}

	}
	
	void restartActivity(){
        Intent intent = getIntent();
        finish();
        startActivity(intent);
	}
	@Override
	public void returnServiceResponse() {
		
	}
	
	/**
	 * Everything stored is deleted before the current lists are written. A null program list
	 * stores no programs.
	 */
	public void saveScheduleToDataBase(){
		DatabaseHandler dh = new DatabaseHandler(this);
		dh.deleteAll();
		for(int i = 0;programsList!=null&&i<programsList.size();++i) dh.addContact(programsList.get(i));
		dh.addChannelSchedule(channelSchedule);
	}
	
	/**
	 * A null or empty result from the database leaves the current lists untouched, so an empty
	 * database never clears a schedule held in memory.
	 */
	public void scheduleFromDataBase(){
		Log.e("In schedule from database","ok");
		
		DatabaseHandler dh = new DatabaseHandler(this);
		ArrayList<Program> tempProgramsList = (ArrayList<Program>)dh.getAllPrograms();
		if(tempProgramsList!=null && tempProgramsList.size() > 0) programsList = tempProgramsList;
		Log.e("PlayersActivitySched","programsList is null?"+(programsList == null));
		ArrayList<ChannelSchedule> tempChannelSchedule = (ArrayList<ChannelSchedule>)dh.getChannelSchedule();
		if(tempChannelSchedule!=null && tempChannelSchedule.size() > 0) channelSchedule = tempChannelSchedule;
		Log.e("PlayersActivitySched","channelSchedule is null?"+(channelSchedule == null));
	}
	public void scrollMenuToTop(){
		// This depends on instance being set. The scroll is posted so it runs on the list's UI
		// thread after pending work, and failures are only logged.
		final RibbonMenuView rmv = (RibbonMenuView)instance.leftMenu.findViewById(R.id.ribbonRootLayout);
		rmv.rbmListView.post(new Runnable() {

            @Override
            public void run() {
            	try {
            		Log.e("Trying to scroll to top","ok");
            		rmv.rbmListView.setSelectionAfterHeaderView();
            	} catch (Exception e) {
            		Log.e("Exception occured trying to scroll"," "+e.getMessage()+" "+e.getClass().toString());
            	}
                
            }
        });
	}

}
