/*
 * A configuration class under the P2PE package, with no fields or methods.
 */
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public class P2PEConfiguration {
}
