/*
 * Stores programs and their channel schedules in two SQLite tables, and keeps program icon and
 * cover images as PNG blobs. addContact and updateContact write program rows, with hosts and air
 * times stored as JSON text. addChannelSchedule walks each channel's week and writes one row per
 * time slot through addSlot, and getChannelSchedule rebuilds that nesting from the rows sorted by
 * channel, day and order. getAllPrograms reads every program, flags which image blobs exist, and
 * queues programs that have an icon URL but no stored icon. It then starts a shared
 * ImagesRetriever thread, which downloads those icons and passes them to Program.setImageDrawable.
 * Most methods open the writable database and close it again before returning.
 */
package hk.d100;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor also runs the no-argument onCreate, so both tables are created with IF NOT
 * EXISTS even when the database file already exists at version 1 and the framework's onCreate is
 * not called.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	/**
	 * Used for Resources when building BitmapDrawables, and passed to ImagesRetriever.
	 */
	Context con;
	/**
	 * Filled lazily by getAllPrograms with programs whose icon URL is set but whose icon blob is
	 * empty, and read by ImagesRetriever.run. It stays null until the first such program is found,
	 * and nothing in this class ever removes entries from it.
	 */
	public ArrayList<Program> imageRetrievalPrograms; 
    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "scheduleInfo";

    // Program table name
    private static final String TABLE_PROGRAM = "program";
    
    /**
     * One row per time slot: a program airing in a given channel, day and start time.
     */
    private static final String TABLE_CHANNEL = "channel";
    
    // for program table
    // Program table column names
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_FACEBOOK_URL = "facebook";
    private static final String KEY_HOST = "host";
    private static final String KEY_DESCRIPTION = "info";
    /**
     * Holds the icon URL as text; the downloaded icon bytes go in the iconDrawable blob column.
     */
    private static final String KEY_IMAGE = "icon";
    /**
     * Holds the cover URL as text; the downloaded cover bytes go in the cover blob column.
     */
    private static final String KEY_COVER_URL = "coverurl";
    
    /**
     * Channel id, a column in both tables.
     */
    private static final String KEY_CID = "cid";
    
    //For channel table
    private static final String KEY_ORDER_IN_DAY = "dayOrderNumber";
    
    /**
     * The super call only records the name and version; the database is opened by the onCreate()
     * call below.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        con = context;
        onCreate();
    }
    
    /**
     * These TAG_ names are also column names in the two tables, besides being JSON or field
     * labels.
     */
    private static final String TAG_AIR_TIMES =  "airtimes";
    private static final String TAG_DAY = "day";
    private static final String TAG_START_TIME = "start";
    private static final String TAG_END_TIME = "end";
    
    /**
     * Blob columns that hold PNG-encoded bytes written by updateImageForProgram and
     * updateCoverForProgram.
     */
    private static final String TAG_ICON = "iconDrawable";
    private static final String TAG_COVER = "cover";
    
    /**
     * Text hash columns; modifyTableVersionThreePointOne adds them to program tables created
     * before they existed.
     */
    private static final String TAG_PROGRAMME_IMAGE_HASH = "iconhash";
    private static final String TAG_PROGRAMME_COVER_HASH = "coverhash";
    
	
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so replace() in addContact overwrites any existing row with the
        // same pid.
        String CREATE_PROGRAM_TABLE = "CREATE TABLE IF NOT EXISTS " +TABLE_PROGRAM+ "("
                + KEY_ID + " INTEGER PRIMARY KEY,"+ KEY_NAME + " TEXT,"
                + KEY_FACEBOOK_URL+" TEXT,"+KEY_HOST + " TEXT,"+ KEY_DESCRIPTION + " TEXT,"
                + KEY_IMAGE+" TEXT,"+KEY_COVER_URL+" TEXT,"+KEY_CID+" INTEGER,"+TAG_AIR_TIMES+" TEXT,"
                +TAG_ICON+" BLOB,"+TAG_COVER+" BLOB,"+TAG_PROGRAMME_IMAGE_HASH+" TEXT,"+TAG_PROGRAMME_COVER_HASH+" TEXT"+");";
        
        // The composite key (cid, id, day, start) lets one program hold several slots on the same
        // day, while rewriting an identical slot replaces the old row.
        String CREATE_CHANNEL_TABLE = "CREATE TABLE IF NOT EXISTS " +TABLE_CHANNEL+ "("
                + KEY_CID + " INTEGER,"+ KEY_ID + " INTEGER,"
                + TAG_DAY + " INTEGER,"+TAG_START_TIME+" TEXT,"+TAG_END_TIME+" TEXT, "+KEY_ORDER_IN_DAY+" INTEGER"
                +", PRIMARY KEY ("+KEY_CID+","+KEY_ID+" ,"+TAG_DAY+" ,"+TAG_START_TIME+")"+");";
        
        // Every message in this class is logged at error level, whatever its content.
        Log.e("DatabaseHandler", "creating program table");
        db.execSQL(CREATE_PROGRAM_TABLE);
        
        
        Log.e("DatabaseHandler", "creating channel table");
        db.execSQL(CREATE_CHANNEL_TABLE);
        
       
    }
    
    /**
     * Runs the same CREATE statements as the framework callback on a database it opens itself. IF
     * NOT EXISTS makes repeat runs harmless, and any failure is logged and swallowed, so the
     * constructor never throws from here.
     */
    public void onCreate() {
    	try
        {	
	    	SQLiteDatabase db = this.getWritableDatabase();	
	        String CREATE_PROGRAM_TABLE = "CREATE TABLE IF NOT EXISTS " +TABLE_PROGRAM+ "("
	                + KEY_ID + " INTEGER PRIMARY KEY,"+ KEY_NAME + " TEXT,"
	                + KEY_FACEBOOK_URL+" TEXT,"+KEY_HOST + " TEXT,"+ KEY_DESCRIPTION + " TEXT,"
	                + KEY_IMAGE+" TEXT,"+KEY_COVER_URL+" TEXT,"+KEY_CID+" INTEGER,"
	                +TAG_AIR_TIMES+" TEXT,"+TAG_ICON+" BLOB,"+TAG_COVER+" BLOB,"+TAG_PROGRAMME_IMAGE_HASH+" TEXT,"+TAG_PROGRAMME_COVER_HASH+" TEXT"+");";
	        
	        String CREATE_CHANNEL_TABLE = "CREATE TABLE IF NOT EXISTS " +TABLE_CHANNEL+ "("
	                + KEY_CID + " INTEGER,"+ KEY_ID + " INTEGER,"
	                + TAG_DAY + " INTEGER,"+TAG_START_TIME+" TEXT,"+TAG_END_TIME+" TEXT, "+KEY_ORDER_IN_DAY+" INTEGER"
	                +", PRIMARY KEY ("+KEY_CID+","+KEY_ID+" ,"+TAG_DAY+" ,"+TAG_START_TIME+")"+");";
	        
	        Log.e("DatabaseHandler", "creating program table");
	        db.execSQL(CREATE_PROGRAM_TABLE);
	        
	        
	        Log.e("DatabaseHandler", "creating channel table");
	        db.execSQL(CREATE_CHANNEL_TABLE);
        
	        // Closes the database opened above; later methods open it again through
	        // getWritableDatabase.
	        tryToCloseDB(db);
        }
        catch(Throwable t)
        {
        	Log.e("DatabaseHandler", "Unable to create table",t);
        }
        
        
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PROGRAM);
        // Both tables are dropped, so stored programs, slots and image blobs are lost and the
        // tables come back empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNEL);

        // Create tables again
        onCreate(db);
    }	
    	
     /**
      * Inserts or replaces the program row keyed by pid; a null program does nothing. Because
      * replace writes a whole new row, any column missing from values comes back NULL. That
      * includes the icon and cover blobs and any JSON column whose try block below failed.
      */
     synchronized void addContact(Program program) {
    	SQLiteDatabase db = null;
    	 if(program!= null){
    	try
        {	
            db = this.getWritableDatabase();
     
            ContentValues values = new ContentValues();
            values.put(KEY_ID, program.pid);
            values.put(KEY_CID, program.cid); 
            values.put(KEY_NAME, program.name);
            values.put(KEY_DESCRIPTION, program.description);
            values.put(KEY_FACEBOOK_URL, program.facebookURL);
            values.put(KEY_IMAGE, program.image);
            values.put(KEY_COVER_URL, program.cover);
            values.put(TAG_PROGRAMME_IMAGE_HASH, program.imageHash);
            values.put(TAG_PROGRAMME_COVER_HASH, program.coverHash);
            
           

            try
            {
            	
            	// Hosts are wrapped as {"uniqueArrays":[...]}, the key getAllPrograms reads back.
            	// If this throws, the host column is left out of values.
            	JSONObject json = new JSONObject();
	            json.put("uniqueArrays", new JSONArray(program.host));
	            
	             String arrayList = json.toString();
	             values.put(KEY_HOST, arrayList);
            }
            catch(Throwable t)
            {
            }
         
            try
            {
            	// Each air time is stored as "day-start-end"
            	JSONObject json = new JSONObject();
            	// getAllPrograms splits each entry on "-", so start and end times must not contain
            	// '-'. For example, day 2 from 09:00 to 10:00 becomes "2-09:00-10:00" and parses
            	// back to three parts.
            	ArrayList<String> timesTemp = new ArrayList<String>();
            	// A null airTimes list gives an empty JSON array rather than an error.
            	for(int i=0;program.airTimes!= null && i<program.airTimes.size();i++)
                {
                	DayAndTime dt = program.airTimes.get(i);
                	timesTemp.add(dt.day+"-"+dt.startTime+"-"+dt.endTime);
                }
            	Log.e("The times array is","  "+timesTemp);
	            json.put("airTimes", new JSONArray(timesTemp));
	            
	             String arrayList = json.toString();
	             values.put(TAG_AIR_TIMES, arrayList);
            }
            catch(Throwable t)
            {
            }
         
            
           // Any failure above, including a failure to open the database, falls through to the
           // catch block, and the finally block still tries to close.
           db.replace(TABLE_PROGRAM, null, values);
        }
        catch(Throwable t)
        {	retrieveScheduleNextTime();
        }
        finally
        {
        	tryToCloseDB(db);
        }
         }
    }
     
     /**
      * Rewrites the same columns as addContact except cid, and only on an existing row with that
      * pid; if no row matches, nothing is written. Image blobs are kept because update changes
      * only the listed columns. A null program throws inside the try and is swallowed.
      */
     synchronized void updateContact(Program program) {
     	SQLiteDatabase db = null;
     try
         {	
             db = this.getWritableDatabase();
      
             ContentValues values = new ContentValues();
             values.put(KEY_ID, program.pid);
             
             values.put(KEY_NAME, program.name);
             values.put(KEY_DESCRIPTION, program.description);
             values.put(KEY_FACEBOOK_URL, program.facebookURL);
             values.put(KEY_IMAGE, program.image);
             values.put(KEY_COVER_URL, program.cover);
             values.put(TAG_PROGRAMME_IMAGE_HASH, program.imageHash);
             values.put(TAG_PROGRAMME_COVER_HASH, program.coverHash);
          

             try
             {
             	JSONObject json = new JSONObject();
	            json.put("uniqueArrays", new JSONArray(program.host));
	          
	             String arrayList = json.toString();
	             values.put(KEY_HOST, arrayList);
             }
             catch(Throwable t)
             {
             }
         	
             try
             {
            	 
             	JSONObject json = new JSONObject();
             	ArrayList<String> timesTemp = new ArrayList<String>();
             	for(int i=0;program.airTimes!= null && i<program.airTimes.size();i++)
                 {
                 	DayAndTime dt = program.airTimes.get(i);
                 	timesTemp.add(dt.day+"-"+dt.startTime+"-"+dt.endTime);
                 	
                 }
             	Log.e("The times array is","  "+timesTemp);
 	            json.put("airTimes", new JSONArray(timesTemp));
 	            
 	             String arrayList = json.toString();
 	             values.put(TAG_AIR_TIMES, arrayList);
             }
             catch(Throwable t)
             {
             }
          
             
            
            // The pid is concatenated straight into the WHERE clause as a number.
            db.update(TABLE_PROGRAM, values, KEY_ID+" = "+program.pid, null);
         }
         catch(Throwable t)
         {	retrieveScheduleNextTime();
         }
         finally
         {
         	tryToCloseDB(db);
         }
          
     }
     
    /**
     * Encodes the drawable's bitmap as PNG, where the quality value is ignored because PNG is
     * lossless, and stores it in the icon blob of the row with the program's pid. It then sets
     * doObtainImage so the in-memory program matches getAllPrograms' flag. d must be a
     * BitmapDrawable; any other type throws ClassCastException, which is caught and logged. A null
     * d or program writes nothing.
     */
    synchronized void updateImageForProgram(Program program, Drawable d)
    {
    	SQLiteDatabase db = null;
    	try{
    		ContentValues values = new ContentValues();
    		if(d!=null && program!= null) 
    		{
    			 try
    	         {
	    			 
    				 db = this.getWritableDatabase();
	    			 BitmapDrawable bitDw = ((BitmapDrawable) d);
	    			 Bitmap bitmap = bitDw.getBitmap();
	    			 ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    			 bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	    			 byte[] imageInByte = stream.toByteArray();
	    			 values.put(DatabaseHandler.TAG_ICON, imageInByte);
	    			 db.update(DatabaseHandler.TABLE_PROGRAM, values, KEY_ID+" = "+program.pid, null);
	    			 program.doObtainImage = true;
	    			 Log.e("saved an image p "+program.pid,"ok");
	    			 // The finally block below also closes the database, which covers the path
	    			 // where an exception skips this line. When the database was never opened,
	    			 // closing it throws on null and the catch ignores it.
	    			 tryToCloseDB(db);
    	         }
    	         catch(Throwable t)
    	         {
    	        	 Log.e("Caught exception trying to update cover", "it is -"+t.getClass().toString());
    	         }
    			 
    		}
    		 
    	}
    	catch(Exception e)
    	{
    		
    	}
    	finally {
    		try {
    			db.close();
    		}
			catch (Throwable t) {
			}
    	}
    }
    
    /**
     * Same as updateImageForProgram but for the cover blob and doObtainCover. The logged row count
     * is 0 when no row has this pid.
     */
    synchronized void updateCoverForProgram(Program program, Drawable d)
    {
    	SQLiteDatabase db = null;
    	try{
    		ContentValues values = new ContentValues();
    		if(d!=null ) 
    		{
    			 try
    	         {
    				 db = this.getWritableDatabase();
	    			 BitmapDrawable bitDw = ((BitmapDrawable) d);
	    			 Bitmap bitmap = bitDw.getBitmap();
	    			 ByteArrayOutputStream stream = new ByteArrayOutputStream();
	    			 bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	    			 byte[] imageInByte = stream.toByteArray();
	    			 values.put(DatabaseHandler.TAG_COVER, imageInByte);
	    			 // update returns the number of rows changed, either 0 or 1 since pid is the
	    			 // primary key.
	    			 int i = db.update(DatabaseHandler.TABLE_PROGRAM, values, KEY_ID+" = "+program.pid, null);
	    			 program.doObtainCover = true;
	    			 Log.e("saved a cover p "+program.pid,"no of rows afected: "+i);
	    			 tryToCloseDB(db);
    	         }
    	         catch(Throwable t)
    	         {
    	        	 Log.e("Caught exception trying to update cover", "it is -"+t.getMessage()+" - "+t.getClass().toString());
    	         }
    			 
    		}
    		 
    	}
    	catch(Exception e)
    	{
    		
    	}
    	finally {
    		try {
    			db.close();
    		}
			catch (Throwable t) {
			}
    	}
    }
    
    /**
     * Writes one channel row. The pid, cid and day arrive as strings and are stored in INTEGER
     * columns, where SQLite's type affinity turns numeric text into integers, so sorting in
     * getChannelSchedule stays numeric.
     */
    synchronized void addSlot(String cid, String day,TimeSlot t)
    {
    	SQLiteDatabase db = null;
    	try{
	    	 db = this.getWritableDatabase();
	    	 ContentValues values = new ContentValues();
	    	 values.put(KEY_ID, ""+t.pid);
	    	 values.put(KEY_CID, cid);
	         values.put(TAG_DAY, day);
	         values.put(TAG_START_TIME, t.startTime);
	         values.put(TAG_END_TIME, t.endTime);
	         values.put(KEY_ORDER_IN_DAY, t.orderInDay);
	         db.replace(TABLE_CHANNEL, null, values);
	         tryToCloseDB(db);
    	}
    	catch(Exception e)
    	{
    		
    	}
    	finally
    	{
    		tryToCloseDB(db);
    	}
    }
    
    /**
     * Walks channel, then day, then slot, and writes each slot through addSlot, which opens and
     * closes the database once per slot. Calling the synchronized addSlot from here works because
     * Java monitors are reentrant. A null inner list throws and ends the walk, and slots already
     * written stay in the table.
     */
    synchronized void addChannelSchedule(List<ChannelSchedule> schedule)
    {
    	Log.e("addChannelSchedule", "saving obtained schedule to db");
    	Log.e("addChannelSchedule", "schedule is "+schedule);
    	if(schedule!= null)
    	{
    		try
    		{
	    		String cid;
	    		String dayNum;
	    		ArrayList<DaySchedule> weeklyProgrammes;
	    		ArrayList<TimeSlot> daysProgrammes;
	    		
	    		for(int i=0; i< schedule.size();i++)
	    		{
	    			 
	    			// Channel and day numbers are turned into strings for addSlot's parameters.
	    			cid = schedule.get(i).cid+"";
	    			
	    			weeklyProgrammes  = schedule.get(i).weeklyProgrammes;
	    			Log.e("DatabaseHandlerAddSlot", "adding for channel "+cid);
	    			for( int j = 0; j< weeklyProgrammes.size();j++)
	    			{
	    				dayNum = weeklyProgrammes.get(j).dayOfWeek+"";
	    				daysProgrammes = weeklyProgrammes.get(j).daysProgrammes;
	    				TimeSlot t;
	    				for(int  k = 0 ; k < daysProgrammes.size();k++ )
	    				{
	    					t = daysProgrammes.get(k);
	    					addSlot(cid,dayNum,t);
	    				}
	    				
	    			}
	    		}
    		}
    		catch(Exception e)
    		{
    			retrieveScheduleNextTime();
    		}
    	}
    }
    
    // Getting all programs
	public synchronized List<Program> getAllPrograms() {
        // Builds one Program per row, filling fields from the columns, parsing the two JSON
        // columns, and setting the image flags from whether the blobs are non-empty.
        List<Program> programList = new ArrayList<Program>();
        try
        {	
	        // Select All Query
	        String selectQuery = "SELECT "+
	        					"*  FROM " + TABLE_PROGRAM+";";
	 
	        SQLiteDatabase db = this.getWritableDatabase();
	        Cursor cursor = db.rawQuery(selectQuery, null);
	        Log.e("Retrived no rows on prog info:"," "+cursor.getCount());
	        // looping through all rows and adding to list
	        if (cursor.moveToFirst()) {
	            do {
	            	Program contact = new Program();
	                // pid and cid are read as strings and parsed. A NULL cid throws
	                // NumberFormatException, which ends the loop at the outer catch, and the
	                // programs collected up to then are still returned.
	                contact.pid = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_ID)));
	                contact.cid = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_CID)));
	                contact.name = (cursor.getString(cursor.getColumnIndex(KEY_NAME)));
	                contact.description = (cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
	                contact.imageHash = (cursor.getString(cursor.getColumnIndex(TAG_PROGRAMME_IMAGE_HASH)));
	                contact.coverHash = (cursor.getString(cursor.getColumnIndex(TAG_PROGRAMME_COVER_HASH)));
	       
                    
	                try 
                    {
                    	// If the column is NULL or not JSON, host keeps whatever Program's default
                    	// is. If the key is missing, host is set to an empty list before
                    	// items.length() throws.
                    	JSONArray items=new JSONObject(cursor.getString(cursor.getColumnIndex(KEY_HOST))).optJSONArray("uniqueArrays");
                    	contact.host = new ArrayList<String>();
	                	for(int i=0;i<items.length();i++)
	                	{
	                		contact.host.add(items.getString(i));
	                	}
	                }  
	                catch(Throwable t)
	                {
	                }
                	
                	try 
                    {
                		// Each entry is split on "-", so "2-09:00-10:00" gives day 2, start
                		// "09:00" and end "10:00". A bad entry throws and leaves airTimes holding
                		// only the entries parsed before it.
                		JSONArray items=new JSONObject(cursor.getString(cursor.getColumnIndex(TAG_AIR_TIMES))).optJSONArray("airTimes");
                		contact.airTimes = new ArrayList<DayAndTime>();
                    	for(int i=0;i<items.length();i++)
                    	{
                    		
                    		String info = items.getString(i);
                    		Log.e("for program "+contact.pid, " obtained airtime "+ info);
                    		String [] infosSep = info.split("-");
                    		DayAndTime dt = new DayAndTime();
                    		dt.day = Integer.parseInt(infosSep[0]);
                    		dt.startTime = infosSep[1];
                    		dt.endTime = infosSep[2];
                    		contact.airTimes.add(dt);
                    		Log.e(" for program "+contact.pid, " airtime is "+ dt);
                    	}
                    	Log.e("The times array is", "  "+contact.airTimes);
                    }
                    catch(Throwable t)
                    {
                    }
                    try
                    {
                    	// Only the blob's presence is checked here; the bytes are decoded later by
                    	// imageRetriever.
                    	byte[] iconDrawableStream = cursor.getBlob(cursor.getColumnIndex(TAG_ICON));
                        if(iconDrawableStream!= null && iconDrawableStream.length > 0 )
                        {	
                        	contact.doObtainImage = true;
                        }
                        else
                        {
                        	contact.doObtainImage = false;
                        }	
                    	 
	                }
	                catch(Throwable t)
	                {
	
	                	Log.e(" Exception occured while checking for image from datase"," "+t.getClass().toString());
	                }
                	contact.image = (cursor.getString(cursor.getColumnIndex(KEY_IMAGE)));
	                contact.cover=(cursor.getString(cursor.getColumnIndex(KEY_COVER_URL)));
	                try
	                {	byte[] iconDrawableStream = cursor.getBlob(cursor.getColumnIndex(TAG_COVER));
	                	Log.e(" iconDrawableStream from datase for cover is"," "+iconDrawableStream);
	                    if(iconDrawableStream!= null && iconDrawableStream.length > 0 )
	                    {	
	                    	contact.doObtainCover = true;
	                    }
	                    else
	                    {
	                    	contact.doObtainCover = false;
	                    }	
	                	 
	                }
	                catch(Throwable t)
	                {
	
	                	Log.e(" Exception occured while checking for cover from datase"," "+t.getClass().toString());
	                }
                
	                // Programs with an icon URL but no stored icon are queued for download
	                if(contact.image != null &&  contact.image.length() > 0 && 	!contact.doObtainImage )
	                {	Log.e("DatabaseHandler"," in side if(contact.image != null && contact.image.length() > 0 && !contact.doObtainImage) adding to retrival images list ");
		                 // The list is kept across calls, so calling getAllPrograms again can
		                 // queue another Program object for a pid that is already queued.
		                 if(imageRetrievalPrograms == null)
		                	 imageRetrievalPrograms = new ArrayList<Program>();
		                 imageRetrievalPrograms.add(contact);
	                 }
	                 
                
                contact.facebookURL = (cursor.getString(cursor.getColumnIndex(KEY_FACEBOOK_URL)));
                Log.e("The facebook URL is "," "+contact.facebookURL);
 
	                // Adding contact to list
	                programList.add(contact);
	            } while (cursor.moveToNext());
	        }
	        
	        // Reached only when no exception occurred while reading rows.
	        cursor.close();
	        tryToCloseDB(db);
        }
        catch(Exception e)
        {
        	
        }
        // The shared thread is started only while its state is NEW; a running thread is left
        // alone. run clears the shared instance when it ends, so the next getInstance builds a
        // fresh thread.
        if(imageRetrievalPrograms != null && imageRetrievalPrograms.size() > 0)
        {	
        	Thread t = ImagesRetriever.getInstance(this, con);
            if(t.getState() == Thread.State.NEW)
            {
            	// Errors from start, such as IllegalThreadStateException, are ignored, and the
            	// program list is still returned.
            	try{
            		t.start();
            	}
            	catch(Throwable k)
            	{
            		
            	}
            }
        }
        return programList;
    }
    
    /**
     * A background thread that downloads icons for the programs queued in the handler's
     * imageRetrievalPrograms. At most one instance is kept at a time, in
     * PlayersActivity.ImagesRetriever.imageRetrieverInstance.
     */
    static class ImagesRetriever extends Thread
    {
    	DatabaseHandler dh;
    	boolean didObtainAnImage;
    	Context con;
    	/**
    	 * Requested image size: 250 on tablets, 100 on small screens and 175 otherwise.
    	 */
    	int reqDim = (PlayersActivity.isTablet())?250:((PlayersActivity.isSmall())?100:175);
    	
    	private ImagesRetriever(DatabaseHandler dhr, Context cont)
    	{
    		dh = dhr;
    		con = cont;
    	}
    	/**
    	 * Returns the existing instance if there is one, even if it was built with a different
    	 * handler or context.
    	 */
    	public static Thread getInstance(DatabaseHandler dh, Context con)
    	{	
    		if(PlayersActivity.ImagesRetriever.imageRetrieverInstance == null)
    		{
    			PlayersActivity.ImagesRetriever.imageRetrieverInstance = new ImagesRetriever(dh, con);
    		}
    		return PlayersActivity.ImagesRetriever.imageRetrieverInstance;
    	}
    	
    	/**
    	 * Downloads the image at url with "&size=" and reqDim appended. The URL is expected to
    	 * carry a query string already: ".../img?id=7" becomes ".../img?id=7&size=175" on a normal
    	 * phone. Any failure returns null.
    	 */
    	public Drawable drawableOtainer(String url)
    	{
    		Drawable d;
    		try
    		{
    			HttpURLConnection connection = (HttpURLConnection)new URL(url+"&size="+reqDim).openConnection();
    			connection.setRequestProperty("User-agent","Mozilla/4.0");

    	        connection.connect();
    	        InputStream input = connection.getInputStream();
    			// decodeStream returns null for data it cannot decode. A drawable is still built
    			// around it and didObtainAnImage is still set.
    			Bitmap x = BitmapFactory.decodeStream(input);
    			d=new BitmapDrawable(con.getResources(), x);
    			didObtainAnImage = true;
    		}
    		catch(Throwable t)
    		{
    			d = null;
    			Log.e("Caught throwable durin image retrival","type is"+t.getClass().toString());
    		}
    		return d;
    	}
    	
    	@Override
    	public void run()
    	{	didObtainAnImage = false;
    		// Start time of the 15-second download budget below.
    		long currentTime = System.currentTimeMillis();
    		for(int i=0;dh.imageRetrievalPrograms != null && i<dh.imageRetrievalPrograms.size();i++)
    		{
    			// Milliseconds elapsed since run began.
    			long currentTimeInside = System.currentTimeMillis()-currentTime;
    			
    			Log.e("AlarmReceiver image retriever loop","The time current time inside is "+currentTimeInside);
    			// Keep downloading only while one of the screens is alive and within 15 seconds
    			if(
    					(PlayersActivity.instance != null 
    					&& !PlayersActivity.instance.isFinishing())
    					||
    					(Launcher.instance != null 
    					&& Launcher.instance.get()!= null && !Launcher.instance.get().isFinishing() )
						||
    					(FirstLaunchBandwidthSelector.instance != null && !FirstLaunchBandwidthSelector.instance.isFinishing())
    				)
    			{	
	    			
	    			// The 15000 ms budget is checked before each download, so a download that
	    			// starts at 14.9 s can still run past 15 s.
	    			if(currentTimeInside<15000)
	    			{	
	    				Log.e("AlarmReceiver image retriever loop","afterwards, current time inside is "+currentTimeInside);
		    			Program p = dh.imageRetrievalPrograms.get(i);
		    			if(p.image != null && p.image.length() > 0  )
		    			{	
		    				Drawable d = drawableOtainer(p.image);
		    				// Hands the result, which may be null, to the program; what happens to
		    				// it next is up to Program.setImageDrawable.
		    				p.setImageDrawable(d, con);
		    				if(d!= null)
		    					Log.e("Image retriever of database","obtained an image for p "+ p.pid);
		    			}
	    			}
	    			else
	    			{
	    				// Clears the shared instance before stopping early, so a later
	    				// getAllPrograms can start a new thread for the programs not yet handled.
	    				PlayersActivity.ImagesRetriever.imageRetrieverInstance = null;
	    				return;
	    			}
    			}
    			else
    			{
    				// Same clearing when no screen is left alive.
    				PlayersActivity.ImagesRetriever.imageRetrieverInstance = null;
    				return;
    			}
    		}
    		// Cleared after a full pass over the list as well.
    		PlayersActivity.ImagesRetriever.imageRetrieverInstance = null;
    	}
    }
    /**
     * Reads the icon blob for the program's pid and decodes it into a BitmapDrawable. It returns
     * null for a null program, a missing row, an empty or NULL blob, or any exception. The finally
     * block still closes the cursor and database after the early returns inside the try.
     */
    public synchronized Drawable imageRetriever(Program p)
    {
    	if(p != null)
    	{
	    	String selectQuery = "SELECT "+
					TAG_ICON+","+TAG_COVER+"  FROM " + TABLE_PROGRAM+" WHERE "+KEY_ID+" = "+p.pid+";";
	        
	        SQLiteDatabase db = null;
	        Cursor cursor = null;
	        Drawable d = null;
	        try
	        {
	        	db = this.getWritableDatabase();
	        	 cursor = db.rawQuery(selectQuery, null);
	        	 if (!cursor.moveToFirst())
	        	 {	
	        		 return null;
	        	 }
	        	 byte[] iconDrawableStream = cursor.getBlob(cursor.getColumnIndex(TAG_ICON));
	        	 // An empty blob is stored as neither NULL nor image data, so it is treated the
	        	 // same as a missing icon.
	        	 if((  iconDrawableStream== null|| iconDrawableStream.length<1))
	        	 {	
	        		 cursor.close();
	        		 tryToCloseDB(db);
		        	return null;
	        	 }
	        	 Bitmap bitmap = convertByteArrayToBitmap(iconDrawableStream);
	        	 d= new BitmapDrawable(con.getResources(), bitmap);
	        	 cursor.close();
	        }
	        catch(Throwable t)
	        {
	        	Log.e("DatabaseHandler"," Exception occured while retrieving image from datase ", t);
	        }
	        finally
	        {
	        	if(cursor != null )
	        	{
	        		cursor.close();
	        		 
	        	}
	        	tryToCloseDB(db);
	        }
	        return d;
    	}
    	else
    	{
    		return null;
    	}	
    }
    
    /**
     * Reads the cover blob for the program's pid and decodes it. It returns null for a null
     * program, a missing row, an empty blob or any error. Unlike imageRetriever, this method is
     * not synchronized.
     */
    public Drawable coverRetriever(Program contact)
    {
    	if(contact == null)
    		return null;
    	SQLiteDatabase db = null;
    	String selectQuery = "SELECT "+
				TAG_COVER+"  FROM " + TABLE_PROGRAM+" WHERE "+KEY_ID+" = "+contact.pid+";";
        Cursor cursor = null;
        try
        {	
        	db = this.getWritableDatabase();
        	cursor = db.rawQuery(selectQuery, null);
        	if (!cursor.moveToFirst())
        	{	
        		return null;
        	}	
        	// Column 0 is the cover because it is the only column selected.
        	byte[] iconDrawableStream = cursor.getBlob(0);
        	if((  iconDrawableStream== null|| iconDrawableStream.length<1))
        	{	
        		cursor.close();
	        	tryToCloseDB(db);
	        	return null;
        	}
        	Bitmap bitmap = convertByteArrayToBitmap(iconDrawableStream);
        	Drawable d = new BitmapDrawable(con.getResources(), bitmap);
        	cursor.close();
        	return d;
        }
        catch(Throwable t)
        {
        	Log.e("DatabaseHandler"," Exception occured while retrieving cover from datase ", t);
        }
        finally
        {
        	if(cursor != null )
        		cursor.close();
        	if(db != null)
        		tryToCloseDB(db);
        }
        
        return null;
    }
    
    /**
     * Swallows any Throwable, including the NullPointerException from a null db, so callers can
     * pass a database that was never opened.
     */
    static void tryToCloseDB(SQLiteDatabase db)
    {
    	try
    	{
    		db.close();
    	}
    	catch(Throwable t)
    	{
    	}
    }
    
    /**
     * BitmapFactory returns null when the bytes are not a decodable image; a null array throws on
     * .length, so callers check for null or empty first.
     */
    public static Bitmap convertByteArrayToBitmap(byte[] byteArrayToBeCOnvertedIntoBitMap){
                
                Bitmap bitMapImage = BitmapFactory.decodeByteArray(byteArrayToBeCOnvertedIntoBitMap, 0, byteArrayToBeCOnvertedIntoBitMap.length);
              
              return bitMapImage;
    }
    
    
