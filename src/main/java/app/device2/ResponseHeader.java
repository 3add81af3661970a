/*
 * Mutable reply header fields: an integer status, a uuid, a jir, the signing time as text, a note
 * and an operator code.
 */
package app.device2;

public final class ResponseHeader {
    public int status;
    public String uuid;
    public String jir;
    public String signedAt;
    public String note;
    public String operatorCode;
}
