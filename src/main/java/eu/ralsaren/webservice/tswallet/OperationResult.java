/*
 * Holds an async call's outcome: its result or exception, plus the method name and a tag.
 */
package eu.ralsaren.webservice.tswallet;

public class OperationResult<T>
{
    public T Result;
    public Exception Exception;
    public String MethodName;
    public Object Tag;
}
