/*
 * Pairs a user uid with a new PIN, both set by the constructor.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class PinChange {
    public String user_uid;
    public String pin;

    public PinChange(String user_uid, String pin) {
        this.user_uid = user_uid;
        this.pin = pin;
    }
}
