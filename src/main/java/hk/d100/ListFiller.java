/*
 * Binds a list of schedule time slots to expandable rows that show the time, program name, hosts,
 * description, logo, a favorite toggle and a share button. The adapter keeps obtainedImages
 * parallel to mContent, and getView reads both at the same position to get the slot and its
 * program and logo. At most one row's details are expanded at a time. That state is held in
 * descriptionShowingPosition and reapplied on every bind, because row views are recycled.
 * Favorites are stored in default shared preferences as a set of program id strings, read by
 * getFavPrograms and written by saveStringSet, while horizontal flings on a row step the selection
 * of PlayersActivity.instance.ampm.
 */
package hk.d100;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

class ListFiller extends ArrayAdapter<TimeSlot> implements ListFillerCallBack {
	                    
	/**
	 * Text shared by Sharer when a program has no non-empty facebookURL.
	 */
	public static final String D100Url = "http://www.radio-station.example/";
	Context context;
	LayoutInflater mInflate;
	ArrayList<TimeSlot> mContent;
	/**
	 * Position whose details panel is expanded, or -1 when none; getView compares each bound
	 * position against it and the row click listener sets or clears it.
	 */
	int descriptionShowingPosition;
    /**
     * Parallel to mContent: entry i holds the program and optional logo for time slot i, so it
     * must be at least as long as mContent.
     */
    ArrayList<TimeslotProgramDrawable> obtainedImages;
    public ArrayList<Program> imageRetrievalPrograms;
    ImageObtainerThread iob;
    private final ViewGroup programListView;
	
	public ListFiller(Context context, ArrayList<TimeSlot> objects, ViewGroup programListView) {
		super(context, 0, 0, objects);
		this.context = context;
		this.mInflate = LayoutInflater.from(context);
		this.mContent = objects;
        this.programListView = programListView;
		descriptionShowingPosition = -1;
		// The default logo is loaded once into the shared activity field; if loading throws it
		// stays null and the next adapter construction tries again.
		if( PlayersActivity.instance != null && PlayersActivity.instance.defaultIcon == null)
		{
			try  {
				   PlayersActivity.instance.defaultIcon = context.getResources().getDrawable(R.drawable.programme_icon);
 	     	}
			catch (Throwable t)
			{	
				
			}			
		}
        // Builds one entry per time slot with a null drawable, so rows show the default icon until
        // a logo is supplied; three slots give three entries in the same order.
        obtainedImages = new ArrayList<TimeslotProgramDrawable>();
        if(mContent != null)
        {
        	for(int i=0; i < mContent.size(); i++)
        	{
        		TimeSlot timeslot = mContent.get(i);
                Program p = PlayersActivity.nameOfProgramWithId(timeslot);
                TimeslotProgramDrawable pd = new TimeslotProgramDrawable(p, null);
                obtainedImages.add(pd);
        	}
        }

		
	}
	
	/**
	 * Reuses an already built program and logo list, which must line up index for index with
	 * objects.
	 */
	public ListFiller(Context context, ArrayList<TimeSlot> objects, ArrayList<TimeslotProgramDrawable> oIs, ViewGroup programListView) {
		super(context, 0, 0, objects);
		this.context = context;
		this.mInflate = LayoutInflater.from(context);
		this.mContent = objects;
        this.programListView = programListView;
		descriptionShowingPosition = -1;
		if( PlayersActivity.instance != null && PlayersActivity.instance.defaultIcon == null)
		{
			try  {
				   PlayersActivity.instance.defaultIcon = context.getResources().getDrawable(R.drawable.programme_icon);
 	     	}
			catch (Throwable t)
			{			
				
			}			
		}
        obtainedImages = oIs;

	}

