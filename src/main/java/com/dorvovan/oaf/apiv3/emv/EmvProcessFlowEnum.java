package com.dorvovan.oaf.apiv3.emv;

/** How far a contact or contactless transaction runs: the whole standard flow, or reading the card's data only. */
public enum EmvProcessFlowEnum {
    EMV_PROCESS_FLOW_STANDARD, EMV_PROCESS_FLOW_READ_APPDATA
}
