package com.synerio.smartpos.manager.app;

import android.os.IInterface;

/**
 * Remote interface providing the app management feature
 *
 */
public interface IAppManager extends IInterface {
}
