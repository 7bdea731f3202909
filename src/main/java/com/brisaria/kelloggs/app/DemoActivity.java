/*
 * Reads a JSON string from the launching intent's "message" extra, stores the installed app
 * version in CommonUtilities.APP_VERSION, and loads a bundled HTML page picked by the message's
 * "category" value, passing data to the page after '#' separators. Five categories map to fixed
 * pages, and any other category opens index.html with the category, an optional feature and the
 * flags "true" and "notification". An exception thrown inside the try is printed and ends routing.
 * The inner JavaScriptInterface re-reads the same extra into the shared message field and returns
 * it.
 */
package com.brisaria.kelloggs.app;

import android.content.Context;
import android.os.Bundle;

import java.net.URLEncoder;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class DemoActivity extends CordovaActivity
{

	String message = null;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before the try, so a missing extras bundle is not caught by the handler below.
        message = (String) cordovaInterface.getActivity().getIntent().getExtras().get("message");
        try {
        	CommonUtilities.APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        	
        	JSONObject jso = new JSONObject(message);
        	if(jso.has("otherTypeNotify")){
        		jso.getString("otherTypeNotify");
        	}
        	String feature = null;
        	// Spaces become '+', e.g. "New Order" gives "New+Order"; only the default branch below
        	// uses this value.
        	String cat = jso.get("category").toString().replaceAll(" ", "+");
        	if(jso.get("category").toString().equals("Store Out")){
        			if(Constants.CLIENT_NAME.equals("AppsDaily")){
        			// The payload holds two parts split on '~': the first is encoded into the
        			// fragment, and the second picks the page, e.g. "S12~TL" loads
        			// storeinout.html#S12.
        			String[] temp = jso.get("payload").toString().split("~");
					if (temp[1].equals("TL")	|| temp[1].equals("TRAINER")) {	
						super.loadUrl("file:///android_asset/www/AppsDaily/storeinout.html" + "#" + URLEncoder.encode(temp[0]));
					}else{
						super.loadUrl("file:///android_asset/www/AppsDaily/SelectStore.html" + "#" + URLEncoder.encode(temp[0]));
					}
        		}else{
        				super.loadUrl("file:///android_asset/www/index.html" +"#SelectStore" + "#" + URLEncoder.encode(jso.get("payload").toString()));
        		}
			}else if(jso.get("category").toString().equals("PJPChange")){
				// Payload and category are joined before encoding, e.g. payload "abc" gives
				// "#abcPJPChange".
				super.loadUrl("file:///android_asset/www/SelectStore.html" +"#" + URLEncoder.encode(jso.get("payload").toString() + jso.get("category").toString()));
			}else if(jso.get("category").toString().equals("Allocated")){
				super.loadUrl("file:///android_asset/www/Relaxo/OrderInvoiceStatus.html" +"#" + URLEncoder.encode(jso.get("category").toString()));
			}else if(jso.get("category").toString().equals("Sukam_Edited")){
				super.loadUrl("file:///android_asset/www/SuKam/OrderInvoiceStatus.html" +"#" + URLEncoder.encode(jso.get("category").toString()));
			}else if(jso.get("category").toString().equals("DataChange")){
				// The page folder comes from Constants.CLIENT_NAME.
				super.loadUrl("file:///android_asset/www/" + Constants.CLIENT_NAME + "/index.html" +"#" + URLEncoder.encode(jso.get("category").toString()));
			}else{
				if(jso.has("feature")){
					if(jso.get("feature").toString().equals("Sellina") ){
						super.loadUrl("file:///android_asset/www/indexSellina.html" + "#" + cat +"#true"+"#"+"notification");
					}else{
					feature = jso.get("feature").toString();
						// E.g. feature "Orders" and category "New Order" load
						// index.html#openFeature#Orders#New+Order#true#notification.
						super.loadUrl("file:///android_asset/www/index.html" + "#" + "openFeature" +"#"+ feature +"#"+ cat +"#true"+"#"+"notification");
					}
				}else{
					super.loadUrl("file:///android_asset/www/index.html" + "#" + cat +"#true"+"#"+"notification");
				}
			}
        }catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public class JavaScriptInterface {
            Context mContext;

            JavaScriptInterface(Context c) {
                    mContext = c;
            }

            /**
             * Re-reads the intent on every call and overwrites the field that onCreate set.
             */
            public String getMessage(){
            	message = (String) cordovaInterface.getActivity().getIntent().getExtras().get("message");
            	return message;
            }
    }
}
