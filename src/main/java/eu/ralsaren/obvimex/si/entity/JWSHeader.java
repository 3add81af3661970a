/*
 * JWS header values held as public fields.
 */
package eu.ralsaren.obvimex.si.entity;

import java.math.BigInteger;

@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal", "nls"})
public class JWSHeader {
    // Starts as RS256, the JWS name for RSA with SHA-256.
    public String alg = "RS256";
    public String x5c;
    public String typ;
    public String cty;
    public String issuer_name;
    public String subject_name;
    public BigInteger serial;
}
