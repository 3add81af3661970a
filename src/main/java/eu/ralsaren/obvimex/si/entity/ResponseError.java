/*
 * Error code and message carried in a response's Error field.
 */
package eu.ralsaren.obvimex.si.entity;

@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal", "nls"})
public class ResponseError {
    public String ErrorCode;
    public String ErrorMessage;
}
