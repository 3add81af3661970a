/*
 * Produces XML digital signatures in two ways. signXmlElement parses a document, finds the first
 * element with the given local name in a fixed namespace, lets the standard XML signature API
 * attach an enveloped RSA-SHA256 signature carrying the certificate, and returns the whole
 * reserialised document. buildSignatureElement instead assembles a Signature element as text: it
 * hashes the content with SHA-1, hashes a literal SignedInfo holding that digest, wraps the hash
 * in a DigestInfo and signs it with RSA PKCS#1 padding. Both methods encode binary values with the
 * local encodeBase64.
 */
package app.crypto;

import app.checks.Checks;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import si.a1.blagajna.R;

public abstract class XmlSigner {
   // DER DigestInfo header for a SHA-1 hash
   public static final byte[] digestInfoPrefix;
   /**
    * Base64 alphabet indexed by 6-bit values 0 to 63; encodeBase64 reads it directly.
    */
   public static final char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

   static {
      digestInfoPrefix = new byte[]{48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20};
   }

   /**
    * Encodes three bytes at a time into four characters, then pads a trailing one or two bytes
    * with "==" or "=". For a 5-byte input lastGroupStart is 2, so the loop encodes bytes 0 to 2
    * and stops at index 3, which equals length minus 2; the two-byte branch then adds three
    * characters and one "=", eight in total. Empty input skips every branch and returns "".
    */
   public static String encodeBase64(byte[] data) {
      int length = data.length;
      // The capacity is only a size hint; the real output is 4 characters per started 3-byte
      // group, e.g. 6 bytes give 8 characters.
      StringBuilder builder = new StringBuilder(length * 3 / 2);
      int lastGroupStart = length - 3;

      int index;
      int groups = 0;
      for(index = 0; index <= lastGroupStart; index += 3) {
         // Masking with 255 undoes sign extension so that bytes above 127 contribute 8 bits
         // instead of a negative value.
         int triple = (data[index] & 255) << 16 | (data[index + 1] & 255) << 8 | data[index + 2] & 255;
         char[] alphabet = base64Alphabet;
         builder.append(alphabet[triple >> 18 & 63]);
         builder.append(alphabet[triple >> 12 & 63]);
         builder.append(alphabet[triple >> 6 & 63]);
         builder.append(alphabet[triple & 63]);
         // counts groups per line; no line breaks are written
         int next = groups + 1;
         if (groups >= 14) {
            groups = 0;
         } else {
            groups = next;
         }
      }

      // After the loop, index is a multiple of 3 and 0, 1 or 2 bytes remain; zero remaining bytes
      // match neither branch and add no padding.
      if (index == length - 2) {
         // The low 8 bits are zero, so the third character carries only the second byte's low 4
         // bits followed by zero bits.
         int pair = (data[index] & 255) << 16 | (data[index + 1] & 255) << 8;
         char[] alphabet = base64Alphabet;
         builder.append(alphabet[pair >> 18 & 63]);
         builder.append(alphabet[pair >> 12 & 63]);
         builder.append(alphabet[pair >> 6 & 63]);
         builder.append("=");
      } else if (index == length - 1) {
         int single = (data[length - 1] & 255) << 16;
         char[] alphabet = base64Alphabet;
         builder.append(alphabet[single >> 18 & 63]);
         builder.append(alphabet[single >> 12 & 63]);
         builder.append("==");
      }

      return builder.toString();
   }

