/*
 * Supplies cover-flow image views for a list of programmes, showing each programme's cached cover
 * or a placeholder and queueing those that still need a download. getCoverFlowItem adds such
 * programmes and their views, index by index, to a static queue. It then hands that queue to the
 * single ImagesRetriever thread, which downloads each cover, passes it to the programme and posts
 * it to the view on the UI thread. Both sides lock on the adapter class. The adapter drops its
 * queue once a thread starts, and the thread, at the end of its list, clears the singleton and
 * starts a new one for anything queued meanwhile.
 */
package hk.d100;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FavoritesCoverFlowAdapter extends FancyCoverFlowAdapter  {

	private static final String TAG_PROGRAMME_COVER_HASH ="coverhash";
	private static final String TAG_PROGRAMME_IMAGE_HASH ="iconhash";
	
	public Context context;
	public ArrayList<Program> programsList;
	/**
	 * Programmes whose covers still have to be downloaded, shared by every adapter instance; set
	 * to null once a retriever thread takes the list, and created again for the next programme
	 * queued.
	 */
	public static ArrayList<Program> coverRetrievalPrograms;
	public Drawable myIcon;
	/**
	 * The one retriever thread, null when none is active; it is assigned and cleared only while
	 * the adapter class lock is held.
	 */
	public static Thread coverRetrieverThread;
	/**
	 * View for each queued programme, kept at the same index as its programme in
	 * coverRetrievalPrograms; the retriever relies on this pairing.
	 */
	private ArrayList<ImageView> imageViews;
	public static final   int MAX_ONE_TIME_RETRIEVAL=1;
	FancyCoverFlow coverFlow;


	public FavoritesCoverFlowAdapter(FancyCoverFlow coverFlow, Context context, ArrayList<Program> programsList){

		this.context=context;
		// Placeholder shown while a cover is missing or still downloading.
		myIcon=context.getResources().getDrawable(R.drawable.programme_cover);
		this.programsList=programsList;
		this.coverFlow=coverFlow;
	}





	@Override
	public int getCount() {
		return programsList.size();
	}

	@Override
	public Program getItem(int i) {
		return  programsList.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}




	@Override
	public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup) {   

		Program p=programsList.get(i);

		ImageView imageView = null;
		if (reuseableView != null) {
			imageView = (ImageView) reuseableView;
		} else {
			imageView = new ImageView(viewGroup.getContext()) ;
			// Size is set only on newly made views; a reused view keeps the size it got when it
			// was created.
			if(PlayersActivity.isSmall()) {
				imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(100, 100));
			}
			else
				if(PlayersActivity.isTablet()) {
					imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(350, 350));
				}
				else {
					imageView.setLayoutParams(new FancyCoverFlow.LayoutParams(300, 300));//these dimensions also define the maximum possible resolution, if it is larger, it would be sized down.
				}
		}

		// Holding the class lock keeps queueing and the hand-off from interleaving with the
		// retriever's end-of-run check of the queue.
		synchronized(FavoritesCoverFlowAdapter.class) {
		Drawable d=p.getCoverDrawable();

		// No cached cover but a cover URL: show the placeholder now and queue the programme and
		// this view. The tag lets the retriever later check that a recycled view still shows this
		// programme.
		if(d==null && p.cover!=null && p.cover.length()>0) {
			imageView.setImageDrawable(myIcon); 
			imageView.setTag(p);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			if(coverRetrievalPrograms==null) {
				Log.e("FancyCoverFlowSampleAdapter","creating new coverRetrievalPrograms list");
				coverRetrievalPrograms=new ArrayList<Program>();
			}
			if(imageViews==null) {
				Log.e("FancyCoverFlowSampleAdapter","creating new imageViews list");
				imageViews=new ArrayList<ImageView>();
			}
			// A programme already queued is skipped, so both lists grow together and stay
			// index-aligned.
			if(!coverRetrievalPrograms.contains(p)) {
				coverRetrievalPrograms.add(p);
				imageViews.add(imageView);
			}
		}else if(d != null) {
			imageView.setImageDrawable(d);
			imageView.setTag(p);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}else {
			imageView.setImageDrawable(myIcon);
			imageView.setTag(p);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		PlayersActivity.applyOnTouchListenerToAll(imageView);

		Log.e("FancyCoverFlowSampleAdapter","coverRetrievalPrograms size is "+(coverRetrievalPrograms==null? "null":coverRetrievalPrograms.size())+" programsList.size() is "+ programsList.size()+" MAX_ONE_TIME_RETRIEVAL is "+MAX_ONE_TIME_RETRIEVAL);

		// The second test makes any non-empty queue enough. For example, 5 programmes and 1 queued
		// gives 1>=4 false but 1>0 true, so a retrieval starts.
		if(coverRetrievalPrograms!=null && (coverRetrievalPrograms.size()>=(programsList.size()-MAX_ONE_TIME_RETRIEVAL) || coverRetrievalPrograms.size()>0)) {

			Thread t=ImagesRetriever.getInstance(this,context,coverRetrievalPrograms,imageViews);
			Log.e("FancyCoverFlowSampleAdapter"," t.getState() is "+t.getState());
			// A thread already running is not NEW and is left alone; the queue then stays here
			// until that thread finishes and picks it up.
			if(t.getState()==Thread.State.NEW) {
				Log.e("FancyCoverFlowSampleAdapter"," starting t ");
				t.start();
				// Dropping the references hands both lists to the thread, so later programmes go
				// into fresh lists rather than the ones being worked through.
				coverRetrievalPrograms=null;
				imageViews=null;
			}
		}
		}
			return imageView;

	}

	/**
	 * Reads a programme's cached cover off the UI thread and posts it to one view; nothing changes
	 * when the cover is null.
	 */
	public class CoverObtainerThread extends Thread {
	    ImageView iv;
	    Program program;

	    CoverObtainerThread(Program p, ImageView v) {
	        this.program = p;
	        this.iv = v;
	        Log.e("FancyCoverFlowSampleAdapter","Cover image obtainer about to start for prog. "+p);
	    }

	    @Override
	    public void run() {
	    	
	    	final Drawable d= this.program == null ? null:this.program.getCoverDrawable();
	        if(iv!=null)
	        	iv.post(new Runnable() {
	              public void run() {
	                  if (program != null && iv != null && d!=null) {
	                     iv.setImageDrawable(null);
	                     iv.setBackgroundDrawable(null);
	                     iv.setImageDrawable(d);
	                     iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	                  }
	              }
	          });
	    }
	}
	

	/**
	 * Downloads the missing covers of the queued programmes and shows them in their image views.
	 **/
	 
	static class ImagesRetriever extends Thread{
		/**
		 * A static separate from the adapter's field of the same name; run() works through this
		 * one.
		 */
		public static ArrayList<Program> coverRetrievalPrograms;
		ArrayList<ImageView> imageViews;
		Context context;
		FavoritesCoverFlowAdapter fancyCoverFlowSampleAdapter;
		int reqDim;
		boolean didObtainAnImage;
		Drawable d;

		private ImagesRetriever(FavoritesCoverFlowAdapter fancyCoverFlowSampleAdapter,Context c,ArrayList<Program> p, ArrayList<ImageView> imageViews){
			context=c;
			coverRetrievalPrograms=p;
			this.imageViews=imageViews;
			this.fancyCoverFlowSampleAdapter=fancyCoverFlowSampleAdapter;
			// Requested cover size: 400 on tablets, otherwise 100 on small screens, otherwise 250.
			reqDim=PlayersActivity.isTablet()? 400: PlayersActivity.isSmall()? 100: 250;
		}

		/**
		 * Returns the running retriever thread, creating a new one if none exists
		 *
		 * @return the retriever thread
		 */
		public static Thread getInstance(FavoritesCoverFlowAdapter fancyCoverFlowSampleAdapter,Context c,ArrayList<Program> p, ArrayList<ImageView> imageViews){
			if(coverRetrieverThread==null)
				coverRetrieverThread=new ImagesRetriever(fancyCoverFlowSampleAdapter,c,p,imageViews);
			return coverRetrieverThread;
		}

		public Drawable drawableOtainer(String url) {

			Drawable d = null;

			URL u = null;
			HttpURLConnection conn=null;
			InputStream is=null;


			try {

				// The size goes onto the cover address, for example "&size=250" on a device that
				// is neither tablet nor small.
				u = new URL(url+"&size="+reqDim);

				conn=(HttpURLConnection) u.openConnection();
				conn.setRequestProperty("User-agent", "Mozilla/4.0");

				conn.connect();
				is=conn.getInputStream();
				Bitmap x;

				if(android.os.Build.VERSION.SDK_INT < 9) {

	                BitmapFactory.Options btmapOptions = new BitmapFactory.Options();

	                // A sample size of 1 decodes at full resolution.
	                btmapOptions.inSampleSize = 1;

	                 x = BitmapFactory.decodeStream(is, null, btmapOptions);

		        }
	            else
	            	x=BitmapFactory.decodeStream(is);

				// Undecodable data gives null without setting didObtainAnImage.
				if(x==null)
					return null;
				d = new BitmapDrawable(context.getResources(), x);
				didObtainAnImage=true;

				return d;
			} catch (Throwable e) {
				// Any failure is only logged, and the method falls through to return null.
				Log.e("Caught throwable durin image retrival","type is"+e.getClass().toString() );
			} finally {
				// Runs on success and failure alike, closing the stream and disconnecting.
				try {
					if(is!=null)
						is.close();
				} catch (Exception ex) {
				}
				if(conn!=null)
					conn.disconnect();
			}
			return null;
		}

		

		public void run(){
			didObtainAnImage=false;
			new DatabaseHandler(context);
			long timeNow=System.currentTimeMillis();
			ImageView iv; 
			
			for(int i=0;i<coverRetrievalPrograms.size();i++) {
				long timeSpentInside=System.currentTimeMillis()-timeNow;
				// Work continues only while the activity is alive, the other views are visible,
				// favoritesFragment exists and less than 15000 ms have passed since the run began.
				// Otherwise the thread clears the singleton and stops, and the rest of the queue
				// is not fetched.
				if(PlayersActivity.instance!=null && !PlayersActivity.instance.isFinishing() &&  PlayersActivity.instance.otherViews!=null && PlayersActivity.instance.otherViews.getVisibility()==View.VISIBLE && PlayersActivity.instance.favoritesFragment!=null  && timeSpentInside<15000) {
					Program p = coverRetrievalPrograms.get(i);
					Log.e("FancyCoverFlowSampleAdapter","Cover image obtainer about to start for prog. "+p);
					iv=null;
					Log.e("FancyCoverFlow coverRetriever thread","Cover Retrival of "+p);
					try{
						// A missing view skips only the display step; the cover is still fetched
						// and passed to the programme.
						iv=imageViews.get(i);
					}catch(Exception e){
						iv=null;
					}

					d=p==null? null:p.getCoverDrawable();

					if(p !=null && p.cover != null && p.cover.length() > 0 && d==null) {
						// Downloads only when the programme has no cached drawable; the result,
						// null on failure, goes to setCoverDrawable.
						d=this.drawableOtainer(p.cover);
						p.setCoverDrawable(d,context);
						Log.e("FancyCoverFlow coverRetriever thread"," Retrived Cover of "+p);
					}

					if(d != null){
						Program pTemp=null;
						try{
							// A null view or a tag that is not a Program leaves pTemp null, which
							// still allows the update.
							pTemp=(Program)iv.getTag(); 
						}catch(Throwable t){
							pTemp=null;
						}
						final ImageView targetView=iv;
						final Drawable cover=d;
						// Skips a view that has since been rebound to another programme.
						if(targetView!=null && (pTemp==null || pTemp.equals(p)))
							targetView.post(new Runnable()
							{
								public void run()
								{
									targetView.setImageDrawable(null);
									targetView.setBackgroundDrawable(null);
									targetView.setImageDrawable(cover);
									targetView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
									targetView.setTag(p);
								}
							});


						
						Log.e("FancyCoverFlow coverRetriever thread","Saved to database, the retrived Cover of "+p);
					}
				}
				else {
					Log.e("FancyCoverFlow coverRetriever thread","Cover Retrival Thread Stopping");
					synchronized(FavoritesCoverFlowAdapter.class) { coverRetrieverThread=null; }
					return;
				}
			}
			synchronized(FavoritesCoverFlowAdapter.class) {
			// Clearing the singleton under the lock means getInstance below builds a fresh thread,
			// which is therefore NEW.
			coverRetrieverThread=null;
			if(fancyCoverFlowSampleAdapter!=null
					&& (FavoritesCoverFlowAdapter.coverRetrievalPrograms!=null && FavoritesCoverFlowAdapter.coverRetrievalPrograms.size()>0 )) {
				// covers queued by the adapter while this thread was running
				Thread t=getInstance(fancyCoverFlowSampleAdapter, context,FavoritesCoverFlowAdapter.coverRetrievalPrograms , fancyCoverFlowSampleAdapter.imageViews);
				if(t.getState()==Thread.State.NEW) {
					Log.e("FancyCoverFlow coverRetriever thread"," restarting thread for remaining");
					t.start();
					// Same hand-off as in getCoverFlowItem: later programmes start a new queue.
					FavoritesCoverFlowAdapter.coverRetrievalPrograms=null;
					fancyCoverFlowSampleAdapter.imageViews=null;
				}
			}
			}
		}
	}
}
