package com.registry.ws.client;

import java.util.Vector;

/**
 * Stand-in for the company registry web service client: the companies a search found.
 */
public class CompanyList extends Vector<CompanyRecord> {
}
