package eu.ralsaren.webservice.moneta;

import android.util.Log;

import app.asynctask.BackgroundWork;
import app.asynctask.ResultCallback;
import app.holder2.SessionHolder;
import app.callbacks.ResultBuilder;
import app.protocol.MessageUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParserException;

import transport.HttpTransport;
import transport.HttpsTransport;

/**
 * SOAP 1.2 client for the public payment web service.
 */
public class PublicSoap12 {
    
    /**
     * Splits one operation into the two steps execute needs, called in this order:
     * CreateSoapEnvelope builds the request before anything is sent, and ProcessResult reads the
     * response only after the body has been received and found not to be a SoapFault.
     */
    public interface IWcfMethod {
        ExtendedSoapSerializationEnvelope CreateSoapEnvelope();

        /**
         * Receives the same envelope that CreateSoapEnvelope returned, now carrying the parsed
         * response, plus that response body as rc; the returned object is what the blocking method
         * casts and hands back.
         */
        Object ProcessResult(
                ExtendedSoapSerializationEnvelope envelope,
                Object rc
        );
    }

    /**
     * Receives Starting and Completed from executeAsync; when it is null, as with the no-argument
     * constructor, every Async method returns at once without sending anything.
     */
    IServiceEvents callback;
    /**
     * Default endpoint comes from the moneta.url system property when set, otherwise from the
     * literal fallback; the string is not parsed here but in each createTransport call, where its
     * scheme decides between HTTPS and plain HTTP.
     */
    String url = System.getProperty("moneta.url", "https://eterminal.moneta.si/mpay.mgw.public/public.asmx");
    /**
     * Passed unchanged to whichever transport createTransport builds; 60000 applies unless the
     * three-argument constructor overrides it.
     */
    int timeOut = 60000;

    /**
     * Copied into transport.debug at the start of each execute; when true, the request and
     * response dumps are written to the Android log in a finally block, so they appear even if
     * sending throws.
     */
    public boolean enableLogging;

    /**
     * Keeps the default url and timeOut; only the callback for Async methods is supplied.
     */
    public PublicSoap12(IServiceEvents callback){
        this.callback = callback;
    }

    /**
     * The given url replaces the default and is not checked until the first call parses it in
     * createTransport.
     */
    public PublicSoap12(IServiceEvents callback, String url){
        this.callback = callback;
        this.url = url;
    }

    /**
     * Sets all three values; timeOut reaches the transport unchanged on every call.
     */
    public PublicSoap12(IServiceEvents callback, String url, int timeOut){
        this.callback = callback;
        this.url = url;
        this.timeOut = timeOut;
    }

    /**
     * Leaves callback null, so the blocking methods work with the default url and timeout while
     * every Async method silently does nothing.
     */
    public PublicSoap12()
    {
    }

    /**
     * Extra HTTP headers sent with every request through sendRequest; the field starts as null and
     * the same list object is reused for all calls until the caller replaces it.
     */
    public java.util.List<HeaderProperty> httpHeaders;

    /**
     * Sends pin, transactionId and amount and returns the ApproveSaleResult element converted to
     * TransactionStatusWs, or null when getResult finds no matching element; a SOAP fault surfaces
     * as an Exception holding the fault string, and transport or XML parsing errors propagate as
     * thrown.
     */
    public TransactionStatusWs ApproveSale(
        final String pin,
        final String transactionId,
        final String amount) throws Exception

