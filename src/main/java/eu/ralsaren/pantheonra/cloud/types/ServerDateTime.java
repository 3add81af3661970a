/*
 * Holds a status and the server's date and time as an unparsed string.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class ServerDateTime {

    public String status;

    public String server_datetime;
}
