package app.callbacks;

import app.asynctask.ErrorCallback;
import app.asynctask.ResultCallback;

/**
 * Passes a result or an error through {@link #builder} and forwards what it builds to
 * {@link #delegate}.
 */
public final class CallbackWrapper implements ResultCallback, ErrorCallback {
    public final ResultCallback delegate;
    public final ResultBuilder builder;
    public final String tag;

    public CallbackWrapper(ResultCallback delegate, ResultBuilder builder, String tag) {
        this.delegate = delegate;
        this.builder = builder;
        this.tag = tag;
    }

    @Override // app.asynctask.ErrorCallback
    public void onError(Exception error) {
        // Errors are not passed on as errors. The delegate always gets onResult, with the value
        // left null.
        error.printStackTrace();
        Object result = this.builder.build(null, error, this.tag);
        this.delegate.onResult(result);
    }

    @Override // app.asynctask.ResultCallback
    public void onResult(Object value) {
        // On success the builder gets a null error.
        Object result = this.builder.build(value, null, this.tag);
        this.delegate.onResult(result);
    }
}
