/*
 * Holds one named counter's value for a device and business year.
 */
package eu.ralsaren.pantheonra.cloud.types;

public class Counter {
    public String device_uid;
    public String counter_name;
    public int business_year;
    public int counter_value;
}
