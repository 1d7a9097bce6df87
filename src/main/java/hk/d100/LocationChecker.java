/*
 * Looks up the device's country on a background thread from a geolocation web service's XML reply
 * and stores an isLocal flag, the country code and a numeric region in default shared preferences.
 * isLocal starts the thread, and run calls checkLocation and then drops the context and callback.
 * The callback is notified on that background thread whether the lookup succeeds or fails.
 */
package hk.d100;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class LocationChecker extends Thread {

	Context ctx;
	Callback callback;
	public static final String PREFS_NAME = "d100";
	/**
	 * Can be called only once per instance, since a Thread can be started only once.
	 */
	public void isLocal(Context ctx, Callback callback)
	{
		this.ctx = ctx;
		this.callback = callback;
		start();
	}
	
	public void run()
	{
		checkLocation(ctx, callback);
		ctx = null;
		callback = null;
	}
	
	public void checkLocation(Context ctx, Callback callback)
	{
		try
		{
			//Create a URL for the desired page
			URL url = new URL("http://www.geoplugin.net/xml.gp"); 
	      
			//Read in the content from the server
			URLConnection con = url.openConnection();
		    InputStream in = con.getInputStream();
		    String encoding = con.getContentEncoding();

		    encoding = encoding == null ? "UTF-8" : encoding;

		    String body;
		    try
		    {
		    	body = IOUtils.toString(in, encoding);
		    }
		    finally
		    {
		    	IOUtils.closeQuietly(in);
		    }
		    // Takes the text between the opening and closing tags; a missing closing tag makes
		    // substring throw, which lands in the catch below.
		    String location = body.substring(body.indexOf("<geoplugin_countryName>")+"<geoplugin_countryName>".length(), body.indexOf("</geoplugin_countryName>"));
		    String locationContinent = body.substring(body.indexOf("<geoplugin_continentCode>")+"<geoplugin_continentCode>".length(), body.indexOf("</geoplugin_continentCode>"));
		    Log.e("Location" , location);
		    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		    // We need an Editor object to make preference changes.
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putBoolean("isLocal", location.equals("Hong Kong"));
		    String regionCode = XMLTools.textInBetwwenField("geoplugin_countryCode", body);
		    editor.putString(ctx.getString(R.string.pref_region_code), regionCode);
		    // Order matters: continent EU gives region 4 before any country test, then Hong Kong
		    // gives 1, China or Macau gives 2, and anything else gives 3, so a reply naming
		    // Germany with continent EU stores 4.
		    if(locationContinent.equals("EU"))
		    {
			    editor.putInt("region", 4);
		    }
		    else if(location.equals("Hong Kong"))
		    {
		    	editor.putInt("region", 1);
		    }
		    else if(location.equals("China") || location.equals("Macau"))
		    {
		    	editor.putInt("region", 2);
		    }
		    else editor.putInt("region", 3);
		    // Commit the edits!
		    editor.commit();
		    if(callback != null) callback.returnServiceResponse();
		}
			catch (Exception e)
			{
				// Any failure, such as a network error or an unparsable reply, stores isLocal
				// false, leaves region and region code unchanged and still notifies the callback.
				String str = "";
				for (StackTraceElement ste : e.getStackTrace())
				{
					str += ste.toString()+"\n";
				}
				Log.e(e.getClass().toString(), str);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
			    // We need an Editor object to make preference changes.
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putBoolean("isLocal", false);
			    editor.commit();
			    if(callback != null) callback.returnServiceResponse();
			}
	}
	
}
