/*
 * Binder base for the app manager side, defining only FLAG_NONE as zero.
 */
package com.synerio.smartpos.manager.app;

import android.os.Binder;

public abstract class AppManagerStub extends Binder implements IAppManager {
	public static final int FLAG_NONE;

	static {
		FLAG_NONE = 0;
	}
}
