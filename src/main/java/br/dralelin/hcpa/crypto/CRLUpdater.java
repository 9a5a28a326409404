/*
 * Holds one CRLManager field, left null, since the constructor body is empty.
 */
package br.dralelin.hcpa.crypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

public class CRLUpdater {

	private CRLManager manager;

	public CRLUpdater() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException{
		
	}

}
