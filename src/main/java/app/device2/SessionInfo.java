/*
 * Holds a session token with its expiry date; attempts starts at 1 and expired starts false, and
 * callers change both.
 */
package app.device2;

import java.util.Date;

public final class SessionInfo {
    public final String token;
    public final Date expiresAt;
    public int attempts = 1;
    public boolean expired;

    public SessionInfo(String token, Date expiresAt) {
        this.token = token;
        this.expiresAt = expiresAt;
    }
}
