/*
 * Maps between MPosFrameData and raw bytes; as shown, both form and parse return null.
 */
package com.dorvovan.external.protocol;

public class MPosProtocol {
    public byte[] form(MPosFrameData arg0) {
        return null;
    }
    public MPosFrameData parse(byte[] arg0) {
        return null;
    }
}
