/*
 * Background task that fills in missing drawables of timeslot programmes from
 * Program.getImageDrawable, then passes the list to a ListFillerCallBack. startIt runs it only
 * while still pending. stopObtainer cancels it and nulls instance, which doInBackground checks
 * before each missing image. resetEverthing clears the list after every run, including the list
 * just passed to the callback.
 */
package hk.d100;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;

/**
 * Background image obtainer thread.
 * 
 */
public class ImageObtainerThread extends  AsyncTask<Void,Void,Void>{

	/**
	 * Starts as this; null signals the loop to stop.
	 */
	private volatile ImageObtainerThread instance=this;

	private boolean isRunning;
	ArrayList<TimeslotProgramDrawable> programsAndImages;
	ListFillerCallBack mListFillerCallBack;
	Context context;

	ImageObtainerThread (ArrayList<TimeslotProgramDrawable> prAndIms,Context con,ListFillerCallBack callback){
		programsAndImages=prAndIms;
		mListFillerCallBack=callback;
		context=con;
	}

	public boolean getIsRunning(){
		return isRunning;
	}

	public ImageObtainerThread getInstance(){
		return instance;
	}

	/**
	 * Stops the image obtainer thread only
	 */
	public void stopObtainer(){
		cancel(true);
		// A task still pending never reaches doInBackground, so it is reset here directly.
		if (this.getStatus() == AsyncTask.Status.PENDING)
			resetEverthing();
		else
			instance=null;
	}

	public void updateList(TimeslotProgramDrawable ivpd) {
		Log.e("ListFiller", "in updateList");
		if(programsAndImages==null)
			programsAndImages=new ArrayList<TimeslotProgramDrawable>();
		programsAndImages.add(ivpd);
	}

	
	public void startIt() {
		if (!this.getIsRunning() && this.getStatus() == AsyncTask.Status.PENDING) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
            }
            else
            	execute();
        }
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// A null or empty list only resets.
		if(!isRunning && programsAndImages!=null &&  programsAndImages.size()>=1){
			isRunning=true;
			for(int i=0;i<programsAndImages.size();i++) {
				Log.e("ListFiller", "in run, i is "+i+" programsAndImages.size() is "+programsAndImages.size());
				TimeslotProgramDrawable ivpd=programsAndImages.get(i);
				if(ivpd.drawable==null) {
					if(this.getInstance()!=null) {
						new DatabaseHandler(context);
						Program p=ivpd.program;
						// Keeps an existing drawable; a null programme gives null.
						ivpd.drawable=ivpd.drawable==null? p==null? null: p.getImageDrawable():ivpd.drawable;
					}
					else
					{
						resetEverthing();
						return null;
					}
				}
			}
			if(mListFillerCallBack!=null)
				mListFillerCallBack.setter(programsAndImages);
			resetEverthing();
			return null;
			
		}
		resetEverthing();
		return null;
	}

	void resetEverthing(){
		isRunning=false;
		if(programsAndImages!=null)
			programsAndImages.clear();
		programsAndImages=null;
		instance=null;
	}
	

}
