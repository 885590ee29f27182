/*
 * Decodes an image byte array into a Bitmap on a background thread. On the UI thread it then sets
 * the Bitmap into the ImageView and hides the optional progress bar. The view is held only weakly,
 * so a pending task does not keep a discarded view alive. A null or undecodable array leaves the
 * view and the bar untouched.
 */
package com.pririnor.schneiderelectricandroid.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
	 private final WeakReference<ImageView> imageViewWeakReference;
	 /**
	  * The progress bar is held strongly and is null when the one-argument constructor is used.
	  */
	 private final ProgressBar progressBar;
	 
	 public BitmapWorkerTask(ImageView pImageView) {
		 imageViewWeakReference = new WeakReference<ImageView>(pImageView);
		 progressBar = null;
	 }
	 
	 public BitmapWorkerTask(ImageView pImageView, ProgressBar pProgressBar) {
		imageViewWeakReference = new WeakReference<ImageView>(pImageView);
		progressBar  = pProgressBar;
	 }

	 @Override
	 protected Bitmap doInBackground(Object... params) {
		// params[0] must be a byte array, and any other params are ignored. A failed download
		// gives null, which decodes to nothing.
		byte[] image = (byte[])params[0];
		if (image == null) {
			return null;
		}
	    
	    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
		   
	    return bitmap;
	 }

	 @Override
	 protected void onPostExecute(Bitmap result) {
		if(imageViewWeakReference != null && result != null) {
			ImageView imageView = imageViewWeakReference.get();
		    // The view may have been collected while decoding ran, and then nothing is shown.
		    if(imageView != null) {
		    	imageView.setImageDrawable(new BitmapDrawable(result));
		    	
		    	if(progressBar != null) {
		    		progressBar.setVisibility(View.INVISIBLE);
		    	}
		 	}
		}
	 }
}
