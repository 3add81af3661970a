/*
 * Runs one of two jobs, chosen by kind, which the constructor fixes. Kind 1 loads the invoice an
 * activity should edit, falling back to a new internal invoice. It hands the invoice, or a
 * CloudJsonException, to the activity's main-thread executor inside a ResultDispatcher. Kind 0
 * waits until a BottomSheetBehavior stops settling, then moves it to the requested state.
 */
package app.fenrator;

import app.holder.TypedHolder2;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.fenrator.FenraTorActivity;


import app.tasks.ResultDispatcher;

import app.enums.DocumentType2;

import com.bumptech.glide.QueryHelpers;

import app.fiscal2.CloudJsonException;

public final class FenraTorTask implements Runnable {
    public final Object target;
    public final Object argument;
    public final int kind;
    /**
     * Holds the offset for kind 1 and the target sheet state for kind 0.
     */
    public int state;
    /**
     * Set from expanded for kind 1; kind 0 clears it on every run, including runs that re-post
     * themselves.
     */
    public boolean scheduled;

    public FenraTorTask(final FenraTorActivity subject, final Long invoiceId, final int offset, final boolean expanded) {
        this.kind = 1;
        this.target = subject;
        this.argument = invoiceId;
        this.state = offset;
        this.scheduled = expanded;
    }

    public FenraTorTask(final BottomSheetBehavior owner, final View view, final int _state) {
        this.kind = 0;
        this.target = owner;
        this.argument = view;
        this.state = _state;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 1: {
                final FenraTorActivity activity = (FenraTorActivity)this.target;
                final Long invoiceId = (Long)this.argument;
                final TypedHolder2 holder = new TypedHolder2(23, false);
                try {
                    if (invoiceId != null) {
                        holder.primary = Invoice.get(invoiceId);
                    }
                    // A null id and an id with no stored invoice both yield a new internal
                    // invoice.
                    if (holder.primary == null) {
                        holder.primary = QueryHelpers.newInvoice(DocumentType2.INTERNAL);
                    }
                }
                catch (CloudJsonException t) {
                    // The exception is captured rather than thrown, so the dispatcher is posted in
                    // both the success and the failure case.
                    holder.secondary = t;
                }
                activity.mainThreadExecutor.post(new ResultDispatcher(1, this, holder));
                return;
            }
            default: {
                // Keep re-posting while the sheet is still settling, then apply the target state.
                final BottomSheetBehavior behavior = (BottomSheetBehavior)this.target;
                if (behavior.getState() == BottomSheetBehavior.STATE_SETTLING) {
                    ((View)this.argument).postOnAnimation((Runnable)this);
                }
                else {
                    behavior.setState(this.state);
                }
                this.scheduled = false;
            }
        }
    }
}
