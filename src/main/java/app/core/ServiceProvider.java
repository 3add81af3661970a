package app.core;

import app.service.ServiceClient;

/**
 * Hands out the one service client of the program.
 */
public final class ServiceProvider {
    public static final ServiceClient CLIENT = new ServiceClient();

    public static ServiceClient provideClient() {
        return CLIENT;
    }
}
