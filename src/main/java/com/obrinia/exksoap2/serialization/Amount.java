/*
 * Extends a SOAP envelope with object references and raw capture of DataSet XML. Add and
 * getReference share referencesTable, which maps ids to objects read earlier. writeReferenceObject
 * uses reverseReferencesTable, which maps objects to ids, for output. read turns a diffgram or
 * schema element into escaped XML text instead of parsed objects. readUnknown then joins the two
 * captured strings into one SoapObject whose inner text a Party writes out unescaped.
 */
package com.obrinia.exksoap2.serialization;

import com.obrinia.exksoap2.mtom.MtomEnvelope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import util.SoapPropertyHelper;
import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.AttributeInfo;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import app.solver.StringUtil;

public abstract class Amount extends MtomEnvelope {
    /**
     * Namespace that the Ref attribute must carry for getReference and writeReferenceObject to
     * treat it as a reference.
     */
    private final String MsNs = "http://schemas.microsoft.com/2003/10/Serialization/";
    HashMap<Object, String> reverseReferencesTable = new HashMap<>();
    HashMap<String, Object> referencesTable = new HashMap<>();

    /**
     * ipoptype is passed unchanged to MtomEnvelope as the envelope version.
     */
    public Amount(int ipoptype) {
        super(ipoptype);
    }

    /**
     * First registration wins: a second Add with the same id leaves the earlier object in place.
     */
    public void Add(String id, Object value) {
        if (!this.referencesTable.containsKey(id)) {
            this.referencesTable.put(id, value);
        }
    }

    /**
     * Returns null for non-attribute objects, for objects without a Ref attribute in MsNs, and for
     * ids never registered through Add.
     */
    public Object getReference(Object obj) {
        if (obj == null || !(obj instanceof AttributeContainer)) {
            return null;
        }
        int i = 0;
        AttributeContainer attributeContainer = (AttributeContainer)obj;
        Object value = null;
        // Stops at the first matching attribute, so later Ref attributes are not consulted.
        for (i = 0; i < attributeContainer.getAttributeCount(); ++i) {
            AttributeInfo attributeInfo = new AttributeInfo();
            attributeContainer.getAttributeInfo(i, attributeInfo);
            if (attributeInfo.name.equals("Ref") && attributeInfo.namespace.equals(this.MsNs)) {
                value = attributeInfo.getValue();
                break;
            }
        }
        if (value != null) {
            return this.referencesTable.get((String)value);
        }
        return null;
    }


