/*
 * Takes one photo through the device camera app into a new timestamped file, compresses it with
 * CompressUtils and reports the resulting path or an error to the Cordova callback, then closes.
 * The caller must set the static callbackContext, and optionally setSelfiMode, before starting the
 * activity. onCreate launches the camera only on first creation; after recreation it recovers the
 * file name from saved state so onActivityResult still finds the picture. The class also holds
 * helpers: a media ID lookup, a 90-degree rotation, and a background task that saves a 170x170
 * copy of the picture.
 */
package com.brisaria.kelloggs.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;

public class CameraActivity extends Activity {
    /**
     * Static and shared with the code that starts this activity. Every result path calls it, so it
     * must be non-null before a result arrives.
     */
    public static CallbackContext callbackContext;
	public static Activity mActivity;
	protected Uri uri;
	CameraActivity activity = null;
    static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
    /**
     * Static and replaced on each camera launch. onActivityResult, the runnables and
     * LoadImagesFromSDCard all read the picture from it.
     */
    static Uri  imageUri = null;
    static TextView  imageDetails = null;
    public static ImageView  showImg = null;
    
    String fileName = null;
    private String mCurrentPhotoPath;
    /**
     * Stays set for later launches until setSelfiMode(false) is called.
     */
    private static boolean selfiMode = false;

