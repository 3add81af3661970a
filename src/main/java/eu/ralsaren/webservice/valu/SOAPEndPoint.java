/*
 * Calls a SOAP payment service through ksoap2, with one blocking method and one callback-based
 * method for each service operation. A blocking method puts WS-Addressing headers into a fresh
 * SessionHolder. It then passes execute an IWcfMethod: CreateSoapEnvelope wraps the message
 * context and request under the operation element, and ProcessResult pulls the named result
 * element out of the reply through getResult. execute builds a new transport from url and timeOut
 * via createTransport, sends through sendRequest with the shared httpHeaders list, logs dumps when
 * enableLogging is on, and throws any SoapFault body. Each Async variant runs its blocking
 * counterpart through executeAsync, reports start and an OperationResult to the IServiceEvents
 * callback, and does nothing when no callback was given.
 */
package eu.ralsaren.webservice.valu;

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
import java.util.ArrayList;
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
import addressing.AddressingHeaders;

/**
 * Configuration fields are read again on every call rather than cached. Changing url, timeOut,
 * enableMTOM, createClassesForAny, enableLogging or httpHeaders between calls therefore affects
 * the next request. The SessionHolder, envelope and transport are locals of each call.
 */
public class SOAPEndPoint {

     /**
      * Default endpoint used by the one-argument and no-argument constructors. The JVM system
      * property valu.url, read when each instance is created, overrides it, and the two- and
      * three-argument constructors replace it outright.
      */
     String url = System.getProperty("valu.url", "https://wswebpay.valu.si:65150/PaymentAPI.svc/soap");
     /**
      * Passed unchanged to whichever transport createTransport builds. Only the three-argument
      * constructor changes it.
      */
     int timeOut = 60000;
     /**
      * Handed to the transport by sendRequest on every request. The same list object is reused
      * across calls, so an entry added here is sent with each later request until it is removed.
      */
     public List<HeaderProperty> httpHeaders;
     /**
      * Read by createEnvelope each time an envelope is built, so toggling it takes effect from the
      * next call.
      */
     public boolean enableMTOM;
     /**
      * When true, execute sets the transport's debug flag and logs the request and response dumps
      * at info level, even when the exchange throws.
      */
     public boolean enableLogging;
     /**
      * Copied into each new envelope by createEnvelope. Every constructor sets it to false.
      */
     public boolean createClassesForAny;

     /**
      * Receives the Starting and Completed notifications for the Async methods. It is null after
      * the no-argument constructor; executeAsync then returns without running the operation at
      * all.
      */
     IServiceEvents callback;

    /**
     * Sets both endpoint and timeout, replacing the system-property default and the built-in
     * timeout. The url is not checked here: a malformed value only fails later, in
     * createTransport, on the first call.
     */
    public SOAPEndPoint(IServiceEvents callback,String url, int timeOut) {
        httpHeaders = new ArrayList<>();
        createClassesForAny = false;
        this.callback = callback;
        this.url = url;
        this.timeOut = timeOut;
    }

