/*
 * Click handler for three buttons on the product detail screen, chosen by the id given at
 * construction. Id 0 opens ProductChooserFragment with the current parts and the product itself
 * marked unselectable, unless this screen was started for a result. Id 1 opens the image chooser
 * on the current picture through pickPictureLauncher. Any other id starts the barcode scanner
 * through takePictureLauncher.
 */
package app.product3;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;
import eu.ralsaren.pantheonra.view.imageChooser.ImageChooserActivity;

import app.util.AppUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import si.a1.blagajna.R;

public final class ProductToolbarClickListener implements android.view.View.OnClickListener {
	private final int buttonId;
	private final ProductDetailFragment detailFragment;
	 public ProductToolbarClickListener(ProductDetailFragment detailFragmentArg, int buttonIdArg){
		 buttonId = buttonIdArg;
		 detailFragment = detailFragmentArg;
	 } 
	 

	  @Override
	  public final void onClick(View v) {
		    switch (buttonId) {

				   case 0:
				      View root = detailFragment.getView();
				      DecimalFormat df = ProductDetailFragment.numberFormat;
				      // When another activity started this one for a result, only a warning toast
				      // is shown and the chooser does not open.
				      if (detailFragment.getActivity().getCallingActivity() != null) {
				        Toast.makeText(detailFragment.getActivity(), detailFragment.getString(R.string.toast_compound_item_warning), Toast.LENGTH_SHORT).show();
				      } else {
				        ArrayList<Long> unselectable = new ArrayList<>();
				        ViewGroup parts = root.findViewById(R.id.layoutParts);
				        // Each part row carries its ProductPart as the view tag. Rows without one
				        // are skipped, and the child product ids collected here become
				        // unselectable.
				        for (int i = 0; i < parts.getChildCount(); i++) {
				          Object o = parts.getChildAt(i).getTag();
				          if (o != null && o instanceof ProductPart) {
				            ProductPart pp = (ProductPart) o;
				            unselectable.add(pp.child_product_id);
				          }
				        }
				        // A saved product also excludes itself from the choice; a new product has
				        // no id to add.
				        if (detailFragment.entity.id != null) {
				          unselectable.add(detailFragment.entity.id);
				        }
				        // The ids are copied into a long[] because the chooser reads them from the
				        // Bundle with getLongArray.
				        long[] unselectableIds = new long[unselectable.size()];
				        int i = 0;
				        for (long id : unselectable) {
				          unselectableIds[i++] = id;
				        }

				        String title = detailFragment.getActivity().getString(R.string.title_choose_product);
				        ProductChooserFragment chooser = new ProductChooserFragment();
				        Bundle args = new Bundle();
				        args.putString("title", title);
				        args.putLongArray("unselectableIds", unselectableIds);
				        chooser.setArguments(args);
				        // The detail fragment is set as target so that the chooser's onAttach can
				        // cast it back as its listener.
				        chooser.setTargetFragment(detailFragment, 0);
				        chooser.show(detailFragment.getParentFragmentManager(), "selectProduct");
				      }
					break;

						case 1:

							DecimalFormat df2 = ProductDetailFragment.numberFormat;
							Uri imageUri = null;
							// With no picture, the chooser gets a null Uri; otherwise it gets the
							// file under the private directory at the picture's path.
							if (detailFragment.entity.getPicture() != null) {
								imageUri = Uri.fromFile(new File(AppUtils.getPrivateDir(), detailFragment.entity.getPicture().path));
							}
							detailFragment.pickPictureLauncher.launch(ImageChooserActivity.newIntent(detailFragment.getActivity().getApplicationContext(), imageUri, true));

							break;
				   
		      default:
		         
		    	  Intent gotToCaptureBarcodeActivity = new Intent(detailFragment.getActivity().getApplicationContext(), BarcodeScannerStarter.class);
	      		  detailFragment.takePictureLauncher.launch(gotToCaptureBarcodeActivity);
				   break;
		    }
		 
		  }
}
