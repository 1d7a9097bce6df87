/*
 * Shows an audio call's status icon: an animated in-progress image while any call is in an
 * outgoing state, and a static connected image otherwise. When attached, the fragment registers
 * itself with the hosting InCallActivity. changeStateIcon reads the current calls from
 * LinphoneManager and uses firstTime and laststate so the icon is reloaded only when the state
 * flips; the first refresh after onResume always applies. A nested detector turns horizontal drags
 * of more than 100 pixels into swipe callbacks, and onDestroyView detaches drawable callbacks
 * across the view tree.
 */
package org.linphone;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import hk.d100.R;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class AudioCallFragment extends Fragment{
	
	public  AnimationDrawable frameAnimation;
	
	public boolean firstTime = true;
	
	public int laststate = 0; // 0 initial state , 1 = outprogress , 2 = connected state

	public  ImageView callInProgress ;

	private View view;
	
	private InCallActivity incallActvityInstance;

	public static boolean stateChanged;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		view = inflater.inflate(R.layout.audio, container, false); // attachToRoot = false
	
		
		// ui objects
		callInProgress  = (ImageView) view.findViewById(R.id.call_in_progress);
		
		return view;
	}
	@Override
	public void onResume(){
		super.onResume();
		
		Log.e("I'm in audiocall fragment onresume","ok");
		// Resetting firstTime makes the next changeStateIcon apply its icon even if laststate
		// already matches.
		stateChanged = true;
		firstTime = true;
	}
	
	
	public void changeStateIcon(){
		try{
			Log.e("I'm in audiocall changeStateIcon","ok");
			
			boolean thereIsAOutgoingInit =false;
			// If the manager is destroyed this is null and the method leaves the icon unchanged.
			LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();	
			 if (lc != null){
				
	    	 LinphoneCall [] calls = LinphoneManager.getLc().getCalls();
	    	 
	 		DisplayMetrics metrics = new DisplayMetrics();
	 		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	 		if( (metrics.heightPixels > 400 )|| (metrics.heightPixels > 600) || (metrics.heightPixels >= 800)){
	 				
	 			}
	 		
	 		 if( calls != null){
	 			 
	 			// One call in any of the four outgoing states is enough, and the loop stops at the
	 			// first match, so a connected call plus one ringing outgoing call still shows the
	 			// animation.
	 			for(int i = 0 ; i < calls.length ; i++){
	 				if(
	 						calls[i].getState() ==LinphoneCall.State.OutgoingProgress ||
	 						calls[i].getState() ==LinphoneCall.State.OutgoingInit ||
	 						calls[i].getState() ==LinphoneCall.State.OutgoingRinging ||
	 						calls[i].getState() ==LinphoneCall.State.OutgoingEarlyMedia

	 						){
	 				
	 					
	 					thereIsAOutgoingInit=true;
	 					break;
	 				}

	 			}
	 		}
	 		 
	 		 
	 		 
	 		 	if(thereIsAOutgoingInit){
	 		 		
	 		 		// After the first refresh, a repeated outgoing state returns early, so the
	 		 		// animation is not reloaded and restarted on every refresh.
	 		 		if(firstTime){
	 		 			firstTime = false;
	 		 		}else{
	 		 			if(laststate == 1 )
	 		 				return ;
	 		 		}
	 		 		
	 		 		Drawable temp = getResources().getDrawable(R.drawable.call_in_progress);
					
					 	callInProgress.setImageDrawable(temp);

				      // The cast needs the call_in_progress resource to be an animation drawable;
				      // keeping it in the field lets the connected branch stop it later.
				      frameAnimation = (AnimationDrawable) temp;
				      
				      frameAnimation.start();
				      
					laststate = 1;// 0 initial state , 1 = outprogress , 2 = connected state
	 		 	}else{
	 		 		// The same guard applies here: once state 2 is shown, later connected
	 		 		// refreshes return without touching the view.
	 		 		if(firstTime){
			 			firstTime = false;
			 		}else{
			 			if(laststate ==2)
			 				return ;
			 		}
		 		
	 		// The field stays null if no animation was started in this instance.
	 		if(frameAnimation != null){
			frameAnimation.stop();
	 		}
			callInProgress.setBackgroundColor(Color.TRANSPARENT);
			 
			 callInProgress.setImageResource(R.drawable.outgoing_received);
				
			 laststate = 2;// 0 initial state , 1 = outprogress , 2 = connected state
	 		 	}


			 }}catch(Throwable t){
					// Every throwable is caught here and logged with its full stack trace, so the
					// method never throws to its caller.
					String temp = "";
					for( StackTraceElement ste  : t.getStackTrace())
						temp +=  ste.toString() + "\n";
					
					Log.e(t.getClass().toString(), temp);
				}

	}


	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);		
		// The cast fails unless the host is an InCallActivity; binding gives that activity a
		// reference to this fragment.
		incallActvityInstance = (InCallActivity)activity;		
		
		if(incallActvityInstance!=null)
		incallActvityInstance.bindAudioFragment(this);
	}
	public void onStart() {
		super.onStart();
		if (incallActvityInstance != null)
			{
			 incallActvityInstance.setCallControlsVisibleAndRemoveCallbacks();
			}
	}
	
	
	interface SwipeListener{
		void onLeftToRightSwipe();
		void onRightToLeftSwipe();
	}
	
	class SwipeGestureDetector implements View.OnTouchListener{

		/**
		 * Measured in pixels, since it is compared with differences of event.getX values.
		 */
		static final int MIN_DISTANCE = 100;
        private float downX, upX;        
        private boolean lock;
        
        private final SwipeListener listener;
        
        public SwipeGestureDetector(SwipeListener swipeListener) {
            super();
            
            this.listener = swipeListener;
        }

       
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()){
            // Returning true on down keeps the following move events coming to this listener.
            case MotionEvent.ACTION_DOWN:{
            	lock = false;
            	downX = event.getX();
            	return true;
            }	
            
            case MotionEvent.ACTION_UP:{
            	return false;
            }
            
            case MotionEvent.ACTION_MOVE:{
            	// The lock allows at most one swipe callback per gesture, until the next down
            	// resets it.
            	if(lock)
            		return false;
            	
            	upX = event.getX();
            	
                // Positive means the finger moved left: down at 300 and now at 150 gives 150, over
                // 100, so onRightToLeftSwipe fires.
                float deltaX = downX - upX;
                
              
                
                if(Math.abs(deltaX) > MIN_DISTANCE){
                	lock = true;
	                if(deltaX < 0) { 
	                	this.listener.onLeftToRightSwipe();
	                	return true;
	                }                
	                if(deltaX > 0) { 
	                	this.listener.onRightToLeftSwipe();
	                	return true;
                	}
                }else
                return false;
                
            }
            }
            return false;
		}
	}
	


	@Override
	public void onPause(){
		super.onPause();
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbindDrawables(view);
	}
	
	/**
	 * Walks the tree depth first, clearing background callbacks and then removing children, so
	 * drawables no longer keep references to these views.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null)
	        view.getBackground().setCallback(null);
	    

	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	

}
