/*
 * Holds one channel's id and its list of day schedules; toString joins them with a tab.
 */
package hk.d100;

import java.util.ArrayList;

public class ChannelSchedule {
	int cid;
	ArrayList<DaySchedule> weeklyProgrammes; 
	@Override
	public String toString() {
		return cid+"\t"+weeklyProgrammes;
	}

}
