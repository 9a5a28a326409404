/*
 * An ApplicationException that also carries the URL given to it, readable through getUrl.
 */
package br.dralelin.hcpa.crypto.exception;

public class InternetIndisponivelException extends ApplicationException{

	private String url;

	public InternetIndisponivelException(String message, String url) {
		super(message);
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

}
