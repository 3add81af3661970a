package terminal;

/** A message exchanged with the card terminal: a request, a response, a confirmation or a reversal. */
public interface Message2 {
}
