/*
 * A smaller callback set than OnEmvProcessListener that adds a hook before GPO and a contactless
 * tap-again call; onFinish still carries a code and the result.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import java.util.List;

public interface OnEmvProcessListener2 {
    void onRemoveCard();
    void onPrompt(PromptEnum arg0);
    void onConfirmCardNo(CardInfoEntity arg0);
    void onSelApp(List<String> arg0, List<CandidateAppInfoEntity> arg1, boolean arg2);
    void onTransInitBeforeGPO();
    void onCardHolderInputPin(boolean arg0, int arg1);
    void onOnlineProc();
    void onContactlessTapCardAgain();
    void onFinish(int arg0, EmvProcessResultEntity arg1);
}