/**
 * Rows come sorted by cid, then day, then order. The outer loop builds one ChannelSchedule per run
 * of equal cid, the middle loop one DaySchedule per day, and the inner loop collects slots while
 * both day and cid match. For example, rows (1,day1),(1,day1),(1,day2),(2,day1) give channel 1
 * with day1 holding two slots and day2 holding one, then channel 2 with day1. Not synchronized; on
 * an exception the channels built so far are returned.
 */
public List<ChannelSchedule> getChannelSchedule() {
        List<ChannelSchedule> channelList = new ArrayList<ChannelSchedule>();
        try
        {
	        // Select All Query
	        String selectQuery = "SELECT  * FROM " + TABLE_CHANNEL +" ORDER BY "+KEY_CID+" asc, "+TAG_DAY+" asc, "+KEY_ORDER_IN_DAY+" asc";
	 
	        SQLiteDatabase db = this.getWritableDatabase();
	        Cursor cursor = db.rawQuery(selectQuery, null);
	        // Rows are sorted by channel and day; group them into per-channel weekly schedules
	        
	        boolean can = true;
	        // Set to true when the inner loop meets a row of the same day but a different channel,
	        // which ends the current channel.
	        boolean doMoveToNextRowForChannel;
	        if (cursor.moveToFirst()) {
	        	
	            do {
	            	
	            	
	            	int internalCID;
	            	int internalDID;
	            	
	            	ChannelSchedule channelSchedule = new ChannelSchedule();
	            	channelSchedule.cid = Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_CID)));
	            	Log.e("getChannelSchedule", " obtaining for channel number"+channelSchedule.cid);
	            	Log.e("getChannelSchedule", " obtaining for channel number"+channelSchedule.cid);
	            	Log.e("getChannelSchedule", " obtaining for channel number"+channelSchedule.cid);
	            	Log.e("getChannelSchedule", " obtaining for channel number"+channelSchedule.cid);
	            	Log.e("getChannelSchedule", " obtaining for channel number"+channelSchedule.cid);
	            	
	            	channelSchedule.weeklyProgrammes = new ArrayList<DaySchedule>();
	            	// Reset for each channel, so the middle loop keeps building days until the
	            	// channel ends.
	            	doMoveToNextRowForChannel = true;
	            	can = true;
	            	do{
			                	DaySchedule d = new DaySchedule();
			                	d.dayOfWeek=Integer.parseInt(cursor.getString(cursor.getColumnIndex(TAG_DAY)));
			                	d.daysProgrammes = new ArrayList<TimeSlot>();
			                	int dayInternalCID = cursor.getInt(cursor.getColumnIndex(KEY_CID));
			                	// After a day ends on a row of the next channel (e.g. (2,day1)
			                	// after (1,day2)), this check fails. The middle loop breaks, the
			                	// empty DaySchedule is dropped, and that row starts the next
			                	// ChannelSchedule.
			                	if(dayInternalCID == channelSchedule.cid)
				                {	do	{		
			                			 internalDID = cursor.getInt(cursor.getColumnIndex(TAG_DAY));
				                		internalCID = cursor.getInt(cursor.getColumnIndex(KEY_CID));
					                
				                		// A row with a new day breaks out with the flag false, so
				                		// the middle loop starts a DaySchedule for that day on the
				                		// same cursor row.
				                		if(internalDID == d.dayOfWeek)
					                	{
				                			doMoveToNextRowForChannel = false;
			                				if(internalCID == channelSchedule.cid)
				                			{
				                				doMoveToNextRowForChannel = false;
				                				TimeSlot t = new TimeSlot();
							                	t.pid = cursor.getInt(cursor.getColumnIndex(KEY_ID));
							                	t.startTime = cursor.getString(cursor.getColumnIndex(TAG_START_TIME));
							                	t.endTime = cursor.getString(cursor.getColumnIndex(TAG_END_TIME));	
							                	t.orderInDay = cursor.getInt(cursor.getColumnIndex(KEY_ORDER_IN_DAY));
							                	d.daysProgrammes.add(t);
						                	 	// moveToNext returns false after the last row, and
						                	 	// can then ends all three loops.
						                	 	can = cursor.moveToNext();
				                			}
				                			else
				                			{
				                				doMoveToNextRowForChannel = true;
				                				break;
				                			}
					                	}
					                	else
					                		break;
				                	}while(can);
		            	
				                	// The day is added only after all its slots have been
				                	// collected.
				                	channelSchedule.weeklyProgrammes.add(d);
				                	
			                 }
			                	else
				                {	
				                		break;
			                	}
	            	}while(can && !doMoveToNextRowForChannel);
	            	 // The channel is added once all its days are collected.
	            	 channelList.add(channelSchedule);
	            }while(can);
	            
	        }
	        
	        cursor.close();
	        tryToCloseDB(db);
        }
        catch(Exception e)
        {
        	
        }
        Log.e("DatabaseHandler", "the list is retrieved");
        Log.e("DatabaseHandler", "the list is retrieved");
        Log.e("DatabaseHandler", "the list is retrieved");
        Log.e("DatabaseHandler", "the list is retrieved");
        Log.e("DatabaseHandler", "the list is retrieved");
        Log.e("DatabaseHandler", "the list is retrieved");
        Log.e("DatabaseHandler", "the channel list object is  "+channelList);
        return channelList;
    }
	
	

	/**
	 * Deletes every row from both tables but keeps the schema, so the other methods keep working
	 * without creating tables again.
	 */
	public void deleteAll() {
        SQLiteDatabase db = null;
        Log.e("Clearing DB","Ok");
        Log.e("Clearing DB","Ok");
        Log.e("Clearing DB","Ok");
        Log.e("Clearing DB","Ok");
        Log.e("Clearing DB","Ok");
        try
	        {	
	            db = this.getWritableDatabase();
	      
	            db.delete(TABLE_PROGRAM, null, null);
	            db.delete(TABLE_CHANNEL, null, null);
	         
	         }
	         catch(Throwable t)
	         {	
          		
	         }
	         finally
	         {
	        	 tryToCloseDB(db);
	         }
         
     
    }
	/**
	 * Empties and then drops both tables. Later reads and writes fail until the tables exist
	 * again, for example when a new DatabaseHandler is constructed and its constructor runs the IF
	 * NOT EXISTS statements. A failure at any step skips the remaining steps.
	 */
	public void dropAll() {
        SQLiteDatabase db = null;
        Log.e("DatabaseHandler","Clearing & dropping DB");
        try
	        {	
        		Log.e("DatabaseHandler","Getting DB");
	            db = this.getWritableDatabase();
	      
	            db.delete(TABLE_PROGRAM, null, null);
	            Log.e("DatabaseHandler","Deleted evertghing from program");
	            db.delete(TABLE_CHANNEL, null, null);
	            Log.e("DatabaseHandler","Deleted evertghing from channel");
	            db.execSQL("drop table "+TABLE_PROGRAM+";");
	            Log.e("DatabaseHandler","dropped program");
	            db.execSQL("drop table "+TABLE_CHANNEL+";");
	            Log.e("DatabaseHandler","dropped channel");
	         }
	         catch(Throwable t)
	         {	
         		
	         }
	         finally
	         {
	        	 tryToCloseDB(db);
	         }
        
    
   }
	/**
	 * The body is empty, so the calls to it from the catch blocks of addContact, updateContact and
	 * addChannelSchedule have no effect.
	 */
	public void retrieveScheduleNextTime()
	{
		
		
	}
	
	/**
	 * Adds the two hash columns to an existing program table. SQLite rejects ADD for a column that
	 * already exists, and the first failing statement skips the second. On a table built by this
	 * class's CREATE statements, which already include both columns, the first ALTER fails and
	 * nothing changes.
	 */
	public void modifyTableVersionThreePointOne()
    {
		SQLiteDatabase db = this.getWritableDatabase();
		
		String CREATE_PROGRAM_TABLE_1 = "ALTER TABLE "+TABLE_PROGRAM+" ADD " + TAG_PROGRAMME_IMAGE_HASH +" TEXT;";
		String CREATE_PROGRAM_TABLE_2 = "ALTER TABLE "+TABLE_PROGRAM+" ADD "+TAG_PROGRAMME_COVER_HASH+" TEXT;";
        
		try {
			Log.e("DatabaseHandler","query is"+CREATE_PROGRAM_TABLE_1);
	    	db.execSQL(CREATE_PROGRAM_TABLE_1);
	    	Log.e("DatabaseHandler","query is"+CREATE_PROGRAM_TABLE_2);
	    	db.execSQL(CREATE_PROGRAM_TABLE_2);
		} catch (Throwable sqle) {
			sqle.printStackTrace();
		}

		tryToCloseDB(db);
		
    }
	/**
	 * Delegates to dropAll, leaving no tables until they are created again.
	 */
	public void modifyTableVersionFour()
	{
		
		Log.e("DatabaseHandler","modifyTableVersionFour ");
		this.dropAll();
	}
	
	
}
