/*
 * Handles three click actions for a ProductBrowseFragment, picked by the action code given at
 * construction: 0 clears the search field and shows the soft keyboard, 1 hides the fragment's
 * parent container, and any other value animates the category panel open or closed. The fragment's
 * searchField and rootView are read on click, so they must already be set, as onCreateView does,
 * before a click arrives.
 */
package app.fragments;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import app.anim.WidthUpdateListener;

import si.a1.blagajna.R;

final public class ClickActionListener implements View.OnClickListener
{
    public final ProductBrowseFragment fragment;
    public final int action;
    public ClickActionListener(final ProductBrowseFragment fragment, final int action)
    {
        super();
        this.action = action;
        this.fragment = fragment;
    }
    @Override
    public final void onClick(View view)
    {
        switch(action)
        {
            case 0:
            {
                final ProductBrowseFragment browseFragment = fragment;
                browseFragment.searchField.setText("");
                final InputMethodManager imm = (InputMethodManager)browseFragment.getActivity()
                                                                                 .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(browseFragment.searchField, 0);
                return;
            }
            case 1:
            {
                final Fragment fragment = this.fragment;
                // Hides the parent ViewGroup rather than the fragment's own view; nothing happens
                // if the view is gone or its parent is not a ViewGroup.
                if(fragment.getView() != null && fragment.getView().getParent() instanceof ViewGroup)
                    ((ViewGroup)fragment.getView().getParent()).setVisibility(ViewGroup.GONE);
                return;
            }
            default:
            {
                final ProductBrowseFragment browseFragment = fragment;
                final View content = browseFragment.getActivity().findViewById(R.id.categoryView);
                // A non-zero width means the panel is open, so this click closes it.
                final boolean toClose = content.getLayoutParams().width != 0;
                // Target width is half the fragment's root width, e.g. 400 px for an 800 px root,
                // animated over 250 ms in either direction.
                final int rightBarWidth = browseFragment.rootView.getWidth() / 2;
                final ValueAnimator animator;
                if(toClose) animator = ValueAnimator.ofInt(rightBarWidth, 0);
                else animator = ValueAnimator.ofInt(0, rightBarWidth);
                animator.setDuration(250);
                animator.addUpdateListener(new WidthUpdateListener(content));
                animator.start();
                return;
            }
        }
    }
}