    /**
     * Escapes only &, <, > and the double quote; for example a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '&') {
                out.append("&amp;");
            } else if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '"') {
                out.append("&quot;");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * On entry the parser must sit on the element's start tag, which is why nodeType starts as
     * START_TAG without calling next().
     */
    public Object read(XmlPullParser xmlPullParser, Object owner, int index, String typeNamespace, String typeName, PropertyInfo propertyInfo) throws IOException, XmlPullParserException {
        String nameNode = xmlPullParser.getName();
        String namespaceNode = xmlPullParser.getNamespace();
        // DataSet diffgram and schema elements are captured as raw XML text
        if ((namespaceNode.equals("urn:schemas-microsoft-com:xml-diffgram-v1") && nameNode.equals("diffgram")) || (namespaceNode.equals("http://www.w3.org/2001/XMLSchema") && nameNode.equals("schema"))) {
            StringBuilder sb = new StringBuilder();
            // Maps each namespace URI to the depth at which an xmlns declaration for it was last
            // written.
            Hashtable<String, Integer> namespacesTable = new Hashtable<String, Integer>();
            int nodeType = XmlPullParser.START_TAG; //2
            // For the root and one child, depth goes 1, 2, back to 1, then 0, which ends the loop.
            int depth = 0;
            do {
                // Anything other than a start or end tag, such as text, is copied as escaped text.
                if (nodeType != XmlPullParser.START_TAG) {
                    if (nodeType != XmlPullParser.END_TAG) {
                        sb.append(escapeXml(xmlPullParser.getText()));
                    } else {
                        // Each remove call deletes one entry declared at this depth, so the loop
                        // runs until none is left and the namespace is declared again outside this
                        // element.
                        while (namespacesTable.values().remove(Integer.valueOf(depth))) {
                        }
                        depth--;
                        if (depth >= 0) {
                            String prefix = xmlPullParser.getPrefix();
                            if (prefix == null || prefix.equals("")) {
                                sb.append("</" + xmlPullParser.getName() + ">");
                            } else {
                                sb.append("</" + prefix + ":" + xmlPullParser.getName() + ">");
                            }
                        }
                    }
                } else {
                    // depth is raised before the namespace checks, so declarations are recorded
                    // against this element's own level.
                    depth++;
                    List<String> namespaceNodesList = new ArrayList<String>();
                    String prefix = xmlPullParser.getPrefix();
                    StringBuilder attributes = new StringBuilder();
                    String namespace = xmlPullParser.getNamespace();
                    // Writes an xmlns declaration unless an ancestor at a shallower depth already
                    // declared the namespace.
                    if (namespace != null && !namespace.equals("") && (!namespacesTable.containsKey(namespace) || namespacesTable.get(namespace).intValue() >= depth)) {
                        if (prefix == null || prefix.equals("")) {
                            attributes.append("xmlns=\"" + namespace + "\" ");
                        } else {
                            attributes.append(SoapPropertyHelper.concat("xmlns:", prefix, "=\"", namespace, "\" "));
                        }
                        namespacesTable.put(namespace, Integer.valueOf(depth));
                        namespaceNodesList.add(namespace);
                    }
                    for (int i = 0; i < xmlPullParser.getAttributeCount(); i++) {
                        String attributeNamespace = xmlPullParser.getAttributeNamespace(i);
                        String attributePrefix = xmlPullParser.getAttributePrefix(i);
                        // namespaceNodesList stops an attribute namespace from being declared
                        // twice on the same element, for instance when it matches the element's
                        // own namespace.
                        if (attributeNamespace != null && !attributeNamespace.equals("") && ((!namespacesTable.containsKey(attributeNamespace) || namespacesTable.get(attributeNamespace).intValue() >= depth) && !namespaceNodesList.contains(attributeNamespace))) {
                            attributes.append(SoapPropertyHelper.concat("xmlns:", attributePrefix, "=\"", attributeNamespace, "\" "));
                            namespacesTable.put(attributeNamespace, Integer.valueOf(depth));
                            namespaceNodesList.add(attributeNamespace);
                        }
                        if (attributePrefix == null || attributePrefix.equals("")) {
                            attributes.append(xmlPullParser.getAttributeName(i) + "=\"" + escapeXml(xmlPullParser.getAttributeValue(i)) + "\" ");
                        } else {
                            String attributeName = xmlPullParser.getAttributeName(i);
                            StringBuilder attribute = StringUtil.join(attributePrefix, ":");
                            attribute.append(attributeName);
                            attributes.append(attribute.append("=\"").append(escapeXml(xmlPullParser.getAttributeValue(i))).append("\" ").toString());

                        }
                    }
                    if (prefix == null || prefix.equals("")) {
                        sb.append("<" + xmlPullParser.getName() + " " + attributes.toString() + ">");
                    } else {
                        sb.append("<" + prefix + ":" + xmlPullParser.getName() + " " + attributes.toString() + ">");
                    }
                }
                // After the root's end tag depth is 0, so next() is not called and the parser
                // stays on that end tag.
                if (depth > 0) {
                    nodeType = xmlPullParser.next();
                }
            } while (depth > 0);
            // Returns the whole element, root tags included, as a String in place of a parsed
            // object.
            return sb.toString();
        } else {
            return super.read(xmlPullParser, owner, index, typeNamespace, typeName, propertyInfo);
        }
    }

    /**
     * Post-processes a generic parse to merge the text captured by read for DataSet payloads.
     */
    public Object readUnknown(XmlPullParser xmlPullParser, String typeNamespace, String typeName) throws IOException, XmlPullParserException {
        Object result = super.readUnknown(xmlPullParser, typeNamespace, typeName);
        if (!(result instanceof SoapObject)) {
            return result;
        }
        SoapObject soapObject = (SoapObject)result;
        // Both properties must be present, as a DataSet result carries the schema and the diffgram
        // side by side.
        if (soapObject.hasProperty("http://www.w3.org/2001/XMLSchema", "schema") && soapObject.hasProperty("urn:schemas-microsoft-com:xml-diffgram-v1", "diffgram")) {
            String schema = (String) soapObject.getProperty("http://www.w3.org/2001/XMLSchema", "schema");
            String diffgram = (String) soapObject.getProperty("urn:schemas-microsoft-com:xml-diffgram-v1", "diffgram");
            if (schema != null && diffgram != null) {
                // The rebuilt object keeps only the namespace and name; its content becomes schema
                // text followed by diffgram text.
                SoapObject rebuilt = new SoapObject(soapObject.getNamespace(), soapObject.getName());
                Party writer = new Party();
                writer.value = schema + diffgram;
                rebuilt.setInnerText(writer);
                result = rebuilt;
            }
        }
        return result;
    }

    public boolean writeReferenceObject(XmlSerializer xmlSerializer, Object value) throws IOException {
        // A real value is written as a Ref only if it was registered; false tells the caller to
        // serialize it in full.
        if (value != null && value != SoapPrimitive.NullNilElement) {
            if (!this.reverseReferencesTable.containsKey(value)) {
                return false;
            }
            xmlSerializer.attribute(this.MsNs, "Ref", this.reverseReferencesTable.get(value));
            return true;
        } else if (this.version >= VER12) {
            xmlSerializer.attribute(this.xsi, "nil", "true");
            return true;
        } else {
            xmlSerializer.attribute(this.xsi, "null", "true");
            return true;
        }
    }
}
