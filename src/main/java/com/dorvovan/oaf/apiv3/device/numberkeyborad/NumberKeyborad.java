/*
 * A number keyboard opened over a CommInterface. It offers number input reported to an
 * OnNumberInputListener, which can be cancelled, and single key reads with a timeout in seconds.
 * It also handles line and icon display, backlight level and key tone, clearing a screen line and
 * reading the version bytes.
 */
package com.dorvovan.oaf.apiv3.device.numberkeyborad;

import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.printer.AlignEnum;

public interface NumberKeyborad {
    int open(CommInterface commInterface);
    void close();
    int inputNumber(int timeoutSeconds, final OnNumberInputListener listener);
    void cancelInput();
    int setLineDisplay(int lineNo, int offset, AlignEnum align, String content);
    int setIconDisplay(boolean isOpen, boolean isFlicker, int mask);
    int setBackLightAndKeypadTone(byte level, boolean voice);
    void clearScreen(int lineNo);
    byte getInputKey(int timeoutSeconds);
    byte[] getVersion();
}
