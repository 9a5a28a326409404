/*
 * Exception carrying a message, cause or numeric code; the int constructor builds the message
 * "ErrorCodePKCS11 #" plus the code, so 7 yields "ErrorCodePKCS11 #7".
 */
package br.dralelin.hcpa.crypto.exception;

public class PINBloqueadoException extends ApplicationException{

	public PINBloqueadoException(){
		super();
	}
	
	public PINBloqueadoException(int errorCode){
		super("ErrorCodePKCS11 #" + errorCode);
	}
	
	public PINBloqueadoException(String message) {
		super(message);
	}

	public PINBloqueadoException(Throwable cause) {
		super(cause);
	}

	public PINBloqueadoException(String message, Throwable cause) {
		super(message, cause);
	}

	
	
}
