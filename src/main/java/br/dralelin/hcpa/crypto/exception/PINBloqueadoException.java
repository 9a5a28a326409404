/*
 * ApplicationException subtype whose constructors only pass a message, a cause or both on to the
 * superclass.
 */
package br.dralelin.hcpa.crypto.exception;

public class PINBloqueadoException
	extends ApplicationException {

	public PINBloqueadoException() {}

	/**
	 * The int becomes the message text, so 7 gives "ErrorCodePKCS11 #7".
	 */
	public PINBloqueadoException(final int errorCode) {
		super("ErrorCodePKCS11 #" + errorCode);
	}

	public PINBloqueadoException(final String message) {
		super(message);
	}

	public PINBloqueadoException(final Throwable exception) {
		super(exception);
	}

	public PINBloqueadoException(final String message, final Throwable exception) {
		super(message, exception);
	}
}
