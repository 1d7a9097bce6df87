/*
 * Supplies the image views of a FancyCoverFlow, one per Program, each showing a shared placeholder
 * until its cover is available. A cover already held in memory is shown at once. A program flagged
 * doObtainCover gets its own thread, which asks the DatabaseHandler for the cover. A program that
 * has only a cover URL is queued instead. The queue is two parallel lists, which one
 * ImagesRetriever thread downloads, posting each image to its view and saving it to the database.
 * While that retriever runs, newly built views keep queuing, and when it finishes it hands the new
 * queue to a fresh retriever on the main thread.
 */
package hk.d100;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FancyCoverFlowSampleAdapter extends FancyCoverFlowAdapter {

	/**
	 * Static, so each new adapter replaces the list that every instance, getCount and getItem
	 * read.
	 */
	public static ArrayList<Program> programsList ;
	public Context context;
	
 	private static final String TAG_PROGRAMME_COVER_HASH = "coverhash";
	private static final String TAG_PROGRAMME_IMAGE_HASH = "iconhash";
	/**
	 * Placeholder shared by all adapters; it is loaded from resources only by a constructor that
	 * finds it still null.
	 */
	public static  Drawable myIcon ;
	FancyCoverFlow coverFlow;
	
	 public FancyCoverFlowSampleAdapter(FancyCoverFlow coverFlow, Context context, ArrayList<Program> programsList) {
	        this.context = context;
	        if (myIcon==null)
	           myIcon = context.getResources().getDrawable(R.drawable.programme_cover);
	        this.programsList = programsList;
	        this.coverFlow = coverFlow;
 	 }

	    @Override
	    public int getCount() {
	        return programsList.size();
	    }

    @Override
    public Program getItem(int i) {
        return programsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id.
        return i;
    }

    /**
     * Views waiting for a download, index-aligned with coverRetrievalPrograms, so entry k shows
     * program k; both lists grow together and are nulled together when a retriever takes them.
     */
    private ArrayList<ImageView> imageViews ;
    
    @Override
    public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {

      	Program p = programsList.get(i);
    	ImageView imageView;
     
    	// Set the image view size
        if (reuseableView != null) {
            imageView = (ImageView) reuseableView;
        } else {
            imageView = new ImageView(viewGroup.getContext());

            // Only new views are sized: 100 px square on small screens, 500 on tablets, 300
            // otherwise. A reused view keeps the size it was created with.
            if (PlayersActivity.isSmall()) {
            	 imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(100, 100));
            }
            else
		    	 {
            	 if (PlayersActivity.isTablet())
            	      imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(500, 500));
            	 else
            		 imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(300, 300));
		    	 }
        }
     	
        Log.e("FancyCoverFlowSampleAdapter" , "Setting image , "+" p.coverDrawable is "+p.coverDrawable+" p.doObtainCover is "+p.doObtainCover) ;
        // The cover must come through the database, so each such call starts its own
        // CoverObtainerThread while the placeholder shows.
        if (p.coverDrawable == null && p.doObtainCover) 
        { 
        	imageView.setImageDrawable(myIcon);
        	imageView.setScaleType(ScaleType.CENTER_INSIDE);
     	   // start a new thread to retrieve it
        	Thread t = new CoverObtainerThread(p,imageView);
        	t.start();
        }
        // The cover is on the net: queue it for the retriever thread
        else if (!p.doObtainCover && p.coverDrawable==null && p.cover!=null && p.cover.length()>0) 
        {
          imageView.setImageDrawable(myIcon);
         	imageView.setScaleType(ScaleType.CENTER_INSIDE);
         	
     		// Both lists are created lazily because handing them to a started retriever nulls
     		// them.
     		if (coverRetrievalPrograms==null)
    		{
    			Log.e("FancyCoverFlowSampleAdapter" , "creating new coverRetrievalPrograms list") ;
    			
    			       coverRetrievalPrograms = new ArrayList<Program>();
    		}
     		
     		if (imageViews==null)
    		{
    			Log.e("FancyCoverFlowSampleAdapter" , "creating new imageViews list") ;
    			
    			     imageViews = new ArrayList<ImageView>();
    		}
     		
        	// The contains check keeps a program from being queued twice when its view is rebuilt,
        	// so the view queued first is the one that gets updated.
        	if(!coverRetrievalPrograms.contains(p))
        	{
        		coverRetrievalPrograms.add(p) ;
        		
        		imageViews.add(imageView);
        	}
        }
        else if (p.coverDrawable!=null)
        {
        		 // The cover is already in memory and is shown directly.
        		 imageView.setImageDrawable(p.coverDrawable);
          	 imageView.setScaleType(ScaleType.CENTER_INSIDE);
        }
        else {
	         	// No drawable and no URL to fetch, so the placeholder stays.
	         	imageView.setImageDrawable(myIcon);
             	 imageView.setScaleType(ScaleType.CENTER_INSIDE);
  	      }
        
        PlayersActivity.applyOnTouchListenerToAll(imageView);
      	
        Log.e("FancyCoverFlowSampleAdapter" , "coverRetrievalPrograms size is "+( coverRetrievalPrograms==null?"null":coverRetrievalPrograms.size())+" programsList.size() is "+programsList.size()+" MAX_ONE_TIME_RETRIEVAL is "+MAX_ONE_TIME_RETRIEVAL) ;
        
        
        // Start the thread to download the queued covers, unless one is already running
        if ( coverRetrievalPrograms!=null && (coverRetrievalPrograms.size()>=programsList.size()-1 || coverRetrievalPrograms.size()>0 ))
        {
        	// getInstance returns the existing retriever if there is one, and only a NEW thread is
        	// started. After a start both lists are nulled, so later views begin fresh lists while
        	// the thread keeps its own references. If a retriever is already running, the queue
        	// keeps growing until its hand-over.
        	Thread t = ImagesRetriever.getInstance(this, context, coverRetrievalPrograms, imageViews);
        	Log.e("FancyCoverFlowSampleAdapter" , " t.getState() is "+t.getState()) ;
        	if (t.getState()==Thread.State.NEW)
        	{     
        		Log.e("FancyCoverFlowSampleAdapter" , " starting t ") ;
  
        	   t.start();
        	   coverRetrievalPrograms = null;
        	   imageViews = null;
        	}
        } 

        return imageView;
    }
    
    /**
     * Holds the current retriever, or null when there is none; getInstance fills it, and the
     * retriever clears it when it stops early or finishes.
     */
    public static Thread coverRetrieverThread ;
	
    static class ImagesRetriever extends Thread 
    {
    	private ArrayList<Program> coverRetrievalPrograms;
    	private ArrayList<ImageView> imageViews;
    	private Context context;
    	int reqDim = 0;
    	FancyCoverFlowSampleAdapter fancyCoverFlowSampleAdapter;
    	
    	
    	private ImagesRetriever (FancyCoverFlowSampleAdapter fancyCoverFlowSampleAdapter, Context context, ArrayList<Program> coverRetrievalPrograms, ArrayList<ImageView> imageViews)
    	{
    		this.context = context;
    		this.coverRetrievalPrograms = coverRetrievalPrograms;
    		this.imageViews = imageViews;
        	this.fancyCoverFlowSampleAdapter = fancyCoverFlowSampleAdapter;
    		
    		// Download size in pixels: 600 on tablets, 100 on small screens, 400 otherwise.
    		reqDim = PlayersActivity.isTablet()?600:(PlayersActivity.isSmall()?100:400);
    	}
    	
    	// Only one retriever thread exists at a time
    	public static Thread getInstance(FancyCoverFlowSampleAdapter fancyCoverFlowSampleAdapter, Context context, ArrayList<Program> coverRetrievalPrograms, ArrayList<ImageView> imageViews)
    	{
    		// An existing instance is returned with the lists it was built with, and the arguments
    		// are then ignored.
    		if (coverRetrieverThread==null)
    			coverRetrieverThread = new ImagesRetriever(fancyCoverFlowSampleAdapter, context, coverRetrievalPrograms, imageViews);
    		return coverRetrieverThread;
    		
    	}
    	
    	// Downloads the image at the required size; returns null on any failure
    	public Drawable drawableOtainer(String url)  {

    	    HttpURLConnection connect = null;
    	    InputStream input = null;
    	    try {

				// The size is appended as an extra query parameter, so on a tablet the request
				// ends in &size=600.
				URL programUrl = new URL(url+"&size="+reqDim);

				connect = (HttpURLConnection) programUrl
						.openConnection();

				connect.setRequestProperty("User-agent", "Mozilla/4.0");
				connect.connect();
				input = connect.getInputStream();

				Bitmap x =null;
				// Below API 9 the decode runs with explicit options at sample size 1, which means
				// no downscaling; otherwise default decoding is used.
				if (Build.VERSION.SDK_INT<9)
				{
	        	      BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
	        	      btmapOptions.inSampleSize = 1;
	        	      x = BitmapFactory.decodeStream(input, null, btmapOptions);
				}
				else
				{
                    x = BitmapFactory.decodeStream(input);
				}
                Drawable mDrawable = new BitmapDrawable(context.getResources(), x);

                didObtainAnImage = true;
				
				return mDrawable;
    	    } catch (Throwable er) {
    	    	Log.e ("Caught throwable durin image retrival" ,"type is"+er.getClass().toString());
    		} finally {
    			// The stream is closed and the connection released whatever the outcome.
    			if (input != null) try { input.close(); } catch (IOException e) {}
    			if (connect != null) connect.disconnect();
    		}
			return null;

    	}
    	
    	boolean didObtainAnImage;
    	public void run() {

			didObtainAnImage = false;
    		DatabaseHandler dh = new DatabaseHandler(context);
    		// Update the cover of the program by retrieving it
    		// from the server and saving it into the database
    	           long timeNow = System.currentTimeMillis();
    		// The 15 second budget counts from before the loop and is checked only before each
    		// program, so one slow download can run past it.
    		for (int i=0; i < coverRetrievalPrograms.size(); i++)
    		{
               long timeSpentInside = System.currentTimeMillis() - timeNow;
               // Any of these conditions ends the run early. The static reference is cleared so
               // that a later getCoverFlowItem can create a new retriever, and the main-thread
               // hand-over below is skipped.
               if (PlayersActivity.instance == null ||
            	   PlayersActivity.instance.isFinishing() ||
            	   PlayersActivity.instance.otherViews == null ||
            	   PlayersActivity.instance.otherViews.getVisibility() !=View.VISIBLE ||
               	   PlayersActivity.instance.favoritesFragment==null ||
               	   timeSpentInside >= 15*1000 // time limit for one run
                 )
              { Log.e("FancyCoverFlow coverRetriever thread" ,"Cover Retrival Thread Stopping");
    			  coverRetrieverThread = null;
    			  return;
              }

    			Program p = coverRetrievalPrograms.get(i);
    			
    			ImageView ivTemp =null;
    			try {
                  // imageViews holds one view per queued program. An index out of range leaves iv
                  // null, so only the database is updated.
                  ivTemp  = imageViews.get(i);
    			} catch (Exception e) {}
    			
    			final ImageView iv = ivTemp;

    			Log.e("FancyCoverFlow coverRetriever thread" ,"Cover Retrival of "+p);
    			
    			if (p!=null && p.cover!=null && p.cover.length()>0)
    			{
    				 // A cover already loaded by another path is not downloaded again.
    				 if (p.coverDrawable==null)  
    				 {
    					    p.coverDrawable = drawableOtainer(p.cover);
    					    
    					    Log.e("FancyCoverFlow coverRetriever thread" ," Retrived Cover of "+p);
    				 }
					}

    			if (p.coverDrawable!=null)
                {
                	  // The view is updated through post because this code is off the UI thread.
                	  // The database save below happens whether or not a view was paired.
                	  if (iv!=null)
                		  iv.post(new Runnable() {
                	        	public void run() {
                		           iv.setImageDrawable(p.coverDrawable);
                                   iv.setScaleType(ScaleType.CENTER_INSIDE);
                		} });
                	  
                	  dh = new DatabaseHandler(context);
     				 dh.updateImageForProgram(p);
                	  Log.e("FancyCoverFlow coverRetriever thread" , "Saved to database, the retrived Cover of "+p) ;
                }
    	 	}

			// Finished retrieving. The hand-over runs on the main thread, where the queue is filled.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
			// The reference is cleared here, on the main thread where getCoverFlowItem also runs,
			// so getInstance below builds a new retriever from the queue that grew during the run.
			coverRetrieverThread = null;
			if (fancyCoverFlowSampleAdapter!=null && FancyCoverFlowSampleAdapter.coverRetrievalPrograms!=null    && FancyCoverFlowSampleAdapter.coverRetrievalPrograms.size()>0)
			{
				// Covers were queued meanwhile: start a new retriever for them
				Thread t = ImagesRetriever.getInstance(fancyCoverFlowSampleAdapter, ImagesRetriever.this.context, FancyCoverFlowSampleAdapter.coverRetrievalPrograms, fancyCoverFlowSampleAdapter.imageViews);
				
				// Start the thread  
				if (t.getState()==Thread.State.NEW)
				{  
					Log.e("FancyCoverFlow coverRetriever thread" , " restarting thread for remaining") ;
				   t.start();
				   FancyCoverFlowSampleAdapter.coverRetrievalPrograms = null;
				   // Nulling both lists after the start matches getCoverFlowItem, so views built
				   // later begin a new queue.
				   fancyCoverFlowSampleAdapter.imageViews = null;				
				}
			}
				}
			});
			
		}
    }
	

	public static final int MAX_ONE_TIME_RETRIEVAL = 1;
	
	
	public static ArrayList<Program> coverRetrievalPrograms ;
	    /**
	     * Inner rather than static, so it can use the adapter's context for its DatabaseHandler.
	     */
	    public class CoverObtainerThread extends Thread {

    	Program program;
        ImageView iv;

        CoverObtainerThread (Program p, ImageView v)
        {
        	program = p;
        	iv = v;
			Log.e("Cover image obtainer about to start" , "for prog. "+p) ;
        }

        public void run () {

    		final DatabaseHandler dh = new DatabaseHandler(context);

    	    // The program returned by coverRetriever replaces the one passed in. The posted check
    	    // below leaves the placeholder when that result is null or has no drawable.
    	    program = dh.coverRetriever(program);

    	    if (iv!=null)
    	    	iv.post(new Runnable() {
    	    		public void run() {
    	    			Log.e("Setting image " , " program.coverDrawable is "+program.coverDrawable+" iv is "+iv) ;
    	    			if (program!=null && iv!=null && program.coverDrawable!=null)
    	    			{
    	    				iv.setImageDrawable(program.coverDrawable);
    	    				iv.setScaleType(ScaleType.CENTER_INSIDE);
    	    			}
    	    		}
    	    	});
         }
    }
}
