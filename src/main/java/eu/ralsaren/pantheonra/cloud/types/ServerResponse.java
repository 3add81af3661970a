/*
 * Generic reply with a status, an error message and id, and a message, all strings.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class ServerResponse {
    public String status;
    public String error_message;
    public String error_id;
    public String message;
}
