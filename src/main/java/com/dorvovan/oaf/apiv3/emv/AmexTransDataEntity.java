/*
 * One brand-specific transaction flag; with no setter, it always reads false.
 */
package com.dorvovan.oaf.apiv3.emv;

public class AmexTransDataEntity {
    private boolean mExpressPaySeePhoneTapCardAgain;
    public boolean isExpressPaySeePhoneTapCardAgain() {
        return mExpressPaySeePhoneTapCardAgain;
    }
}
