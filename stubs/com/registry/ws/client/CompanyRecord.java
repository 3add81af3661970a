package com.registry.ws.client;

/**
 * Stand-in for the company registry web service client: one company the registry holds.
 */
public class CompanyRecord {
    public String vatNumber;
    public String name;
    public String countryCode;
}
