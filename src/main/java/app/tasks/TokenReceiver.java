package app.tasks;

/**
 * Follows a mobile wallet payment: the token to show to the customer, the progress, the end.
 */
public interface TokenReceiver {
    void onToken(String token);

    void onProgress(int step);

    void onComplete();
}