    /**
     * Blocking call. Returns the reply's AuthorizePaymentResult converted to
     * AuthorizePaymentResponse, or null when the reply lacks that element. Throws the SoapFault
     * from a fault reply, or whatever the transport or parser throws.
     */
    public AuthorizePaymentResponse AuthorizePayment(final wsMessageContext messageContext, final AuthorizePaymentRequest request) throws Exception {
        // A new holder for each call carries this request's addressing headers into the transport
        // call, so headers built for one request are never reused for another.
        final SessionHolder sessionHolder = new SessionHolder();
        final AddressingHeaders addressingHeaders1 = new AddressingHeaders();
        sessionHolder.session = addressingHeaders1;
        // To is taken from the current url field, the same field createTransport reads for this
        // call, so the header names the endpoint actually contacted.
        addressingHeaders1.to = this.url;
        // The WS-Addressing anonymous address asks the service to send the reply back on the same
        // HTTP exchange.
        addressingHeaders1.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        // The action must stay identical to the SOAP action string passed to execute below; both
        // name the same contract operation.
        addressingHeaders1.action = "http://tempuri.org/IPaymentAPISoap/AuthorizePayment";
        // With enabled set, the addressing headers go out marked mustUnderstand: the service has to process them or reply
        // with a fault.
        addressingHeaders1.enabled = true;
        // The anonymous IWcfMethod captures messageContext and request. execute calls
        // CreateSoapEnvelope once before sending, and calls ProcessResult only when the reply body
        // is not a fault.
        return (AuthorizePaymentResponse)this.execute(new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope createEnvelope = SOAPEndPoint.this.createEnvelope();
                new wsMessageContext();
                // The two addMapping calls tie the element names messageContext and request in the
                // tempuri namespace to their classes, so the serializer knows how to write the
                // parameters.
                createEnvelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new AuthorizePaymentRequest();
                createEnvelope.addMapping("http://tempuri.org/", "request", AuthorizePaymentRequest.class);
                // The operation element is named after the contract operation, in the same
                // namespace as the mappings above.
                final SoapObject soapObject = new SoapObject("http://tempuri.org/", "AuthorizePayment");
                // The operation element is attached before any parameters are added; later
                // additions still reach the outgoing body because the envelope holds this same
                // object.
                createEnvelope.setOutputSoapObject((Object)soapObject);
                final PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.namespace = "http://tempuri.org/";
                propertyInfo.name = "messageContext";
                propertyInfo.type = wsMessageContext.class;
                final Object contextValue = messageContext;
                // A null messageContext is replaced by SoapPrimitive.NullSkip, which ksoap2 leaves
                // out of the written request instead of writing a nil element.
                final Object o = (contextValue != null) ? contextValue : SoapPrimitive.NullSkip;
                // bindProperty receives the context PropertyInfo, its value and the operation
                // element. The PropertyInfo it returns is then given the request parameter's
                // namespace, name and type below.
                final PropertyInfo bindProperty = SoapPropertyHelper.bindProperty(propertyInfo, o, soapObject, propertyInfo);
                bindProperty.namespace = "http://tempuri.org/";
                bindProperty.name = "request";
                bindProperty.type = AuthorizePaymentRequest.class;
                final Object requestValue = request;
                // Follows the same null rule as the context: a null request becomes NullSkip, so
                // the request element is omitted rather than sent empty.
                bindProperty.setValue((requestValue != null) ? requestValue : SoapPrimitive.NullSkip);
                // This second property is added directly to the operation element that the
                // envelope already holds.
                soapObject.addProperty(bindProperty);
                return createEnvelope;
            }
            
            @Override
            public Object ProcessResult(final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope, final Object o) {
                // Searches the reply for an element named AuthorizePaymentResult. The cast is safe
                // when getResult returns null, which it does whenever that element is absent.
                return (AuthorizePaymentResponse)SOAPEndPoint.this.getResult(AuthorizePaymentResponse.class, o, "AuthorizePaymentResult", extendedSoapSerializationEnvelope);
            }
        }, "http://tempuri.org/IPaymentAPISoap/AuthorizePayment", sessionHolder);
    }
    
    /**
     * The outcome is delivered through callback.Completed as an OperationResult whose MethodName
     * is AuthorizePayment and which carries the response or the exception. With no callback, no
     * request is made.
     */
    public void AuthorizePaymentAsync(final wsMessageContext messageContext, final AuthorizePaymentRequest request) {
        this.executeAsync(new Functions.IFunc<AuthorizePaymentResponse>() {
            @Override
            public AuthorizePaymentResponse Func() throws Exception{
                // Delegates to the blocking method, so envelope building, addressing and result
                // extraction are identical on both paths.
                return SOAPEndPoint.this.AuthorizePayment(messageContext, request);
            }
        }, "AuthorizePayment");
    }
    
    /**
     * Builds the same envelope shape as AuthorizePayment. ConfirmPaymentRequest is the request
     * parameter, and ConfirmPaymentResult is read from the reply as ConfirmPaymentResponse.
     */
    public ConfirmPaymentResponse ConfirmPayment(final wsMessageContext messageContext, final ConfirmPaymentRequest request) throws Exception {
        final SessionHolder sessionHolder = new SessionHolder();
        final AddressingHeaders addressingHeaders1 = new AddressingHeaders();
        sessionHolder.session = addressingHeaders1;
        addressingHeaders1.to = this.url;
        addressingHeaders1.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addressingHeaders1.action = "http://tempuri.org/IPaymentAPISoap/ConfirmPayment";
        addressingHeaders1.enabled = true;
        // The cast checks only that ProcessResult returned null or an instance of
        // ConfirmPaymentResponse, which is the class getResult asks the envelope to produce.
        return (ConfirmPaymentResponse)this.execute(new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope createEnvelope = SOAPEndPoint.this.createEnvelope();
                new wsMessageContext();
                createEnvelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new ConfirmPaymentRequest();
                createEnvelope.addMapping("http://tempuri.org/", "request", ConfirmPaymentRequest.class);
                final SoapObject soapObject = new SoapObject("http://tempuri.org/", "ConfirmPayment");
                createEnvelope.setOutputSoapObject((Object)soapObject);
                final PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.namespace = "http://tempuri.org/";
                propertyInfo.name = "messageContext";
                propertyInfo.type = wsMessageContext.class;
                final Object contextValue = messageContext;
                // The NullSkip substitution means a caller may pass a null context and still get a
                // well-formed request, just without that element.
                final Object o = (contextValue != null) ? contextValue : SoapPrimitive.NullSkip;
                final PropertyInfo bindProperty = SoapPropertyHelper.bindProperty(propertyInfo, o, soapObject, propertyInfo);
                bindProperty.namespace = "http://tempuri.org/";
                bindProperty.name = "request";
                bindProperty.type = ConfirmPaymentRequest.class;
                final Object requestValue = request;
                bindProperty.setValue((requestValue != null) ? requestValue : SoapPrimitive.NullSkip);
                soapObject.addProperty(bindProperty);
                return createEnvelope;
            }
            
            @Override
            public Object ProcessResult(final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope, final Object o) {
                // The result element name is written out literally. If the reply uses a different
                // name, getResult returns null rather than throwing.
                return (ConfirmPaymentResponse)SOAPEndPoint.this.getResult(ConfirmPaymentResponse.class, o, "ConfirmPaymentResult", extendedSoapSerializationEnvelope);
            }
        }, "http://tempuri.org/IPaymentAPISoap/ConfirmPayment", sessionHolder);
    }
    
    /**
     * Runs ConfirmPayment through executeAsync. The result is reported under the name
     * ConfirmPayment, which callers can use to tell completions apart.
     */
    public void ConfirmPaymentAsync(final wsMessageContext messageContext, final ConfirmPaymentRequest request) {
        this.executeAsync(new Functions.IFunc<ConfirmPaymentResponse>() {
            @Override
            public ConfirmPaymentResponse Func() throws Exception {
                return SOAPEndPoint.this.ConfirmPayment(messageContext, request);
            }
        }, "ConfirmPayment");
    }
    
    /**
     * When the service answers with a fault, execute throws it before ProcessResult runs, so no
     * status object is ever built from a fault reply.
     */
    public GetPaymentStatusResponse GetPaymentStatus(final wsMessageContext messageContext, final GetPaymentStatusRequest request) throws Exception {
        final SessionHolder sessionHolder = new SessionHolder();
        final AddressingHeaders addressingHeaders1 = new AddressingHeaders();
        sessionHolder.session = addressingHeaders1;
        addressingHeaders1.to = this.url;
        addressingHeaders1.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        // Changing this action requires the same change to the SOAP action argument passed to
        // execute at the end of this method.
        addressingHeaders1.action = "http://tempuri.org/IPaymentAPISoap/GetPaymentStatus";
        addressingHeaders1.enabled = true;
        return (GetPaymentStatusResponse)this.execute(new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope createEnvelope = SOAPEndPoint.this.createEnvelope();
                new wsMessageContext();
                createEnvelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new GetPaymentStatusRequest();
                // Maps the request element to GetPaymentStatusRequest. Each envelope is new, so
                // this mapping never lingers into other operations' envelopes.
                createEnvelope.addMapping("http://tempuri.org/", "request", GetPaymentStatusRequest.class);
                final SoapObject soapObject = new SoapObject("http://tempuri.org/", "GetPaymentStatus");
                createEnvelope.setOutputSoapObject((Object)soapObject);
                final PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.namespace = "http://tempuri.org/";
                propertyInfo.name = "messageContext";
                propertyInfo.type = wsMessageContext.class;
                final Object contextValue = messageContext;
                final Object o = (contextValue != null) ? contextValue : SoapPrimitive.NullSkip;
                final PropertyInfo bindProperty = SoapPropertyHelper.bindProperty(propertyInfo, o, soapObject, propertyInfo);
                bindProperty.namespace = "http://tempuri.org/";
                bindProperty.name = "request";
                bindProperty.type = GetPaymentStatusRequest.class;
                final Object requestValue = request;
                bindProperty.setValue((requestValue != null) ? requestValue : SoapPrimitive.NullSkip);
                soapObject.addProperty(bindProperty);
                return createEnvelope;
            }
            
            @Override
            public Object ProcessResult(final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope, final Object o) {
                // Extracts GetPaymentStatusResult and converts it to GetPaymentStatusResponse via
                // the envelope.
                return (GetPaymentStatusResponse)SOAPEndPoint.this.getResult(GetPaymentStatusResponse.class, o, "GetPaymentStatusResult", extendedSoapSerializationEnvelope);
            }
        }, "http://tempuri.org/IPaymentAPISoap/GetPaymentStatus", sessionHolder);
    }
    
    /**
     * Reports its result tagged GetPaymentStatus; the arguments are captured as given when this
     * method is called.
     */
    public void GetPaymentStatusAsync(final wsMessageContext messageContext, final GetPaymentStatusRequest request) {
        this.executeAsync(new Functions.IFunc<GetPaymentStatusResponse>() {
            @Override
            public GetPaymentStatusResponse Func() throws Exception {
                return SOAPEndPoint.this.GetPaymentStatus(messageContext, request);
            }
        }, "GetPaymentStatus");
    }
    
    /**
     * Follows the same shape with GetTerminalProfileRequest in and GetTerminalProfileResponse out.
     * A null request is omitted from the body rather than rejected locally.
     */
    public GetTerminalProfileResponse GetTerminalProfile(final wsMessageContext messageContext, final GetTerminalProfileRequest request) throws Exception {
        final SessionHolder sessionHolder = new SessionHolder();
        final AddressingHeaders addressingHeaders1 = new AddressingHeaders();
        sessionHolder.session = addressingHeaders1;
        addressingHeaders1.to = this.url;
        addressingHeaders1.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        // Uses GetTerminalProfile as the action both in the header and in the SOAP action argument
        // to execute.
        addressingHeaders1.action = "http://tempuri.org/IPaymentAPISoap/GetTerminalProfile";
        addressingHeaders1.enabled = true;
        return (GetTerminalProfileResponse)this.execute(new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope createEnvelope = SOAPEndPoint.this.createEnvelope();
                new wsMessageContext();
                createEnvelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new GetTerminalProfileRequest();
                createEnvelope.addMapping("http://tempuri.org/", "request", GetTerminalProfileRequest.class);
                final SoapObject soapObject = new SoapObject("http://tempuri.org/", "GetTerminalProfile");
                createEnvelope.setOutputSoapObject((Object)soapObject);
                final PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.namespace = "http://tempuri.org/";
                propertyInfo.name = "messageContext";
                propertyInfo.type = wsMessageContext.class;
                final Object contextValue = messageContext;
                final Object o = (contextValue != null) ? contextValue : SoapPrimitive.NullSkip;
                final PropertyInfo bindProperty = SoapPropertyHelper.bindProperty(propertyInfo, o, soapObject, propertyInfo);
                bindProperty.namespace = "http://tempuri.org/";
                bindProperty.name = "request";
                bindProperty.type = GetTerminalProfileRequest.class;
                final Object requestValue = request;
                bindProperty.setValue((requestValue != null) ? requestValue : SoapPrimitive.NullSkip);
                soapObject.addProperty(bindProperty);
                return createEnvelope;
            }
            
            @Override
            public Object ProcessResult(final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope, final Object o) {
                // Reads the GetTerminalProfileResult element. A present child with a null value
                // also yields null.
                return (GetTerminalProfileResponse)SOAPEndPoint.this.getResult(GetTerminalProfileResponse.class, o, "GetTerminalProfileResult", extendedSoapSerializationEnvelope);
            }
        }, "http://tempuri.org/IPaymentAPISoap/GetTerminalProfile", sessionHolder);
    }
    
    /**
     * Wraps GetTerminalProfile for the callback path, tagged with the method name
     * GetTerminalProfile.
     */
    public void GetTerminalProfileAsync(final wsMessageContext messageContext, final GetTerminalProfileRequest request) {
        this.executeAsync(new Functions.IFunc<GetTerminalProfileResponse>() {
            @Override
            public GetTerminalProfileResponse Func() throws Exception {
                return SOAPEndPoint.this.GetTerminalProfile(messageContext, request);
            }
        }, "GetTerminalProfile");
    }
    
    /**
     * Returns the converted GetTokenDataResult as a GetTokenDataResponse, or null when it is
     * missing. Faults and transport errors propagate as exceptions.
     */
    public GetTokenDataResponse GetTokenData(final wsMessageContext messageContext, final GetTokenDataRequest request) throws Exception {
        final SessionHolder sessionHolder = new SessionHolder();
        final AddressingHeaders addressingHeaders1 = new AddressingHeaders();
        sessionHolder.session = addressingHeaders1;
        addressingHeaders1.to = this.url;
        addressingHeaders1.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addressingHeaders1.action = "http://tempuri.org/IPaymentAPISoap/GetTokenData";
        addressingHeaders1.enabled = true;
        return (GetTokenDataResponse)this.execute(new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope createEnvelope = SOAPEndPoint.this.createEnvelope();
                new wsMessageContext();
                createEnvelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new GetTokenDataRequest();
                createEnvelope.addMapping("http://tempuri.org/", "request", GetTokenDataRequest.class);
                final SoapObject soapObject = new SoapObject("http://tempuri.org/", "GetTokenData");
                createEnvelope.setOutputSoapObject((Object)soapObject);
                final PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.namespace = "http://tempuri.org/";
                propertyInfo.name = "messageContext";
                propertyInfo.type = wsMessageContext.class;
                final Object contextValue = messageContext;
                // Follows the same optional-context rule: null becomes NullSkip before binding.
                final Object o = (contextValue != null) ? contextValue : SoapPrimitive.NullSkip;
                final PropertyInfo bindProperty = SoapPropertyHelper.bindProperty(propertyInfo, o, soapObject, propertyInfo);
                bindProperty.namespace = "http://tempuri.org/";
                bindProperty.name = "request";
                bindProperty.type = GetTokenDataRequest.class;
                final Object requestValue = request;
                bindProperty.setValue((requestValue != null) ? requestValue : SoapPrimitive.NullSkip);
                soapObject.addProperty(bindProperty);
                return createEnvelope;
            }
            
            @Override
            public Object ProcessResult(final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope, final Object o) {
                // Looks for GetTokenDataResult as a child of the reply body, or as the body
                // itself.
                return (GetTokenDataResponse)SOAPEndPoint.this.getResult(GetTokenDataResponse.class, o, "GetTokenDataResult", extendedSoapSerializationEnvelope);
            }
        }, "http://tempuri.org/IPaymentAPISoap/GetTokenData", sessionHolder);
    }
    
    /**
     * Wraps GetTokenData for the callback path; its completion is tagged GetTokenData.
     */
    public void GetTokenDataAsync(final wsMessageContext messageContext, final GetTokenDataRequest request) {
        this.executeAsync(new Functions.IFunc<GetTokenDataResponse>() {
            @Override
            public GetTokenDataResponse Func() throws Exception {
                return SOAPEndPoint.this.GetTokenData(messageContext, request);
            }
        }, "GetTokenData");
    }
    
    /**
     * The operation and its result element are named GetTransactions, while the Java request and
     * response types carry a Data suffix. Keep the string literals aligned with the service, not
     * with the class names.
     */
    public GetTransactionsDataResponse GetTransactions(final wsMessageContext messageContext, final GetTransactionsDataRequest request) throws Exception {
        final SessionHolder sessionHolder = new SessionHolder();
        final AddressingHeaders addressingHeaders1 = new AddressingHeaders();
        sessionHolder.session = addressingHeaders1;
        addressingHeaders1.to = this.url;
        addressingHeaders1.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addressingHeaders1.action = "http://tempuri.org/IPaymentAPISoap/GetTransactions";
        addressingHeaders1.enabled = true;
        return (GetTransactionsDataResponse)this.execute(new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope createEnvelope = SOAPEndPoint.this.createEnvelope();
                new wsMessageContext();
                createEnvelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new GetTransactionsDataRequest();
                // The element name request maps to GetTransactionsDataRequest; only the class
                // differs from the operation name.
                createEnvelope.addMapping("http://tempuri.org/", "request", GetTransactionsDataRequest.class);
                final SoapObject soapObject = new SoapObject("http://tempuri.org/", "GetTransactions");
                createEnvelope.setOutputSoapObject((Object)soapObject);
                final PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.namespace = "http://tempuri.org/";
                propertyInfo.name = "messageContext";
                propertyInfo.type = wsMessageContext.class;
                final Object contextValue = messageContext;
                final Object o = (contextValue != null) ? contextValue : SoapPrimitive.NullSkip;
                final PropertyInfo bindProperty = SoapPropertyHelper.bindProperty(propertyInfo, o, soapObject, propertyInfo);
                bindProperty.namespace = "http://tempuri.org/";
                bindProperty.name = "request";
                bindProperty.type = GetTransactionsDataRequest.class;
                final Object requestValue = request;
                bindProperty.setValue((requestValue != null) ? requestValue : SoapPrimitive.NullSkip);
                soapObject.addProperty(bindProperty);
                return createEnvelope;
            }
            
            @Override
            public Object ProcessResult(final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope, final Object o) {
                // The element name follows the operation, so it is GetTransactionsResult, not
                // GetTransactionsDataResult.
                return (GetTransactionsDataResponse)SOAPEndPoint.this.getResult(GetTransactionsDataResponse.class, o, "GetTransactionsResult", extendedSoapSerializationEnvelope);
            }
        }, "http://tempuri.org/IPaymentAPISoap/GetTransactions", sessionHolder);
    }
    
    /**
     * Tagged GetTransactions in the OperationResult, matching the operation name rather than the
     * response class.
     */
    public void GetTransactionsAsync(final wsMessageContext messageContext, final GetTransactionsDataRequest request) {
        this.executeAsync(new Functions.IFunc<GetTransactionsDataResponse>() {
            @Override
            public GetTransactionsDataResponse Func() throws Exception {
                return SOAPEndPoint.this.GetTransactions(messageContext, request);
            }
        }, "GetTransactions");
    }
    
    /**
     * Sends a RegistrationTerminalRequest and returns the RegistrationTerminalResult converted to
     * RegistrationTerminalResponse, or null if the reply lacks it.
     */
    public RegistrationTerminalResponse RegistrationTerminal(final wsMessageContext messageContext, final RegistrationTerminalRequest request) throws Exception {
        final SessionHolder sessionHolder = new SessionHolder();
        final AddressingHeaders addressingHeaders1 = new AddressingHeaders();
        sessionHolder.session = addressingHeaders1;
        addressingHeaders1.to = this.url;
        addressingHeaders1.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addressingHeaders1.action = "http://tempuri.org/IPaymentAPISoap/RegistrationTerminal";
        // Addressing is enabled here too, so every operation in this client sends its addressing
        // headers with mustUnderstand.
        addressingHeaders1.enabled = true;
        return (RegistrationTerminalResponse)this.execute(new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope createEnvelope = SOAPEndPoint.this.createEnvelope();
                new wsMessageContext();
                createEnvelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new RegistrationTerminalRequest();
                createEnvelope.addMapping("http://tempuri.org/", "request", RegistrationTerminalRequest.class);
                final SoapObject soapObject = new SoapObject("http://tempuri.org/", "RegistrationTerminal");
                createEnvelope.setOutputSoapObject((Object)soapObject);
                final PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.namespace = "http://tempuri.org/";
                propertyInfo.name = "messageContext";
                propertyInfo.type = wsMessageContext.class;
                final Object contextValue = messageContext;
                final Object o = (contextValue != null) ? contextValue : SoapPrimitive.NullSkip;
                final PropertyInfo bindProperty = SoapPropertyHelper.bindProperty(propertyInfo, o, soapObject, propertyInfo);
                bindProperty.namespace = "http://tempuri.org/";
                bindProperty.name = "request";
                bindProperty.type = RegistrationTerminalRequest.class;
                final Object requestValue = request;
                bindProperty.setValue((requestValue != null) ? requestValue : SoapPrimitive.NullSkip);
                soapObject.addProperty(bindProperty);
                return createEnvelope;
            }
            
            @Override
            public Object ProcessResult(final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope, final Object o) {
                // Converts RegistrationTerminalResult with the envelope's mapping for
                // RegistrationTerminalResponse.
                return (RegistrationTerminalResponse)SOAPEndPoint.this.getResult(RegistrationTerminalResponse.class, o, "RegistrationTerminalResult", extendedSoapSerializationEnvelope);
            }
        }, "http://tempuri.org/IPaymentAPISoap/RegistrationTerminal", sessionHolder);
    }
    
    /**
     * Callback variant of RegistrationTerminal; does nothing when the instance has no callback.
     */
    public void RegistrationTerminalAsync(final wsMessageContext messageContext, final RegistrationTerminalRequest request) {
        this.executeAsync(new Functions.IFunc<RegistrationTerminalResponse>() {
            @Override
            public RegistrationTerminalResponse Func() throws Exception {
                return SOAPEndPoint.this.RegistrationTerminal(messageContext, request);
            }
        }, "RegistrationTerminal");
    }
    
    /**
     * Sends a StartPaymentRequest and returns the StartPaymentResult converted to
     * StartPaymentResponse. A SoapFault reply is thrown as is by execute.
     */
    public StartPaymentResponse StartPayment(final wsMessageContext messageContext, final StartPaymentRequest request) throws Exception {
        final SessionHolder sessionHolder = new SessionHolder();
        final AddressingHeaders addressingHeaders1 = new AddressingHeaders();
        sessionHolder.session = addressingHeaders1;
        addressingHeaders1.to = this.url;
        addressingHeaders1.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addressingHeaders1.action = "http://tempuri.org/IPaymentAPISoap/StartPayment";
        addressingHeaders1.enabled = true;
        return (StartPaymentResponse)this.execute(new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope createEnvelope = SOAPEndPoint.this.createEnvelope();
                new wsMessageContext();
                createEnvelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new StartPaymentRequest();
                createEnvelope.addMapping("http://tempuri.org/", "request", StartPaymentRequest.class);
                final SoapObject soapObject = new SoapObject("http://tempuri.org/", "StartPayment");
                createEnvelope.setOutputSoapObject((Object)soapObject);
                final PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.namespace = "http://tempuri.org/";
                propertyInfo.name = "messageContext";
                propertyInfo.type = wsMessageContext.class;
                final Object contextValue = messageContext;
                final Object o = (contextValue != null) ? contextValue : SoapPrimitive.NullSkip;
                final PropertyInfo bindProperty = SoapPropertyHelper.bindProperty(propertyInfo, o, soapObject, propertyInfo);
                bindProperty.namespace = "http://tempuri.org/";
                bindProperty.name = "request";
                bindProperty.type = StartPaymentRequest.class;
                final Object requestValue = request;
                // Same null rule as for the other operations: an absent request is replaced by
                // NullSkip.
                bindProperty.setValue((requestValue != null) ? requestValue : SoapPrimitive.NullSkip);
                soapObject.addProperty(bindProperty);
                return createEnvelope;
            }
            
            @Override
            public Object ProcessResult(final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope, final Object o) {
                // Extracts StartPaymentResult; the element lookup is by exact, case-sensitive
                // name.
                return (StartPaymentResponse)SOAPEndPoint.this.getResult(StartPaymentResponse.class, o, "StartPaymentResult", extendedSoapSerializationEnvelope);
            }
        }, "http://tempuri.org/IPaymentAPISoap/StartPayment", sessionHolder);
    }
    
    /**
     * Callback variant of StartPayment, reported under the name StartPayment.
     */
    public void StartPaymentAsync(final wsMessageContext messageContext, final StartPaymentRequest request) {
        this.executeAsync(new Functions.IFunc<StartPaymentResponse>() {
            @Override
            public StartPaymentResponse Func() throws Exception {
                return SOAPEndPoint.this.StartPayment(messageContext, request);
            }
        }, "StartPayment");
    }
    /**
     * Sends a StornoPaymentRequest and returns the StornoPaymentResult converted to
     * StornoPaymentResponse, or null when the reply omits it.
     */
    public StornoPaymentResponse StornoPayment(final wsMessageContext messageContext, final StornoPaymentRequest request) throws Exception {
        final SessionHolder sessionHolder = new SessionHolder();
        final AddressingHeaders addressingHeaders1 = new AddressingHeaders();
        sessionHolder.session = addressingHeaders1;
        addressingHeaders1.to = this.url;
        addressingHeaders1.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        addressingHeaders1.action = "http://tempuri.org/IPaymentAPISoap/StornoPayment";
        // With enabled set, this operation also carries mustUnderstand addressing headers, like
        // all the others.
        addressingHeaders1.enabled = true;
        return (StornoPaymentResponse)this.execute(new IWcfMethod() {
            @Override
            public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
                final ExtendedSoapSerializationEnvelope createEnvelope = SOAPEndPoint.this.createEnvelope();
                new wsMessageContext();
                createEnvelope.addMapping("http://tempuri.org/", "messageContext", wsMessageContext.class);
                new StornoPaymentRequest();
                createEnvelope.addMapping("http://tempuri.org/", "request", StornoPaymentRequest.class);
                final SoapObject soapObject = new SoapObject("http://tempuri.org/", "StornoPayment");
                createEnvelope.setOutputSoapObject((Object)soapObject);
                final PropertyInfo propertyInfo = new PropertyInfo();
                propertyInfo.namespace = "http://tempuri.org/";
                propertyInfo.name = "messageContext";
                propertyInfo.type = wsMessageContext.class;
                final Object contextValue = messageContext;
                final Object o = (contextValue != null) ? contextValue : SoapPrimitive.NullSkip;
                final PropertyInfo bindProperty = SoapPropertyHelper.bindProperty(propertyInfo, o, soapObject, propertyInfo);
                bindProperty.namespace = "http://tempuri.org/";
                bindProperty.name = "request";
                bindProperty.type = StornoPaymentRequest.class;
                final Object requestValue = request;
                bindProperty.setValue((requestValue != null) ? requestValue : SoapPrimitive.NullSkip);
                soapObject.addProperty(bindProperty);
                return createEnvelope;
            }
            
            @Override
            public Object ProcessResult(final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope, final Object o) {
                // Reads StornoPaymentResult and converts it to StornoPaymentResponse.
                return (StornoPaymentResponse)SOAPEndPoint.this.getResult(StornoPaymentResponse.class, o, "StornoPaymentResult", extendedSoapSerializationEnvelope);
            }
        }, "http://tempuri.org/IPaymentAPISoap/StornoPayment", sessionHolder);
    }
    
    /**
     * Callback variant of StornoPayment, tagged StornoPayment in the OperationResult passed to
     * Completed.
     */
    public void StornoPaymentAsync(final wsMessageContext messageContext, final StornoPaymentRequest request) {
        this.executeAsync(new Functions.IFunc<StornoPaymentResponse>() {
            @Override
            public StornoPaymentResponse Func() throws Exception {
                return SOAPEndPoint.this.StornoPayment(messageContext, request);
            }
        }, "StornoPayment");
    }


    /**
     * Builds a new envelope with version argument 120 and the current MTOM and createClassesForAny
     * settings. Each operation's CreateSoapEnvelope starts from this and adds its own mappings, so
     * mappings never pile up on a shared envelope.
     */
    public ExtendedSoapSerializationEnvelope createEnvelope() {
        final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope = new ExtendedSoapSerializationEnvelope(120);
        // MTOM on selects mode 2 and off selects mode 0, read at envelope creation time.
        extendedSoapSerializationEnvelope.mtomMode = (this.enableMTOM ? 2 : 0);
        extendedSoapSerializationEnvelope.createClassesForAny = this.createClassesForAny;
        return extendedSoapSerializationEnvelope;
    }
    
    /**
     * Chooses the transport from the URI scheme of url. The url must be absolute: without a
     * scheme, getScheme returns null and equalsIgnoreCase throws NullPointerException before any
     * request. A url that fails to parse becomes IllegalArgumentException.
     */
    public Transport createTransport() {
        try {
            // Parsed afresh on each call, so a url changed after construction takes effect on the
            // next request.
            URI finalURI = new URI(url);

            // The comparison ignores case, so HTTPS also selects the secure transport. Any other
            // scheme, http included, falls through to HttpTransport.
            if (finalURI.getScheme().equalsIgnoreCase("https")){
                int port;
                if (finalURI.getPort() > 0){//getPort returns -1 if the port component is undefined.
                    port =  finalURI.getPort();
                }
                else {
                    port = 443; //use the default https port.
                }

                return new HttpsTransport(finalURI.getHost(),port,finalURI.getPath(), timeOut);
            }else {
                // The plain transport gets the url string unchanged, query included.
                return new HttpTransport(url, timeOut);
            }
        } catch (URISyntaxException e) {
            // A url that cannot be parsed as a URI is reported with the parse error as the cause.
            throw new IllegalArgumentException("Invalid endpoint url: " + url, e);
        }
    }
    
    /**
     * execute throws whatever this returns. Because it returns the fault itself, callers of the
     * blocking methods receive a SoapFault.
     */
    public Exception convertToException(final SoapFault soapFault, final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope) {
        return soapFault;
    }
    
    /**
     * Runs one request: s is the SOAP action and sessionHolder carries the addressing headers.
     * Returns what ProcessResult gives, throws the converted fault, or lets transport and parse
     * errors propagate.
     */
    public Object execute(final IWcfMethod wcfMethod, final String s, final SessionHolder sessionHolder) throws Exception {
        // A new transport object is created for each call, so the current url and timeOut are used
        // every time.
        final Transport transport = this.createTransport();
        // The debug flag must be set before sending, because ksoap2 transports record requestDump
        // and responseDump only when it is on.
        transport.debug = this.enableLogging;
        // Built outside the try: if envelope creation throws, nothing is sent and the logging
        // below does not run.
        final ExtendedSoapSerializationEnvelope soapEnvelope = wcfMethod.CreateSoapEnvelope();
        try {
            this.sendRequest(s, soapEnvelope, transport, sessionHolder);
        }
        finally {
            if (transport.debug) {
                if (transport.requestDump != null) {
                    Log.i("requestDump", transport.requestDump);
                }
                if (transport.responseDump != null) {
                    Log.i("responseDump", transport.responseDump);
                }
            }
        }
        // bodyIn is the parsed reply body. The fault check comes after sending and logging, and
        // before any result conversion.
        final Object bodyIn = soapEnvelope.bodyIn;
        if (bodyIn instanceof SoapFault) {
            throw this.convertToException((SoapFault)bodyIn, soapEnvelope);
        }
        // ProcessResult receives the envelope as well as the body, because conversion goes through
        // the envelope's type mappings.
        return wcfMethod.ProcessResult(soapEnvelope, bodyIn);
    }
    
    /**
     * Hands a blocking call to MessageUtils.runAndNotify as four parts: a Starting notifier, a
     * builder that wraps the outcome, a callback that passes it to Completed, and the work itself.
     * methodName is passed along and also stored in the OperationResult.
     */
    public <T> void executeAsync(final Functions.IFunc<T> iFunc, final String methodName) {
        // Without a callback the work is skipped entirely, not run silently. The blocking methods
        // still work on an instance without one.
        if(this.callback == null){
            return;
        }

        MessageUtils.runAndNotify(new Runnable() {
            @Override
            public void run() {
                // Tells the listener the operation is starting.
                SOAPEndPoint.this.callback.Starting();
            }
        }, new ResultBuilder() {
            @Override
            public OperationResult<T> build( Object result, Exception ex, String token) {
                OperationResult<T> operationResult = new OperationResult<>();
                operationResult.MethodName = methodName;
                operationResult.Result = (T) result;
                operationResult.Exception = ex;
                return operationResult;
            }
        }, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                // Passes the built OperationResult to the listener's Completed method.
                SOAPEndPoint.this.callback.Completed((OperationResult) result);
            }
        }, new BackgroundWork() {
            @Override
            public T run() throws Exception {
                // Runs the captured blocking operation, so everything execute throws, faults
                // included, can end up as the exception passed to the builder.
                return iFunc.Func();
            }
        }, methodName);
    }

    
    /**
     * Finds the result element named s in the reply body o and converts it to clazz through the
     * envelope; every miss returns null rather than throwing. For a body AuthorizePaymentResponse
     * holding a child AuthorizePaymentResult, the child is converted. For a body that is itself
     * named AuthorizePaymentResult, the whole body is converted.
     */
    public Object getResult(final Class clazz, final Object o, final String s, final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope) {
        if (o == null) {
            return null;
        }
        if (o instanceof SoapPrimitive) {
            // A primitive reply counts only if its own name equals s; any other primitive falls
            // through to null.
            if (((SoapPrimitive)o).getName().equals(s)) {
                return extendedSoapSerializationEnvelope.get(o, clazz, false);
            }
        }
        else {
            // Any body that is neither null nor a SoapPrimitive is cast to SoapObject, so a
            // different body type would throw ClassCastException here.
            final SoapObject soapObject = (SoapObject)o;
            // A child named s is preferred over the body's own name.
            if (soapObject.hasProperty(s)) {
                final Object property = soapObject.getProperty(s);
                if (property != null) {
                    return extendedSoapSerializationEnvelope.get(property, clazz, false);
                }
                // A child that is present but null yields null, without trying the name match
                // below.
                return null;
            }
            else if (soapObject.getName().equals(s)) {
                return extendedSoapSerializationEnvelope.get(o, clazz, false);
            }
        }
        return null;
    }
    
    /**
     * Dispatches to the concrete transport so the shared httpHeaders list and the session's
     * addressing headers are sent with the call. The returned list is passed back to the caller;
     * execute ignores it and reads the reply from the envelope instead.
     */
    public List sendRequest(final String s, final ExtendedSoapSerializationEnvelope extendedSoapSerializationEnvelope, final Transport transport, final SessionHolder sessionHolder) throws IOException, XmlPullParserException {
        if (transport instanceof HttpTransport) {
            return ((HttpTransport)transport).call(s, extendedSoapSerializationEnvelope, this.httpHeaders, sessionHolder);
        }
        // Any transport that is not an HttpTransport is cast to HttpsTransport; createTransport
        // only ever produces these two.
        return ((HttpsTransport)transport).call(s, extendedSoapSerializationEnvelope, this.httpHeaders, sessionHolder);
    }
    
    /**
     * Keeps the endpoint from the valu.url property or its default, and the built-in timeout.
     */
    public SOAPEndPoint(IServiceEvents callback) {
        this.httpHeaders = new ArrayList<HeaderProperty>();
        this.createClassesForAny = false;
        this.callback = callback;
    }
    
    /**
     * Replaces the endpoint but keeps the built-in timeout.
     */
    public SOAPEndPoint(IServiceEvents callback,String url) {
        this.httpHeaders = new ArrayList<HeaderProperty>();
        this.createClassesForAny = false;
        this.callback = callback;
        this.url = url;
    }
    
    /**
     * Leaves callback null, so only the blocking methods do anything; each Async method returns
     * without making a request.
     */
    public SOAPEndPoint() {
        this.httpHeaders = new ArrayList<HeaderProperty>();
        this.createClassesForAny = false;
    }
    
    /**
     * Describes one operation in two steps for execute: build the outgoing envelope, then turn a
     * non-fault reply body into the result. Each blocking method supplies its own implementation.
     */
    public interface IWcfMethod
    {
        ExtendedSoapSerializationEnvelope CreateSoapEnvelope();
        
        Object ProcessResult(final ExtendedSoapSerializationEnvelope p0, final Object p1);
    }
}
