/*
 * Receives search outcomes: card data with a code, bad swipes, or multiple cards.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public interface OnCardInfoListener {
    void onSwipeIncorrect();
    void onCardInfo(int arg0, CardInfoEntity arg1);
    void onMultipleCards();
}
