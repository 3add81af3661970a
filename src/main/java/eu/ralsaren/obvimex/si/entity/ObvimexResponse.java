/*
 * Response fields and an optional error, with the raw request and response text kept beside them.
 */
package eu.ralsaren.obvimex.si.entity;

@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal", "nls"})
public class ObvimexResponse {
    public Header Header;
    public String UniqueInvoiceID;
    public String Signature;
    public ResponseError Error;

    // Raw request/response
    public String rawRequest;
    public String rawResponse;
}
