/*
 * Callback that receives a single int result.
 */
package com.dorvovan.oaf.apiv3;

public interface OnAppOperatListener {
    void onOperatResult(int arg0);
}
