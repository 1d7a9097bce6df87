/*
 * Callback that hands a list of time-slot program and drawable pairs to its implementer.
 */
package hk.d100;

import java.util.ArrayList;

public interface ListFillerCallBack {
	
	void setter (ArrayList<TimeslotProgramDrawable> ivpds);

}
