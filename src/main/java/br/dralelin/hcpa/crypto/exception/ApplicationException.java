package br.dralelin.hcpa.crypto.exception;

/**
 * Erro da aplicação cuja mensagem pode ser mostrada ao usuário.
 */
@SuppressWarnings("serial")
public class ApplicationException
	extends RuntimeException {

	public ApplicationException() {}

	public ApplicationException(final String message) {
		super(message);
	}

	/**
	 * With only a cause, getMessage returns the cause's toString, so that text is what the user
	 * sees.
	 */
	public ApplicationException(final Throwable exception) {
		super(exception);
	}

	public ApplicationException(final String message, final Throwable exception) {
		super(message, exception);
	}
}
