/*
 * Posts and cancels an ongoing status-bar notification whose tap opens a given activity.
 * SetNotification looks up the NotificationManager and keeps it in a field. clearNotification uses
 * that stored manager, so it does nothing until a notification has been posted.
 */
package hk.d100;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationData {

	/**
	 * Default notification id, used when the caller passes -1 and by clearNotification.
	 */
	public static int NOTFICATION_ID = 100;

	private final String text_d100;
    private final Context context;
    public NotificationManager mNotificationManager;
 
    public NotificationData(Context context) {
        super();
        // Fallback ticker text for when no ticker message is given.
        this.text_d100 = "D100";
        this.context = context;
    }
    
    public void clearNotification() {
		  if(mNotificationManager != null){
			  mNotificationManager.cancel(NOTFICATION_ID);
		  }
	}
    
    public void clearNotification(int notificationId) {

	}

 
    public Notification SetNotification(int icon_white,
            String msgTicker, String msgBody, String text_connected,
            Class targetClass, boolean ignoreTickerSettings) {
    	return SetNotification(icon_white, msgTicker, msgBody, text_connected, targetClass, ignoreTickerSettings, -1);
    }
    
    /**
     * The pending intent uses request code 0 with FLAG_UPDATE_CURRENT, so repeated calls for the
     * same target class update one pending intent instead of creating more. The ticker is set only
     * when ignoreTickerSettings is true.
     */
    public Notification SetNotification(int icon_white,
            String msgTicker, String msgBody, String text_connected,
            Class targetClass, boolean ignoreTickerSettings, int notificationID) {
        String ns = Context.NOTIFICATION_SERVICE;
        
        mNotificationManager =
                (NotificationManager) context.getSystemService(ns);
        
        Intent notificationIntent = new Intent(context, targetClass);
        PendingIntent contentIntent = 
                PendingIntent.getActivity(
                        context, 0, notificationIntent, 
                        PendingIntent.FLAG_UPDATE_CURRENT);
        
        
        Notification notification = new Notification();
        
        if (ignoreTickerSettings)
        {
            notification.tickerText = (msgTicker == null) ? text_d100 : msgTicker;
        }
        
        // the caller's icon
        notification.icon = icon_white;
        
        // Ongoing, so the status panel's CLEAR button does not remove it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        
        notification.setLatestEventInfo(context, 
        		msgBody, text_connected, 
                contentIntent);

        // An id of -1 posts under NOTFICATION_ID (100). Posting again with the same id replaces
        // the earlier notification.
        mNotificationManager.notify((notificationID == -1) ? NOTFICATION_ID : notificationID, notification);

        return notification;
    }
}
