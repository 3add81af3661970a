/*
 * SOAP 1.2 client for five remote operations, each offered as a blocking method and an Async
 * method. A blocking method builds fresh addressing headers inside a session holder, then hands
 * execute an anonymous IWcfMethod that builds the request envelope and later extracts the named
 * result element. execute creates a transport from url, sends through sendRequest and logs the
 * dumps when logging is on. It then either throws a returned SOAP fault or passes the body to
 * ProcessResult, which relies on getResult. Each Async method wraps its blocking call in an IFunc
 * for executeAsync, which reports start and completion to the callback given at construction, and
 * the configuration fields are read on each call rather than fixed at construction.
 */
package eu.ralsaren.webservice.tswallet;

import addressing.AddressingHeaders;

import android.util.Log;

import app.asynctask.BackgroundWork;
import app.asynctask.ResultCallback;
import app.callbacks.ResultBuilder;
import app.holder2.SessionHolder;
import app.protocol.MessageUtils;
import transport.HttpTransport;
import transport.HttpsTransport;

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

public   class SOAPEndPoint
    {   
	
		/**
		 * Defaults to the system property tswallet.url with a built-in fallback; the constructors
		 * that take a url overwrite it, and each call reads it afresh for both the addressing To
		 * header and createTransport.
		 */
		String url = System.getProperty("tswallet.url", "https://soap-service.example:65150/PaymentAPI.svc/soap"); 
		
		
		/**
		 * execute copies this into transport.debug; when set, any request and response dumps the
		 * transport captured go to the Android log, even if the send throws.
		 */
		public boolean enableLogging;
		
		/**
		 * Passed to whichever transport createTransport builds; stays 60000 unless the
		 * three-argument constructor sets it.
		 */
		int timeOut = 60000;
	 
		
		/**
		 * Read by createEnvelope for every new envelope, so changing it affects later calls.
		 */
		public boolean enableMTOM;
		
	  
		/**
		 * Copied onto each envelope that createEnvelope builds.
		 */
		public boolean createClassesForAny = false;
		
		/**
		 * Handed unchanged to every transport call by sendRequest; it stays null unless a caller
		 * assigns it.
		 */
		public List<HeaderProperty> httpHeaders;
 	
		
		/**
		 * Receives the Starting and Completed notifications from executeAsync; when it is null the
		 * Async methods do nothing at all.
		 */
		IServiceEvents callback;
		
        /**
        /// Calls a remote Web method.
		 */
        
    public GetPaymentStatusResponse GetPaymentStatus(final wsMessageContext messageContext, final GetPaymentStatusRequest request) throws Exception
        {
    	// Headers and holder are created per call, so concurrent calls on one endpoint don't share
    	// them; the holder carries the headers through execute and sendRequest into the transport
    	// call.
    	AddressingHeaders headers = new AddressingHeaders();		
		SessionHolder sessionHolder = new SessionHolder();  	
	      
		sessionHolder.session = headers;
        
        // To follows the current url field, the same value createTransport parses, and replyTo is
        // the WS-Addressing anonymous address.
        headers.to = url;
        headers.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        
        // The same action string is passed again to execute below as the SOAP action, so the two
        // must be changed together.
        headers.action = "http://tempuri.org/IPaymentAPISoap/GetPaymentStatus";
        headers.enabled = true; 
 
        // execute returns Object; the cast holds because ProcessResult below yields only this type
        // or null.
        return (GetPaymentStatusResponse) execute(new IWcfMethod()    
        					{  
        						
								@Override
								public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
									// Starting from createEnvelope makes the MTOM and
									// createClassesForAny settings apply; the mappings then tie
									// both parameter element names to their classes.
									ExtendedSoapSerializationEnvelope envelope = createEnvelope();
		 							// Create the envelope
		 							
		 							envelope.addMapping("http://tempuri.org/", "messageContext", new wsMessageContext().getClass());
		 							envelope.addMapping("http://tempuri.org/", "request", new GetPaymentStatusRequest().getClass());
		 							// The body element is the operation name in the same
		 							// namespace, and properties are written in the order they are
		 							// added: messageContext first, then request.
		 							SoapObject rpc = new SoapObject("http://tempuri.org/", "GetPaymentStatus");
		 							
		 							envelope.setOutputSoapObject(rpc);

		 							
		 						
		 							// Namespace, name and type agree with the messageContext
		 							// mapping added above.
		 							PropertyInfo param1 = new PropertyInfo(); 
		 							param1.namespace = "http://tempuri.org/";
		 					 		param1.name = "messageContext"; 
		 							param1.type = wsMessageContext.class;
		 							
		 					 		// A null argument is replaced by ksoap2's NullSkip marker
		 					 		// instead of being stored as null.
		 					 		param1.setValue(messageContext != null ? messageContext : SoapPrimitive.NullSkip); 
		 							
		 							rpc.addProperty(param1); 
		 							
		 							PropertyInfo param2 = new PropertyInfo();  
		 							param2.namespace = "http://tempuri.org/";
		 					 		param2.name = "request"; 
		 							param2.type = GetPaymentStatusRequest.class;
		 							
		 					 		param2.setValue(request != null ? request : SoapPrimitive.NullSkip); 
		 							
		 							rpc.addProperty(param2); 
		 							
		 							 
		 							return envelope;
		 							
								}

							 
								@Override
								public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object response)
		 						{   
		 								// Looks for a GetPaymentStatusResult element; if neither
		 								// the body nor one of its children carries that name the
		 								// method returns null instead of throwing.
		 								return (GetPaymentStatusResponse)getResult(GetPaymentStatusResponse.class, response, "GetPaymentStatusResult", envelope); 
		 						}
        						}, "http://tempuri.org/IPaymentAPISoap/GetPaymentStatus",sessionHolder);
         
    }
        
     /**
	/// Calls a GetPaymentStatus asynchronously.
     */
    public void GetPaymentStatusAsync(wsMessageContext messageContext, GetPaymentStatusRequest request)
        {
			    	  
			 // If callback is null this returns without calling the service; otherwise the outcome
			 // reaches callback.Completed with MethodName GetPaymentStatus.
			 executeAsync(new Functions.IFunc<GetPaymentStatusResponse>() {

				@Override
				public GetPaymentStatusResponse Func() throws Exception  
				{
					return GetPaymentStatus(messageContext, request);
				
				}
			 },"GetPaymentStatus" );
       
        }
    
     /**
	///  Calls a remote Web method.
     */
    public GetTokenDataResponse GetTokenData(final wsMessageContext messageContext, final GetTokenDataRequest request) throws Exception
        {
          
    	// Same sequence as GetPaymentStatus; only the action, the element names and the request
    	// and response classes differ.
    	AddressingHeaders headers = new AddressingHeaders();		
		SessionHolder sessionHolder = new SessionHolder();  	
	      
		sessionHolder.session = headers;
        
        headers.to = url;
        headers.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        
        // Must match the action passed to execute at the end of this method.
        headers.action = "http://tempuri.org/IPaymentAPISoap/GetTokenData";
        headers.enabled = true; 
 
        return (GetTokenDataResponse) execute(new IWcfMethod()    
				{ 
					@Override
					public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
						ExtendedSoapSerializationEnvelope envelope = createEnvelope();
							// Create the envelope
							 
							envelope.addMapping("http://tempuri.org/", "messageContext", new wsMessageContext().getClass());
							envelope.addMapping("http://tempuri.org/", "request", new GetTokenDataRequest().getClass());
							SoapObject rpc = new SoapObject("http://tempuri.org/", "GetTokenData");
							
							envelope.setOutputSoapObject(rpc);

							
						
							PropertyInfo param1 = new PropertyInfo(); 
							param1.namespace = "http://tempuri.org/";
					 		param1.name = "messageContext"; 
							param1.type = wsMessageContext.class;
							
					 		param1.setValue(messageContext != null ? messageContext : SoapPrimitive.NullSkip); 
							
							rpc.addProperty(param1); 
							
							PropertyInfo param2 = new PropertyInfo();  
							param2.namespace = "http://tempuri.org/";
					 		param2.name = "request"; 
							param2.type = GetTokenDataRequest.class;
							
					 		param2.setValue(request != null ? request : SoapPrimitive.NullSkip); 
							
							rpc.addProperty(param2); 
							
							 
							return envelope;
							
						} 

 
							@Override
							public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object response)
							{   
									// Result element is GetTokenDataResult; a body without it
									// gives null.
									return (GetTokenDataResponse)getResult(GetTokenDataResponse.class, response, "GetTokenDataResult", envelope); 
							}
						}, "http://tempuri.org/IPaymentAPISoap/GetTokenData",sessionHolder);
         
    }
    
    /**
	/// Calls a GetTokenData asynchronously.
	*/
    public void GetTokenDataAsync(final wsMessageContext messageContext, final GetTokenDataRequest request)
        {
     
    	 
		 // Reported under the name GetTokenData, which the builder in executeAsync stores as
		 // MethodName.
		 executeAsync(new Functions.IFunc<GetTokenDataResponse>() {

			@Override
			public GetTokenDataResponse Func() throws Exception  
			{
				return GetTokenData(messageContext, request);
			
			} 
			 
		  },"GetTokenData" );
       
        }
    
     /**
	/// Calls a remote Web method.
     */
    public RegistrationTerminalResponse RegistrationTerminal(final wsMessageContext messageContext, final RegistrationTerminalRequest request) throws Exception
        {
          
    	// Fresh per-call headers again, carried to the transport through the session holder.
    	AddressingHeaders headers = new AddressingHeaders();		
		SessionHolder sessionHolder = new SessionHolder();  	
	      
		sessionHolder.session = headers;
        
        headers.to = url;
        headers.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        
        // Kept identical to the SOAP action given to execute below.
        headers.action = "http://tempuri.org/IPaymentAPISoap/RegistrationTerminal";
        headers.enabled = true; 
 
        return (RegistrationTerminalResponse) execute(new IWcfMethod()    
								{ 
									@Override
									public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
										ExtendedSoapSerializationEnvelope envelope = createEnvelope();
											// Create the envelope 
											envelope.addMapping("http://tempuri.org/", "messageContext", new wsMessageContext().getClass());
											envelope.addMapping("http://tempuri.org/", "request", new RegistrationTerminalRequest().getClass());
											SoapObject rpc = new SoapObject("http://tempuri.org/", "RegistrationTerminal");
										 
											envelope.setOutputSoapObject(rpc);

											
										
											PropertyInfo param1 = new PropertyInfo(); 
											param1.namespace = "http://tempuri.org/";
									 		param1.name = "messageContext"; 
											param1.type = wsMessageContext.class;
											
									 		param1.setValue(messageContext != null ? messageContext : SoapPrimitive.NullSkip); 
											
											rpc.addProperty(param1); 
											
											PropertyInfo param2 = new PropertyInfo();  
											param2.namespace = "http://tempuri.org/";
									 		param2.name = "request"; 
											param2.type = RegistrationTerminalRequest.class;
											
									 		param2.setValue(request != null ? request : SoapPrimitive.NullSkip); 
											
											rpc.addProperty(param2); 
											
											 
											return envelope;
											
										} 

						 
											@Override
											public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object response)
											{   
													// A missing RegistrationTerminalResult element leads
													// to a null return rather than an exception.
													return (RegistrationTerminalResponse)getResult(RegistrationTerminalResponse.class, response, "RegistrationTerminalResult", envelope); 
											}
										}, "http://tempuri.org/IPaymentAPISoap/RegistrationTerminal",sessionHolder);
         
    }
    
    /**
	/// Calls a RegistrationTerminal asynchronously.
	*/
    public void RegistrationTerminalAsync(final wsMessageContext messageContext, final RegistrationTerminalRequest request)
        {
     
    	 
		 // Does nothing when no callback was supplied; faults from the blocking call end up in the
		 // reported result instead of being thrown to this caller.
		 executeAsync(new Functions.IFunc<RegistrationTerminalResponse>() {

			@Override
			public RegistrationTerminalResponse Func() throws Exception  
			{
				return RegistrationTerminal(messageContext, request);
			
			} 
			 
		  },"RegistrationTerminal" );
       
        }
    
    /**
	/// Calls a remote Web method.
	*/
    public StartPaymentResponse StartPayment(final wsMessageContext messageContext, final StartPaymentRequest request) throws Exception
        {
          
    	// Per-call headers and holder, built the same way as for the other operations.
    	AddressingHeaders headers = new AddressingHeaders();		
		SessionHolder sessionHolder = new SessionHolder();  	
	      
		sessionHolder.session = headers;
        
        headers.to = url;
        headers.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        
        // Also passed to execute as the SOAP action; both strings must stay equal.
        headers.action = "http://tempuri.org/IPaymentAPISoap/StartPayment";
        headers.enabled = true; 
 
        return (StartPaymentResponse) execute(new IWcfMethod()    
								{ 
									@Override
									public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
										ExtendedSoapSerializationEnvelope envelope = createEnvelope();
											// Create the envelope 
											envelope.addMapping("http://tempuri.org/", "messageContext", new wsMessageContext().getClass());
											envelope.addMapping("http://tempuri.org/", "request", new StartPaymentRequest().getClass());
											SoapObject rpc = new SoapObject("http://tempuri.org/", "StartPayment");
											
											envelope.setOutputSoapObject(rpc);

											
										
											PropertyInfo param1 = new PropertyInfo(); 
											param1.namespace = "http://tempuri.org/";
									 		param1.name = "messageContext"; 
											param1.type = wsMessageContext.class;
											
									 		param1.setValue(messageContext != null ? messageContext : SoapPrimitive.NullSkip); 
											
											rpc.addProperty(param1); 
											
											PropertyInfo param2 = new PropertyInfo();  
											param2.namespace = "http://tempuri.org/";
									 		param2.name = "request"; 
											param2.type = StartPaymentRequest.class;
											
									 		param2.setValue(request != null ? request : SoapPrimitive.NullSkip); 
											
											rpc.addProperty(param2); 
											
											 
											return envelope;
											
										} 
 
										@Override
										public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object response)
										{   
												// Extracts StartPaymentResult; if it is absent the
												// method returns null.
												return (StartPaymentResponse)getResult(StartPaymentResponse.class, response, "StartPaymentResult", envelope); 
										}
									}, "http://tempuri.org/IPaymentAPISoap/StartPayment",sessionHolder);
         
    }
    
    /**
	/// Calls a StartPayment asynchronously.
	*/
    public void StartPaymentAsync(final wsMessageContext messageContext, final StartPaymentRequest request)
        {
     
    	 
		 // The outcome is tagged StartPayment in OperationResult.MethodName.
		 executeAsync(new Functions.IFunc<StartPaymentResponse>() {

			@Override
			public StartPaymentResponse Func() throws Exception  
			{
				return StartPayment(messageContext, request);
			
			} 
			 
		  },"StartPayment" );
       
        }
    
    /**
	/// Calls a remote Web method.
	*/
    public StornoPaymentResponse StornoPayment(final wsMessageContext messageContext, final StornoPaymentRequest request) throws Exception
        {
          
    	// Per-call headers and holder, so nothing from earlier calls is reused.
    	AddressingHeaders headers = new AddressingHeaders();		
		SessionHolder sessionHolder = new SessionHolder();  	
	      
		sessionHolder.session = headers;
        
        headers.to = url;
        headers.replyTo = "http://www.w3.org/2005/08/addressing/anonymous";
        
        // Identical to the action string handed to execute below.
        headers.action = "http://tempuri.org/IPaymentAPISoap/StornoPayment";
        headers.enabled = true; 
 
        return (StornoPaymentResponse) execute(new IWcfMethod()    
										{ 
											@Override
											public ExtendedSoapSerializationEnvelope CreateSoapEnvelope() {
												ExtendedSoapSerializationEnvelope envelope = createEnvelope();
												   
													envelope.addMapping("http://tempuri.org/", "messageContext", new wsMessageContext().getClass());
													envelope.addMapping("http://tempuri.org/", "request", new StornoPaymentRequest().getClass());
													SoapObject rpc = new SoapObject("http://tempuri.org/", "StornoPayment");
													
													envelope.setOutputSoapObject(rpc);

													
												
													PropertyInfo param1 = new PropertyInfo(); 
													param1.namespace = "http://tempuri.org/";
											 		param1.name = "messageContext"; 
													param1.type = wsMessageContext.class;
													
											 		param1.setValue(messageContext != null ? messageContext : SoapPrimitive.NullSkip); 
													
													rpc.addProperty(param1); 
													
													PropertyInfo param2 = new PropertyInfo();  
													param2.namespace = "http://tempuri.org/";
											 		param2.name = "request"; 
													param2.type = StornoPaymentRequest.class;
													
											 		param2.setValue(request != null ? request : SoapPrimitive.NullSkip); 
													
													rpc.addProperty(param2); 
													
													 
													return envelope;
													
												} 

								 
												@Override
												public Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object response)
												{   
														// Extracts StornoPaymentResult, giving null when the
														// element is absent.
														return (StornoPaymentResponse)getResult(StornoPaymentResponse.class, response, "StornoPaymentResult", envelope); 
												}
											}, "http://tempuri.org/IPaymentAPISoap/StornoPayment",sessionHolder);
         
    }
    
    /**
	/// Calls a StornoPayment asynchronously.
	*/
    public void StornoPaymentAsync(final wsMessageContext messageContext, final StornoPaymentRequest request)
        {
     
    	 
		 // Silent when callback is null; otherwise the outcome is reported as StornoPayment.
		 executeAsync(new Functions.IFunc<StornoPaymentResponse>() {

			@Override
			public StornoPaymentResponse Func() throws Exception  
			{
				return StornoPayment(messageContext, request);
			
			} 
			 
		  },"StornoPayment" );
       
        }
    
    	/***
    	 *It creates the request envelope of the method.  
    	 */
     
		   public interface IWcfMethod
		   {
			    /**
			     * execute calls this once before sending; the envelope it returns is both sent and
			     * read back for the reply, which is why ProcessResult receives it again.
			     */
			    ExtendedSoapSerializationEnvelope CreateSoapEnvelope();
			    
     
			   /***
			   /// Processes the response envelope object and returns the method result.  
			   */
			    Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object response);
		   }

		  
		    public ExtendedSoapSerializationEnvelope createEnvelope()
		    {
		    	// Every request uses a SOAP 1.2 envelope.
		    	ExtendedSoapSerializationEnvelope envelope = new ExtendedSoapSerializationEnvelope( 
		    																	org.ksoap2.SoapEnvelope.VER12);

		        // mtomMode is 2 when enableMTOM is set and 0 otherwise.
		        envelope.mtomMode = enableMTOM
		            ? 2 : 0;
		        envelope.createClassesForAny = createClassesForAny;

		        return envelope;
		    }

		    /**
		     * Throws IllegalArgumentException when url is not a valid URI.
		     */
		    public Transport createTransport()
		    {
		    	// Both branches assign a transport or the method throws, so the null start is
		    	// never returned.
		    	Transport transport = null;
		       
		    	try
		    	{
		    				URI uri = new URI(url);
		    
		    				// The scheme is compared case-insensitively, so HTTPS also picks the
		    				// secure transport, which takes host, port and path separately; any
		    				// other scheme passes the whole url to the plain transport.
		    				if (uri.getScheme().equalsIgnoreCase("https"))
		    				{
		    					// getPort gives -1 when the url names no port, so an https url
		    					// without one uses 443, while an explicit port such as 8443 is
		    					// kept.
		    					int port = (uri.getPort() > 0 ? uri.getPort() : 443);
		    
		    					transport = new HttpsTransport(uri.getHost(),
		    							port, uri.getPath(), timeOut);
		    				} else
		    				{
		    					transport = new HttpTransport(url, timeOut);
		    				}

		    	} catch (URISyntaxException e) {
		    				// an invalid url leaves no transport, so report it with its cause
		    				throw new IllegalArgumentException("Invalid url: " + url, e);
		    			 
		    	}
		      
		     
		        return transport;
		    }
		    
		   /***
		   /// Sends the request envelope and returns the response object.  
		   */
		    public Object execute(IWcfMethod method, String action, SessionHolder sessionHolder ) throws Exception
		    {
		    	 // A new transport per call from the current url and timeOut; because it is built
		    	 // before the envelope, a bad url fails before CreateSoapEnvelope runs.
		    	 Transport transport = createTransport();
	        	 transport.debug = enableLogging;
		        
		        Object response = null;
		        
		        
		        ExtendedSoapSerializationEnvelope requestEnvelope = method.CreateSoapEnvelope();

		        try
		        {
		        	// If sending throws, the finally block still logs whatever dumps exist, then
		        	// the exception propagates and the body is never examined.
		        	sendRequest(action, requestEnvelope, transport
		        					  ,sessionHolder);
		        } finally
		        {
		            if (transport.debug)
		            {
		            	
		            	if (transport.requestDump != null)
		            		Log.i("requestDump", transport.requestDump);
		                
		                
		                if (transport.responseDump != null)
		                	Log.i("responseDump", transport.responseDump);
		            }
		        }

		        // The reply is read from bodyIn of the same envelope that was sent, so this relies
		        // on the transport parsing the response into it.
		        response = requestEnvelope.bodyIn;

		        // A fault body is thrown through convertToException; anything else, including a
		        // null body, goes to ProcessResult.
		        if (response instanceof SoapFault)
		        { 
			        	throw convertToException((SoapFault)response, requestEnvelope);
	        	
		        }
		        else
		        { 
		        	// The sent envelope is passed along because getResult converts values through
		        	// envelope.get.
		        	return  method.ProcessResult(requestEnvelope, response);
		        	
		        }
		    }
		 
		    public <T> void executeAsync(Functions.IFunc<T> func,
	                final String methodName)
			 {

			        // Without a callback nothing runs: no remote call is made and no error is
			        // reported.
			        if (callback == null) 
			        	return;

			        // Four pieces are handed over together with methodName: a notifier calling
			        // Starting, a builder packing the outcome, a callback forwarding it to
			        // Completed, and the work running func.
			        MessageUtils.runAndNotify(new Runnable() {
						
						@Override
						public void run() {
							
							callback.Starting();
							
						}
					},  new ResultBuilder()
			        {
			        	
						@Override
						public OperationResult<T> build(Object result, Exception error,
						String operation)
						{   

						         // The builder ignores its operation argument, takes the name from
						         // methodName and leaves Tag unset.
						         OperationResult<T> result2 = new OperationResult<T>();
		
						         result2.MethodName = methodName;
				                 // Unchecked cast: because of erasure a wrong type isn't caught
				                 // here, only where a listener reads Result as a specific class.
				                 result2.Result = (T) result;
				                 result2.Exception = error;
		                
						         return result2;
		        	
						}
			        }, new ResultCallback() 
			        {

						@Override
						public void onResult(Object result) {

			        	   // Listeners receive a raw OperationResult and must cast Result
			        	   // themselves.
			        	   callback.Completed((OperationResult) result);
						}
			        }, new BackgroundWork() { 

						@Override
						public T run() throws Exception {
							// Exceptions from the blocking call, including SOAP faults thrown by
							// execute, are allowed out of run.
							return func.Func();
						} 
			        	
			        }, methodName);
			  }
		    
		    public Object getResult(Class type, Object response, String elementName, ExtendedSoapSerializationEnvelope envelope)
		    {
		        // Example: with elementName GetTokenDataResult, a body holding a child of that
		        // name converts the child to type; a body that is itself named GetTokenDataResult
		        // converts whole; otherwise result stays null.
		        Object result = null;

		        // A null body gives a null result without any conversion.
		        if (response == null)
		            return null;

		        if (response instanceof SoapPrimitive)
		        {
		            // A primitive body converts only when its own name matches elementName; a
		            // different name returns null.
		            SoapPrimitive propertyResult = (SoapPrimitive)response; 		            
		            
		            String name = propertyResult.getName();
		            if (name.equals(elementName))
		            {
		                result = envelope.get(response, type, false);
		            }
		        }
		        else
		        {
		            // Any body that is not a primitive is cast to SoapObject, so a body of another
		            // type throws ClassCastException here.
		            SoapObject soapObject = (SoapObject)response; 
		            if (soapObject.hasProperty(elementName))
		            {
		            	Object propertyResult = soapObject.getProperty(elementName);

		                // A child that is present but null returns null without calling
		                // envelope.get.
		                if (propertyResult == null)
		                    return null;

		                result = envelope.get(propertyResult, type, false);
		            }
		            else 
		            if (soapObject.getName().equals(elementName))
		            {
		                 result = envelope.get(response, type, false);
		            }
		        }

		        return result;
		    }
		    
		    public Exception convertToException(SoapFault soapFault, ExtendedSoapSerializationEnvelope envelope)
		    {
		        // ksoap2's SoapFault is already an IOException, so the fault itself is returned as
		        // is and callers of the blocking methods catch it directly.
		        return (Exception)soapFault;
		    }
		    
		    public List sendRequest(String method, ExtendedSoapSerializationEnvelope envelope, Transport transport, SessionHolder sessionHolder) throws IOException, XmlPullParserException 
		    {	 
		        // createTransport builds only these two classes; anything that isn't an
		        // HttpTransport is cast to HttpsTransport, and both receive the action, envelope,
		        // httpHeaders and session holder.
		        if (transport instanceof HttpTransport)
		        {
		        	return ((HttpTransport)transport).call(method, envelope, httpHeaders, sessionHolder);
		        }
		        else 
		        {
		            return ((HttpsTransport)transport).call(method, envelope, httpHeaders, sessionHolder); 
		        }
		    }

    /**
     * The url parameter replaces the system-property default, and timeOut replaces 60000.
     */
    public SOAPEndPoint(IServiceEvents callback, String url, int timeOut)
    {
       
        this.callback = callback;
        this.url = url;
        this.timeOut = timeOut;
    }

    /**
     * Replaces the url but keeps the 60000 timeOut.
     */
    public SOAPEndPoint(IServiceEvents callback, String url)
    {
    	this.callback = callback;
        this.url = url;
    }

       
    /**
     * Keeps both the default url and timeOut; only the callback is set.
     */
    public SOAPEndPoint(IServiceEvents callback)
    {
    	this.callback = callback;
    }

    /**
     * Leaves callback null, so the Async methods return without doing anything while the blocking
     * methods still work.
     */
    public SOAPEndPoint()
    {
    	
    }

}
