/*
 * Moves MTOM messages between the HTTP layer and an MtomEnvelope using mime4j. parseAttachments
 * reads a multipart/related response, buffers every part in memory into the envelope's attachments
 * table and destination payload, and returns the root SOAP part as a stream for the envelope to
 * parse. writeMultipartRequest sends the serialized envelope either as a plain fixed-length body
 * or, with MTOM on, as a chunked multipart message whose extra parts are the attachments recorded
 * during writing.
 */
package com.obrinia.exksoap2.mtom;

import app.holder.ErrorReporter;
import app.holder.TypedHolder;
import util.SoapPropertyHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.dom.BinaryBody;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Header;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.field.DefaultFieldParser;
import org.apache.james.mime4j.field.Fields;
import org.apache.james.mime4j.message.AbstractEntity;
import org.apache.james.mime4j.message.BasicBodyFactory;
import org.apache.james.mime4j.message.BodyPartBuilder;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.apache.james.mime4j.message.DefaultMessageWriter;
import org.apache.james.mime4j.message.HeaderImpl;
import org.apache.james.mime4j.message.MultipartBuilder;
import org.apache.james.mime4j.stream.EntityState;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeTokenStream;
import org.apache.james.mime4j.stream.RawField;
import org.apache.james.mime4j.stream.RawFieldParser;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.ServiceConnection;

public abstract class MtomMessages {
    public static InputStream parseAttachments(final SoapEnvelope envelope, final InputStream stream, final List headerProperties) throws IOException {
        String contentType = null;
        // The last header whose key is Content-Type and whose value contains multipart/related
        // wins. Without one, the response is treated as single-part and stream is returned
        // untouched.
        for (int i = 0; i < headerProperties.size(); ++i) {
            HeaderProperty hp = (HeaderProperty) headerProperties.get(i);
            if (hp.getKey() != null && hp.getKey().equalsIgnoreCase("Content-Type") && hp.getValue().contains("multipart/related")) {
                contentType = hp.getValue();
            }
            String line = hp.getKey() + ":" + hp.getValue() + "\r\n";
        }

        if (contentType == null) {
            return stream;
        }

        MtomEnvelope mtomEnv = (MtomEnvelope) envelope;

        // Strip the media type so only the key/value pairs are parsed
        final String[] typeInfo = contentType.replace("multipart/related;", "").split(";|=");
        Hashtable table = new Hashtable();
        for (int pos = 0; pos < typeInfo.length - 1; pos += 2) {
            table.put(typeInfo[pos].trim(), typeInfo[pos + 1].replace("\"", ""));
        }
        String startId = null;
        if (table.containsKey("start")) {
            startId = (String) table.get("start");
        }
        Hashtable cidToContentId = new Hashtable();
        AttachmentInfo rootPart = null;
        try {
            MimeTokenStream parser = new MimeTokenStream();
            // The boundary is taken from contentType, and only the parts are read from the stream,
            // because the top-level headers arrived through headerProperties.
            parser.parseHeadless(stream, contentType);
            EntityState state = parser.getState();
            AttachmentInfo attInfo = null;
            int contentIdCount = 0;
            while (state != EntityState.T_END_OF_STREAM) {
                switch (state) {
                    case T_START_BODYPART:
                        // Each part starts with a random id and the octet-stream type, so a part
                        // lacking a Content-Id header still has a key.
                        attInfo = new AttachmentInfo();
                        attInfo.contentId = UUID.randomUUID().toString(); // Assume all MIME may have a cid
                        attInfo.contentType = "application/octet-stream";  // Assume binary, confirm in body
                        break;
                    case T_FIELD:
                        Field fld = parser.getField();
                        if (attInfo != null) {
                            if (fld.getName().equalsIgnoreCase("Content-Id")) {
                                String parsed = new RawFieldParser().parseRawBody((RawField) fld).getValue();
                                // The part becomes root when it has no id and no root exists yet,
                                // when its id equals start (both still carrying angle brackets),
                                // or when start is absent and no body has finished yet.
                                if ((parsed == null && rootPart == null) || (parsed != null && parsed.equals(startId)) || (startId == null && contentIdCount == 0)) {
                                    rootPart = attInfo;
                                }
                                else if (attInfo.contentId != null) {
                                    cidToContentId.put(attInfo.contentId, attInfo);
                                }
                                // Brackets are stripped so the stored key matches the bare id that
                                // getIdFromHref returns for a cid: href.
                                attInfo.contentId = parsed.replace("<", "").replace(">", "");
                            }
                        }
                        break;
                    case T_BODY:
                        attInfo.contentType = parser.getBodyDescriptor().getMimeType();
                        // Every part, the root included, is registered under its final id in both
                        // tables.
                        mtomEnv.attachments.put(attInfo.contentId, attInfo);

                        // Save it
                        OutputStream astream = new ByteArrayOutputStream();
                        ((Hashtable) ((TypedHolder) mtomEnv.destinationManager).payload).put(attInfo.contentId, astream);
                        InputStream inputStream = parser.getInputStream();
                        // Each body is copied fully into memory in 1 KB chunks before parser.next
                        // moves past it.
                        byte[] bytes = new byte[1024];
                        int len = -1;
                        while (-1 != (len = inputStream.read(bytes))) {
                            astream.write(bytes, 0, len);
                        }
                        // With no start parameter, the first finished body is the root;
                        // contentIdCount counts finished bodies, not ids.
                        if (startId == null && contentIdCount == 0) { // First body is root if no id specified
                            rootPart = attInfo;
                        }
                        ++contentIdCount;
                        attInfo = null;
                        break;
                    default:
                        break;
                }
                state = parser.next();
            }
            // If start matches no part, the response is rejected rather than parsed from the wrong
            // part.
            if (rootPart == null) {
                throw new IOException("Multipart response has no root part matching start " + startId);
            }
        }
        catch (MimeException e) {
            // mime4j errors are logged and reported, and the caller gets null instead of an
            // exception, so it must check for null.
            e.printStackTrace();
            ErrorReporter.error(e.getMessage());
            return null;
        }

        // The root bytes are looked up by the root's final content id in the payload table filled
        // above, then wrapped in a fresh stream.
        byte[] rootBytes = ((ByteArrayOutputStream) ((Hashtable) ((TypedHolder) mtomEnv.destinationManager).payload).get(rootPart.contentId)).toByteArray();
        return new ByteArrayInputStream(rootBytes);
    }

