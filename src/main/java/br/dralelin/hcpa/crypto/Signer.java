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

import org.bouncycastle.cms.CMSException;

/**
 * Gera um envelope PKCS7 / CMS.
 */
public interface Signer {

	/**
	 * Gerar um envelope CMS a partir de um arquivo.
	 */
	public abstract byte[] generate(File file, PrivateKey key, Certificate cert, Date signingTime)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException,
			CertStoreException, CMSException, IOException, KeyUsageException;

	/**
	 * Gerar um envelope CMS a partir de um array de bytes.
	 */
	public abstract byte[] generate(byte[] bytes, PrivateKey key, Certificate cert, Date signingTime)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException,
			CertStoreException, CMSException, IOException, KeyUsageException;

}
