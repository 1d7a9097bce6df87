/*
 * Pairs a weekday number with its time slots, printed tab-separated.
 */
package hk.d100;

import java.util.ArrayList;

public class DaySchedule {
	public int dayOfWeek;
	public ArrayList<TimeSlot> daysProgrammes;

	public String toString() {
		return dayOfWeek + "\t" + daysProgrammes;
	}
	
}
