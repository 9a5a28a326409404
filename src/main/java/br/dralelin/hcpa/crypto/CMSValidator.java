/*
 * Checks every signer of a CMS signed-data message and returns one CMSValidatorResult per signer,
 * in signer order. Byte and stream input is first parsed by CMSReader. For each signer the code
 * records the signing time from the signed attributes and finds the signer certificate among the
 * certificates embedded in the message. It then verifies the signature with Bouncy Castle and
 * collects problems as messages in the result rather than throwing. Chain trust and revocation are
 * checked by CertValidator, not here.
 */
package br.dralelin.hcpa.crypto;

import br.dralelin.hcpa.crypto.util.Util;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;

public class CMSValidator {
	private static final Log log = LogFactory.getLog(CMSValidator.class);	
	
	public static List<CMSValidatorResult> validate(byte[] signedData) 
		throws NoSuchAlgorithmException,
		NoSuchProviderException, CertStoreException, CMSException {
		return validate(CMSReader.read(signedData));		
	}
	
	public static List<CMSValidatorResult> validate(InputStream signedData) 
		throws NoSuchAlgorithmException,
		NoSuchProviderException, CertStoreException, CMSException {
		return validate(CMSReader.read(signedData));		
	}
	
		
	public static List<CMSValidatorResult> validate(CMSSignedData signedData) throws NoSuchAlgorithmException,
			NoSuchProviderException, CMSException, CertStoreException {

		// Makes sure Bouncy Castle is registered, because its name is used for the cert store and
		// for signature verification below.
		ProviderManager.addBouncyCastelProvider();

		List<CMSValidatorResult> result = new ArrayList<CMSValidatorResult>();		
		Collection<SignerInformation> signers = signedData.getSignerInfos()
				.getSigners();
		
		// Builds a "Collection" CertStore from the certificates and CRLs carried inside the
		// message.
		CertStore certStore = signedData.getCertificatesAndCRLs("Collection",
				ProviderManager.bouncyCastelProviderName);

		for (SignerInformation signer : signers) {			
			CMSValidatorResult validation = CMSValidator.validate(certStore,signer);
			result.add(validation);
		}	
		
		return result;
	}

	
	// TODO : ver se vai querer garantir que não retornar só o primeiro signerInformation
	private static CMSValidatorResult validate(CertStore certStore,
			SignerInformation signer) throws CertStoreException,
			NoSuchAlgorithmException, NoSuchProviderException, CMSException {
		
		CMSValidatorResult validation = new CMSValidatorResult();
		// If the signer has no signed attributes or no signingTime, a message is added and the
		// check continues without a time.
		Attribute signingTime = signer.getSignedAttributes() == null ? null : signer.getSignedAttributes().get(
				CMSAttributes.signingTime);
		if (signingTime == null) {
			validation.addMessage("A data de assinatura n\ufffdo foi encontrada.");
		} else {
			// Takes the first value of the attribute; Time handles both UTCTime and
			// GeneralizedTime.
			Time time = Time.getInstance(signingTime.getAttrValues()
					.getObjectAt(0).toASN1Primitive());
			log.debug(time.getDate());			
			validation.setSigningTime(time.getDate());
		}

		Collection<? extends Certificate> certCollection = Util
				.getSignerCertificate(certStore, signer);
		// Uses the first certificate that matches the signer; an empty collection makes next()
		// throw NoSuchElementException.
		X509Certificate xcert = (X509Certificate) certCollection.iterator()
				.next();
		log.debug(xcert.getSubjectX500Principal());
		validation.setCertificate(xcert);
		boolean ok;
		try {
			// When a signingTime attribute is present, Bouncy Castle also checks that the
			// certificate was valid at that time. Those checks produce the two exceptions handled
			// below.
			ok = signer.verify(xcert, ProviderManager.bouncyCastelProviderName);
			log.debug(ok);
			if (!ok) {
				validation.addMessage("A assinatura digital est\ufffd inv\ufffdlida");
			}
		} catch (CertificateExpiredException e) {
			validation
					.addMessage("O certificado utilizado estava expirado na data da assinatura.");
		} catch (CertificateNotYetValidException e) {
			validation
					.addMessage("O certificado ainda n\ufffdo era v\ufffdlido na data da assinatura");
		}

		return validation;
	}
}
