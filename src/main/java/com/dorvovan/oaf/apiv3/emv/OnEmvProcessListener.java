/*
 * Callbacks a card process raises while it runs: requests for the amount, app selection, card
 * number confirmation, PIN entry and cert verification, plus the online step, prompts and card
 * removal. onFinish carries the final code and result entity.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import java.util.List;

public interface OnEmvProcessListener {
    void onRequestAmount();
    void onSelApp(List<String> arg0, List<CandidateAppInfoEntity> arg1, boolean arg2);
    void onConfirmEcSwitch();
    void onConfirmCardNo(CardInfoEntity arg0);
    void onCardHolderInputPin(boolean arg0, int arg1);
    void onCertVerify(String arg0, String arg1);
    void onOnlineProc();
    void onReadCardAgain();
    void onAfterFinalSelectedApp();
    void onFinish(int arg0, EmvProcessResultEntity arg1);
    void onPrompt(PromptEnum arg0);
    void onRemoveCard();
}
