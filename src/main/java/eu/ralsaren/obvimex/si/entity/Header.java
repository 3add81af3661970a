package eu.ralsaren.obvimex.si.entity;

import java.util.Date;

/**
 * POJO for a message header
 */
@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal", "nls"})
public class Header {
    public String MessageID;
    // Holds a full Date, unlike the date-only strings elsewhere.
    public Date DateTime;
}
