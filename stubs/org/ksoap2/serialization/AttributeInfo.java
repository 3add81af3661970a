// Stand-in for the ksoap2 SOAP library (not served by the registries): one XML attribute of a
// SOAP object or primitive.
package org.ksoap2.serialization;

public class AttributeInfo extends PropertyInfo {
}
