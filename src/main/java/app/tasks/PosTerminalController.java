package app.tasks;

import app.core.AppException;
import app.util.PosTerminalHelper;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import payment.errors.TerminalException;
import terminal.ResponseListener;
import terminal.TerminalConnection;
import terminal.TransactionRequest;
import terminal.TransactionResponse;

/**
 * Takes the card payment rows of an invoice through the POS terminal: a sale keeps the terminal's
 * reference number as the payment number, a void takes a past sale back by that number. The
 * listener sees the terminal's messages as they arrive.
 */
public final class PosTerminalController {
    /** Session number of the terminal's transactions, four digits. */
    public static int session;
    public final ResponseListener listener;

    public PosTerminalController(ResponseListener listener) {
        this.listener = listener;
    }

    public final TransactionResponse send(TransactionRequest request) throws TerminalException {
        TransactionResponse response;
        try (TerminalConnection connection = PosTerminalHelper.buildConfig(null)) {
            response = connection.transmitWithListener(request, listener);
        }
        if (response == null || !response.approved) {
            throw new AppException(response == null ? "POS terminal transaction reversed" : response.message);
        }
        return response;
    }

    /** A sale of the row's amount; the rollback cancels it on the terminal while it is the last one. */
    public final Rollback charge(InvoicePaymentType payment) throws TerminalException {
        payment.payment_number = send(PosTerminalHelper.sale(session = (session + 1) % 10000, payment.amount)).referenceNumber;
        return () -> {
            try {
                send(PosTerminalHelper.cancelTransaction(session));
            } catch (TerminalException e) {
                throw new AppException(e.getMessage(), e);
            }
        };
    }

    public final void chargePayment(InvoicePaymentType payment) {
        try {
            charge(payment);
        } catch (TerminalException e) {
            throw new AppException(e.getMessage(), e);
        }
    }

    /** Voids the sale that the row's payment number names. */
    public final void cancelPayment(InvoicePaymentType payment) {
        try {
            send(PosTerminalHelper.voidTransaction(session = (session + 1) % 10000, Integer.parseInt(payment.payment_number), payment.amount));
        } catch (TerminalException e) {
            throw new AppException(e.getMessage(), e);
        }
    }
}
