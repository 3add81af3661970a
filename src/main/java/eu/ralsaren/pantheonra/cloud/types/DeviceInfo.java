/*
 * Describes a device by description, identifier and password; toString returns just the
 * description.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class DeviceInfo {
    public String description;
    public String identifier;
    public String password;


    @Override
    public String toString() {
        return description;
    }
}
