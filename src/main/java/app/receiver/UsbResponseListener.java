/*
 * Background reader for a USB device: run() pulls bulk-transfer packets from the endpoint held by
 * a FinishInvoiceViewModel, joins them into one response, turns it into a parsed response and
 * hands it to the waiting sender through the UsbTransport's response field and latch. Before
 * reading it counts down the view model's pending latch so a starter can wait until listening has
 * begun. The loop runs until running is cleared from another thread or the endpoint is null. Mode
 * 0 decodes a framed status reply in place; any other mode skips two leading bytes, merges
 * leftover pendingData and parses with CompoundButtonTintHelper.parseUsbResponse.
 */
package app.receiver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import app.io.ByteArray;
import app.io.ByteWriter;

import logging.Logger;

import app.fiscal3.CloudUtil;
import app.syratra.AppUtils;
import app.compound.CompoundButtonTintHelper;

import printer.protocol.PrinterErrorCode;
import printer.protocol.PrinterResponse;
import printer.protocol.PrinterStatusException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public final class UsbResponseListener implements Runnable {
    /**
     * 0 selects in-place status-frame decoding; every other value selects the pending-data path in
     * run().
     */
    public final int mode;
    /**
     * Volatile so that clearing it from another thread ends the read loop once the current
     * transfer returns.
     */
    public volatile boolean running;
    /**
     * Must be a FinishInvoiceViewModel whose helper, futures, pending and activity fields hold the
     * endpoint, connection, start latch and UsbTransport; run() casts them without checks.
     */
    public Object target;

    public UsbResponseListener(int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch(this.mode) {
            case 0:
                Logger.log("Starting listening to usb responses");
                // The pending latch is counted down right after the endpoint and connection are
                // fetched and before the first read, releasing whoever waits for the listener to
                // start.
                FinishInvoiceViewModel viewModel = (FinishInvoiceViewModel) this.target;
                UsbEndpoint endpoint = (UsbEndpoint) viewModel.helper;
                UsbDeviceConnection connection = (UsbDeviceConnection) viewModel.futures;
                ((CountDownLatch) viewModel.pending).countDown();
                // Passed as bulkTransfer's timeout in milliseconds, so each read waits at most 100
                // ms and the running flag is rechecked at least that often when the device is
                // idle.
                final int maxUsbError = 100;
                while (this.running) {
                    // A missing endpoint ends the thread at once.
                    if (endpoint == null) {
                        return;
                    }
                    ByteWriter byteWriter = new ByteWriter();
                    byte[] packetData = new byte[endpoint.getMaxPacketSize()];
                    // bulkTransfer returns the byte count or a negative value on failure or
                    // timeout, so the inner loop runs only when data arrived.
                    int bytesRead = connection.bulkTransfer(endpoint, packetData, packetData.length, maxUsbError);
                    // Keeps reading full-size packets into byteWriter, each read using a fresh
                    // buffer.
                    while (bytesRead > 0) {
                        Logger.log("Receiving bytes from usb device: %s", CloudUtil.copyRange(0, bytesRead, packetData).hex());
                        byteWriter.write(packetData, 0, bytesRead);

                        // a short packet ends the response
                        if (bytesRead < endpoint.getMaxPacketSize() - 10) {
                            break;
                        }
                        packetData = new byte[endpoint.getMaxPacketSize()];
                        bytesRead = connection.bulkTransfer(endpoint, packetData, packetData.length, maxUsbError);
                    }
                    final long byteWriterLength = byteWriter.size;
                    // An empty read delivers nothing and the outer loop simply tries again.
                    if (byteWriterLength > 0) {
                        viewModel = (FinishInvoiceViewModel) this.target;
                        final byte[] response0 = byteWriter.readBytes(byteWriterLength);
                        final UsbTransport usbTransport = (UsbTransport) viewModel.activity;
                        // Data that arrives while the transport has no latch is read and
                        // discarded.
                        if (usbTransport.latch != null) {
                            Logger.log("Response received, parsing data");
                            PrinterResponse res = new PrinterResponse();
                            res.data = null;
                            res.errorCodes = null;
                            res.exception = null;
                            // Dispatch on the first byte: 21 marks success, 22 sets the fiscal
                            // flag, 1 starts a framed status reply, and anything else becomes an
                            // 'unknown response' exception.
                            if (response0.length == 0) {
                                res.exception = new PrinterStatusException("invalid response, no data");
                            } else if (response0[0] == 21) {
                                res.success = true;
                            } else if (response0[0] == 22) {
                                res.fiscal = true;
                            } else if (response0[0] == 1) {
                                // Byte 1, read unsigned, is a length value from which both the
                                // data size and the status-block offset are derived.
                                int bytesLengthBytesCount = response0[1] & 255;
                                byte[] responseData = response0;
                                byte b = responseData[2];
                                res.commandCode = responseData[3];
                                // Example: a length byte of 50 gives 7 data bytes copied from
                                // index 4, indexes 4 to 10; a value of 43 or less yields no data
                                // and res.data stays null.
                                int dataLength = bytesLengthBytesCount - 43;
                                if (dataLength > 0) {
                                    byte[] response4 = response0;
                                    byte[] metaDataBytes = CloudUtil.copyRange(4, dataLength, response4).toByteArray();

                                    res.data = metaDataBytes;
                                }
                                // six status bytes, each bit is one error or state flag
                                bytesLengthBytesCount -= 38;
                                // With the same length of 50 the status block starts at index 12
                                // and covers indexes 12 to 17, so the response must reach that
                                // far.
                                final byte[] errorBytes = CloudUtil.copyRange(bytesLengthBytesCount, 6, response0).toByteArray();
                                // A set removes duplicates: bit 0 of the fourth status byte and
                                // bit 5 of the fifth both map to GENERAL_FISCAL_ERROR; only
                                // positions 0 to 5 are tested, and some positions in the second,
                                // fourth and fifth bytes have no mapping.
                                HashSet<PrinterErrorCode> errorCodes = new HashSet<>();
                                if (AppUtils.getBit(errorBytes[0], 5)) {
                                    errorCodes.add(PrinterErrorCode.GENERAL_ERROR);
                                }
                                if (AppUtils.getBit(errorBytes[0], 4)) {
                                    errorCodes.add(PrinterErrorCode.PRINTING_MECHANISM_ERROR);
                                }
                                if (AppUtils.getBit(errorBytes[0], 3)) {
                                    errorCodes.add(PrinterErrorCode.NOT_RELATED_TO_DISPLAY);
                                }
                                if (AppUtils.getBit(errorBytes[0], 2)) {
                                    errorCodes.add(PrinterErrorCode.DATE_TIME_NOT_SET);
                                }
                                if (AppUtils.getBit(errorBytes[0], 1)) {
                                    errorCodes.add(PrinterErrorCode.INVALID_COMMAND_CODE);
                                }
                                if (AppUtils.getBit(errorBytes[0], 0)) {
                                    errorCodes.add(PrinterErrorCode.SYNTAX_ERROR);
                                }
                                if (AppUtils.getBit(errorBytes[1], 5)) {
                                    errorCodes.add(PrinterErrorCode.PRINTER_COVER_OPEN);
                                }
                                if (AppUtils.getBit(errorBytes[1], 4)) {
                                    errorCodes.add(PrinterErrorCode.RAM_CONTENT_CHANGE_DETECTED);
                                }
                                if (AppUtils.getBit(errorBytes[1], 2)) {
                                    errorCodes.add(PrinterErrorCode.CLEARING_OPERATIVE_MEMORY);
                                }
                                if (AppUtils.getBit(errorBytes[1], 1)) {
                                    errorCodes.add(PrinterErrorCode.COMMAND_NOT_SUPPORTED_IN_THIS_FISCAL_MODE);
                                }
                                if (AppUtils.getBit(errorBytes[1], 0)) {
                                    errorCodes.add(PrinterErrorCode.AMOUNT_OVERFLOW);
                                }
                                if (AppUtils.getBit(errorBytes[2], 5)) {
                                    errorCodes.add(PrinterErrorCode.UNFISCALIZED_PRINT_OPEN);
                                }
                                if (AppUtils.getBit(errorBytes[2], 4)) {
                                    errorCodes.add(PrinterErrorCode.CONTROL_PAPER_LOW);
                                }
                                if (AppUtils.getBit(errorBytes[2], 3)) {
                                    errorCodes.add(PrinterErrorCode.FISCALIZED_PRINT_OPEN);
                                }
                                if (AppUtils.getBit(errorBytes[2], 2)) {
                                    errorCodes.add(PrinterErrorCode.NO_CONTROL_PAPER);
                                }
                                if (AppUtils.getBit(errorBytes[2], 1)) {
                                    errorCodes.add(PrinterErrorCode.PAPER_LOW_GENERAL);
                                }
                                if (AppUtils.getBit(errorBytes[2], 0)) {
                                    errorCodes.add(PrinterErrorCode.NO_PAPER_GENERAL);
                                }
                                if (AppUtils.getBit(errorBytes[3], 3)) {
                                    errorCodes.add(PrinterErrorCode.SERIAL_PORT_SPEED_SET);
                                }
                                if (AppUtils.getBit(errorBytes[3], 2)) {
                                    errorCodes.add(PrinterErrorCode.TRANSPARENT_DISPLAY_MODE);
                                }
                                if (AppUtils.getBit(errorBytes[3], 1)) {
                                    errorCodes.add(PrinterErrorCode.AUTOMATIC_PAPER_CUTTING);
                                }
                                if (AppUtils.getBit(errorBytes[3], 0)) {
                                    errorCodes.add(PrinterErrorCode.GENERAL_FISCAL_ERROR);
                                }
                                if (AppUtils.getBit(errorBytes[4], 5)) {
                                    errorCodes.add(PrinterErrorCode.GENERAL_FISCAL_ERROR);
                                }
                                if (AppUtils.getBit(errorBytes[4], 4)) {
                                    errorCodes.add(PrinterErrorCode.FISCAL_MEMORY_FULL);
                                }
                                if (AppUtils.getBit(errorBytes[4], 3)) {
                                    errorCodes.add(PrinterErrorCode.FISCAL_MEMORY_LOWER_THAN_50);
                                }
                                if (AppUtils.getBit(errorBytes[4], 2)) {
                                    errorCodes.add(PrinterErrorCode.FISCAL_MEMORY_MODULE_NOT_INSTALLED);
                                }
                                if (AppUtils.getBit(errorBytes[4], 0)) {
                                    errorCodes.add(PrinterErrorCode.ERROR_WRITING_TO_FISCAL_MEMORY);
                                }
                                if (AppUtils.getBit(errorBytes[5], 5)) {
                                    errorCodes.add(PrinterErrorCode.SERIAL_AND_FISCAL_NUMBER_SET);
                                }
                                if (AppUtils.getBit(errorBytes[5], 4)) {
                                    errorCodes.add(PrinterErrorCode.TAX_RATE_SET_AT_LEAST_ONCE);
                                }
                                if (AppUtils.getBit(errorBytes[5], 3)) {
                                    errorCodes.add(PrinterErrorCode.FISCAL_MODE);
                                }
                                if (AppUtils.getBit(errorBytes[5], 2)) {
                                    errorCodes.add(PrinterErrorCode.LAST_OBVIMEX_REPORT_FAILIURE);
                                }
                                if (AppUtils.getBit(errorBytes[5], 1)) {
                                    errorCodes.add(PrinterErrorCode.FISCAL_MEMORY_FORMATTED);
                                }
                                if (AppUtils.getBit(errorBytes[5], 0)) {
                                    errorCodes.add(PrinterErrorCode.FISCAL_MEMORY_READ_ONLY);
                                }
                                // An empty set means no flag was raised; errorCodes stays null for
                                // the other reply kinds.
                                res.errorCodes = errorCodes;
                            } else {
                                res.exception = new PrinterStatusException("unknown response");
                            }
                            // The response is stored before countDown so the thread released by
                            // the latch reads the finished result.
                            usbTransport.response = res;
                            Logger.log("Latch countdown");
                            usbTransport.latch.countDown();
                        }

                    }
                }
                return;

            // Same start-up as mode 0, but reads into fixed 8192-byte buffers regardless of the
            // endpoint's packet size.
            default:
                Logger.log("Starting listening to usb responses");
                FinishInvoiceViewModel viewModel1 = (FinishInvoiceViewModel) this.target;
                UsbEndpoint endpoint1 = (UsbEndpoint) viewModel1.helper;
                UsbDeviceConnection connection1 = (UsbDeviceConnection) viewModel1.futures;
                ((CountDownLatch) viewModel1.pending).countDown();
                // Unlike mode 0, the endpoint test is part of the loop condition, with the same
                // effect of ending the thread.
                while (this.running && endpoint1 != null) {
                    ByteWriter byteWriter = new ByteWriter();
                    byte[] packetData = new byte[8192];
                    // the first two bytes of the first transfer are skipped
                    int bytesRead = connection1.bulkTransfer(endpoint1, packetData, 8192, 100) - 2;
                    // Example: a first transfer of 64 bytes gives bytesRead 62 copied from index
                    // 2; a transfer of 2 bytes or a failed one gives zero or less and nothing is
                    // written.
                    int offset = 2;
                    while (bytesRead > 0) {
                        Logger.log("Receiving bytes from usb device: %s", CloudUtil.copyRange(offset, bytesRead, packetData).hex());
                        byteWriter.write(packetData, offset, bytesRead);
                        // The short-packet test still uses the endpoint's max packet size, and for
                        // the first transfer it compares the count left after the two skipped
                        // bytes.
                        if (bytesRead < endpoint1.getMaxPacketSize() - 10) {
                            break;
                        }
                        packetData = new byte[8192];
                        // Later transfers keep all their bytes from index 0.
                        offset = 0;
                        bytesRead = connection1.bulkTransfer(endpoint1, packetData, packetData.length, 100);
                    }
                    final long byteWriterLength = byteWriter.size;
                    if (byteWriterLength > 0) {
                        viewModel1 = (FinishInvoiceViewModel) this.target;
                        final byte[] response0 = byteWriter.readBytes(byteWriterLength);
                        final UsbTransport usbTransport = (UsbTransport) viewModel1.activity;
                        if (usbTransport.latch != null) {
                            // Without leftover data the response is parsed exactly as received.
                            if (usbTransport.pendingData == null) {
                                Logger.log("Response received, parsing data %s", ByteArray.of(response0).hex());
                                usbTransport.response = CompoundButtonTintHelper.parseUsbResponse(response0);
                            } else {
                                // prepend the partial data kept from an earlier transfer
                                final byte[] response1 = new byte[response0.length + ((byte[]) usbTransport.pendingData).length];
                                // Example: 3 pending bytes and 5 new ones give 8; indexes 0 to 2
                                // come from pendingData and 3 to 7 from response0[j - 3].
                                for (int j = 0; j < response1.length; ++j) {
                                    response1[j] = ((j < ((byte[]) usbTransport.pendingData).length) ? ((byte[]) usbTransport.pendingData)[j] : response0[j - ((byte[]) usbTransport.pendingData).length]);
                                }
                                Logger.log("Response received, adding partial data %s", ByteArray.of(response1).hex());
                                usbTransport.response = CompoundButtonTintHelper.parseUsbResponse(response1);
                                // Cleared after merging so the leftover bytes are used only once.
                                usbTransport.pendingData = null;
                            }
                            Logger.log("Latch countdown");
                            // Counted down after either branch has set response, releasing the
                            // waiting sender.
                            usbTransport.latch.countDown();
                        }
                    }
                }
        }
    }
}
