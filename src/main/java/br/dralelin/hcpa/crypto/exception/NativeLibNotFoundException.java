/*
 * Exception that can carry the name of a library alongside its message or cause.
 */
package br.dralelin.hcpa.crypto.exception;

public class NativeLibNotFoundException extends ApplicationException{

	/**
	 * Only the message-and-name constructor sets this; every other constructor leaves it null.
	 */
	private String libName;

	public NativeLibNotFoundException() {
		super();
	}

	public NativeLibNotFoundException(String message) {
		super(message);
	}

	public NativeLibNotFoundException(String message, String libName) {
		super(message);
		this.libName = libName;
	}

	public NativeLibNotFoundException(Throwable cause) {
		super(cause);
	}

	public NativeLibNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public String getLibName() {
		return libName;
	}

}
