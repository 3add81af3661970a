/*
 * Immutable result of a fiscal operation: a success flag, message text or a resource id with
 * format arguments, and an optional number.
 */
package app.lanbevel.ui;

public final class FiscalStatusMessage {

	public final boolean success;
	public final String message;
	public final int messageId;
	public final Object[] args;
	public final Long value;

	public FiscalStatusMessage(boolean success,
	                             String message,
	                             int messageId,
	                             Object[] args,
	                             Long value) {

		this.success = success;
		this.message = message;
		this.messageId = messageId;

		// args is never null after construction, because a null argument becomes an empty array.
		this.args = args == null
				? new Object[0]
				: args;

		this.value = value;
	}
}
