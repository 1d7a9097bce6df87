/*
 * Pairs a programme with its icon drawable and, optionally, the time slot it fills.
 */
package hk.d100;

import android.graphics.drawable.Drawable;

public class TimeslotProgramDrawable {
	public TimeslotProgramDrawable(Program program, Drawable drawable) {
		this.program = program;
		this.drawable = drawable;
	}

	public TimeslotProgramDrawable() {
	}

	TimeSlot timeSlot;
	Program program;
	Drawable drawable;
	
}