	@Override
	public View getView(int position, View convertViewOne, ViewGroup parent) {
		View convertView;
		Log.e("ListFiller", "In am in getView for position "+position);
		// The whole bind is wrapped so that any failure returns the recycled view, or an empty
		// View when there is none, instead of propagating out of getView.
		try {
		Log.e("In getview ", " convertViewOne is "+convertViewOne+" mContent.size is"+(mContent == null? "null": mContent.size()));
		if (convertViewOne == null) {
			convertView = mInflate.inflate(
					R.layout.program_list_item, null);
		}
		else convertView = convertViewOne; 
	
		TextView t = (TextView) convertView.findViewById(R.id.time);
		TextView n = (TextView) convertView.findViewById(R.id.name);
		final View des = convertView.findViewById(R.id.schedule_items);		
		final TimeSlot timeslot = mContent.get(position);
		final String time = timeslot.startTime +"-"+timeslot.endTime;
		t.setText(time);
	
        // Reading by position relies on obtainedImages matching mContent; an index past its end
        // throws and falls into the catch below.
        final TimeslotProgramDrawable tpd = obtainedImages.get(position);
		final Program p = tpd == null ? null : tpd.program;
	     
		
        // With no program for this slot only the time is set, and unless a schedule load is
        // already running a fresh schedule for the displayed channel is requested.
        if(p== null) {
		 Log.e("PlayersActivitySchedListFiller", "no program found with id "+timeslot.pid+"  PlayersActivity.scheduleOrganiserIsRunning is  "+PlayersActivity.scheduleOrganiserIsRunning);
		 if(!PlayersActivity.scheduleOrganiserIsRunning)
			 if(PlayersActivity.instance != null) PlayersActivity.instance.getTheSchedule(PlayersActivity.currentChannelBeingDisplayed, true);
			
		}
		else {
	
		final String name = p.name + " ";
		n.setText(name);
		Log.e("set name to", " "+name);
		TextView h = ((TextView) convertView.findViewById(R.id.host));
		final TextView d = ((TextView) convertView.findViewById(R.id.description));
		if(p.host != null)
    	{
			if(p.host.size() > 0) {
      			String hostText = "";
			      // Hosts are joined with single spaces and a trailing space is added, so ["A",
			      // "B"] becomes "A B ".
			      for(int i=0; i < p.host.size(); i++)
			      {
					hostText += p.host.get(i) + (i < p.host.size() -1? " " : "");
				}
			      String finalHostText = hostText+" ";
				     h.setText(finalHostText);
				     h.setSingleLine(false);
				     // a recycled row may have hidden the host field
				     h.setVisibility(View.VISIBLE);
						
			}
			else 
				h.setVisibility(View.GONE);
	}
		else
			h.setVisibility(View.GONE);	
		// A null, empty or whitespace-only description shows the no_description string instead.
		if (p.description != null && p.description.trim().length()>0)
			d.setText(p.description);
		else
			d.setText(context.getString(R.string.no_description));
		ImageView image = (ImageView) convertView.findViewById(R.id.programLogo);
		
		
		if(tpd.drawable == null)
		{
			image.setImageDrawable(PlayersActivity.instance.defaultIcon);
		}
		else
		{
				image.setImageDrawable(tpd.drawable);
		}
        image.setTag(p);
		// Visibility and tag are reset on every bind because the view may be recycled from an
		// expanded row; the tag is what the click listener reads back.
		if(position != descriptionShowingPosition)
    	{
			des.setVisibility(View.GONE);
			des.setTag("Invisible");
    	}
		else
    	{
    		des.setVisibility(View.VISIBLE);
    		des.setTag("Visible");
		}
					
		convertView.setOnClickListener(new View.OnClickListener() {
		    @Override
                    		
		    public void onClick(View v) {
     
		    	Log.e("des.getVisibility() is "+des.getVisibility(), "and tag is "+des.getTag());
		    	// Any tag other than Invisible means expanded, so the click collapses the panel
		    	// and clears the remembered position.
		    	if(des.getTag() != null && !((String)des.getTag()).equalsIgnoreCase("Invisible"))
		    	{
		    		
					
		    		descriptionShowingPosition = -1;
					des.setVisibility(View.GONE);
		    		des.setTag("Invisible");
		    	}
		    	else {
		    		
		    		if(PlayersActivity.instance != null)
		    		{
		    			// Only the fragment whose programListView is this adapter's list, compared
		    			// by identity, is asked to collapse its rows, so other channels' lists
		    			// keep their state.
		    			if(PlayersActivity.instance.scheduleChannelOneFragment != null && programListView == PlayersActivity.instance.scheduleChannelOneFragment.programListView) PlayersActivity.instance.scheduleChannelOneFragment.hideAllDetails();
		    			if(PlayersActivity.instance.scheduleChannelTwoFragment != null && programListView == PlayersActivity.instance.scheduleChannelTwoFragment.programListView) PlayersActivity.instance.scheduleChannelTwoFragment.hideAllDetails();
		    			if(PlayersActivity.instance.scheduleChannelThreeFragment != null && programListView == PlayersActivity.instance.scheduleChannelThreeFragment.programListView) PlayersActivity.instance.scheduleChannelThreeFragment.hideAllDetails();
		    			if(PlayersActivity.instance.scheduleChannelFourFragment != null && programListView == PlayersActivity.instance.scheduleChannelFourFragment.programListView) PlayersActivity.instance.scheduleChannelFourFragment.hideAllDetails();
		    		}
		    		descriptionShowingPosition = position;
					des.setVisibility(View.VISIBLE);			    		
					d.setVisibility(View.VISIBLE);			    		
		    		// Visibility and scrolling are repeated in a posted runnable so they run again
		    		// after the UI thread has processed the work queued by the hide calls above.
		    		des.post(new Runnable() {
		    			
						@Override
						public void run() {
							des.setVisibility(View.VISIBLE);			    		
							d.setVisibility(View.VISIBLE);			    		
		    				 ((ListView)programListView).smoothScrollToPosition(position);
							
						}
					});
		    		((ListView)programListView).smoothScrollToPosition(position);
					des.setTag("Visible");
				}
							
		    } 
		});
		
		final ImageView favorite = (ImageView)convertView.findViewById(R.id.favorite);
		PreferenceManager.getDefaultSharedPreferences(context);
	    	// Favorite state is read from preferences on every bind and matched against the
	    	// program id as a string.
	    	Set<String> favPrograms = getFavPrograms();
	   		Log.e("favPrograms is "+favPrograms, "p.pid is"+p.pid+"favPrograms.contains(p.pid) is "+(favPrograms == null? "null" : favPrograms.contains(""+p.pid)));
	   		if (favPrograms != null && favPrograms.contains(""+p.pid))
	   			favorite.setSelected(true);
	   		else
	   			favorite.setSelected(false);
    	
    	//Anything used from within the listener must be final
			 final Program favProgram = p;
	    	 favorite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
			    		Set<String> favPrograms = getFavPrograms();
			    		// The first-time flag defaults to true and is cleared and committed before
			    		// the dialog appears, so the explanation is shown only once.
			    		boolean isFirstTimeAddingFavorite = mPref.getBoolean(context.getString(R.string.pref_first_time_adding_favorite), true);
						if(isFirstTimeAddingFavorite)
						{
							SharedPreferences.Editor e = mPref.edit();
							e.putBoolean(context.getString(R.string.pref_first_time_adding_favorite),false);
							e.commit();
							showInfoAboutFavorites();
						}
			    		// Toggles membership by copying every stored id except this program's into
			    		// result: with {"3","7"} stored, pid 7 gives {"3"} and pid 5 gives
			    		// {"3","7","5"}, and the result is then saved.
			    		if(favPrograms != null)
			    		{
			    			Iterator<String> i = favPrograms.iterator();
			    			boolean contains = false;
			    			Set<String> result = new HashSet<String>();
			    			while(i.hasNext())
			    			{
			    				String s = i.next();
			    				if(s.equals(favProgram.pid+""))
			    				{
			    					contains = true;
			    					((ImageView) favorite).setSelected(false);
			    				}
			    				else result.add(s);
			    			}
			    			
			    			if(!contains)
			    			{
			    				Log.e("I'm in not contains block","ok");
			    				  
			    				result.add(""+favProgram.pid);
			    				((ImageView) v).setSelected(true);
			    				favorite.setSelected(true);

			    			}
			    				saveStringSet(result);
			    		}
			    		else
			    		{
			    			 // With nothing stored yet, the favorites become just this program's
			    			 // id.
			    			 favPrograms = new TreeSet<String>();
			    			favPrograms.add(""+favProgram.pid);
			    		    mPref.edit();
			    			saveStringSet(favPrograms);
			    			((ImageView) favorite).setSelected(true);
			    			
			    		}			 
					// When the favorites view is currently visible it is rebuilt, so the toggle
					// shows there at once.
					if(PlayersActivity.instance != null && PlayersActivity.instance.favoritesFragment != null && 
							PlayersActivity.instance.otherViews.getVisibility() == View.VISIBLE)
						PlayersActivity.instance.showFavorites();
				}
			});
	    	
