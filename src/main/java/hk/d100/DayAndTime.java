/*
 * Holds a day number with start and end times, printed tab-separated.
 */
package hk.d100;

public class DayAndTime {
	int day;
	String startTime;
	String endTime;
	
	public String toString() {
		return day + "\t" + startTime + "\t" + endTime;
	}
}
