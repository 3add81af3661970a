/*
 * Mutable holder for fiscal settings that are gathered in the background and posted to the main
 * thread.
 */
package app.lanbevel.ui;

public final class FiscalConfigSnapshot {
    public boolean enabled;
    public boolean authenticated;
    public boolean ready;
    public boolean overProxy;
    public String keystore;
    public String password;
}
