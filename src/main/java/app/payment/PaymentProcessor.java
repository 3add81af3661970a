/*
 * Runs two wallet payment flows, one through ValuService and one through MonetaService. Each flow
 * loads a PKCS12 client certificate from app-private storage, unlocked by a configured password. A
 * start method requests a payment and hands the returned token to a listener. It then polls the
 * transaction status every two seconds for up to six minutes and stores a response as JSON in the
 * payment's payment_number. The matching static reverse method reads that JSON back to cancel the
 * transaction. Polling waits on the shared lock object, so a notify on that object ends the
 * current pause early.
 */
package app.payment;

import app.holder.ErrorReporter;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import handlers.MessageCallback;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.moneta.MonetaService;
import eu.ralsaren.webservice.moneta.MonetaUtil;
import eu.ralsaren.webservice.moneta.TokenObject;
import eu.ralsaren.webservice.moneta.TransactionCancellationWs;
import eu.ralsaren.webservice.moneta.TransactionDetailsWs;
import eu.ralsaren.webservice.valu.GetPaymentStatusRequest;
import eu.ralsaren.webservice.valu.GetPaymentStatusResponse;
import eu.ralsaren.webservice.valu.StartPaymentRequest;
import eu.ralsaren.webservice.valu.StartPaymentResponse;
import eu.ralsaren.webservice.valu.StornoPaymentRequest;
import eu.ralsaren.webservice.valu.StornoPaymentResponse;
import eu.ralsaren.webservice.valu.ValuService;
import eu.ralsaren.webservice.valu.ValuUtil;
import eu.ralsaren.webservice.valu.wsMessageContext;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.tasks.TokenReceiver;
import app.tasks.TokenListener;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public final class PaymentProcessor {
    public static PaymentProcessor instance;
    /**
     * Monitor that both polling loops wait on between status checks; either supplied by the caller
     * or created by the variant constructor.
     */
    public final Object lock;

    /**
     * Every variant creates its own lock; variant 3 also builds a Handler on the main looper with
     * a MessageCallback bound to this processor and the code 1.
     */
    public PaymentProcessor(int variant) {
        switch (variant) {
            case 2:
                lock = new Object();
                return;
            case 3:
                lock = new Object();
                new Handler(Looper.getMainLooper(), new MessageCallback(this, 1));
                return;
            default:
                lock = new Object();
                return;
        }
    }

    /**
     * Uses a caller-owned monitor, so code holding the same object can notify it to cut a polling
     * pause short.
     */
    public PaymentProcessor(Object lock) {
        this.lock = lock;
    }

    // ------------------------------------- VALU -------------------------------------

    public void startValuPayment(InvoicePaymentType paymentType, TokenListener tokenReceiver) throws AppException {
        // The token is delivered before verification because verification blocks until the status
        // settles or six minutes pass.
        try {
            Date referenceDate = FiscalConfig.croatiaDeadline;
            String pass = ConfigStore.getString("valu_pass");
            KeyStore keyStore = openValuKeyStore(pass);
            ValuService valuService = new ValuService(keyStore, pass);

            wsMessageContext mContext = new wsMessageContext();
            // Each request carries the current time in milliseconds as its id.
            mContext.lRequestId = new Date().getTime();
            mContext.sSenderId = ConfigStore.getString("valu_tid");

            StartPaymentRequest mStartPayment = new StartPaymentRequest();
            mStartPayment.dTotalAmount = paymentType.amount;
            mStartPayment.iCurrency = 978;
            StartPaymentResponse mStartPaymentResponse = valuService.StartPayment(mContext, mStartPayment);
            tokenReceiver.onToken(mStartPaymentResponse.sToken);
            verifyValuPayment(valuService, mStartPaymentResponse.sTransactionReference);
            // Reached only when verifyValuPayment returned without throwing. The start response is
            // saved, not the status, because reverseValuPayment reads its transaction reference
            // back from this JSON.
            paymentType.payment_number = ValuUtil.toJson(mStartPaymentResponse).toString();
        } catch(AppException err1) {
            throw err1;
        } catch (Exception err2) {
            throw new AppException(err2.getMessage(), err2);
        }
    }

    /**
     * Loads ClientCert.p12 from app-private files with the given password. On a keystore,
     * certificate, algorithm or I/O failure it logs, reports the error to the user and returns
     * null instead of throwing.
     */
    public static KeyStore openValuKeyStore(String pass) {
        KeyStore keyStore;
        try {
            InputStream inStream;

            keyStore = KeyStore.getInstance("PKCS12");
            inStream = PantheonRAApplication.appContext.openFileInput("ClientCert.p12");
            try {
                keyStore.load(inStream, pass.toCharArray());
            } finally {
                // Closed in finally, so the stream is released even when load rejects the password
                // or the file.
                inStream.close();
            }
        } catch (KeyStoreException|CertificateException|NoSuchAlgorithmException|IOException err) {
            Log.d("ValuProcessor", "error opening moneta keystore", err);
            ErrorReporter.report(err, R.string.error_ts_wallet_certificate_error);
            keyStore = null;
        }
        return keyStore;
    }

    /**
     * Polls GetPaymentStatus until status 1, a nonzero result code or an unrecognised status;
     * statuses 0 and 2 keep it polling. It returns normally only when the final status is 1 and
     * the result code is null or 0; every other outcome throws.
     */
    public void verifyValuPayment(ValuService valuService, String reference) throws AppException {
        // Deadline is 360000 ms, six minutes, measured on the elapsed-realtime clock, which
        // wall-clock changes do not shift.
        long tmax = SystemClock.elapsedRealtime() + 360000L;
        GetPaymentStatusResponse mGetPaymentStatus = null;
        AppException err = null;

        while (tmax > SystemClock.elapsedRealtime()) {
            try {
                wsMessageContext mContext = new wsMessageContext();
                mContext.lRequestId = new Date().getTime();
                Date referenceDate = FiscalConfig.croatiaDeadline;
                mContext.sSenderId = ConfigStore.getString("valu_tid");

                GetPaymentStatusRequest mChkPayment = new GetPaymentStatusRequest();
                mChkPayment.sTransactionReference = reference;
                // A failing call skips this assignment, so the previous reply stays in place and
                // is what the checks after the loop judge.
                mGetPaymentStatus = valuService.GetPaymentStatus(mContext, mChkPayment);

                // Example: status 2 with result code 0 matches no branch and polls again; status 5
                // with result code 0 reaches the third branch and clears the response.
                if (mGetPaymentStatus.iTransactionStatus != null && mGetPaymentStatus.iTransactionStatus == 1)
                    break;
                else if (mGetPaymentStatus.iResultCode != null && mGetPaymentStatus.iResultCode != 0)
                    break;
                else if (mGetPaymentStatus.iTransactionStatus != null && mGetPaymentStatus.iTransactionStatus != 0 && mGetPaymentStatus.iTransactionStatus != 2) {
                    // unknown status - cancel everything
                    mGetPaymentStatus = null;
                    break;
                }
            } catch (Exception err2) {
                // Only the latest exception is kept, and polling continues until the deadline.
                err = new AppException(err2, R.string.error_ts_wallet_verifying_transaction);
            }

            // wait for next checking
            try {
                // wait requires holding the monitor; 500 * 4 gives a 2000 ms pause, and an
                // interrupt ends only this pause, not the loop.
                synchronized (lock) {
                    lock.wait(500 * 4);
                }
            } catch (InterruptedException err1) {
                //ignored
            }
        }

        // Null means either no reply ever arrived or the last status was unrecognised; the
        // recorded exception is preferred over the generic message.
        if (mGetPaymentStatus == null) {
            if (err != null) {
                // error is thrown
                throw err;
            } else {
                throw new AppException(R.string.error_ts_wallet_verifying_transaction);
            }
        } else if (mGetPaymentStatus.iResultCode != null && mGetPaymentStatus.iResultCode != 0) {
            // A nonzero result code triggers a reversal by the same reference. Both outcomes still
            // throw: the reversal's description when reversal fails, the status description when
            // it succeeds.
            StornoPaymentResponse mStornoResponse;
            try {
                wsMessageContext mContext = new wsMessageContext();
                mContext.lRequestId = new Date().getTime();
                Date referenceDate = FiscalConfig.croatiaDeadline;
                mContext.sSenderId = ConfigStore.getString("valu_tid");

                StornoPaymentRequest mStorno = new StornoPaymentRequest();
                mStorno.sTransactionReference = reference;
                mStornoResponse = valuService.StornoPayment(mContext, mStorno);
            } catch (Exception err2) {
                Log.d("ValuProcessor", "error reversing moneta transaction", err2);
                throw new AppException(err2, R.string.error_ts_wallet_contacting_server);
            }
            if (mStornoResponse != null) {
                if (mStornoResponse.iResultCode != null && mStornoResponse.iResultCode != 0) {
                    throw new AppException(mStornoResponse.sResultDescription);
                } else {
                    // Storno successful!!!
                    throw new AppException(mGetPaymentStatus.sResultDescription);
                }
            } else {
                // A null reversal response gets its own error, distinct from a server-reported
                // failure.
                throw new AppException(R.string.error_ts_wallet_reversing_transaction);
            }
        } else if (mGetPaymentStatus.iTransactionStatus == null || mGetPaymentStatus.iTransactionStatus != 1) {
            // transaction not confirmed in time
            if (err != null)
                throw err;
            // Reached when time ran out with a status of 0, 2 or null and a zero or absent result
            // code.
            throw new AppException(R.string.error_ts_wallet_verifying_transaction);
        }
    }

    /**
     * Needs payment_number to hold the JSON saved by startValuPayment. Being static, it builds its
     * own keystore and service. Success requires a non-null response whose result code is exactly
     * 0; a null code counts as failure.
     */
    public static void reverseValuPayment(InvoicePaymentType paymentType) throws AppException {
        Date referenceDate = FiscalConfig.croatiaDeadline;
        String pass = ConfigStore.getString("valu_pass");
        try {
            // Unparseable JSON raises a JSONException, which the outer catch wraps into an
            // AppException.
            StartPaymentResponse data = ValuUtil.fromJson(new JSONObject(paymentType.payment_number));

            KeyStore keyStore = openValuKeyStore(pass);
            ValuService valuService = new ValuService(keyStore, pass);

            wsMessageContext mContext = new wsMessageContext();
            mContext.lRequestId = new Date().getTime();
            mContext.sSenderId = ConfigStore.getString("valu_tid");

            StornoPaymentRequest mStornoPayment = new StornoPaymentRequest();
            mStornoPayment.sTransactionReference = data.sTransactionReference;
            StornoPaymentResponse mStornoPaymentResponse = valuService.StornoPayment(mContext, mStornoPayment);

            if (mStornoPaymentResponse != null) {
                if (mStornoPaymentResponse.iResultCode != null && mStornoPaymentResponse.iResultCode != 0)
                    throw new AppException(mStornoPaymentResponse.sResultDescription);
                else if (mStornoPaymentResponse.iResultCode == null)
                    throw new AppException(R.string.error_ts_wallet_calling_payment);
            } else {
                throw new AppException(R.string.error_ts_wallet_calling_payment);
            }
        } catch(AppException err1) {
            throw err1;
        } catch (Exception err2) {
            throw new AppException(err2.getMessage(), err2);
        }
    }

    // ------------------------------------- MONETA -------------------------------------

    public void startMonetaPayment(InvoicePaymentType paymentType, TokenReceiver tokenReceiver) throws AppException {
        // Unlike the ValuService flow, only JSONException is caught, from saving the result. It is
        // reported, not rethrown, so payment_number keeps its old value, while AppExceptions from
        // the token or polling steps propagate.
        Date referenceDate = FiscalConfig.croatiaDeadline;
        String pass = ConfigStore.getString("moneta_pass");
        try {
            KeyStore keyStore = openMonetaKeyStore(pass);
            MonetaService ts_wallet = new MonetaService(keyStore, pass);

            TokenObject tokenResult = getMonetaToken(ts_wallet, paymentType);
            // getMonetaToken returns null after it has already reported or shown a failure, so
            // this adds a specific error and stops the flow.
            if (tokenResult == null)
                throw new AppException(R.string.error_moneta_getting_token);
            tokenReceiver.onToken(tokenResult.Token);
            // Returns only a record with status 3; failures, reversals and timeouts arrive as
            // thrown AppExceptions.
            TransactionDetailsWs waitResult = waitForMonetaTransaction(ts_wallet, tokenResult.TransactionId);

            paymentType.payment_number = MonetaUtil.toJson(waitResult).toString();
        } catch (JSONException err) {
            ErrorReporter.report(err, R.string.error_moneta_error_saving_transaction_data);
        }
    }

    /**
     * Same loading and failure handling as openValuKeyStore, but for moneta_cert.p12.
     */
    public static KeyStore openMonetaKeyStore(String pass) {
        KeyStore keyStore;
        try {
            InputStream inStream;

            keyStore = KeyStore.getInstance("PKCS12");
            inStream = PantheonRAApplication.appContext.openFileInput("moneta_cert.p12");
            try {
                keyStore.load(inStream, pass.toCharArray());
            } finally {
                inStream.close();
            }
        } catch (KeyStoreException|CertificateException|NoSuchAlgorithmException|IOException err) {
            Log.d("MonetaProcessor", "error opening moneta keystore", err);
            ErrorReporter.report(err, R.string.error_moneta_certificate_error);
            keyStore = null;
        }
        return keyStore;
    }

    /**
     * Call failures are reported and yield null. A reply with a nonzero error code throws its
     * description. A null reply is shown to the user and also yields null.
     */
    public static TokenObject getMonetaToken(MonetaService ts_wallet, InvoicePaymentType paymentType) throws AppException {
        TokenObject token;

        // Setting the separator explicitly keeps a comma-decimal locale from producing "12,50".
        DecimalFormatSymbols sym = new DecimalFormatSymbols();
        sym.setDecimalSeparator('.');
        // The 0 before the point forces a leading zero and ".00" forces two decimals, so 12.5
        // becomes "12.50 EUR" and 0.456 rounds to "0.46 EUR".
        DecimalFormat format = new DecimalFormat("##############0.00", sym);

        String amount = format.format(paymentType.amount) + " EUR";
        try {
            Date referenceDate = FiscalConfig.croatiaDeadline;
            token = ts_wallet.GetToken(ConfigStore.getString("moneta_pin"), amount, "test", Boolean.FALSE, 300);
        } catch (Exception err) {
            Log.d("MonetaProcessor", "error calling moneta gettoken ws", err);
            ErrorReporter.report(err, R.string.error_moneta_contacting_server);
            return null;
        }
        if (token != null) {
            if (token.ErrorCode != null && token.ErrorCode != 0) {
                // throw appException
                throw new AppException(token.ErrorDescription);
            }
            return token;
        }
        ErrorReporter.show(R.string.error_moneta_getting_token);
        return null;
    }

    /**
     * Polls GetTransactionStatus every two seconds for up to six minutes. Status 3 ends with
     * success, a nonzero error code ends with a failure, and statuses 1, 2, 11, 15 or null keep
     * polling. Any other status aborts.
     */
    public TransactionDetailsWs waitForMonetaTransaction(MonetaService ts_wallet, String transactionId) throws AppException {
        long tmax = SystemClock.elapsedRealtime() + 360000L;
        TransactionDetailsWs data = null;
        AppException err = null;

        while (tmax > SystemClock.elapsedRealtime()) {
            try {
                Date referenceDate = FiscalConfig.croatiaDeadline;
                // An exception here skips the assignment, leaving data at its last successful
                // reply.
                data = ts_wallet.GetTransactionStatus(ConfigStore.getString("moneta_pin"), transactionId);
                if (data.Status != null && data.Status == 3)
                    // transaction successful end
                    break;
                else if (data.ErrorCode != null && data.ErrorCode != 0)
                    // transaction has error end
                    break;
                else if (data.Status != null && data.Status != 1 && data.Status != 2 && data.Status != 15 && data.Status != 11) {
                    // unknown status - cancel everything
                    data = null;
                    break;
                }
            } catch (Exception err1) {
                err = new AppException(err1, R.string.error_moneta_verifying_transaction);
            }

            // wait for next checking
            try {
                synchronized (lock) {
                    lock.wait(500 * 4);
                }
            } catch (InterruptedException err1) {
                //ignored
            }
        }

        // Null means either no reply ever arrived or an unrecognised status aborted the loop.
        if (data == null) {
            if (err != null) {
                // error is thrown
                throw err;
            } else {
                throw new AppException(R.string.error_moneta_verifying_transaction);
            }
        }
        else if (data.ErrorCode != null && data.ErrorCode != 0) {
            // Without a ReferenceId there is nothing to reverse, so only the error description is
            // thrown.
            if (!TextUtils.isEmpty(data.ReferenceId)) {
                TransactionCancellationWs mResult;
                try {
                    Date referenceDate = FiscalConfig.croatiaDeadline;
                    mResult = ts_wallet.Reverse(ConfigStore.getString("moneta_pin"), data.ReferenceId);
                } catch (Exception err1) {
                    Log.d("MonetaProcessor", "error reversing moneta transaction", err1);
                    throw new AppException(err1, R.string.error_moneta_contacting_server);
                }
                // A failed reversal replaces the original error with the reversal's own
                // description.
                if (mResult != null) {
                    if (mResult.ErrorCode != null && mResult.ErrorCode != 0) {
                        // throw appException
                        throw new AppException(mResult.ErrorDescription);
                    }
                } else {
                    throw new AppException(R.string.error_moneta_reversing_transaction);
                }
            }

            // the error message is thrown even when the transaction was reversed
            throw new AppException(data.ErrorDescription);
        }
        else if (data.Status == null || data.Status != 3) {
            // transaction not confirmed in time
            if (err != null)
                throw err;
            // Reached when time ran out with status 1, 2, 11, 15 or null and no error code.
            throw new AppException(R.string.error_moneta_verifying_transaction);
        }
        // Only status 3 with a null or zero error code gets here.
        return data;
    }

    /**
     * Reads the TransactionDetailsWs JSON stored by startMonetaPayment and reverses by its
     * ReferenceId. Success needs error code 0 and status 14; error code 0 with any other status
     * throws a generic error.
     */
    public static void reverseMonetaPayment(InvoicePaymentType paymentType) throws AppException {
        Date referenceDate = FiscalConfig.croatiaDeadline;
        String pass = ConfigStore.getString("moneta_pass");

        try {
            TransactionDetailsWs data = MonetaUtil.fromJson(new JSONObject(paymentType.payment_number));

            KeyStore keyStore = openMonetaKeyStore(pass);
            MonetaService ts_wallet = new MonetaService(keyStore, pass);

            TransactionCancellationWs mResult = ts_wallet.Reverse(ConfigStore.getString("moneta_pin"), data.ReferenceId);
            if (mResult != null) {
                if (mResult.ErrorCode == 0) {
                    if (mResult.Status != 14)
                        throw new AppException(R.string.error_moneta_calling_payment);
                } else {
                    // throw appException
                    throw new AppException(mResult.ErrorDescription);
                }
            } else {
                throw new AppException(R.string.error_moneta_calling_payment);
            }
        } catch (AppException err1) {
            // AppExceptions pass through unchanged; JSON and service failures are wrapped with
            // their message.
            throw err1;
        } catch (Exception err2) {
            throw new AppException(err2.getMessage(), err2);
        }
    }
}
