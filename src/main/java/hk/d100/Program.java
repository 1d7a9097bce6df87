/*
 * Holds one programme's schedule data and reaches its image and cover through DatabaseHandler. The
 * getters take their context from PlayersActivity.instance, then D100Service.instance, and return
 * null when neither exists; the setters need a context passed in and do nothing when the drawable
 * or context is null.
 */
package hk.d100;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class Program {
	int pid;
	int cid;
	String name;
	ArrayList<String> host;
	ArrayList<DayAndTime> airTimes;
	String facebookURL;
	String image;
	String description;
	String cover;
	boolean doObtainImage=false;
	boolean doObtainCover=false;
	String imageHash="";
	String coverHash="";
	
	Drawable getImageDrawable(){
		final Context con
		=PlayersActivity.instance==null
		?(D100Service.instance==null
		?null
		:D100Service.instance
		)
		:PlayersActivity.instance;
		if(con!=null){
			DatabaseHandler dh=new DatabaseHandler(con);
			return dh.imageRetriever(this);
		}
		return null;
	}
	void setImageDrawable(final Drawable d, final Context con){
		if(d==null||con==null)return;
		DatabaseHandler dh=new DatabaseHandler(con);
		dh.updateImageForProgram(this,d);
	}
	Drawable getCoverDrawable(){
		final Context con
		=PlayersActivity.instance==null
		?(D100Service.instance==null
		?null
		:D100Service.instance
		)
		:PlayersActivity.instance;
		if(con!=null){
			DatabaseHandler dh=new DatabaseHandler(con);
			return dh.coverRetriever(this);
		}
		return null;
	}
	void setCoverDrawable(final Drawable d, final Context con){
		if(d==null||con==null)return;
		DatabaseHandler dh=new DatabaseHandler(con);
		dh.updateCoverForProgram(this,d);
	}
	@Override
	public String toString(){
		// For pid 5, cid 2, name News and host [Ann] this gives 5, tab, channel:2, tab, name:News,
		// tab, host[Ann], with no colon after host.
		return pid+"\tchannel:"+cid+"\tname:"+name+"\thost"+host;
	}
}
