package reflect;

import java.util.List;
import java.util.Map;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KType;

/**
 * I represent callable reference.
 *
 * Callable reference is reference, that can be called using
 * method {@link #call(Object...)} or {@link #callBy(Map)}
 */
public interface KCallable extends KAnnotatedElement {
    /**
     * Returns list of all parameters of this callable.
     */
    List getParameters();

    /**
     * Returns type of return value of this callable.
     */
    KType getReturnType();

    /**
     * Returns list of all type parameters of this callable.
     */
    List getTypeParameters();

    /**
     * Returns visibility of this callable.
     */
    Visibility getVisibility();

    /**
     * Returns true if callable is final.
     */
    boolean isFinal();

    /**
     * Returns true if callable is open.
     */
    boolean isOpen();

    /**
     * Returns true if callable is abstract.
     */
    boolean isAbstract();

    /**
     * Call this callable with passed values.
     *
     * @param args Argument to pass to callable.
     */
    Object call(Object... args);

    /**
     * Call this callable with passed named arguments.
     *
     * @param args Map mapping callable parameter to argument to use with it.
     */
    Object callBy(Map args);

}
