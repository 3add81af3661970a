/*
 * Handles clicks for two elements of FenleFenWelcomeFragment, with kind chosen at construction.
 * Kind 0 opens the back-office URL from string resources in an external viewer, showing a toast
 * when none can handle it. Any other kind shows the exit dialog if the host is a FenleFenActivity,
 * and otherwise finishes the host. The fragment is read at click time, so its current activity and
 * strings are used.
 */
package app.syronex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import eu.ralsaren.pantheonra.view.fenleFen.FenleFenActivity;

import app.util.ViewUtil;

import si.a1.blagajna.R;

public final class FenleFenClickListener implements View.OnClickListener {

    // 0 help link, otherwise close button
    public final int kind;
    public final FenleFenWelcomeFragment fragment;

    public FenleFenClickListener(FenleFenWelcomeFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    String url = fragment.getString(R.string.fenlefen_backoffice_url);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // resolveActivity checks for a handler before launching, and the catch covers
                    // a launch that still fails. Both paths show the same no-browser toast.
                    if (i.resolveActivity(activity.getPackageManager()) != null) {
                        try {
                            fragment.startActivity(i);
                        } catch (android.content.ActivityNotFoundException ex) {
                            ViewUtil.showShortToast(R.string.toast_help_no_browser);
                        }
                    } else {
                        ViewUtil.showShortToast(R.string.toast_help_no_browser);
                    }
                }
                break;
            default:
                activity = fragment.getActivity();
                if (activity instanceof FenleFenActivity) {
                    ((FenleFenActivity) activity).showExitDialog();
                } else {
                    activity.finish();
                }
                break;
        }
    }
}
