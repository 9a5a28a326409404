/*
 * Validates an X.509 certificate chain as a PKIX path against a configured set of trust anchors,
 * with revocation checking turned on. The CRLManager supplies a CertStore holding CRLs for the
 * given chain, the chain is turned into a CertPath, and the BC provider's PKIX validator checks it
 * at a chosen date. Both collaborators must be set, either through the two-argument constructor or
 * through the setters, before validate is called. Every failure is logged and rethrown unchanged,
 * so a normal return is the only sign of a valid chain.
 */
package br.dralelin.hcpa.crypto;

import br.dralelin.hcpa.crypto.exception.InternetIndisponivelException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CertValidator {

	private static final Log log = LogFactory.getLog(CertValidator.class);

	/**
	 * Passed as is to PKIXParameters, whose constructor rejects an empty set with
	 * InvalidAlgorithmParameterException.
	 */
	private Set<TrustAnchor> trustAnchors;

	private CRLManager crlManager;

	/**
	 * Used for setter-based wiring; validate cannot succeed until trust anchors and a CRL manager
	 * are set.
	 */
	public CertValidator() {
	}

	public CertValidator(Set<TrustAnchor> trustAnchors, CRLManager crlManager) {
		this.trustAnchors = trustAnchors;
		this.crlManager = crlManager;
	}

	public void validate(List<Certificate> certificateChain)
			throws IOException, GeneralSecurityException {
		// A null date makes PKIXParameters validate at the current time.
		validate(certificateChain, null);
	}

	public void validate(List<Certificate> certificateChain, Date date)
			throws IOException, GeneralSecurityException {
		try {
			// CRLs are gathered first, so a missing-CRL IOException or a network failure surfaces
			// before any path is built.
			CertStore store = crlManager.getCertStoreWithCRLs(certificateChain);
			CertPath certPath = getCertPath(certificateChain);
			// Needs the BC provider registered, as ProviderManager.addBouncyCastelProvider does;
			// otherwise NoSuchProviderException goes to the GeneralSecurityException branch.
			CertPathValidator validator = CertPathValidator.getInstance("PKIX",
					"BC");
			PKIXParameters params = new PKIXParameters(trustAnchors);
			params.addCertStore(store);
			// Revocation status of the path's certificates is checked against the CRLs in the
			// added store.
			params.setRevocationEnabled(true);
			params.setDate(date);

			// Throws CertPathValidatorException when the path is rejected and returns nothing on
			// success.
			validator.validate(certPath, params);

		} catch (CertPathValidatorException e) {

			log.debug("==========================================");
			log.debug("Certificado inválido");
			log.debug("Tamanho da cadeia fornecida para validação "
					+ certificateChain.size());
			log.debug(e.getMessage());

			// The per-certificate dump is built only when debug logging is on, and it casts each
			// element to X509Certificate.
			if (log.isDebugEnabled()) {
				for (Certificate c : certificateChain) {

					X509Certificate x509Certificate = (X509Certificate) c;

					log.debug("titular="
							+ x509Certificate.getSubjectX500Principal());
					log.debug("válida a partir de "
							+ DateFormatUtils.format(
									x509Certificate.getNotBefore(),
									"dd/MM/yyyy HH:mm:ss") + " até "
							+ DateFormatUtils.format(
									x509Certificate.getNotAfter(),
									"dd/MM/yyyy HH:mm:ss"));
				}
			}

			log.debug("==========================================");

			throw e;
		} catch (GeneralSecurityException e) {
			// This branch comes after the CertPathValidatorException branch, which is a subclass,
			// so rejected paths get the detailed dump instead of the fatal log.
			log.fatal("Erro fatal na validação do certificado", e);

			throw e;

		} catch (IOException e) {
			log.fatal(
					"Falta de recursos(CRLs) para validação do certificado", e);
			throw e;
		} catch (InternetIndisponivelException e) {
			// Logs the unreachable URL, then rethrows the same exception.
			log.fatal("url=" + e.getUrl(), e);
			throw e;
		} catch (RuntimeException e) {
			log.fatal("Erro desconhecido", e);
			throw e;
		}

		// Reached only when the validator did not throw.
		log.debug("validacao ok");

	}

	private CertPath getCertPath(List<Certificate> certificateChain)
			throws CertificateException, CertStoreException,
			InvalidAlgorithmParameterException, NoSuchAlgorithmException {

		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// The list order becomes the path order, and PKIX validation expects the target
		// certificate first.
		return factory.generateCertPath(certificateChain);

	}

	public Set<TrustAnchor> getTrustAnchors() {
		return trustAnchors;
	}

	public void setTrustAnchors(Set<TrustAnchor> trustAnchors) {
		this.trustAnchors = trustAnchors;
	}

	public void setCrlManager(CRLManager crlManager) {
		this.crlManager = crlManager;
	}

}
