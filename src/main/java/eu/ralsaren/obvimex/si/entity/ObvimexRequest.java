/*
 * Shared base giving each request subclass its Header field.
 */
package eu.ralsaren.obvimex.si.entity;

@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal", "nls"})
public abstract class ObvimexRequest {

    public Header Header;
}
