/*
 * Turns an incoming GCM push into an optional latestUpdate row and a system notification.
 * onMessageReceived reads userName, info (a JSON string) and category, opens the database helper
 * if needed, parses info and, when its isInsert flag is the string "true", stores the row and
 * replaces info with a short summary object. When user, info and category are all non-empty,
 * GCMPlugin.addMessage builds the message that generateNotification shows, with an intent to
 * DemoActivity carrying it.
 */
package com.brisaria.kelloggs.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.brisaria.kelloggs.db.Database;
import com.brisaria.kelloggs.db.SQLiteHelper;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageHandler extends GcmListenerService
{
	public static final int MESSAGE_NOTIFICATION_ID = 435345;
	private static int id = 0;

	@Override
    public synchronized void  onMessageReceived(String from,Bundle data)
    {
        String user = data.getString("userName");
        String info = data.getString("info");
        String category=data.getString("category");
        // Set before any parsing, so it is raised even when info fails to parse.
        Constants.lastUpdateNotification = true;
        
        try{
        	// Database.dbHelper may not be set yet when a push arrives, so it is created from the
        	// application context before the insert.
        	if(Database.dbHelper == null){
        		Database.dbHelper = new SQLiteHelper(getApplication().getBaseContext());
        	}
        	JSONObject notifyObj = new JSONObject();  
        	JSONObject infoObj = new JSONObject(info);
        	infoObj.put("recipient", user);
        	// other types notification
        	
        	if(infoObj.has("otherTypeNotify")){
        		// Moved into the summary object; when no insert follows, info is still the
        		// original string, which keeps this key.
        		notifyObj.put("otherTypeNotify", infoObj.get("otherTypeNotify"));
        		infoObj.remove("otherTypeNotify");
        	}
        	JSONArray jsonArr = new JSONArray();
        	jsonArr.put(infoObj);
        	
        	// The flag is taken out of the row, since latestUpdate has no column for it.
        	if(infoObj.has("isInsert") && infoObj.remove("isInsert").equals("true")){
           		// Only the string "true" passes; a JSON boolean true is removed but fails equals,
           		// so nothing is inserted.
           		Database.insert("latestUpdate", jsonArr);
           		
           		// Each get throws JSONException on a missing key; the catch then leaves info as
           		// the original string, although the row is already inserted.
           		notifyObj.put("payload", infoObj.get("description"));
           		notifyObj.put("category",infoObj.get("category"));
           		notifyObj.put("sender",infoObj.get("userName"));
           		notifyObj.put("subcategory",infoObj.get("subcategory"));
           		notifyObj.put("blobKey",infoObj.get("blobKey"));
           		
           		info = notifyObj.toString();
        	}
        	
        }
        catch(JSONException e){
        	e.printStackTrace();
        	System.out.println( "notification error123===" +e.getMessage());
        }
        // A failed parse does not stop the notification, since only the three raw push fields are
        // checked here.
        if(user != null && info != null && category != null && !user.isEmpty() && !info.isEmpty() && !category.isEmpty()){
        	JSONObject json = GCMPlugin.addMessage(user, info,category);
		      
		  try{
			  json.put("type", "notification");
		  }
		  catch(JSONException e){
			  e.printStackTrace();
			  System.out.println( "notification error===" +e.getMessage());
		  }
		  Context context  =  getBaseContext();
		  generateNotification(context, json);
        }
	}
	
	
	private void generateNotification(Context context , JSONObject message){
		Intent notificationIntent;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {

		
			String title = context.getString(R.string.app_notificationName);
			
			notificationIntent = new Intent(context, DemoActivity.class);
			
			notificationIntent.removeExtra("sender");
			notificationIntent.removeExtra("message");
			// message must hold sender and payload; a missing one throws JSONException and no
			// notification is shown.
			notificationIntent.putExtra("sender",message.get("sender").toString());
			notificationIntent.putExtra("message",message.toString());
			
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Milliseconds cut to int give each PendingIntent a fresh request code, so
			// FLAG_CANCEL_CURRENT does not replace the extras of an earlier notification.
			int requestID = (int) System.currentTimeMillis();
			int flags = PendingIntent.FLAG_CANCEL_CURRENT;
	
			PendingIntent pIntent = PendingIntent.getActivity(context, requestID, notificationIntent,flags);
			NotificationCompat.Builder mBuilder;
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				 // On Lollipop and later the app icon is scaled to the system's large-icon size;
				 // older versions get maximum priority instead.
				 Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
				 int height = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
	        	 int width = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
	        	 largeIcon = Bitmap.createScaledBitmap(largeIcon, height, width, false);
	        	
				mBuilder = new NotificationCompat.Builder(context)
				.setLargeIcon(largeIcon)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setContentText(message.get("payload").toString())
				.setContentIntent(pIntent);
			}
			else{
				mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(title)
				.setPriority(Notification.PRIORITY_MAX)
				.setContentText(message.get("payload").toString())
				.setContentIntent(pIntent);
			}
			
		
			// A payload within Constants.Push_Notification_Txt_Length and a blobKey containing
			// ".jpg" shows the downloaded picture; a longer payload gets expandable text; a short
			// payload whose blobKey is neither png nor jpg gets no style.
			if(message.has("blobKey") && (!message.has("payload") || message.getString("payload").length() <= Constants.Push_Notification_Txt_Length)){

				if(message.has("blobKey") && (message.getString("blobKey").contains(".png") || message.getString("blobKey").contains(".jpg"))){
		        	// The image is fetched synchronously on this thread before the notification is
		        	// posted.
		        	Bitmap bitMapBigImg = getBitmapFromURL(message.getString("blobKey"));
		    		mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
		    		.bigPicture(bitMapBigImg)
		    		.setBigContentTitle(title)
		    		.setSummaryText(message.get("payload").toString()));
		    		
		    	}
			}
			else{
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message.get("payload").toString()));
			}
                    
	    	mBuilder.setAutoCancel(true);
	    	mBuilder.setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
	    	// Pattern in milliseconds: no delay, vibrate 100, pause 200, vibrate 300.
	    	mBuilder.setVibrate( new long[] { 0, 100, 200, 300 } );
	    	mBuilder.setColor(Color.GRAY);
	    	
		    // Incrementing the static id keeps each notification separate instead of replacing the
		    // previous one.
		    notificationManager.notify(id++, mBuilder.build());
		    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		   
		} catch (JSONException e) {
			e.printStackTrace();
		}
	} 
	
	public static Bitmap getBitmapFromURL(String src) {
	    // Returns null on any IOException; decodeStream also gives null for data that is not an
	    // image.
	    try {
	        URL url = new URL(src);
	        HttpURLConnection connection = (HttpURLConnection) url
	                .openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        Bitmap myBitmap = BitmapFactory.decodeStream(input);
	        input.close();
	        connection.disconnect();
	        return myBitmap;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    }
	}

}
