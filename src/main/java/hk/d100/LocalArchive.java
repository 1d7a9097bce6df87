/*
 * Extends a search result post with the state of a local download: progress, byte counts, speed,
 * status codes, file location, filename and download id. Both constructors reset all of these
 * through initAll.
 */
package hk.d100;

public class LocalArchive extends SearchResultPost{
	public int status;
	public double progress;
	public int httpStatus;
	public long speed;
    public long bytes_downloaded;
    public long total_bytes;
	boolean isCancelled;
	boolean isComplete;
	public String location;
	long dm_id;
	public boolean hasShownToast;
	public DownloadFile daf;
	String filename;
	public LocalArchive(SearchResultPost srp)
	{
		super(srp);
		initAll();
	}
	
	public LocalArchive()
	{
		initAll();
	}
	
	
	void initAll()
	{
		location = "";
		progress = 0.0;
		isComplete = true;
		filename = "";
		dm_id = -1;
		bytes_downloaded = 0L;
		total_bytes = 0L;
		speed = 0L;
        bytes_downloaded = 0L;
		status=0;
		httpStatus = 0;
		hasShownToast = false;
		daf=null;
	}
	
	/**
	 * Matches only another LocalArchive, requiring the superclass-typed comparison plus null-safe
	 * equality of location and filename and the same dm_id.
	 */
	@Override
	public boolean equals(Object object)
	{
		boolean result = false;
		if (object != null && object instanceof LocalArchive)
		{
			LocalArchive la = (LocalArchive) object;
			SearchResultPost lasrp = (SearchResultPost)la;
			result = equals(lasrp) && twoStringsAreEqual(location, la.location) && twoStringsAreEqual(filename, la.filename) && dm_id == la.dm_id;
		}
		return result;
	}
	
	public String toString()
	{
		String result = "";
		result += "title: "+title+" location: "+location+" progress: "+progress+" isComplete: "+isComplete+" filename: "+filename+" dm_id: "+dm_id;
		return result;
	}
			
	/**
	 * The compiler picks this overload when the argument's static type is LocalArchive. It checks
	 * only the superclass-typed comparison, so archives that differ only in location, filename or
	 * dm_id are equal here but not through equals(Object).
	 */
	public boolean equals(LocalArchive object)
	{
		boolean result = false;
		if (object != null && object instanceof LocalArchive)
		{
			LocalArchive la = (LocalArchive) object;
			SearchResultPost lasrp = (SearchResultPost)la;
			result = equals(lasrp);
		}
		return result;
	}
	
	/**
	 * Null-safe: two nulls are equal, and a single null is not.
	 */
	boolean twoStringsAreEqual(String object1, String object2)
	{	
		boolean result = false;
		if(object1 != null && object2 != null) {
			
			result = object1.equals(object2);
		}
		else if (object1 == null && object2==null) result = true;
		else result= false;
		
		return result;
	}
}
