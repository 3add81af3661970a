package eu.ralsaren.webservice.moneta;

/**
 * Container class to hold the method name and Result as well as operation Exception(if any) and Tag object .
 */
public class OperationResult<T> {
    /**
     * the result object of the method.
     */
    public T Result;

    /**
     * the name of the method.
     */
    public String MethodName;

    /**
     * the exception that occurred while the method was performing, otherwise null.
     */
    public Exception Exception;

    /**
     * the user custom Tag object.
     */
    public Object Tag;
}
