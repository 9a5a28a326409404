/*
 * Signer whose two generate overloads, one for a file and one for a byte array, both throw
 * UnsupportedOperationException right away without reading their arguments. No signature bytes are
 * ever returned, and none of the declared checked exceptions can arise from these bodies. Callers
 * that select this signer must be ready for the unchecked exception at the generate call.
 */
package br.dralelin.hcpa.crypto;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.cms.CMSException;

public class XMLSigner implements Signer {
  
    private static final Log log = LogFactory.getLog(XMLSigner.class);
   
	/**
	 * Throws before touching the file, key, certificate or signing time.
	 */
	@Override
	public byte[] generate(File file, PrivateKey privateKey, Certificate certificate, Date signingTime) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CMSException, IOException {
		throw new UnsupportedOperationException("Não implementado");
	}

	/**
	 * Same immediate failure as the file overload, whatever bytes are passed.
	 */
	@Override
	public byte[] generate(byte[] bytes, PrivateKey privateKey, Certificate certificate, Date signingTime) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CMSException, IOException {
		throw new UnsupportedOperationException("Não implementado");
	}

}