    {

        IWcfMethod wcfMethod = new IWcfMethod(){

            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
            {
                // A fresh SOAP 1.2 envelope per call; it carries the request out and later holds
                // the response body that execute and ProcessResult read.
                final ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                // The element name must match the service operation, and the same namespace is
                // repeated on every parameter below so each is serialized as a qualified child of
                // this element.
                final SoapObject rpc = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "ApproveSale");

                envelope.setOutputSoapObject(rpc);

                final PropertyInfo pi1 = new PropertyInfo();
                pi1.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi1.setName("pin");
                pi1.setType(PropertyInfo.STRING_CLASS);
                // A null pin is replaced by the SoapPrimitive.NullSkip marker instead of being set
                // as null; the transactionId below gets no such substitution and is set exactly as
                // passed.
                pi1.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
                rpc.addProperty(pi1);

                final PropertyInfo pi2 = new PropertyInfo();
                pi2.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi2.setName("transactionId");
                pi2.setType(PropertyInfo.STRING_CLASS);
                pi2.setValue(transactionId);
                rpc.addProperty(pi2);

                final PropertyInfo pi3 = new PropertyInfo();
                pi3.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi3.setName("amount");
                pi3.setType(PropertyInfo.STRING_CLASS);
                // Amount travels as a string typed STRING_CLASS, so its format is whatever the
                // caller supplies; no number parsing happens on this side.
                pi3.setValue(amount != null ? amount : SoapPrimitive.NullSkip);
                rpc.addProperty(pi3);

                return envelope;
            }

            public Object ProcessResult(
                    ExtendedSoapSerializationEnvelope envelope,
                    Object rc)
            {

                // Looks for ApproveSaleResult either as a child of the response body or as the
                // body itself, and converts it with the envelope's type mapping.
                return (TransactionStatusWs)getResult(
                        TransactionStatusWs.class,
                        rc, "ApproveSaleResult", envelope);
            }

        };

        // A new SessionHolder for each call, handed to the transport's call method; nothing in
        // this class reads it afterwards.
        final SessionHolder holder = new SessionHolder();