    // Asks the camera app for the front camera on the next picture.
    public static void setSelfiMode(boolean selfi) {
        selfiMode = selfi;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Fixes the screen orientation instead of following the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        setContentView(R.layout.cp1);
        activity = this;
       
    	// A recreated activity must not start a second capture. It takes the saved file name
    	// instead, which keeps imageUri pointing at the file the camera app is writing.
    	if (savedInstanceState == null) {
    		fileName = getFilename();
            imageUri = Uri.fromFile(new File(fileName));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the full-size picture to this file, so onActivityResult reads
            // the file rather than the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            if (selfiMode) {
                // These extras are not part of the MediaStore API, so whether the front camera is
                // used depends on the camera app.
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            }
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    	else{
    		fileName = savedInstanceState.getString("fileName");
    		imageUri = Uri.fromFile(new File(fileName));
    	}
    }
	

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saved here so that onCreate can restore it after the activity is recreated.
		savedInstanceState.putString("fileName", fileName);
    	super.onSaveInstanceState(savedInstanceState);
	}
    
    /**
     * Same launch as in onCreate but without the front-camera extras. Its own local fileName
     * leaves the field unchanged, and imageUri still points at the new file.
     */
    final Runnable launchCamera = new Runnable() {
	    public void run() {
	    	String fileName = getFilename();
	        imageUri = Uri.fromFile(new File(fileName));
	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
	        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
	        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	    }
	};

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	  
        // An OK result sends the compressed file's path, a failing compression sends an error, and
        // any other result code is reported as a cancel. Each branch finishes the activity so
        // control returns to the caller.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) 
            {
            	try
            	{
                	CompressUtils cu = new CompressUtils();
                	String fp = cu.compressImage(imageUri.getPath());
                	PluginResult pr = new PluginResult(Status.OK, fp);
        			callbackContext.sendPluginResult(pr); 
        			finish();
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            		callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "Failed to process the picture"));
            		finish();
            	}
            }
            else
            {
            	callbackContext.sendPluginResult(new PluginResult(Status.ERROR, "Camera cancelled"));
            	finish();
            }
        }
    }
    
    /**
     * Returns the _ID of the first row the query finds for the URI, as a string, or "0" when there
     * is none. In that case imageDetails must already be set.
     */
    public static String convertImageUriToFile (Uri imageUri, Activity activity) {
        
          int imageID = 0;
            
          /*********** Which columns values want to get *******/
          String [] proj={
                        MediaStore.Images.Media._ID
                        };
          
          Cursor cursor = activity.managedQuery( 
          imageUri,         //  Get data for specific image URI
          proj,             //  Which columns to return
          null,             //  WHERE clause; which rows to return (all rows)
          null,             //  WHERE clause selection arguments (none)
          null              //  Order-by clause (ascending by name)
         
           );
          
           //  Get Query Data
            
          int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
          
          int size = cursor.getCount();
          
          /*******  If size is 0, there are no images on the SD Card. *****/
          
          if (size == 0) {
             imageDetails.setText("No Image");
          }
          else if (cursor.moveToFirst()) {
             imageID = cursor.getInt(columnIndex);
          }
            return imageID + "";
   }
    
    /**
     * Rotates by 90 degrees. imgWidth and imgHeight must fit within the bitmap, or
     * Bitmap.createBitmap throws.
     */
    private Bitmap getScaledBitmap(Bitmap scaledBitmap, int imgWidth, int imgHeight) {
		
    	Matrix mtx = new Matrix();
        mtx.postRotate(90);
        scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, imgWidth, imgHeight, mtx, true);
    	
		return scaledBitmap;
		
	}
    
    /**
     * Same success path as onActivityResult, but posted to the UI thread.
     */
    private Runnable runnable = new Runnable() {
		public void run() {
			runOnUiThread(new Runnable() {
    			public void run() {
    					CompressUtils cu = new CompressUtils();
			        	String fp = cu.compressImage(imageUri.getPath());
			        	PluginResult pr = new PluginResult(Status.OK, fp);
            			callbackContext.sendPluginResult(pr); 
            			finish();
    				
    			}
    		}); 
		}
	};
	
	/**
	 * Creates the folder under external storage if needed and names the file after the current
	 * milliseconds, e.g. "1234567.jpg". Two calls within the same millisecond give the same name.
	 */
	public String getFilename() {
	  File file = new File(Environment.getExternalStorageDirectory().getPath(), "Teem/Images");
	  if (!file.exists()) {
		  file.mkdirs();
	  }
	  String uriString = (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
	  mCurrentPhotoPath = uriString;
	  return uriString; 
	}

	
	/**
	 * Decodes the picture behind imageUri, scales it to 170x170 without keeping the aspect ratio,
	 * and saves it as a JPEG at quality 80 in a new file from getFilename.
	 */
	public class LoadImagesFromSDCard extends AsyncTask<String, Void, Void> {
	        
		         Bitmap mBitmap;

                 @SuppressWarnings("deprecation")
				private ProgressDialog Dialog = new ProgressDialog(CameraActivity.this);
                  
                 @Override
                 protected void onPreExecute() {
                 }

                 @Override
                 protected Void doInBackground(String... urls) {

                     try {
                    	
                    	 InputStream in = getContentResolver().openInputStream(imageUri);
                    	 Bitmap bitmap0 = BitmapFactory.decodeStream(in);
                    	 in.close();
                    	 
                         /*********** Get Original Bitmap ***********
                          *  Resize Bitmap
                          *  Save it as a new Jpeg file
                          ***************************************/
                    
                         if (bitmap0 != null) {
                             Bitmap mbitmap = Bitmap.createScaledBitmap(bitmap0, 170, 170, true);
                             // The original is freed right after scaling; only the scaled copy is
                             // used from here on.
                             bitmap0.recycle();
                             if (mbitmap != null) {
                                 mBitmap=mbitmap;
                                 
                             }
                             
                             String filename = getFilename();
                             FileOutputStream out;
                             
                 		    try {
                 		    	
                 		        out = new FileOutputStream(filename);
                 		        mbitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                 		        out.close();
                 		       
                 		    } catch (FileNotFoundException e) {
                 		        e.printStackTrace();
                 		    }
                         }

                     } catch (IOException e) {
                         
                         // A cancelled AsyncTask skips onPostExecute, so nothing is sent to the
                         // callback on a read failure.
                         cancel(true);
                     }
                     return null;
                 }

                 @Override
                 protected void onPostExecute(Void unused) {

                     // Sends the uri field, not the path of the file saved in doInBackground.
                     PluginResult pr = new PluginResult(PluginResult.Status.OK, uri.toString());
 					 callbackContext.sendPluginResult(pr); 
                     CameraActivity.this.finish();
                 }

             }
}
