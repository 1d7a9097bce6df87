/*
 * Orders time slots by ascending orderInDay, and treats any pair that involves null as equal.
 */
package hk.d100;

import java.util.Comparator;

public class CompareTimeSlotByIndex
implements Comparator<TimeSlot> {
	@Override
	public int compare(TimeSlot lhs, TimeSlot rhs) {
		return (lhs == null || rhs == null) ? 0 : lhs.orderInDay-rhs.orderInDay;
	}
}