        // The SOAP action is the namespace followed by "/" and the operation name, the same
        // pattern used by every operation here.
        return (TransactionStatusWs)execute(
                wcfMethod,
                "http://www.mpay.si/mgw/ekanali/public/2007/03/29/ApproveSale",
                holder);
    }


    /**
     * Returns immediately; the TransactionStatusWs or the failure is delivered later to
     * callback.Completed wrapped in an OperationResult, and nothing runs at all when callback is
     * null.
     */
    public void ApproveSaleAsync(
        final String pin,
        final String transactionId,
        final String amount)
    {
                executeAsync(new Functions.IFunc<TransactionStatusWs>() {
                    @Override
                    public TransactionStatusWs Func() throws Exception {
                        return PublicSoap12.this.ApproveSale(
                                pin,
                                transactionId,
                                amount
                        );
                    }
                });
    }

    /**
     * Sends pin and transactionId and returns CancelTransactionResult converted to
     * TransactionCancellationWs, or null when no such element is found; faults and transport
     * errors are thrown as in every other blocking method.
     */
    public TransactionCancellationWs CancelTransaction(
        final String pin,
        final String transactionId) throws Exception

    {

        IWcfMethod wcfMethod = new IWcfMethod(){

            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
            {
                final ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                final SoapObject rpc = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "CancelTransaction");

                envelope.setOutputSoapObject(rpc);

                final PropertyInfo pi1 = new PropertyInfo();
                pi1.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi1.setName("pin");
                pi1.setType(PropertyInfo.STRING_CLASS);
                pi1.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
                rpc.addProperty(pi1);

                final PropertyInfo pi2 = new PropertyInfo();
                pi2.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi2.setName("transactionId");
                pi2.setType(PropertyInfo.STRING_CLASS);
                // transactionId is set as passed, without the NullSkip substitution applied to
                // pin.
                pi2.setValue(transactionId);
                rpc.addProperty(pi2);

                return envelope;
            }

            public Object ProcessResult(
                    ExtendedSoapSerializationEnvelope envelope,
                    Object rc)
            {

                // Looks for CancelTransactionResult in the response body and converts it to
                // TransactionCancellationWs.
                return (TransactionCancellationWs)getResult(
                        TransactionCancellationWs.class,
                        rc, "CancelTransactionResult", envelope);
            }

        };

        final SessionHolder holder = new SessionHolder();

        return (TransactionCancellationWs)execute(
                wcfMethod,
                "http://www.mpay.si/mgw/ekanali/public/2007/03/29/CancelTransaction",
                holder);
    }


    /**
     * Background form of CancelTransaction; the outcome reaches callback.Completed rather than the
     * caller.
     */
    public void CancelTransactionAsync(
        final String pin,
        final String transactionId)
    {
                executeAsync(new Functions.IFunc<TransactionCancellationWs>() {
                    @Override
                    public TransactionCancellationWs Func() throws Exception {
                        return PublicSoap12.this.CancelTransaction(
                                pin,
                                transactionId
                        );
                    }
                });
    }

    /**
     * Sends the current pin and newPin and returns ChangePinResult converted to ChangePinWs, or
     * null when that element is absent.
     */
    public ChangePinWs ChangePin(
        final String pin,
        final String newPin) throws Exception

    {

        IWcfMethod wcfMethod = new IWcfMethod(){

            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
            {
                final ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                final SoapObject rpc = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "ChangePin");

                envelope.setOutputSoapObject(rpc);

                final PropertyInfo pi1 = new PropertyInfo();
                pi1.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi1.setName("pin");
                pi1.setType(PropertyInfo.STRING_CLASS);
                pi1.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
                rpc.addProperty(pi1);

                final PropertyInfo pi2 = new PropertyInfo();
                pi2.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi2.setName("newPin");
                pi2.setType(PropertyInfo.STRING_CLASS);
                // Both pin values get the same null handling: a null is replaced by the NullSkip
                // marker.
                pi2.setValue(newPin != null ? newPin : SoapPrimitive.NullSkip);
                rpc.addProperty(pi2);

                return envelope;
            }

            public Object ProcessResult(
                    ExtendedSoapSerializationEnvelope envelope,
                    Object rc)
            {

                return (ChangePinWs)getResult(
                        ChangePinWs.class,
                        rc, "ChangePinResult", envelope);
            }

        };

        final SessionHolder holder = new SessionHolder();

        return (ChangePinWs)execute(
                wcfMethod,
                "http://www.mpay.si/mgw/ekanali/public/2007/03/29/ChangePin",
                holder);
    }


    /**
     * Background form of ChangePin; returns at once and reports through the callback.
     */
    public void ChangePinAsync(
        final String pin,
        final String newPin)
    {
                executeAsync(new Functions.IFunc<ChangePinWs>() {
                    @Override
                    public ChangePinWs Func() throws Exception {
                        return PublicSoap12.this.ChangePin(
                                pin,
                                newPin
                        );
                    }
                });
    }

    /**
     * Sends five parameters and returns GetTokenResult converted to TokenObject; the three strings
     * get NullSkip when null, while delayedSale and delayTimeOut are typed boolean and integer and
     * set exactly as passed, including null.
     */
    public TokenObject GetToken(
        final String pin,
        final String amount,
        final String externalReferenceId,
        final Boolean delayedSale,
        final Integer delayTimeOut) throws Exception

    {

        IWcfMethod wcfMethod = new IWcfMethod(){

            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
            {
                final ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                final SoapObject rpc = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "GetToken");

                envelope.setOutputSoapObject(rpc);

                final PropertyInfo pi1 = new PropertyInfo();
                pi1.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi1.setName("pin");
                pi1.setType(PropertyInfo.STRING_CLASS);
                pi1.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
                rpc.addProperty(pi1);

                final PropertyInfo pi2 = new PropertyInfo();
                pi2.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi2.setName("amount");
                pi2.setType(PropertyInfo.STRING_CLASS);
                pi2.setValue(amount != null ? amount : SoapPrimitive.NullSkip);
                rpc.addProperty(pi2);

                final PropertyInfo pi3 = new PropertyInfo();
                pi3.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi3.setName("externalReferenceId");
                pi3.setType(PropertyInfo.STRING_CLASS);
                pi3.setValue(externalReferenceId != null ? externalReferenceId : SoapPrimitive.NullSkip);
                rpc.addProperty(pi3);

                final PropertyInfo pi4 = new PropertyInfo();
                pi4.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi4.setName("delayedSale");
                pi4.setType(PropertyInfo.BOOLEAN_CLASS);
                // The Boolean is set directly with no null substitution, unlike the string
                // parameters above.
                pi4.setValue(delayedSale);
                rpc.addProperty(pi4);

                final PropertyInfo pi5 = new PropertyInfo();
                pi5.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi5.setName("delayTimeOut");
                pi5.setType(PropertyInfo.INTEGER_CLASS);
                // Typed INTEGER_CLASS and set directly, so a null Integer is passed as null rather
                // than as NullSkip.
                pi5.setValue(delayTimeOut);
                rpc.addProperty(pi5);

                return envelope;
            }

            public Object ProcessResult(
                    ExtendedSoapSerializationEnvelope envelope,
                    Object rc)
            {

                return (TokenObject)getResult(
                        TokenObject.class,
                        rc, "GetTokenResult", envelope);
            }

        };

        final SessionHolder holder = new SessionHolder();

        return (TokenObject)execute(
                wcfMethod,
                "http://www.mpay.si/mgw/ekanali/public/2007/03/29/GetToken",
                holder);
    }


    /**
     * Background form of GetToken with the same five arguments captured for the worker.
     */
    public void GetTokenAsync(
        final String pin,
        final String amount,
        final String externalReferenceId,
        final Boolean delayedSale,
        final Integer delayTimeOut)
    {
                executeAsync(new Functions.IFunc<TokenObject>() {
                    @Override
                    public TokenObject Func() throws Exception {
                        return PublicSoap12.this.GetToken(
                                pin,
                                amount,
                                externalReferenceId,
                                delayedSale,
                                delayTimeOut
                        );
                    }
                });
    }

    /**
     * Sends pin and a date string and returns GetTransactionListResult converted to
     * TransactionListWs; the date is passed as text, so its format is not checked on this side.
     */
    public TransactionListWs GetTransactionList(
        final String pin,
        final String date) throws Exception

    {

        IWcfMethod wcfMethod = new IWcfMethod(){

            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
            {
                final ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                final SoapObject rpc = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "GetTransactionList");

                envelope.setOutputSoapObject(rpc);

                final PropertyInfo pi1 = new PropertyInfo();
                pi1.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi1.setName("pin");
                pi1.setType(PropertyInfo.STRING_CLASS);
                pi1.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
                rpc.addProperty(pi1);

                final PropertyInfo pi2 = new PropertyInfo();
                pi2.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi2.setName("date");
                pi2.setType(PropertyInfo.STRING_CLASS);
                pi2.setValue(date != null ? date : SoapPrimitive.NullSkip);
                rpc.addProperty(pi2);

                return envelope;
            }

            public Object ProcessResult(
                    ExtendedSoapSerializationEnvelope envelope,
                    Object rc)
            {

                return (TransactionListWs)getResult(
                        TransactionListWs.class,
                        rc, "GetTransactionListResult", envelope);
            }

        };

        final SessionHolder holder = new SessionHolder();

        return (TransactionListWs)execute(
                wcfMethod,
                "http://www.mpay.si/mgw/ekanali/public/2007/03/29/GetTransactionList",
                holder);
    }


    /**
     * Background form of GetTransactionList; the list arrives through callback.Completed.
     */
    public void GetTransactionListAsync(
        final String pin,
        final String date)
    {
                executeAsync(new Functions.IFunc<TransactionListWs>() {
                    @Override
                    public TransactionListWs Func() throws Exception {
                        return PublicSoap12.this.GetTransactionList(
                                pin,
                                date
                        );
                    }
                });
    }

    /**
     * Sends pin and transactionId and returns GetTransactionStatusResult converted to
     * TransactionDetailsWs, or null when the element is missing.
     */
    public TransactionDetailsWs GetTransactionStatus(
        final String pin,
        final String transactionId) throws Exception

    {

        IWcfMethod wcfMethod = new IWcfMethod(){

            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
            {
                final ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                final SoapObject rpc = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "GetTransactionStatus");

                envelope.setOutputSoapObject(rpc);

                final PropertyInfo pi1 = new PropertyInfo();
                pi1.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi1.setName("pin");
                pi1.setType(PropertyInfo.STRING_CLASS);
                pi1.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
                rpc.addProperty(pi1);

                final PropertyInfo pi2 = new PropertyInfo();
                pi2.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi2.setName("transactionId");
                pi2.setType(PropertyInfo.STRING_CLASS);
                pi2.setValue(transactionId);
                rpc.addProperty(pi2);

                return envelope;
            }

            public Object ProcessResult(
                    ExtendedSoapSerializationEnvelope envelope,
                    Object rc)
            {

                return (TransactionDetailsWs)getResult(
                        TransactionDetailsWs.class,
                        rc, "GetTransactionStatusResult", envelope);
            }

        };

        final SessionHolder holder = new SessionHolder();

        return (TransactionDetailsWs)execute(
                wcfMethod,
                "http://www.mpay.si/mgw/ekanali/public/2007/03/29/GetTransactionStatus",
                holder);
    }


    /**
     * Background form of GetTransactionStatus.
     */
    public void GetTransactionStatusAsync(
        final String pin,
        final String transactionId)
    {
                executeAsync(new Functions.IFunc<TransactionDetailsWs>() {
                    @Override
                    public TransactionDetailsWs Func() throws Exception {
                        return PublicSoap12.this.GetTransactionStatus(
                                pin,
                                transactionId
                        );
                    }
                });
    }

    /**
     * Sends only the pin and returns LogInResult converted to LogInWs; this operation has a single
     * request parameter.
     */
    public LogInWs LogIn(
        final String pin) throws Exception

    {

        IWcfMethod wcfMethod = new IWcfMethod(){

            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
            {
                final ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                final SoapObject rpc = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "LogIn");

                envelope.setOutputSoapObject(rpc);

                final PropertyInfo pi1 = new PropertyInfo();
                pi1.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi1.setName("pin");
                pi1.setType(PropertyInfo.STRING_CLASS);
                pi1.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
                rpc.addProperty(pi1);

                return envelope;
            }

            public Object ProcessResult(
                    ExtendedSoapSerializationEnvelope envelope,
                    Object rc)
            {

                return (LogInWs)getResult(
                        LogInWs.class,
                        rc, "LogInResult", envelope);
            }

        };

        final SessionHolder holder = new SessionHolder();

        return (LogInWs)execute(
                wcfMethod,
                "http://www.mpay.si/mgw/ekanali/public/2007/03/29/LogIn",
                holder);
    }


    /**
     * Background form of LogIn; the LogInWs or failure is delivered to the callback.
     */
    public void LogInAsync(
        final String pin)
    {
                executeAsync(new Functions.IFunc<LogInWs>() {
                    @Override
                    public LogInWs Func() throws Exception {
                        return PublicSoap12.this.LogIn(
                                pin
                        );
                    }
                });
    }

    /**
     * Sends pin and referenceId and returns ReverseResult converted to TransactionCancellationWs,
     * the same result type CancelTransaction uses but read from a differently named element.
     */
    public TransactionCancellationWs Reverse(
        final String pin,
        final String referenceId) throws Exception

    {

        IWcfMethod wcfMethod = new IWcfMethod(){

            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
            {
                final ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                final SoapObject rpc = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "Reverse");

                envelope.setOutputSoapObject(rpc);

                final PropertyInfo pi1 = new PropertyInfo();
                pi1.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi1.setName("pin");
                pi1.setType(PropertyInfo.STRING_CLASS);
                pi1.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
                rpc.addProperty(pi1);

                final PropertyInfo pi2 = new PropertyInfo();
                pi2.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi2.setName("referenceId");
                pi2.setType(PropertyInfo.STRING_CLASS);
                pi2.setValue(referenceId != null ? referenceId : SoapPrimitive.NullSkip);
                rpc.addProperty(pi2);

                return envelope;
            }

            public Object ProcessResult(
                    ExtendedSoapSerializationEnvelope envelope,
                    Object rc)
            {

                return (TransactionCancellationWs)getResult(
                        TransactionCancellationWs.class,
                        rc, "ReverseResult", envelope);
            }

        };

        final SessionHolder holder = new SessionHolder();

        return (TransactionCancellationWs)execute(
                wcfMethod,
                "http://www.mpay.si/mgw/ekanali/public/2007/03/29/Reverse",
                holder);
    }


    /**
     * Background form of Reverse.
     */
    public void ReverseAsync(
        final String pin,
        final String referenceId)
    {
                executeAsync(new Functions.IFunc<TransactionCancellationWs>() {
                    @Override
                    public TransactionCancellationWs Func() throws Exception {
                        return PublicSoap12.this.Reverse(
                                pin,
                                referenceId
                        );
                    }
                });
    }

    /**
     * Takes the same three parameters as ApproveSale but returns SaleResult converted to
     * TransactionDetailsWs instead of TransactionStatusWs.
     */
    public TransactionDetailsWs Sale(
        final String pin,
        final String transactionId,
        final String amount) throws Exception

    {

        IWcfMethod wcfMethod = new IWcfMethod(){

            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope()
            {
                final ExtendedSoapSerializationEnvelope envelope = createEnvelope();

                final SoapObject rpc = new SoapObject("http://www.mpay.si/mgw/ekanali/public/2007/03/29", "Sale");

                envelope.setOutputSoapObject(rpc);

                final PropertyInfo pi1 = new PropertyInfo();
                pi1.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi1.setName("pin");
                pi1.setType(PropertyInfo.STRING_CLASS);
                pi1.setValue(pin != null ? pin : SoapPrimitive.NullSkip);
                rpc.addProperty(pi1);

                final PropertyInfo pi2 = new PropertyInfo();
                pi2.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi2.setName("transactionId");
                pi2.setType(PropertyInfo.STRING_CLASS);
                pi2.setValue(transactionId);
                rpc.addProperty(pi2);

                final PropertyInfo pi3 = new PropertyInfo();
                pi3.setNamespace("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
                pi3.setName("amount");
                pi3.setType(PropertyInfo.STRING_CLASS);
                pi3.setValue(amount != null ? amount : SoapPrimitive.NullSkip);
                rpc.addProperty(pi3);

                return envelope;
            }

            public Object ProcessResult(
                    ExtendedSoapSerializationEnvelope envelope,
                    Object rc)
            {

                return (TransactionDetailsWs)getResult(
                        TransactionDetailsWs.class,
                        rc, "SaleResult", envelope);
            }

        };

        final SessionHolder holder = new SessionHolder();

        return (TransactionDetailsWs)execute(
                wcfMethod,
                "http://www.mpay.si/mgw/ekanali/public/2007/03/29/Sale",
                holder);
    }


    /**
     * Background form of Sale; returns immediately and reports through the callback.
     */
    public void SaleAsync(
        final String pin,
        final String transactionId,
        final String amount)
    {
                executeAsync(new Functions.IFunc<TransactionDetailsWs>() {
                    @Override
                    public TransactionDetailsWs Func() throws Exception {
                        return PublicSoap12.this.Sale(
                                pin,
                                transactionId,
                                amount
                        );
                    }
                });
    }

    /**
     * Every operation's envelope comes from here, so all requests are built as SOAP 1.2 through
     * the VER12 constant.
     */
    public ExtendedSoapSerializationEnvelope createEnvelope()
    {
        final ExtendedSoapSerializationEnvelope envelope = new ExtendedSoapSerializationEnvelope(SoapEnvelope.VER12);
        return envelope;
    }

    public org.ksoap2.transport.Transport createTransport()
    {
        try
                {
                        final URI u = new URI(url);

                        if (u.getScheme().equalsIgnoreCase("https"))
                                return new HttpsTransport(u.getHost(), u.getPort() > 0 ? u.getPort() : 443, u.getPath(), timeOut);
                        else
                                return new HttpTransport(url, timeOut);
        }
        catch (URISyntaxException e)
        {
            return null;
        }
    }

    /**
     * Runs one operation from start to end: builds the transport and envelope, sends, logs dumps,
     * rejects faults and lets the IWcfMethod turn the body into the result; any exception from
     * sending propagates after the logging in finally has run.
     */
    public Object execute(
            IWcfMethod wcfMethod,
            String soapAction,
            SessionHolder holder) throws Exception
    {
        final org.ksoap2.transport.Transport transport = createTransport();

        // Set before sending so the transport records requestDump and responseDump for this call
        // when logging is on.
        transport.debug = enableLogging;

        // The envelope is built only after the transport exists; the same envelope object is later
        // read for bodyIn and passed to ProcessResult.
        final ExtendedSoapSerializationEnvelope envelope = wcfMethod.CreateSoapEnvelope();

        try
        {

            sendRequest(soapAction, envelope, transport, holder);

        }
        finally
        {
            // Runs whether sendRequest returned or threw, so a failing call still leaves its dumps
            // in the log when debug is on.
            if (transport.debug)
            {
                if (transport.requestDump != null)
                {
                    Log.i("requestDump", transport.requestDump);
                }

                if (transport.responseDump != null)
                {
                    Log.i("responseDump", transport.responseDump);
                }
            }
        }

        // bodyIn is filled by the transport while parsing the response, and holds either the
        // result body or a SoapFault.
        final Object rc=envelope.bodyIn;

        // A fault is turned into a thrown Exception before ProcessResult is reached, so
        // ProcessResult only ever sees non-fault bodies.
        if(rc instanceof org.ksoap2.SoapFault){
            throw convertToException((SoapFault) rc, envelope);
        }

        return wcfMethod.ProcessResult(envelope, rc);
    }

    /**
     * Builds a plain Exception whose message is fault.faultstring; the fault code and detail are
     * not carried into it.
     */
    public Exception convertToException(
            SoapFault fault,
            ExtendedSoapSerializationEnvelope envelope
    )
    {

        return new Exception(
                fault.faultstring
        );


    }
    /**
     * Runs func in the background through MessageUtils.runAndNotify, passing in order a Runnable
     * that calls callback.Starting, a ResultBuilder that wraps the outcome, a ResultCallback that
     * hands it to callback.Completed, and the BackgroundWork that calls func; the last argument is
     * null. With a null callback it returns before anything is scheduled.
     */
    public <T> void executeAsync(Functions.IFunc<T> func)
    {
        if (callback == null)
            return;

        MessageUtils.runAndNotify(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.Starting();
                    }
                },
                new ResultBuilder() {
                    @Override
                    public OperationResult<T> build(final Object result,final  Exception exception,final  String correlationId) {
                        final OperationResult<T> operationResult = new OperationResult<T>();
                        operationResult.Result = (T) result;
                        operationResult.Exception = exception;
                        return operationResult;
                    }
                },
                new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        // The OperationResult built above is passed on as a raw type to the
                        // listener.
                        callback.Completed((OperationResult) result);
                    }

                },
                new BackgroundWork() {
                    @Override
                    public T run() throws Exception {
                        return func.Func();
                    }
                },
                null
        );
    }

    /**
     * Converts a response body into destObj and returns null when no matching element is found. A
     * SoapPrimitive counts only if its own name equals resultName. For a SoapObject, a child
     * property named resultName is preferred, so a body named "SaleResponse" holding "SaleResult"
     * converts that child; if there is no such child but the body itself is named resultName, the
     * whole body is converted. A null source or a null child value also gives null.
     */
    public Object getResult(Class destObj, Object source, String resultName, ExtendedSoapSerializationEnvelope __envelope)
    {
        if (source==null)
            return null;

        if(source instanceof SoapPrimitive)
        {
            SoapPrimitive soap = (SoapPrimitive)source;

            if (soap.getName().equals(resultName))
            {
                Object instance = __envelope.get(source, destObj);

                return instance;
            }
        }
        else
        {
            SoapObject soap = (SoapObject)source;

            if (soap.hasProperty(resultName))
            {
                Object j = soap.getProperty(resultName);

                // A present but null property is returned as null rather than passed to the
                // envelope for conversion.
                if (j==null)
                    return null;

                Object instance = __envelope.get(j, destObj);

                return instance;
            }
            else if ( soap.getName().equals(resultName) )
            {
                Object instance = __envelope.get(source, destObj);

                return instance;
            }
        }

        return null;

    }

    /**
     * Chooses the call overload by the transport's runtime class: an HttpTransport is used as such
     * and any other transport is cast to HttpsTransport; httpHeaders and the holder go with every
     * request, and the list the transport returns is ignored by execute.
     */
    public List sendRequest(String soapAction, ExtendedSoapSerializationEnvelope envelope, org.ksoap2.transport.Transport transport, SessionHolder holder)
            throws IOException, XmlPullParserException
    {
        if (transport instanceof HttpTransport)
            return ((HttpTransport)transport).call(soapAction, envelope, httpHeaders, holder);
        return ((HttpsTransport)transport).call(soapAction, envelope, httpHeaders, holder);
    }

}