	    	//Add a facebook sharing option
	    	View v = convertView.findViewById(R.id.facebook);
	    	// Each bind creates a new Sharer for this row's program, replacing any listener left
	    	// over from the row's earlier use.
	    	Sharer s = new Sharer(p);
	    	v.setOnClickListener(s);
	    	
	    	//apply proper fonts to the item
	    	PlayersActivity.applyFontsToAll(convertView);
	    	
			convertView.setTag(p);
			convertView.setOnTouchListener(new SwipeListener());
			
		}						
		}
		catch(Throwable t)
		{
			if(convertViewOne == null)
			{
				convertViewOne = new View(context);
			}
			convertView = convertViewOne;
		}	
		return convertView;
	}
	
	

	/**
	 * Shows a non-cancelable information dialog about favorites whose single button only dismisses
	 * it.
	 */
	protected void showInfoAboutFavorites() {
		AlertDialog ad = new AlertDialog.Builder(context).create();  
		ad.setCancelable(false); // This blocks the 'BACK' button  
		ad.setMessage(context.getString(R.string.info_about_favorites));  
		ad.setButton(context.getString(R.string.confirm_ok), new DialogInterface.OnClickListener() {  
		    @Override  
		    public void onClick(DialogInterface dialog, int which) {  
		        dialog.dismiss();                      
		    }  
		});  

		ad.show(); 
		
	}

	/**
	 * Returns the stored favorite ids, or null when none are stored. If reading a string set
	 * throws, for example because the value was saved as a plain string, the value is split on
	 * commas instead, so "12,34" gives {"12", "34"}.
	 */
	public Set<String> getFavPrograms()
	{
		Set<String> favPrograms;
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
		try {
    	 favPrograms = mPref.getStringSet(context.getString(R.string.pref_favorite_programs), null);
		}
    	catch(Throwable e)
    	{
    		  	String commaSeparated = mPref.getString(context.getString(R.string.pref_favorite_programs), null);
    		  	if(commaSeparated != null)
    		  	{
    		      	String[] pids = (commaSeparated).split(",");
    		      	favPrograms = new HashSet<String>();
    		      	for(String s : pids)
    		      	{
    		      		favPrograms.add(s);
    		      	}
    		  	}
    		  	else
    		  		favPrograms = null;
    	}
		return favPrograms;
	}

	/**
	 * Writes under the same key that getFavPrograms reads and commits synchronously. If
	 * putStringSet throws, the ids are joined with commas in iteration order, so {"12", "34"} may
	 * be stored as "12,34", the form that getFavPrograms splits.
	 */
	public void saveStringSet(Set<String> favPrograms)
	{
		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = mPref.edit();
    		try {
				e.putStringSet(context.getString(R.string.pref_favorite_programs), favPrograms);
			} catch (Throwable ex) {
				Iterator<String> i = favPrograms.iterator();
				String stringToPut = "";
				int count = 0;
				while(i.hasNext())
				{
					stringToPut += (count == 0 ? "" : ",") + i.next();
					count ++;
				}
				e.putString(context.getString(R.string.pref_favorite_programs), stringToPut );					
			}
		e.commit();
	}
	
	/**
	 * Shares the program's facebookURL as plain text through a chooser, or the D100Url constant
	 * when that URL is null or empty; a null program does nothing.
	 */
	class Sharer implements View.OnClickListener
	{
		Program p;
		Sharer(Program p)
		{
			this.p = p;
		}
		
		public void onClick(View v)
		{
			Program currentlyViewing = p;
			if(currentlyViewing != null)
			{
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");	
				sendIntent.putExtra(Intent.EXTRA_TEXT, currentlyViewing.facebookURL != null && currentlyViewing.facebookURL.length() >= 1 ? currentlyViewing.facebookURL : D100Url);
				context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share)));
			}
		}
	}
	
	
	class SwipeListener implements View.OnTouchListener {

	    /**
	     * Touches feed the swipe detector, then go to the row, and are forwarded to ampm only if
	     * the row did not consume them.
	     */
	    GestureDetector gestureDetector = new GestureDetector(new MyGestureDetector());  
	  
	    @Override  
	    public boolean onTouch(View view, MotionEvent motionEvent) {  
	        boolean result = false;
	        gestureDetector.onTouchEvent(motionEvent);
	       result = view.onTouchEvent(motionEvent);  
	       if(!result) 
	       {
	    	   if (PlayersActivity.instance != null && PlayersActivity.instance.ampm != null) PlayersActivity.instance.ampm.onTouchEvent(motionEvent);
	       }
	        return result;  
	    }  
	    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {  
	    	
	    	/**
	    	 * A fling counts only when horizontal travel exceeds 60 pixels, horizontal speed
	    	 * exceeds 200 pixels per second and vertical drift is at most 250 pixels.
	    	 */
	    	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
			private static final int SWIPE_MIN_DISTANCE = 60; 
			private static final int SWIPE_MAX_OFF_PATH = 250;
	         
	         
	        @Override  
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  
	                float velocityY) {

	        	Log.e("I'm in fling event of convertview ontouch", "ok");
	                // -2 remains when ampm is unavailable, so any step lands between -3 and -1 and
	                // fails the 0 to 6 range check below.
	                int i = -2;
		        	try {
			        	if(PlayersActivity.instance != null && PlayersActivity.instance.ampm != null)
			        	i = PlayersActivity.instance.ampm.getSelectedItemPosition();
			        if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
	                int newPos = i;
			        // A leftward swipe lowers the selection and a rightward one raises it: with
			        // item 3 selected, a left fling selects 2 and a right fling selects 4.
			        if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE  && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
		        		    newPos = i-1;
		        		}
			        	else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE  && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
			        			newPos = i+1;
			        		} 
			        	
	                Log.e("newPos is", " "+newPos);
			        	// Only positions 0 through 6 are applied, and shouldScrollUptoCurrentItem
			        	// is cleared before the selection changes.
			        	if(newPos <= 6 && newPos >= 0)
			        	{
			        		if(PlayersActivity.instance != null && PlayersActivity.instance.ampm != null)
			        		{
			        			Log.e("setting new positon", " to "+newPos);
			        			PlayersActivity.shouldScrollUptoCurrentItem = false;
			        			PlayersActivity.instance.ampm.setSelection( newPos, true);
			        		}
			        	}
		        	}
		        	catch (Exception t)
		        	{
		        		
		        	}
	             // Returns false in every case, so the detector never reports the fling as
	             // consumed.
	             return false;
	        }  
	   
		
	    }  
	}

	@Override
	public void setter(ArrayList<TimeslotProgramDrawable> ivpds) {
		Log.e("ListFiller", "In am in setter");
		
	}
	
	/**
	 * Fetches a program's logo on its own thread and posts it to the given ImageView; a drawable
	 * already cached on the program is used without fetching.
	 */
	class ImagesRetriever extends Thread{
		ImageView iv;

		 Program p;
		/**
		 * Requested logo size is 250 on tablets, 100 on small screens and 175 otherwise.
		 */
		int reqDim = PlayersActivity.isTablet() ? 250 : (PlayersActivity.isSmall() ? 100 : 175);
		ImagesRetriever(Program p, ImageView iv)
		{
			this.p = p;
			this.iv= iv;
		}
		boolean didObtainAnImage;
		 /**
		  * Returns the decoded drawable, or null if anything throws; the stream and connection are
		  * closed in every case and didObtainAnImage is set only on success. The size is appended
		  * with an ampersand, so the address is expected to already carry a query string.
		  */
		 public Drawable drawableOtainer(String webUri){
			 BitmapDrawable d = null;
			 Bitmap bitmap = null;
			 HttpURLConnection urlConnection = null;
			 InputStream in = null;
		        try {
		        	URL url = new URL(webUri+"&size="+reqDim);
		        	urlConnection = (HttpURLConnection) url.openConnection();
		        	urlConnection.setRequestProperty("User-agent","Mozilla/4.0");
		        	
		        	urlConnection.connect();
		        	in = urlConnection.getInputStream();
		        	
		            BitmapFactory.Options options = new BitmapFactory.Options();
		            bitmap = BitmapFactory.decodeStream(in);
		        	
		        	d = new BitmapDrawable(PlayersActivity.instance.getResources(), bitmap);
		            didObtainAnImage = true;

		        }catch (Throwable t) {
		        	Log.e("Caught throwable durin image retrival", "type is"+t.getClass().toString());
		        } finally {
		        	try {
		        		if(in != null) in.close();
		        	} catch (Throwable t) {
		        	}
		        	if(urlConnection != null) urlConnection.disconnect();
		        }
		        return d;
		        
		    }
		public void run()
		{
			final Drawable d = p == null ? null : p.getImageDrawable();
			// Stops without fetching when the activity is gone or finishing.
			if(PlayersActivity.instance == null || PlayersActivity.instance.isFinishing()) return;
			Drawable fetched = null;
			if(d == null) {
				didObtainAnImage = false;
				if(p.image != null && p.image.length() > 0 && d==null)
				{
					fetched = drawableOtainer(p.image);
					// The fetch result is stored on the program even when it is null, and in that
					// case nothing is posted.
					p.setImageDrawable(fetched, context);
							
					if(fetched == null)
					{
						return;
					}
					Log.e("ListFiller Images Obtainer", "obtained an image for p "+p.pid);
				}
			}
			final Drawable dFetched = fetched;
			// Views must be changed on the UI thread, so the drawable is posted through the
			// ImageView; a cached drawable takes priority over a fetched one.
			if(d != null && iv != null)
			iv.post(new Runnable() {
				
				@Override
				public void run() {
					iv.setImageDrawable(d);
					
				}
			});
			else
			if(dFetched != null && iv != null)
				iv.post(new Runnable() {
					
					@Override
					public void run() {
						iv.setImageDrawable(dFetched);
						
					}
				});
		
		}
	}

}
