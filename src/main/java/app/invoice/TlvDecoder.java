/*
 * Turns a hex-encoded TLV payload into named transaction data. The payload is converted to bytes
 * and split into tag, length and value triples. Each value whose tag is known to DataElement is
 * converted to a string and stored in a PrintHelper together with its element. The transaction
 * type is looked up by its numeric code. Malformed input is reported through ErrorReporter and
 * aborts with an exception.
 */
package app.invoice;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.bill.layout.PrintHelper;
import app.holder.ErrorReporter;
import util.SoapPropertyHelper;
import app.protocol.MessageUtils;
import app.solver.StringUtil;
import app.transaction.DataElement;
import app.transaction.TransactionStatus;
import app.transactionerror.TransactionException;

import asn1.Length;
import asn1.Tag;
import asn1.TlvElement;

public final class TlvDecoder
{
    public final TransactionStatus type;
    public final PrintHelper elements;

    public TlvDecoder(int transactionTypeId, String payload) throws TransactionException
    {
        // Looks up the type by code in TransactionStatus.byCode and parses the payload before
        // delegating.
        this(TransactionStatus.byCode.get(transactionTypeId), parseElements(payload));
    }

    public TlvDecoder(TransactionStatus type, PrintHelper elements)
    {
        this.type = type;
        this.elements = elements;
    }

    private static PrintHelper parseElements(String payload) throws TransactionException
    {
        PrintHelper tlvMap = null;
        // A null or empty payload yields null rather than an empty map; a payload that converts to
        // no bytes yields an empty map.
        if (payload != null && !payload.isEmpty())
        {
            byte[] buffer = MessageUtils.hexStringToBytes(payload);
            int total = buffer != null ? buffer.length : 0;
            LinkedList<TlvElement> tlvList = new LinkedList<>();

            if (buffer != null && buffer.length != 0)
            {
                if (total > buffer.length)
                {
                    final String ERROR_MESSAGE = "Invalid TLV list or offset specified.";
                    ErrorReporter.report(ERROR_MESSAGE);
                    throw null;
                }

                for (int pos = 0; pos < total; )
                {
                    // Each pass reads one tag, a length and a value; a tag that ends exactly at
                    // the buffer end leaves no room for a length and is rejected.
                    Tag tag = new Tag(pos, buffer);
                    pos += (tag.bytes == null ? 0 : tag.bytes.length);
                    if (pos >= total)
                    {
                        final String ERROR_MESSAGE = "TLV list not structured correctly";
                        ErrorReporter.report(ERROR_MESSAGE);
                        throw null;
                    }

                    // Length field: short form, or long form where the low 7 bits give the byte count
                    int length;
                    if (buffer.length - pos <= 0) {
                        length = 0;
                    } else {
                        // In the short form, a first byte below 0x80 is the length; for example,
                        // 0x05 gives 5. In the long form, the low 7 bits count the following
                        // big-endian length bytes; for example, 0x82 0x01 0x00 gives 256.
                        length = buffer[pos];
                        if ((length & 0x80) != 0) {
                            int lengthBytes = length & 127;
                            // The count must fit in the bytes after the indicator; 0x82 with only
                            // one byte left is rejected.
                            if (lengthBytes > buffer.length - pos - 1)
                            {
                                final String ERROR_MESSAGE = "Specified length indicator is not valid";
                                ErrorReporter.report(ERROR_MESSAGE);
                                throw null;
                            }
                            length = 0;
                            for (int i = 0; i < lengthBytes; i++) {
                                length = (length << 8) | (buffer[pos + i + 1] & 255);
                            }
                        }
                    }
                    // The indicator bytes are taken again through Length.extractLength, both to
                    // check them and to know how far to advance; a null result on re-reading them
                    // is rejected.
                    byte[] encodedLength = Length.extractLength(pos, buffer);
                    if (Length.extractLength(0, encodedLength) == null)
                    {
                        final String ERROR_MESSAGE = "Specified length indicator is not valid";
                        ErrorReporter.report(ERROR_MESSAGE);
                        throw null;
                    }

                    pos += encodedLength == null ? 0 : encodedLength.length;
                    int dataEnd = pos + length;
                    // The value must fit in the rest of the buffer; a zero-length element is
                    // skipped without being stored.
                    if (length >= 0 && length <= total - pos)
                    {
                        if (length > 0)
                        {
                            byte[] data = new byte[length];
                            System.arraycopy(buffer, pos, data, 0, length);
                            tlvList.add(new TlvElement(tag, data));
                            pos = dataEnd;
                        }
                    }
                    else
                    {
                        final String ERROR_MESSAGE = "TLV list not structured correctly";
                        ErrorReporter.report(ERROR_MESSAGE);
                        throw null;
                    }
                }
            }

            // The concurrent collections are installed before any putValue call.
            tlvMap = new PrintHelper(23, false);

            tlvMap.first = new ConcurrentHashMap();
            tlvMap.second = new ConcurrentLinkedQueue();

            for (TlvElement tlv : tlvList)
            {
                // Tags with no DataElement entry are dropped, and an empty value is stored as an
                // empty string.
                DataElement elementName = (DataElement) DataElement.tagLookup.get(tlv.tag.number);
                if (elementName != null)
                {
                    String elementDataString = "";
                    if (tlv.value != null && tlv.value.length != 0)
                    {
                        int elementType = StringUtil.ordinal(elementName.format);
                        // When StringUtil.ordinal gives 3 or 4 for the format, the value becomes
                        // hex text. When it gives 5, the value becomes hex text that is passed
                        // through SoapPropertyHelper.trimChars when it ends in uppercase F. Any
                        // other format is decoded with the platform default charset.
                        if (elementType != 3 && elementType != 4)
                        {
                            if (elementType != 5)
                            {
                                elementDataString = new String(tlv.value);
                            }
                            else
                            {
                                elementDataString = MessageUtils.bytesToHexString(tlv.value);
                                boolean containsExtraPadding = elementDataString.endsWith("F");
                                if (containsExtraPadding)
                                {
                                    elementDataString = SoapPropertyHelper.trimChars(elementDataString, 1, 0);
                                }
                            }
                        }
                        else
                        {
                            elementDataString = MessageUtils.bytesToHexString(tlv.value);
                        }
                    }

                    tlvMap.putValue(elementName, elementDataString);
                }
            }
        }

        return tlvMap;
    }
}
