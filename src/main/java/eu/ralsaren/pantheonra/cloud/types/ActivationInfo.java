/*
 * Activation data: tax id, serial, password, an initially empty device list and an error.
 */
package eu.ralsaren.pantheonra.cloud.types;

import java.util.ArrayList;

public class ActivationInfo {
    public String taxId;
    public String serialNo;
    public String password;
    public ArrayList<DeviceInfo> devices = new ArrayList<>();
    public String error;
}
