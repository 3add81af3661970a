/*
 * Maps each PaymentMethod ordinal to a case number from 1 to 5, so a switch over the enum can work
 * on plain ints.
 */
package app.invoice;

import eu.ralsaren.integrationlibrary.PaymentMethod;

// Ordinal lookup table used by switches over PaymentMethod.
public abstract class PaymentMethodSwitchMap {
    /**
     * Sized from the enum at load time; any ordinal not set below stays 0.
     */
    public static final int[] $SwitchMap$eu$datalab$integrationlibrary$PaymentMethod = new int[PaymentMethod.values().length];

    static {
        // Each entry is guarded, so a constant missing at run time only leaves its slot at 0
        // instead of failing class initialization.
        try {
            $SwitchMap$eu$datalab$integrationlibrary$PaymentMethod[PaymentMethod.CASH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$eu$datalab$integrationlibrary$PaymentMethod[PaymentMethod.CARD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$eu$datalab$integrationlibrary$PaymentMethod[PaymentMethod.CHECK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$eu$datalab$integrationlibrary$PaymentMethod[PaymentMethod.ACCOUNT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$eu$datalab$integrationlibrary$PaymentMethod[PaymentMethod.OTHER.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
