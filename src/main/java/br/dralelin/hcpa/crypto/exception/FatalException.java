package br.dralelin.hcpa.crypto.exception;

/**
 * Erro inesperado: o usuário vê apenas a mensagem fatal e a exceção é enviada ao servidor.
 */
@SuppressWarnings("serial")
public class FatalException
	extends RuntimeException {

	public FatalException(final String message) {
		super(message);
	}

	/**
	 * With only a cause, the message becomes the cause's toString.
	 */
	public FatalException(final Throwable exception) {
		super(exception);
	}

	public FatalException(final String message, final Throwable exception) {
		super(message, exception);
	}
}
