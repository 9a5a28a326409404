/*
 * Exception carrying a message, cause or numeric code; the int constructor turns a code into
 * "ErrorCodePKCS11 #" plus that code, e.g. 12 gives "ErrorCodePKCS11 #12".
 */
package br.dralelin.hcpa.crypto.exception;

public class PINInvalidoException extends ApplicationException{

	public PINInvalidoException(){
		super();
	}
	
	public PINInvalidoException(int errorCode){
		super("ErrorCodePKCS11 #" + errorCode);
	}
	
	public PINInvalidoException(String message) {
		super(message);
	}

	public PINInvalidoException(Throwable cause) {
		super(cause);
	}

	public PINInvalidoException(String message, Throwable cause) {
		super(message, cause);
	}

	
	
}
