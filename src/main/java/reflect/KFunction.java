package reflect;

import kotlin.reflect.KDeclarationContainer;

/**
 * I represent function.
 */
public interface KFunction extends KCallable, KDeclarationContainer {
    /**
     * Returns true if function is suspend.
     */
    boolean isSuspend();

    /**
     * Returns true if function is inline.
     */
    boolean isInline();

    /**
     * Returns true if function is external.
     */
    boolean isExternal();

    /**
     * Returns true if function is infix.
     */
    boolean isInfix();

    /**
     * Returns true if function is operator.
     */
    boolean isOperator();
}
