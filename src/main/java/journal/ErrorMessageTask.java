/*
 * Shows the localized message of a PDF error as a short toast. Every mode value, the default
 * branch included, does the same thing. error must be non-null because run reads its message
 * directly.
 */
package journal;

import app.print2.PdfException;
import app.util.ViewUtil;

public final class ErrorMessageTask implements Runnable{
    public final int mode;
    public final PdfException error;

    public ErrorMessageTask(PdfException error, int mode){
        this.mode = mode;
        this.error = error;
    }

    @Override
    public void run(){
        switch (mode){
            case 0:
                ViewUtil.showShortToastText(this.error.getLocalizedMessage());
                break;

            case 1:
                ViewUtil.showShortToastText(this.error.getLocalizedMessage());
                break;

            case 2:
                ViewUtil.showShortToastText(this.error.getLocalizedMessage());
                break;

            default:
                ViewUtil.showShortToastText(this.error.getLocalizedMessage());
                break;
        }
    }
}
