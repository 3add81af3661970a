/*
 * Extends the ksoap2 serialization envelope so binary values can travel as MTOM/XOP attachments.
 * When writing, writeProperty and writeElement decide for each value, by mtomMode and
 * mtomMinimumSize, whether it goes out as ordinary content or as a cid reference. writeAttachment
 * records each attachment in the shared attachments table, which
 * MtomMessages.writeMultipartRequest later sends as MIME parts. When reading,
 * MtomMessages.parseAttachments fills that table and the destinationManager payload before parse
 * runs.
 */
package com.obrinia.exksoap2.mtom;

import app.holder.TypedHolder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class MtomEnvelope extends SoapSerializationEnvelope {
    private static final String XOPNS = "http://www.w3.org/2004/08/xop/include";

    /**
     * Keyed by content id. It holds MtomAttachment values when sending and AttachmentInfo values
     * after parseAttachments; writeMultipartRequest casts every value to MtomAttachment, so an
     * envelope being sent must hold only those.
     */
    public Hashtable attachments = new Hashtable();
    public int mtomMode;
    public static final int MTOM_None = 0;
    public static final int MTOM_Manual = 1;
    public static final int MTOM_Automatic = 2;
    /**
     * Byte arrays shorter than this are not turned into attachments; with the default 0 every
     * array qualifies, while with 1024 a 500-byte array makes writeBinary return false.
     */
    public int mtomMinimumSize;
    AttachmentDestinationManager destinationManager;

    public MtomEnvelope(final int version) {
        super(version);

        // parseAttachments casts this manager back to TypedHolder and its payload to Hashtable, so
        // any manager given to setAttachmentDestinationManager needs that same shape for parsing
        // to work.
        TypedHolder holder = new TypedHolder(10, false);
        holder.payload = new Hashtable();
        destinationManager = holder;
        mtomMode = MTOM_None;
        mtomMinimumSize = 0;

        new MarshalBase64().register(this);
    }

    public void setAttachmentDestinationManager(final AttachmentDestinationManager holder) {
        this.destinationManager = holder;
    }

    @Override
    public void parse(final XmlPullParser parser) throws IOException,
            XmlPullParserException {
        // The whole body is parsed first, and attachments must already have been filled by
        // parseAttachments, before each stored entry is passed to resolveReference under its
        // content id.
        super.parse(parser);

        Enumeration enumer = attachments.keys();
        while (enumer.hasMoreElements()) {
            String key = (String) enumer.nextElement();
            resolveReference(key, attachments.get(key));
        }
    }

    @Override
    public String getIdFromHref(final String href) {
        // For a trimmed href such as cid:abc, the first three characters match case-insensitively
        // and substring(4) also drops the colon, giving abc; other hrefs use the inherited rule.
        String temp = href.trim();

        String returnValue;
        if (temp.substring(0, 3).equalsIgnoreCase("cid"))
            returnValue = temp.substring(4);
        else
            returnValue = super.getIdFromHref(temp);

        return returnValue;
    }

    @Override
    public void writeProperty(final XmlSerializer writer,
            Object obj, final PropertyInfo pi) throws IOException {
        // With MTOM off, the wrapper is replaced by its bytes, or by its attachment info when
        // bytes is null, and pi.type is reset to that value's class so the base writer handles the
        // real type.
        if (obj instanceof MtomBinary && mtomMode == MTOM_None) {
            // Without MTOM the wrapped value is written as an ordinary property
            MtomBinary binary = (MtomBinary) obj;
            if (binary.bytes != null)
                obj = binary.bytes;
            else
                obj = binary.attachment;
            pi.type = obj.getClass();
        }

        super.writeProperty(writer, obj, pi);
    }

    @Override
    public void writeElement(final XmlSerializer writer, final Object obj,
            final PropertyInfo type, final Object owner) throws IOException {
        if (obj instanceof MtomBinary) {
            MtomBinary binary = (MtomBinary) obj;
            Object content = binary.bytes;
            if (content == null)
                content = binary.attachment;
            // Each writeBinary overload is tried only when content has the matching type; a false
            // result from the byte-array overload (too short, or MTOM off) leads on to the
            // fallbacks below.
            if (!(content instanceof InputStream ? writeBinary(writer, (InputStream) content,
                    type, owner, false, binary.contentType) : false)) {
                if (!(content instanceof byte[] ? writeBinary(writer, (byte[]) content, type,
                        owner, false, binary.contentType) : false)) {
                    // An MtomAttachment is always referenced by cid, while bytes that were not
                    // attached are written as ordinary element content, using the fourth entry of
                    // getInfo for them as the owner.
                    if (content instanceof MtomAttachment)
                        this.writeAttachment(writer, (MtomAttachment) content);
                    else if (content instanceof byte[])
                        super.writeElement(writer, content, type, getInfo(null, content)[3]);
                }
            }
        } else if (mtomMode != MTOM_None) {
            // Manual mode sends only explicit MtomAttachment values as attachments. Automatic mode
            // also converts byte arrays of at least mtomMinimumSize and every InputStream.
            // Anything left unhandled goes to the base writer.
            boolean attHandled = false;
            if (obj instanceof MtomAttachment) {
                writeAttachment(writer, (MtomAttachment) obj);
                attHandled = true;
            } else if (obj instanceof byte[] && mtomMode == MTOM_Automatic) {
                attHandled = writeBinary(writer, (byte[]) obj, type, owner, false,
                        null);
            } else if (obj instanceof InputStream && mtomMode == MTOM_Automatic) {
                writeBinary(writer, (InputStream) obj, type, owner, false,
                        null);
                attHandled = true;
            }

            if (!attHandled)
                super.writeElement(writer, obj, type, owner);
        } else {
            super.writeElement(writer, obj, type, owner);
        }
    }

    /**
     * Method called to write a binary attachment.
     * The inline flag is only relevant when calling from PropertyInfo.
     * @return false if the bytes are too short or MTOM is off
     */
    public boolean writeBinary(final XmlSerializer writer,
            final byte[] bytes, final PropertyInfo pi, final Object owner, final boolean inline, final String contentType) throws IOException {
        // With mtomMinimumSize 100, a 99-byte array returns false and nothing is written here, so
        // the caller writes it instead.
        if (bytes.length < mtomMinimumSize || mtomMode == MTOM_None)
            return false;

        // Wrapping the array in a stream lets it be sent through the same path as stream
        // attachments, with a fresh random content id.
        MtomAttachment att = new MtomAttachment(new ByteArrayInputStream(bytes));
        att.inline = inline;
        att.contentType = contentType;
        writeAttachment(writer, att);
        return true;
    }

    public final void writeAttachment(final XmlSerializer writer, final MtomAttachment attachment) throws IOException {
        String id = attachment.contentId;
        // Content ids are random per attachment, so a repeated id means the same attachment was
        // written again; the first entry is kept.
        if (!attachments.containsKey(attachment.contentId)) {
            attachments.put(id, attachment);
        }
        // Encode data as inline cid.
        if (attachment.inline) {
            // Inline mode writes cid:id as element text. Otherwise an XOP Include element carries
            // the same cid in href, which matches the Content-Id header later given to that MIME
            // part.
            writer.text("cid:" + id);
        } else {
            writer.startTag(XOPNS, "Include");
            writer.attribute("", "href", "cid:" + id);
            writer.endTag(XOPNS, "Include");
        }
    }

    /**
     * Method called to write a binary attachment.
     * The inline flag is only relevant when calling from PropertyInfo.
     * @return always true
     */
    public boolean writeBinary(final XmlSerializer writer,
            final InputStream stream, final PropertyInfo pi, final Object owner, final boolean inline, final String contentType) throws IOException {
        if (mtomMode == MTOM_None) {
            return true; // XOP Encoding is not used
        }

        MtomAttachment att = new MtomAttachment(stream);
        att.inline = inline;
        att.contentType = contentType;
        writeAttachment(writer, att);
        return true;
    }
}
