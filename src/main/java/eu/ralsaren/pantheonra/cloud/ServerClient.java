package eu.ralsaren.pantheonra.cloud;

import app.fiscal3.CloudUtil;

import eu.ralsaren.pantheonra.CloudException;

/**
 * Asks the vendor cloud for small answers, such as its time.
 */
final class ServerClient {

    /** The cloud's time in milliseconds. */
    long getServerTime() throws CloudException {
        try {
            return CloudUtil.fetchServerTime().getTime();
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }
}
