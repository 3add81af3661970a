/*
 * Listener with a start notification and a completion notification that carries an
 * OperationResult.
 */
package eu.ralsaren.webservice.valu;

public interface IServiceEvents {

    void Starting();
    
    void Completed(OperationResult result);
}
