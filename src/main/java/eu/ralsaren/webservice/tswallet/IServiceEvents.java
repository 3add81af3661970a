/*
 * Listener the endpoint notifies when an asynchronous call starts and when it completes.
 */
package eu.ralsaren.webservice.tswallet;

public abstract interface IServiceEvents
           {
               void Completed(OperationResult result);
               void Starting();
           }
