package app.service;

/**
 * The client of the program's services that the product screen holds; the screen calls no member
 * of it.
 */
public final class ServiceClient {
}
