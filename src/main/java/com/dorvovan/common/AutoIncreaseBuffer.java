/*
 * Growable byte buffer: each write appends at count, first enlarging the backing array to twice
 * the needed length when it would overflow; backspace drops the last byte, reset empties it, and
 * toByteArray copies out only the bytes written.
 */
package com.dorvovan.common;

import java.util.Arrays;

public class AutoIncreaseBuffer {
    private byte[] buffer; //缓存区

    public AutoIncreaseBuffer() {
        this(32);
    }

    public AutoIncreaseBuffer(int size) {
        buffer = new byte[size];
    }

    private int count; //计数

    private void ensureCapacity(int additional) {
        int newCapacity = count + additional;
        if (newCapacity <= buffer.length) {
            return;
        }
        // For example, with count 32 in a 32-byte array, writing one byte needs 33, so the array
        // grows to 66.
        int doubleNewCapacity = newCapacity * 2;
        byte[] newBuffer = new byte[doubleNewCapacity];
        System.arraycopy(buffer, 0, newBuffer, 0, count);
        buffer = newBuffer;
    }

    public void backspace() {
        // The guard keeps count from going negative on an empty buffer.
        if (count > 0)
        {
            count--;
        }

    }


    public void reset() {
        count = 0;
    }

    public byte[] toByteArray() {
        return Arrays.copyOfRange(buffer,0,count);
    }

    public void write(byte b) {
        if (count == buffer.length) {
            ensureCapacity(1);
        }
        buffer[count++] = b;
    }

    public void write(byte[] p) {
        ensureCapacity(p.length);
        System.arraycopy(p, 0, buffer, count, p.length);
        count += p.length;
    }
}
