/*
 * Declares a logger and a main method whose body is empty, so running it does nothing.
 */
package br.dralelin.hcpa.crypto;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SignerFactory {

	private static final Log log = LogFactory.getLog(SignerFactory.class);
	
	public static void main(String[] args) {
	}
	
}
