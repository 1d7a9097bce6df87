/*
 * Holds one search request: date, ids, keyword, channel, program and flags for category and post
 * lookups.
 */
package hk.d100;

public class SearchCriteria{

	String date, channelId, programId, keyword, channel;
	public String program;
	boolean getGeneralCategoryIndex;
	boolean getChannelCategoryIndex;
	boolean hasObtainedChannelCategories = false;
	
	boolean	hasObtainedPosts = false;
	

	@Override
	public String toString()
	{
		// Leaves out program and the two hasObtained flags.
		String str = "channel "+ this.channel+ " channelId " + channelId + " keyword " + keyword + " programId " + programId + " date "+ date + " getGeneralCategoryIndex " + getGeneralCategoryIndex + " getChannelCategoryIndex " + getChannelCategoryIndex;
		
		return str;
	}

};
