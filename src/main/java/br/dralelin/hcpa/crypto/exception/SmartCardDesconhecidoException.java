/*
 * ApplicationException subtype that can also carry a card ATR string, which callers read back
 * through getAtr and which toString appends to the message.
 */
package br.dralelin.hcpa.crypto.exception;

public class SmartCardDesconhecidoException
	extends ApplicationException {

	/**
	 * Set only by the message-and-ATR constructor; every other constructor leaves it null.
	 */
	private String atr;

	public SmartCardDesconhecidoException() {}

	public SmartCardDesconhecidoException(final String message) {
		super(message);
	}

	public SmartCardDesconhecidoException(final String message, final String atr) {
		super(message);
		this.atr = atr;
	}

	public SmartCardDesconhecidoException(final Throwable exception) {
		super(exception);
	}

	public SmartCardDesconhecidoException(final String message, final Throwable exception) {
		super(message, exception);
	}

	public String getAtr() {
		return this.atr;
	}

	@Override
	public String toString() {
		// Without an ATR this yields e.g. "msg atr=null".
		return this.getMessage() + " atr=" + this.getAtr();
	}
}