    /**
     * Writes the request as a multipart MTOM message when mtomMode is on,
     * otherwise directly to the output stream.
     */
    public static void writeMultipartRequest(final byte[] bos, final ServiceConnection connection, final SoapEnvelope envelope) throws IOException {
        // Only an MtomEnvelope with MTOM on takes the multipart path. Other envelopes, and an
        // MtomEnvelope with MTOM off and no attachments, fall through to the plain write at the
        // end.
        if (envelope instanceof MtomEnvelope) {
            MtomEnvelope mtomEnv = (MtomEnvelope) envelope;

            if (mtomEnv.mtomMode == MtomEnvelope.MTOM_None) {
                // With MTOM off but attachments recorded, the method warns and returns before
                // opening the output, so no body is sent.
                if (mtomEnv.attachments.size() > 0) {
                    ErrorReporter.warn("To use attachments, you must turn on MTOM transfer by setting mtomMode to Manual or Automatic mode");
                    return;
                }
            }
            else {
                // Chunked mode is used because the attachment streams have no known total length.
                connection.setChunkedStreamingMode();
                String accept = envelope.version == SoapEnvelope.VER12
                        ? "application/soap+xml;charset=utf-8"
                        : "text/xml;charset=utf-8, multipart/related,application/xop+xml";
                connection.setRequestProperty("Accept", accept);
                connection.setRequestProperty("MIME-Version", "1.0");
                String boundaryId = "uuid:" + UUID.randomUUID();
                // The same id appears in the start parameter, the Message-Id and the root part's
                // Content-Id, which is how the receiver finds the SOAP part.
                String mainContentId = "<rootpart*" + UUID.randomUUID() + "@obrinia.com>";
                String contentType = SoapPropertyHelper.concat("multipart/related; start=\"", mainContentId, "\"; type=\"application/xop+xml\"; start-info=\"text/xml\"; boundary=\"", boundaryId, "\"");
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream output = connection.openOutputStream();
                try {
                    Entity headerEntity = new DefaultMessageBuilder().newMessage();
                    Header headers = new HeaderImpl();
                    headers.addField(Fields.contentType(contentType));
                    headers.setField(Fields.messageId(mainContentId));
                    headerEntity.setHeader(headers);

                    MultipartBuilder multiPart = MultipartBuilder.create("alternative");
                    // The root part carries the serialized envelope bytes unencoded, typed as
                    // application/xop+xml.
                    BinaryBody body = new BasicBodyFactory().binaryBody(bos);
                    BodyPartBuilder partBuilder = BodyPartBuilder.create();
                    partBuilder.setBody(body);
                    partBuilder.setContentTransferEncoding("binary");

                    AbstractEntity messagePart = partBuilder.build();
                    headers = new HeaderImpl();
                    headers.addField(Fields.contentType("application/xop+xml; charset=utf-8; type=\"text/xml\";"));
                    headers.addField(DefaultFieldParser.parse("Content-Id:" + mainContentId));
                    messagePart.setHeader(headers);
                    multiPart.addBodyPart(messagePart);

                    // Each id from keys() is paired with the next value from elements(). Every
                    // value is cast to MtomAttachment, so the table must hold only outgoing
                    // attachments here.
                    Enumeration keys = mtomEnv.attachments.keys();
                    Enumeration values = mtomEnv.attachments.elements();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        MtomAttachment value = (MtomAttachment) values.nextElement();

                        String ct = value.contentType;
                        // A null content type, which writeElement passes for raw arrays and
                        // streams, defaults to octet-stream.
                        if (ct == null) {
                            ct = "application/octet-stream";
                        }
                        headers = new HeaderImpl();
                        headers.addField(Fields.contentType(ct));
                        headers.addField(Fields.contentTransferEncoding("binary"));
                        // The bare key in angle brackets matches the cid:key reference that
                        // writeAttachment put in the XML.
                        headers.addField(DefaultFieldParser.parse("Content-Id: <" + key + ">"));

                        messagePart = BodyPartBuilder.create().setBody(new StreamBinaryBody(value.stream)).build();
                        messagePart.setHeader(headers);
                        multiPart.addBodyPart(messagePart);
                    }
                    Multipart part = multiPart.build();
                    // The writer takes the boundary from the parent entity's Content-Type, so
                    // linking headerEntity makes the parts use the boundary announced in the HTTP
                    // header.
                    part.setParent(headerEntity);

                    DefaultMessageWriter sw = new DefaultMessageWriter();
                    sw.writeMultipart(part, output);
                    output.flush();
                }
                catch (MimeException e) {
                    e.printStackTrace();
                    throw new IOException(e.getMessage(), e);
                }
                finally {
                    output.close();
                }
                return;
            }
        }

        // The plain path knows the full length in advance, so it uses fixed-length streaming with
        // a matching Content-Length.
        connection.setRequestProperty("Content-Length", "" + bos.length);
        connection.setFixedLengthStreamingMode(bos.length);
        OutputStream os = connection.openOutputStream();
        os.write(bos, 0, bos.length);
        os.flush();
        os.close();
    }
}
