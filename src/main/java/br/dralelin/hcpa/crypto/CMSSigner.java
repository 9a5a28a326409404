/*
 * Builds a signed CMS / PKCS7 envelope around some content and returns its encoded bytes. The file
 * variant reads the whole file into memory and hands the bytes to the byte-array variant, which
 * does all the work. That variant rejects certificates lacking the required key usage bits, builds
 * a signing-time attribute, puts the one certificate in a collection cert store, registers a SHA-1
 * signer and generates an envelope that embeds the content. The constructor calls
 * ProviderManager.addBouncyCastelProvider before any generate call asks for a cert store from the
 * provider named by ProviderManager.bouncyCastelProviderName.
 */
package br.dralelin.hcpa.crypto;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

/**
 * Gera um envelope PKCS7 / CMS.
 */
public class CMSSigner implements Signer {

	private static final Log log = LogFactory.getLog(CMSSigner.class);

	// index do key usage na tabela de key usages. x509cert.getKeyUsage()
	private static final int DIGITAL_SIGNATURE = 0;
	/**
	 * Position 1 follows the bit order of the X.509 KeyUsage extension, where bit 0 is
	 * digitalSignature and bit 1 is nonRepudiation.
	 */
	private static final int NON_REPUDIATION = 1;
	
	/**
	 * Selects a cert store backed by an in-memory collection, matching the
	 * CollectionCertStoreParameters built in generate.
	 */
	private static String CERT_STORE_TYPE = "Collection";

	public CMSSigner() {
		ProviderManager.addBouncyCastelProvider();
	}

	/**
	 * Gerar um envelope CMS a partir de um arquivo.
	 */
	@Override
	public byte[] generate(File file, PrivateKey key, Certificate cert, Date signingTime)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException,
			CertStoreException, CMSException, IOException, KeyUsageException {
		// dados por conteudo
		byte[] bytes = FileUtils.readFileToByteArray(file);
		// cascadear
		return generate(bytes, key, cert, signingTime);
	}

	/**
	 * Gerar um envelope CMS a partir de um array de bytes.
	 */
	@Override
	public byte[] generate(byte[] bytes, PrivateKey key, Certificate cert, Date signingTime)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException,
			CertStoreException, CMSException, IOException, KeyUsageException {

		log.debug("generate...");

		// verificar se esse certificado é válido para assinar
		verifyKeyUsage(cert);

		log.debug("attributes...");

		// assinatura com atributo assinatura e horario
		Hashtable<DERObjectIdentifier, Attribute> attributes = new Hashtable<DERObjectIdentifier, Attribute>();
		Attribute attr = signingTimeAttribute(signingTime);
		// The table is keyed by the attribute's type identifier, so adding another signing-time
		// attribute would replace this one.
		attributes.put(attr.getAttrType(), attr);
		// poderia adicionar mais atributos
		AttributeTable attrTable = new AttributeTable(attributes);

		log.debug("cert store...");

		// armazem de certificados, poderia adicionar mais certificados
		List<Certificate> certificates = new ArrayList<Certificate>();
		certificates.add(cert);
		CertStoreParameters collection = new CollectionCertStoreParameters(certificates);
		CertStore certStore = CertStore.getInstance(CERT_STORE_TYPE, collection,
				ProviderManager.bouncyCastelProviderName);

		log.debug("generator...");

		// assinador
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addCertificatesAndCRLs(certStore);
		// SHA-1 is the digest, attrTable supplies the signed attributes and null means no unsigned
		// ones; the cast fails with ClassCastException if cert is not X.509.
		generator.addSigner(key, (X509Certificate) cert, CMSSignedDataGenerator.DIGEST_SHA1, attrTable, null);

		log.debug("processable...");

		CMSProcessableByteArray processable = new CMSProcessableByteArray(bytes);
		// Passing true encapsulates the content inside the envelope rather than producing a
		// detached signature.
		CMSSignedData envelope = generator.generate(processable, true, ProviderManager.sunProviderName);

		log.debug("CMS gerado");
		return envelope.getEncoded();
	}

	/**
	 * Atributo de data da assinatura.
	 */
	private static Attribute signingTimeAttribute(Date date) {
		log.debug("signingTimeAttribute..." + date);
		// Attribute values are carried as a SET, hence the DERSet around the single Time value.
		return new Attribute(CMSAttributes.signingTime, new DERSet(new Time(date)));
	}

	/**
	 * Verificar se o certificado é válido para assinar.
	 */
	private static void verifyKeyUsage(Certificate cert) throws KeyUsageException {
		log.debug("verifyKeyUsage...");
		X509Certificate certx = (X509Certificate) cert;
		boolean[] keyUsage = certx.getKeyUsage();
		// Both bits must be set: a certificate with digitalSignature true but nonRepudiation false
		// is rejected with the message digitalSignature=true nonRepudiation=false.
		if (!keyUsage[DIGITAL_SIGNATURE] || !keyUsage[NON_REPUDIATION]) {
			throw new KeyUsageException("digitalSignature=" + keyUsage[DIGITAL_SIGNATURE]
					+ " nonRepudiation=" + keyUsage[NON_REPUDIATION]);
		}
	}

	
}
