/*
 * ApplicationException subtype, with serial warnings suppressed, whose constructors only forward a
 * message, a cause or both to the superclass.
 */
package br.dralelin.hcpa.crypto.exception;

@SuppressWarnings("serial")
public class PINInvalidoException
	extends ApplicationException {

	public PINInvalidoException() {}

	/**
	 * The int becomes the message text, so 3 gives "ErrorCodePKCS11 #3".
	 */
	public PINInvalidoException(final int errorCode) {
		super("ErrorCodePKCS11 #" + errorCode);
	}

	public PINInvalidoException(final String message) {
		super(message);
	}

	public PINInvalidoException(final Throwable exception) {
		super(exception);
	}

	public PINInvalidoException(final String message, final Throwable exception) {
		super(message, exception);
	}
}
