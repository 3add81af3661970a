/*
 * Handles several product browse buttons with one class, choosing the behaviour by the action code
 * fixed at construction. Code 0 clears the search and shows the keyboard. Code 1 reports the
 * fragment to a FragmentListener activity. Code 2 animates the category panel open or closed, and
 * any other value starts the barcode scanner.
 */
package app.invoice;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;
import app.navigation.FragmentListener;
import app.product.WidthAnimatorUpdateListener;

import si.a1.blagajna.R;

public final class ProductBrowseClickListener implements View.OnClickListener {
    public final int action;
    public final ProductBrowseFragment fragment;

    public ProductBrowseClickListener(ProductBrowseFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ProductBrowseFragment productBrowseFragment = this.fragment;
        switch (this.action) {
            case 0:
                productBrowseFragment.searchField.setText("");
                ((InputMethodManager) productBrowseFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(productBrowseFragment.searchField, 0);
                return;
            case 1:
                // If the activity does not implement FragmentListener, this button does nothing.
                if (productBrowseFragment.getActivity() instanceof FragmentListener) {
                    ((FragmentListener) productBrowseFragment.getActivity()).onFragmentSelected(productBrowseFragment);
                    return;
                }
                return;
            case 2:
                View findViewById = productBrowseFragment.getActivity().findViewById(R.id.categoryView);
                // A non-zero width counts as open, so the panel shrinks to 0; otherwise it grows
                // to half the fragment's root width over 250 ms. E.g. with a root of 800 px, a
                // closed panel animates from 0 to 400 and an open one from 400 to 0.
                boolean z = findViewById.getLayoutParams().width != 0;
                int width = productBrowseFragment.rootView.getWidth() / 2;
                ValueAnimator valueAnimatorOfInt = z ? ValueAnimator.ofInt(width, 0) : ValueAnimator.ofInt(0, width);
                valueAnimatorOfInt.setDuration(250L);
                valueAnimatorOfInt.addUpdateListener(new WidthAnimatorUpdateListener(findViewById, 1));
                valueAnimatorOfInt.start();
                return;
            default:
                Intent intent = new Intent(productBrowseFragment.getActivity().getApplicationContext(), BarcodeScannerStarter.class);
                // The scan result comes back through the fragment's resultLauncher, not to this
                // listener.
                productBrowseFragment.resultLauncher.launch(intent);
                return;
        }
    }
}
