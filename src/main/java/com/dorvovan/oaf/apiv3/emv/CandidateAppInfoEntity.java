/*
 * The public fields hold the candidate's AID, priority, preferred name, and byte-coded icti and
 * language data. Each setter assigns one field directly, so the fields and setters give the same
 * view. onSelApp receives these objects as a list.
 */
package com.dorvovan.oaf.apiv3.emv;

/** One application the card offers, for the cardholder to choose from. */
public class CandidateAppInfoEntity {
    public String aid;
    public byte[] icti;
    public byte[] langPrefer;
    public String preferName;
    public int priority;

    public void setIcti(byte[] icti) {
        this.icti = icti;
    }

    public void setLangPrefer(byte[] langPrefer) {
        this.langPrefer = langPrefer;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPreferName(String preferName) {
        this.preferName = preferName;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }
}
