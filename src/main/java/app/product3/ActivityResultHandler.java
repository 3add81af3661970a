/*
 * Handles results from activities launched for ProductDetailFragment, with the branch chosen by
 * the id given at construction. Id 0 reads a barcode scan result and writes its SCANNED_BARCODE
 * extra into the upc field. Any other id reads a picture result: it loads the image named by the
 * imagePath extra into the product and refreshes the shown picture. Result codes other than
 * RESULT_OK are ignored in both branches.
 */
package app.product3;

import android.content.Intent;

import app.syratra.FiscalUtils;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import app.util.ViewUtil;

import java.text.DecimalFormat;

import si.a1.blagajna.R;

public final class ActivityResultHandler implements ActivityResultCallback<ActivityResult> {
	private final int activityResultId;
	private final ProductDetailFragment detailFragment;
	
	
	public ActivityResultHandler(ProductDetailFragment detailFragmenttArg, int activityResultIdArg){
		activityResultId = activityResultIdArg;
		detailFragment = detailFragmenttArg;
	}

    
	@Override
    public final void onActivityResult(ActivityResult result) {
		switch(activityResultId){
		
		case 0: 
			DecimalFormat df = ProductDetailFragment.numberFormat;
			ActivityResult scanResult = result;
	        if (scanResult.getResultCode() == android.app.Activity.RESULT_OK) {
	            Intent data = scanResult.getData();
	            if (data != null) {
	                // A missing intent or a missing extra leaves the upc field unchanged.
	                if (data.hasExtra("SCANNED_BARCODE")) {
	                    ViewUtil.setViewText(detailFragment.getView(), R.id.upc, data.getStringExtra("SCANNED_BARCODE"));
	                }
	            }
	        }
		
			
			break;
			
		default : 	
			DecimalFormat df2 = ProductDetailFragment.numberFormat;
			ActivityResult pictureResult = result;
	      Intent pictureReturnedIntent = pictureResult.getData();
	      switch (pictureResult.getResultCode()) {
	          case android.app.Activity.RESULT_OK:
	     
	              if (pictureReturnedIntent != null && pictureReturnedIntent.getExtras() != null) {
	                  String imagePath = pictureReturnedIntent.getExtras().getString("imagePath");
	                  // The picture is set on the entity in every case, but saved to storage only
	                  // for a product that already has an id.
	                  detailFragment.entity.setBitmapAndCommitPicture(FiscalUtils.loadOrientedBitmap(imagePath));
	                  
	                  if (detailFragment.entity.id != null) {
	                	  detailFragment.entity.saveAndCommit();
	                  }
	                  
	                  // Reloads the picture view from the entity so that the new image is shown.
	                  detailFragment.loadPicture(detailFragment.getView());
	              }
	              break;
	      }
	      
			break;
			
			
		}
	  }
	}
