/*
 * Wraps an AppException as its own event type, so an error can be posted and received apart from
 * success results.
 */
package support;

import app.core.AppException;

public final class ApiErrorEvent {

    public ApiErrorEvent(AppException error) {
        this.error = error;
    }

    public final AppException error;
}
