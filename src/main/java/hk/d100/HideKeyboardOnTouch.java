package hk.d100;

import android.view.MotionEvent;
import android.view.View;

/**
 * This class defines hiding keyboard on touch on any App screen where it implemented.
 **/
 
public class HideKeyboardOnTouch implements View.OnTouchListener {
    public HideKeyboardOnTouch() {
    	
    }

	@Override
	public boolean onTouch(View v, MotionEvent arg1) {
		if(PlayersActivity.instance!=null)
			PlayersActivity.instance.comeBackToMain();
		PlayersActivity.hideTheKeyboard(v);
    	// Passing the event to the view's own handler keeps its normal touch behaviour after
    	// returning to main and hiding the keyboard.
    	return v.onTouchEvent(arg1);
	}
		

}
