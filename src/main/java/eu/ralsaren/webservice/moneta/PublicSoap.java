/*
 * Wraps a SOAP web service with one synchronous and one asynchronous method per remote operation;
 * each builds a request, sends it and maps the reply to a typed object. Every synchronous
 * operation passes an anonymous IWcfMethod to execute. execute opens a transport from url and
 * timeOut via createTransport and asks the IWcfMethod for the filled envelope. It then sends the
 * envelope through sendRequest with the SOAP action and a fresh SessionHolder, and either throws
 * the converted SoapFault or hands the reply body back to the IWcfMethod, which maps it with
 * getResult. The Async variants run the same synchronous call through executeAsync and report to
 * callback, so they need an instance built with a non-null IServiceEvents.
 */
package eu.ralsaren.webservice.moneta;

import util.SoapPropertyHelper;

import android.util.Log;

import app.asynctask.BackgroundWork;
import app.asynctask.ResultCallback;

import app.callbacks.ResultBuilder;

import app.holder2.SessionHolder;

import app.protocol.MessageUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.transport.Transport;
import org.xmlpull.v1.XmlPullParserException;

import transport.HttpTransport;
import transport.HttpsTransport;

/**
 * Holds the endpoint and connection settings shared by all operations. Each call builds its own
 * transport, envelope and SessionHolder, so the instance keeps no per-request state.
 */
public class PublicSoap {
    /**
     * Endpoint address; createTransport parses it on each call, and its scheme picks the HTTPS or
     * the HTTP transport.
     */
    String url;
    /**
     * Passed unchanged to whichever transport createTransport builds; the constructors without a
     * timeOut argument set 60000.
     */
    int timeOut;
    /**
     * Copied into the transport's debug flag by execute on each call; when true, any request and
     * response dumps are written to the Android log, even when the send throws.
     */
    public boolean enableLogging;
    /**
     * Sent with every request by sendRequest; read at call time, so assigning it affects the next
     * request, and it stays null unless a caller assigns it.
     */
    public List<HeaderProperty> httpHeaders;

    /**
     * Leaves callback null, so every Async method on this instance returns without sending
     * anything.
     */
    public PublicSoap() {
        this.url = "https://eterminal.moneta.si/mpay.mgw.public/public.asmx";
        this.timeOut = 60000;
    }

