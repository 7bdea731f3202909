/*
 * Cordova plugin answering three actions about location settings; execute returns true for every
 * action, including unknown ones that send nothing. promptGPS opens GPSActivity and leaves the
 * JavaScript callback pending until onActivityResult replies through the stored context field,
 * while gpsMode and checkGPSEnabled answer at once from LocationManager.
 */
package com.brisaria.kelloggs.app;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class GPSPlugin extends CordovaPlugin {
	protected CallbackContext context;
	PluginResult.Status SUCCESS = PluginResult.Status.OK;
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
		if(action.equalsIgnoreCase("promptGPS")){
			// Kept in a field because the reply is sent later from onActivityResult; a later
			// promptGPS overwrites it.
			this.context = callbackContext;
		
			 try {
		            Context context = cordova.getActivity().getApplicationContext();
		            Intent intent = new Intent(context, GPSActivity.class);
		            cordova.startActivityForResult((CordovaPlugin) this, intent, 0);
		            // NO_RESULT with keepCallback tells Cordova the callback stays open for the
		            // activity's answer.
		            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
		            r.setKeepCallback(true);
		            callbackContext.sendPluginResult(r);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		}else if(action.equalsIgnoreCase("gpsMode")){
		
		 boolean gps_enabled = false;
		 int mode = 0;
		 LocationManager manager = (LocationManager) cordova.getActivity().getSystemService( Context.LOCATION_SERVICE );

		     try 
		     {
		         // A device with no GPS provider is reported as enabled.
		         if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) 
		         {
		             mode = getLocationMode();
		             gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		         }
		         else
		         {
		             gps_enabled = true;
		         }
		     } 
		     catch (Exception e) 
		     {
		         e.printStackTrace();
		     }

		     // Both branches send OK: enabled carries no message, disabled carries the location
		     // mode as text, for example "0" when location is off, the setting is missing or a
		     // lookup threw first, so the caller tells them apart by the message.
		     if(gps_enabled)
		     {
		         PluginResult gpsresult = new PluginResult(PluginResult.Status.OK);
		         callbackContext.sendPluginResult(gpsresult);
		     }
		     else
		     {
		         PluginResult gpsresult = new PluginResult(PluginResult.Status.ERROR);
		         callbackContext.sendPluginResult(new PluginResult(SUCCESS, mode+""));
		         
		     }
		}else if(action.equals("checkGPSEnabled")){
			
			
			// Matched case-sensitively, unlike the two actions above.
			boolean gps_enabled = false;
			 LocationManager manager = (LocationManager) cordova.getActivity().getSystemService( Context.LOCATION_SERVICE );

			     try 
			     {
			         if (manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) 
			         {
			                 gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			         }
			     } 
			     catch (Exception e) 
			     {
			         e.printStackTrace();
			     }

			     // "NETWORK" covers a disabled GPS provider, a device without one and a failed
			     // lookup alike.
			     if(gps_enabled)
			     {
			         callbackContext.sendPluginResult(new PluginResult(SUCCESS, "GPS"));
			         
			     }
			     else
			     {
			    	 callbackContext.sendPluginResult(new PluginResult(SUCCESS, "NETWORK"));
			     }
		 
			
			
			
		}
		return true;
	}

	protected static final int ERROR_USER_DISAGREED = 4;

    public int getLocationMode() {
        int i = 0;
        try {
        	// Returns 0 when the setting is not found.
        	i = Settings.Secure.getInt(cordova.getActivity().getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch(SettingNotFoundException e) {
        }
        return i;
    }
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
        	super.onActivityResult(requestCode, resultCode, data);
        	String result = "Y";
        	// Without a result intent the answer defaults to "Y"; with one, the isGPSOn extra is
        	// passed through.
        	if(data!=null)
        	{
        		Bundle b = data.getExtras();
        		result = b.getString("isGPSOn");
        	}
	            context.sendPluginResult(new PluginResult(PluginResult.Status.OK,result));
        } catch (Exception e) 
        {
        	try {
        		// Any failure, such as an intent with no extras, still answers "Y" so the pending
        		// callback gets a reply.
        		context.sendPluginResult(new PluginResult(PluginResult.Status.OK, "Y"));
        		
			} catch (Exception e1) {
				e1.printStackTrace();
			}
            e.printStackTrace();
        }
    }
}
