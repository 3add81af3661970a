package io;

/** The reader thread of a USB serial port. */
public class Party {
}
