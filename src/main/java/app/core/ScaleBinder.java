/*
 * Binder that hands a bound client the ScaleService instance it was built with.
 */
package app.core;

import android.os.Binder;

import eu.ralsaren.pantheonra.ScaleService;

public final class ScaleBinder extends Binder {

    public final ScaleService service;

    public ScaleBinder(ScaleService service) {
        this.service = service;
    }
}
