// Stand-in for the kobjects Base64 codec that ships with the ksoap2 SOAP library (neither is
// served by the registries); the work is done by java.util.Base64.
package org.kobjects.base64;

public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /** Line breaks and other white space in the text are ignored. */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
