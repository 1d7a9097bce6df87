/*
 * One scheduled slot: programme id, its order in the day, and start and end times.
 */
package hk.d100;

public class TimeSlot {
	int pid;
	int orderInDay;
	String startTime;
	String endTime;

	@Override
	public String toString() {
		return "\t" + orderInDay + ".)\t" + pid + "\t" + startTime + "\t" + endTime;
	}
}
