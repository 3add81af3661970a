/*
 * Mutable holder for an operation's typed result or exception, its method name and an arbitrary
 * tag.
 */
package eu.ralsaren.webservice.valu;

public class OperationResult <T>{
    public T Result;

    public Exception Exception;

    public String MethodName;

    public Object Tag;
}