    /**
     * Per-operation strategy used by execute: CreateSoapEnvelope runs before sending to build the
     * request, and ProcessResult runs only after a reply that is not a SoapFault, turning the body
     * into the typed result.
     */
    public interface IWcfMethod {
        public ExtendedSoapSerializationEnvelope CreateSoapEnvelope();
        public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result);
    }

    /**
     * Default endpoint and timeout with an event callback, which enables the Async methods.
     */
    public PublicSoap(IServiceEvents callback) {
        this.url = "https://eterminal.moneta.si/mpay.mgw.public/public.asmx";
        this.timeOut = 60000;
        this.callback = callback;
    }

    /**
     * Custom endpoint; the timeout stays at 60000.
     */
    public PublicSoap(IServiceEvents callback, String url) {
        this.timeOut = 60000;
        this.callback = callback;
        this.url = url;
    }

    /**
     * url is parsed only when an operation runs, so an unparsable address surfaces as an
     * IllegalArgumentException from the first call rather than here.
     */
    public PublicSoap(IServiceEvents callback, String url, int timeOut) {
        this.callback =callback;
        this.url = url;
        this.timeOut = timeOut;
    }

    /**
     * Receives Starting and Completed events from executeAsync; when null, asynchronous calls do
     * nothing.
     */
    IServiceEvents callback;

    /**
     * Sends pin, transactionId and amount in that order and maps the ApproveSaleResult element to
     * a TransactionStatusWs; SOAP faults and transport errors are thrown to the caller.
     */
    public TransactionStatusWs ApproveSale(final String pin, final String transactionId, final String amount ) throws Exception{

        // A new SessionHolder per call, handed through execute and sendRequest to the transport's
        // call.
        SessionHolder session = new SessionHolder();
        TransactionStatusWs __result = (TransactionStatusWs)this.execute( new IWcfMethod() {

            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

                // Request element named after the operation in the service namespace; each
                // parameter below becomes a child of it, in the order the steps add them.
                final SoapObject __soapReq = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29","ApproveSale");
                __envelope.setOutputSoapObject(__soapReq);
                PropertyInfo __info;

                __info = new PropertyInfo();
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = ("pin");
                __info.type = PropertyInfo.STRING_CLASS;
                // A null pin is replaced by SoapPrimitive.NullSkip; the helper is given this
                // PropertyInfo, the value and the request, and the PropertyInfo it returns is
                // filled in for the next parameter.
                __info = SoapPropertyHelper.addAndCreateNext(__info, pin != null ? pin : SoapPrimitive.NullSkip, __soapReq, __info);
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "transactionId";
                __info.type = PropertyInfo.STRING_CLASS;
                __info.setValue( transactionId);
                __soapReq.addProperty(__info);
                __info = new PropertyInfo();
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "amount";
                __info.type = PropertyInfo.STRING_CLASS;
                // amount gets the same null substitution as pin and is added directly to the
                // request.
                __info.setValue(amount != null ? amount : SoapPrimitive.NullSkip);
                __soapReq.addProperty(__info);



                return __envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object __result)
            {
                // Looks for ApproveSaleResult either as a child of the reply body or as the body
                // itself; returns null when neither matches.
                return getResult( TransactionStatusWs.class, __result, "ApproveSaleResult", __envelope );
            }

        },"http://www.mpay.si/mgw/ekanali/public/2007/03/29/ApproveSale", session);
        return __result;
    }

    /**
     * Runs ApproveSale through executeAsync; the outcome reaches callback.Completed, and nothing
     * happens when callback is null.
     */
    public void ApproveSaleAsync(final String pin,final String transactionId,final String amount) {
        executeAsync( new Functions.IFunc<TransactionStatusWs>() {
            public TransactionStatusWs Func() throws Exception
            {
                return ApproveSale(pin, transactionId, amount);
            }
        });
    }

    /**
     * Sends pin and transactionId and maps CancelTransactionResult to a TransactionCancellationWs,
     * the same result type Reverse uses under a different element name.
     */
    public TransactionCancellationWs CancelTransaction(final String pin, final String transactionId ) throws Exception{

        SessionHolder session = new SessionHolder();
        TransactionCancellationWs __result = (TransactionCancellationWs)this.execute(new IWcfMethod() {

            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

                // The element name here must match the operation part of the SOAP action passed to
                // execute below.
                final SoapObject __soapReq = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29","CancelTransaction");
                __envelope.setOutputSoapObject(__soapReq);
                PropertyInfo __info;

                __info = new PropertyInfo();
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = ("pin");
                __info.type = PropertyInfo.STRING_CLASS;
                __info = SoapPropertyHelper.addAndCreateNext(__info, pin != null ? pin : SoapPrimitive.NullSkip, __soapReq, __info);
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "transactionId";
                __info.type = PropertyInfo.STRING_CLASS;
                __info.setValue( transactionId);
                __soapReq.addProperty(__info);



                return __envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object __result)
            {
                return getResult( TransactionCancellationWs.class, __result, "CancelTransactionResult", __envelope );
            }

        },"http://www.mpay.si/mgw/ekanali/public/2007/03/29/CancelTransaction", session);
        return __result;
    }

    /**
     * Asynchronous form of CancelTransaction; arguments are captured as finals and used when the
     * background work runs.
     */
    public void CancelTransactionAsync(final String pin,final String transactionId) {
        executeAsync( new Functions.IFunc<TransactionCancellationWs>() {
            public TransactionCancellationWs Func() throws Exception
            {
                return CancelTransaction(pin, transactionId);
            }
        });
    }

    /**
     * Sends pin then newPin, both with the NullSkip substitution for null, and maps
     * ChangePinResult to a ChangePinWs.
     */
    public ChangePinWs ChangePin(final String pin, final String newPin ) throws Exception{

        SessionHolder session = new SessionHolder();
        ChangePinWs __result = (ChangePinWs)this.execute(new IWcfMethod() {

            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

                final SoapObject __soapReq = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29","ChangePin");
                __envelope.setOutputSoapObject(__soapReq);
                PropertyInfo __info;

                __info = new PropertyInfo();
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = ("pin");
                __info.type = PropertyInfo.STRING_CLASS;
                __info = SoapPropertyHelper.addAndCreateNext(__info, pin != null ? pin : SoapPrimitive.NullSkip, __soapReq, __info);
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "newPin";
                __info.type = PropertyInfo.STRING_CLASS;
                __info.setValue(newPin != null ? newPin : SoapPrimitive.NullSkip);
                __soapReq.addProperty(__info);



                return __envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object __result)
            {
                return getResult( ChangePinWs.class, __result, "ChangePinResult", __envelope );
            }

        },"http://www.mpay.si/mgw/ekanali/public/2007/03/29/ChangePin", session);
        return __result;
    }

    /**
     * Asynchronous form of ChangePin, reporting through callback.
     */
    public void ChangePinAsync(final String pin,final String newPin) {
        executeAsync( new Functions.IFunc<ChangePinWs>() {
            public ChangePinWs Func() throws Exception
            {
                return ChangePin(pin, newPin);
            }
        });
    }

    /**
     * Sends five parameters: pin, amount and externalReferenceId as strings, then delayedSale as a
     * boolean and delayTimeOut as an integer. The reply's GetTokenResult is mapped to a
     * TokenObject.
     */
    public TokenObject GetToken(final String pin, final String amount, final String externalReferenceId, final Boolean delayedSale, final Integer delayTimeOut ) throws Exception{

        SessionHolder session = new SessionHolder();
        TokenObject __result = (TokenObject)this.execute(new IWcfMethod() {

            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

                final SoapObject __soapReq = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29","GetToken");
                __envelope.setOutputSoapObject(__soapReq);
                PropertyInfo __info;

                __info = new PropertyInfo();
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = ("pin");
                __info.type = PropertyInfo.STRING_CLASS;
                __info = SoapPropertyHelper.addAndCreateNext(__info, pin != null ? pin : SoapPrimitive.NullSkip, __soapReq, __info);
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "amount";
                __info.type = PropertyInfo.STRING_CLASS;
                // Each string parameter goes through the helper in turn, so the PropertyInfo
                // returned here becomes the holder for externalReferenceId.
                __info = SoapPropertyHelper.addAndCreateNext(__info, amount != null ? amount : SoapPrimitive.NullSkip, __soapReq, __info);
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "externalReferenceId";
                __info.type = PropertyInfo.STRING_CLASS;
                __info = SoapPropertyHelper.addAndCreateNext(__info, externalReferenceId != null ? externalReferenceId : SoapPrimitive.NullSkip, __soapReq, __info);
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "delayedSale";
                // No NullSkip substitution is applied to the boolean and integer parameters; their
                // values are set as given.
                __info.type = PropertyInfo.BOOLEAN_CLASS;
                __info.setValue(delayedSale);
                __soapReq.addProperty(__info);
                // delayTimeOut gets its own PropertyInfo because the previous one has already been
                // added to the request.
                __info = new PropertyInfo();
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "delayTimeOut";
                __info.type = PropertyInfo.INTEGER_CLASS;
                __info.setValue(delayTimeOut);
                __soapReq.addProperty(__info);



                return __envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object __result)
            {
                return getResult( TokenObject.class, __result, "GetTokenResult", __envelope );
            }

        },"http://www.mpay.si/mgw/ekanali/public/2007/03/29/GetToken", session);
        return __result;
    }

    /**
     * Asynchronous form of GetToken; the Boolean and Integer arguments are captured as passed,
     * including null.
     */
    public void GetTokenAsync(final String pin,final String amount,final String externalReferenceId,final Boolean delayedSale,final Integer delayTimeOut) {
        executeAsync( new Functions.IFunc<TokenObject>() {
            public TokenObject Func() throws Exception
            {
                return GetToken(pin, amount, externalReferenceId, delayedSale, delayTimeOut);
            }
        });
    }

    /**
     * Sends pin and date, both as strings, and maps GetTransactionListResult to a
     * TransactionListWs; date is sent as the given text, with no parsing here.
     */
    public TransactionListWs GetTransactionList(final String pin, final String date ) throws Exception{

        SessionHolder session = new SessionHolder();
        TransactionListWs __result = (TransactionListWs)this.execute(new IWcfMethod() {

            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

                final SoapObject __soapReq = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29","GetTransactionList");
                __envelope.setOutputSoapObject(__soapReq);
                PropertyInfo __info;

                __info = new PropertyInfo();
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = ("pin");
                __info.type = PropertyInfo.STRING_CLASS;
                __info = SoapPropertyHelper.addAndCreateNext(__info, pin != null ? pin : SoapPrimitive.NullSkip, __soapReq, __info);
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "date";
                __info.type = PropertyInfo.STRING_CLASS;
                __info.setValue(date != null ? date : SoapPrimitive.NullSkip);
                __soapReq.addProperty(__info);



                return __envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object __result)
            {
                return getResult( TransactionListWs.class, __result, "GetTransactionListResult", __envelope );
            }

        },"http://www.mpay.si/mgw/ekanali/public/2007/03/29/GetTransactionList", session);
        return __result;
    }

    /**
     * Asynchronous form of GetTransactionList, reporting through callback.
     */
    public void GetTransactionListAsync(final String pin,final String date) {
        executeAsync( new Functions.IFunc<TransactionListWs>() {
            public TransactionListWs Func() throws Exception
            {
                return GetTransactionList(pin, date);
            }
        });
    }

    /**
     * Sends pin and transactionId and maps GetTransactionStatusResult to a TransactionDetailsWs,
     * the type Sale also returns.
     */
    public TransactionDetailsWs GetTransactionStatus(final String pin, final String transactionId ) throws Exception{

        SessionHolder session = new SessionHolder();
        TransactionDetailsWs __result = (TransactionDetailsWs)this.execute(new IWcfMethod() {

            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

                final SoapObject __soapReq = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29","GetTransactionStatus");
                __envelope.setOutputSoapObject(__soapReq);
                PropertyInfo __info;

                __info = new PropertyInfo();
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = ("pin");
                __info.type = PropertyInfo.STRING_CLASS;
                __info = SoapPropertyHelper.addAndCreateNext(__info, pin != null ? pin : SoapPrimitive.NullSkip, __soapReq, __info);
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "transactionId";
                __info.type = PropertyInfo.STRING_CLASS;
                __info.setValue( transactionId);
                __soapReq.addProperty(__info);



                return __envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object __result)
            {
                return getResult( TransactionDetailsWs.class, __result, "GetTransactionStatusResult", __envelope );
            }

        },"http://www.mpay.si/mgw/ekanali/public/2007/03/29/GetTransactionStatus", session);
        return __result;
    }

    /**
     * Asynchronous form of GetTransactionStatus, reporting through callback.
     */
    public void GetTransactionStatusAsync(final String pin,final String transactionId) {
        executeAsync( new Functions.IFunc<TransactionDetailsWs>() {
            public TransactionDetailsWs Func() throws Exception
            {
                return GetTransactionStatus(pin, transactionId);
            }
        });
    }

    /**
     * Single-parameter call, so pin is set directly on the PropertyInfo instead of going through
     * the helper; maps LogInResult to a LogInWs.
     */
    public LogInWs LogIn(final String pin ) throws Exception{

        SessionHolder session = new SessionHolder();
        LogInWs __result = (LogInWs)this.execute(new IWcfMethod() {

            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

                final SoapObject __soapReq = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29","LogIn");
                __envelope.setOutputSoapObject(__soapReq);
                PropertyInfo __info;

                __info = new PropertyInfo();
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = ("pin");
                __info.type = PropertyInfo.STRING_CLASS;
                __info.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
                __soapReq.addProperty(__info);



                return __envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object __result)
            {
                return getResult( LogInWs.class, __result, "LogInResult", __envelope );
            }

        },"http://www.mpay.si/mgw/ekanali/public/2007/03/29/LogIn", session);
        return __result;
    }

    /**
     * Asynchronous form of LogIn, reporting through callback.
     */
    public void LogInAsync(final String pin) {
        executeAsync( new Functions.IFunc<LogInWs>() {
            public LogInWs Func() throws Exception
            {
                return LogIn(pin);
            }
        });
    }

    /**
     * Identifies the transaction by referenceId rather than transactionId and maps ReverseResult
     * to a TransactionCancellationWs.
     */
    public TransactionCancellationWs Reverse(final String pin, final String referenceId ) throws Exception{

        SessionHolder session = new SessionHolder();
        TransactionCancellationWs __result = (TransactionCancellationWs)this.execute(new IWcfMethod() {

            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

                final SoapObject __soapReq = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29","Reverse");
                __envelope.setOutputSoapObject(__soapReq);
                PropertyInfo __info;

                __info = new PropertyInfo();
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = ("pin");
                __info.type = PropertyInfo.STRING_CLASS;
                __info = SoapPropertyHelper.addAndCreateNext(__info, pin != null ? pin : SoapPrimitive.NullSkip, __soapReq, __info);
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "referenceId";
                __info.type = PropertyInfo.STRING_CLASS;
                __info.setValue(referenceId != null ? referenceId : SoapPrimitive.NullSkip);
                __soapReq.addProperty(__info);



                return __envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object __result)
            {
                return getResult( TransactionCancellationWs.class, __result, "ReverseResult", __envelope );
            }

        },"http://www.mpay.si/mgw/ekanali/public/2007/03/29/Reverse", session);
        return __result;
    }

    /**
     * Asynchronous form of Reverse, reporting through callback.
     */
    public void ReverseAsync(final String pin,final String referenceId) {
        executeAsync( new Functions.IFunc<TransactionCancellationWs>() {
            public TransactionCancellationWs Func() throws Exception
            {
                return Reverse(pin, referenceId);
            }
        });
    }

    /**
     * Same request shape as ApproveSale, with pin, transactionId and amount in that order, but
     * under the Sale element and action, and mapped from SaleResult to a TransactionDetailsWs.
     */
    public TransactionDetailsWs Sale(final String pin, final String transactionId, final String amount ) throws Exception{

        SessionHolder session = new SessionHolder();
        TransactionDetailsWs __result = (TransactionDetailsWs)this.execute(new IWcfMethod() {

            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope __envelope = createEnvelope();

                final SoapObject __soapReq = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29","Sale");
                __envelope.setOutputSoapObject(__soapReq);
                PropertyInfo __info;

                __info = new PropertyInfo();
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = ("pin");
                __info.type = PropertyInfo.STRING_CLASS;
                __info = SoapPropertyHelper.addAndCreateNext(__info, pin != null ? pin : SoapPrimitive.NullSkip, __soapReq, __info);
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "transactionId";
                __info.type = PropertyInfo.STRING_CLASS;
                __info.setValue( transactionId);
                __soapReq.addProperty(__info);
                __info = new PropertyInfo();
                __info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
                __info.name = "amount";
                __info.type = PropertyInfo.STRING_CLASS;
                __info.setValue(amount != null ? amount : SoapPrimitive.NullSkip);
                __soapReq.addProperty(__info);



                return __envelope;
            }

            public Object ProcessResult(ExtendedSoapSerializationEnvelope __envelope, Object __result)
            {
                return getResult( TransactionDetailsWs.class, __result, "SaleResult", __envelope );
            }

        },"http://www.mpay.si/mgw/ekanali/public/2007/03/29/Sale", session);
        return __result;
    }

    /**
     * Asynchronous form of Sale, reporting through callback.
     */
    public void SaleAsync(final String pin,final String transactionId,final String amount) {
        executeAsync( new Functions.IFunc<TransactionDetailsWs>() {
            public TransactionDetailsWs Func() throws Exception
            {
                return Sale(pin, transactionId, amount);
            }
        });
    }

    /**
     * Only the fault string is carried into the Exception; fault code and detail are not, so
     * callers can tell faults apart only by message text.
     */
    public Exception convertToException(SoapFault __fault, ExtendedSoapSerializationEnvelope __envelope)
    {
        return new Exception(__fault.faultstring);
    }

    /**
     * Called from every CreateSoapEnvelope, so each operation gets a new envelope and no request
     * or reply state carries over between calls.
     */
    public ExtendedSoapSerializationEnvelope createEnvelope()
    {
        ExtendedSoapSerializationEnvelope __envelope = new ExtendedSoapSerializationEnvelope(110);

        return __envelope;
    }

    /**
     * Picks the transport from the URL scheme, compared case-insensitively, so HTTPS and https
     * behave alike.
     */
    public Transport createTransport()
    {
        try
        {
            URI uri = new URI(this.url);
            if( uri.getScheme().equalsIgnoreCase("https")) {
                // URI.getPort returns -1 when the address has no port, so such an address gets
                // 443, while one whose authority ends in :8443 keeps 8443.
                int port = (uri.getPort() > 0) ? uri.getPort() : 443;
                // The HTTPS transport takes host, port and path separately; URI.getPath excludes
                // any query string, so only those three parts of url are passed on.
                return new HttpsTransport(uri.getHost(), port, uri.getPath(), this.timeOut);
            } else {
                // Any scheme other than https, including plain http, hands the whole url string to
                // HttpTransport.
                return new HttpTransport( this.url, this.timeOut);
            }
        } catch (URISyntaxException e){
            // Rethrows as an unchecked exception carrying the parse message, so a bad url fails
            // the operation that triggered the call.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Runs one synchronous round trip: build the transport, build the envelope, send, then either
     * throw on a fault or map the reply. It returns whatever ProcessResult gives, which each
     * caller casts to its expected type.
     */
    public Object execute(IWcfMethod wcfMethod, String soapAction, SessionHolder sessionHolder) throws Exception
    {
        Transport __httpTransport = createTransport();
        // Must be set before sending so that the transport records the request and response dumps
        // read in the finally block.
        __httpTransport.debug = this.enableLogging;
        // The envelope is built only after the transport exists; an exception from here is thrown
        // before the try, so no send happens and no dumps are logged.
        final ExtendedSoapSerializationEnvelope __envelope = wcfMethod.CreateSoapEnvelope();
        try
        {
            this.sendRequest(soapAction, __envelope, __httpTransport, sessionHolder);
        }
        finally {
            // Runs whether or not sendRequest throws, so a failed call still logs any dumps the
            // transport captured; the exception then propagates and the fault check below is
            // skipped.
            if( __httpTransport.debug)
            {
                if( __httpTransport.requestDump != null) {
                    Log.i("requestDump", __httpTransport.requestDump);
                }
                if( __httpTransport.responseDump !=null){
                    Log.i("responseDump", __httpTransport.responseDump);
                }
            }
        }
        // The reply body read by the transport; a SoapFault is converted and thrown, and anything
        // else, including null, goes to ProcessResult, where getResult maps null to null.
        Object __retObj = __envelope.bodyIn;
        if (__retObj instanceof SoapFault){
            SoapFault __fault = (SoapFault)__retObj;
            throw convertToException(__fault, __envelope);
        } else{
            return wcfMethod.ProcessResult(__envelope, __retObj);
        }
    }

    /**
     * Starts an asynchronous call by giving MessageUtils.runAndNotify a Starting notification, a
     * builder that packs the outcome, a completion handler and the work itself, plus a null final
     * argument.
     */
    public <T> void executeAsync( final Functions.IFunc<T> func)
    {
        // Returning here means func is never invoked, so no request is sent and no event is
        // raised.
        if( callback == null){
            return;
        }

        MessageUtils.runAndNotify( new Runnable() {
            @Override
            public void run() {
                callback.Starting();
            }
        },
                new ResultBuilder() {
            @Override
            public OperationResult<T> build(Object result, Exception e, String message) {
                // Packs the value and the exception into an OperationResult; the cast to T is
                // unchecked.
                OperationResult<T>  ret = new OperationResult<T>();
                ret.Result = (T) result;
                ret.Exception = e;
                return ret;
            }
        },
                new ResultCallback() {
            @Override
            public void onResult(Object result) {
                // Delivers the built OperationResult to callback.Completed, cast without a type
                // argument to match what the builder above creates.
                callback.Completed((OperationResult) result);
            }
        },
                new BackgroundWork() {
            @Override
            public T run() throws Exception {
                // Calls the wrapped synchronous operation; any exception it throws leaves through
                // run, which is declared to throw Exception.
                return func.Func();
            }
        },
                null);
    }

    /**
     * Maps a reply body to resultClass by element name. For LogIn with name LogInResult: a
     * SoapObject body with a child LogInResult converts that child, a body itself named
     * LogInResult, object or primitive, converts the body, and a body with neither yields null.
     */
    public Object getResult(Class resultClass, Object resultObj, String name, ExtendedSoapSerializationEnvelope envelope)
    {
        if (resultObj == null) {
            return null;
        }
        if (resultObj instanceof SoapPrimitive) {
            SoapPrimitive soap = (SoapPrimitive)resultObj;
            // A primitive body is converted only if its own name matches; otherwise control falls
            // through to the final return null.
            if (soap.getName().equals(name)) {
                return envelope.get(resultObj, resultClass);
            }
        }
        else {
            // Any non-null body that is not a SoapPrimitive is cast to SoapObject here.
            SoapObject soap = (SoapObject)resultObj;
            // A child carrying the result name is checked before the body's own name, so it wins
            // when both could match.
            if (soap.hasProperty(name)) {
                Object result = soap.getProperty(name);
                // A present but null child maps to null without calling the envelope's conversion.
                if (result == null) {
                    return null;
                }
                return envelope.get(result, resultClass);
            } else if (soap.getName().equals(name)) {
                return envelope.get(resultObj, resultClass);
            }
        }
        return null;
    }

    /**
     * Transport and XML parsing failures propagate as IOException and XmlPullParserException;
     * execute lets them pass after logging any dumps.
     */
    public List sendRequest(String soapAction, ExtendedSoapSerializationEnvelope envelope, Transport transport, SessionHolder sessionHolder)
            throws IOException, XmlPullParserException
    {
        // Which call is used depends on the transport type. Anything that is not an
        // HttpTransport is cast to HttpsTransport, and those are the two types createTransport
        // returns. httpHeaders is passed as it stands and is null unless assigned.
        if( transport instanceof  HttpTransport){
            return ((HttpTransport)transport).call(soapAction, envelope, httpHeaders, sessionHolder);
        } else {
            return ((HttpsTransport)transport).call(soapAction, envelope, httpHeaders, sessionHolder);
        }
    }

}