   /**
    * Any failure, including a missing element, a parse error or a signing error, is logged and
    * rethrown as FiscalException with the original message as its argument.
    */
   public static String signXmlElement(X509Certificate certificate, PrivateKey key, String xml, String elementName) throws FiscalException {
      try {
         // Runs on every call; addProvider leaves the provider list unchanged when a provider of
         // that name is already installed.
         Security.addProvider(new XMLDSigRI());
         Security.getProviders();
         XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
         DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
         // Namespace awareness is required for getElementsByTagNameNS and for the signature API's
         // DOM handling.
         builderFactory.setNamespaceAware(true);
         try {
            // Rejects any input that contains a DOCTYPE declaration; where the parser lacks this
            // feature the exception is ignored and such documents still parse.
            builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         } catch (ParserConfigurationException ignored) {
            // parser without this feature
         }
         Document document = builderFactory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
         NodeList elements = document.getElementsByTagNameNS("https://efi.tax.gov.me/fs/schema", elementName);
         if (elements.getLength() != 0) {
            // Only the first matching element is signed; later elements with the same name are
            // left as they are.
            Node node = elements.item(0);
            ArrayList transforms = new ArrayList();
            // The enveloped-signature transform leaves the Signature itself out of the digest, so
            // inserting it into the signed element keeps the digest valid; exclusive
            // canonicalisation is applied after it.
            transforms.add(signatureFactory.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec)null));
            transforms.add(signatureFactory.newTransform("http://www.w3.org/2001/10/xml-exc-c14n#", (TransformParameterSpec)null));
            // The reference resolves to the element whose registered Id attribute equals
            // "Request", whatever elementName was, and its digest is SHA-256.
            Reference reference = signatureFactory.newReference("#Request", signatureFactory.newDigestMethod("http://www.w3.org/2001/04/xmlenc#sha256", null), transforms, null, null);
            SignatureMethod signatureMethod = signatureFactory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null);
            SignedInfo signedInfo = signatureFactory.newSignedInfo(signatureFactory.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#", (C14NMethodParameterSpec)null), signatureMethod, Collections.singletonList(reference));
            ArrayList certificates = new ArrayList();
            certificates.add(certificate);
            KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
            KeyInfo keyInfo = keyInfoFactory.newKeyInfo(Collections.singletonList(keyInfoFactory.newX509Data(certificates)));
            // The signature is appended as the last child of the found element, which makes it
            // enveloped.
            DOMSignContext signContext = new DOMSignContext(key, node);
            // Registers the element's unqualified Id attribute as an XML ID; without this step the
            // "#Request" reference has nothing to resolve to in a DOM parsed without a schema.
            signContext.setIdAttributeNS((Element)node, null, "Id");
            XMLSignature signature = signatureFactory.newXMLSignature(signedInfo, keyInfo);
            signatureFactory.getProvider();
            signature.sign(signContext);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The XML declaration is dropped from the output, and reformatting the signed element
            // afterwards changes its digest.
            transformer.setOutputProperty("omit-xml-declaration", "yes");
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(new DOMSource(document), result);
            Log.log(3, "XMLSigner", "Signed document is: " + writer.toString());
            return writer.toString();
         } else {
            StringBuilder message = new StringBuilder("XML element ");
            message.append(elementName);
            message.append(" not found");
            throw new Exception(message.toString());
         }
      } catch (Exception e) {
         e.printStackTrace();
         Log.error("XmlSigner", "Error generating XML signature: " + e.getMessage());
         throw new FiscalException(R.string.error_unknown_obvimex, new Object[]{e.getMessage()});
      }
   }

   /**
    * Returns the Signature element as a string, or null after reporting any Throwable through
    * Checks, so callers must handle null.
    */
   public static String buildSignatureElement(X509Certificate certificate, PrivateKey key, String content) {
      try {
         // The digest covers the content's UTF-8 bytes exactly as given; nothing in this method
         // canonicalises them.
         byte[] contentBytes = content.getBytes("UTF-8");

         MessageDigest digest;
         try {
            digest = MessageDigest.getInstance("SHA-1");
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Error initializing SHA1 message digest", e);
         }

         digest.update(contentBytes);
         String digestValue = encodeBase64(digest.digest());
         // This SignedInfo literal is hashed byte for byte, and the same string is embedded below,
         // so the hashed text and the emitted text always match; its reference points at
         // "#Bubamara" and names SHA-1 for both the digest and the RSA signature.
         String signedInfo = "<ds:SignedInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></ds:CanonicalizationMethod><ds:SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#rsa-sha1\"></ds:SignatureMethod><ds:Reference URI=\"#Bubamara\"><ds:Transforms><ds:Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"></ds:Transform><ds:Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></ds:Transform></ds:Transforms><ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></ds:DigestMethod><ds:DigestValue>" + digestValue + "</ds:DigestValue></ds:Reference></ds:SignedInfo>";
         byte[] signedInfoBytes = signedInfo.getBytes("UTF-8");

         try {
            digest = MessageDigest.getInstance("SHA-1");
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Error initializing SHA1 message digest", e);
         }

         digest.update(signedInfoBytes);
         byte[] hash = digest.digest();
         byte[] prefix = digestInfoPrefix;
         // The prefix followed by the 20-byte SHA-1 hash forms the DigestInfo that an RSA-SHA1
         // signature value encodes.
         byte[] digestInfo = new byte[prefix.length + hash.length];
         System.arraycopy(prefix, 0, digestInfo, 0, prefix.length);
         System.arraycopy(hash, 0, digestInfo, prefix.length, hash.length);
         Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
         // Mode 1 is Cipher.ENCRYPT_MODE, applied here with the private key over the DigestInfo
         // bytes.
         cipher.init(1, key);
         byte[] signatureValue = cipher.doFinal(digestInfo);
         StringBuilder builder = new StringBuilder("<Signature xmlns=\"http://www.w3.org/2000/09/xmldsig#\">");
         builder.append(signedInfo);
         builder.append("<SignatureValue>");
         builder.append(encodeBase64(signatureValue));
         builder.append("</SignatureValue>");
         builder.append("<KeyInfo>");
         builder.append("<X509Data>");
         builder.append("<X509Certificate>");
         builder.append(encodeBase64(certificate.getEncoded()));
         builder.append("</X509Certificate>");
         builder.append("<X509IssuerSerial>");
         builder.append("<X509IssuerName>");
         // The issuer uses the Principal's toString form; the serial number is written in decimal.
         builder.append(certificate.getIssuerDN());
         builder.append("</X509IssuerName>");
         builder.append("<X509SerialNumber>");
         builder.append(certificate.getSerialNumber());
         builder.append("</X509SerialNumber>");
         builder.append("</X509IssuerSerial>");
         builder.append("</X509Data>");
         builder.append("</KeyInfo>");
         builder.append("</Signature>");
         return builder.toString();
      } catch (Throwable e) {
         Checks.report(e);
         return null;
      }
   }
}
