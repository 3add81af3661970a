package app.io;


public class ByteWriter {
}
