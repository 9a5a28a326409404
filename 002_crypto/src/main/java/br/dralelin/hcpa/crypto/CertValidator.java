/*
 * Checks an X.509 certificate chain with the PKIX validator of the provider named "BC", against
 * the trust anchors held by the instance and with revocation checking turned on. On each call a
 * CRLManager is built over the given CRL directory. It downloads any CRL that is missing or
 * expired for the chain and returns a CertStore, which is added to the PKIX parameters. The trust
 * anchors must be set through the constructor or the setter before validate runs, and the BC
 * provider must already be registered. A normal return means the chain is valid; failures are
 * logged and rethrown, and a network failure becomes an IllegalStateException.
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
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Valida a cadeia de certificação
 *
 */
public class CertValidator {

	private static final Log log = LogFactory.getLog(CertValidator.class);
	/**
	 * These anchors are passed to PKIXParameters on every validate call. A null set or an empty
	 * set makes that constructor throw.
	 */
	private Set<TrustAnchor> trustAnchors;
	
	/**
	 * Leaves trustAnchors null, so setTrustAnchors must be called before validate.
	 */
	public CertValidator() {

	}

	public CertValidator(Set<TrustAnchor> trustAnchors) {
		this.trustAnchors = trustAnchors;
	}


	/**
	 * Valida a cadeia.
	 * 
	 * @throws GeneralSecurityException Exceção qvando ocorre algum problema com a certificação(certia de certificação inválida ou expirada)
	 */
	public void validate(List<Certificate> certificateChain, String path) throws IOException, GeneralSecurityException {
		// A null date makes PKIXParameters use the current time.
		validate(certificateChain, null, path); 
	}

	
		
	

	/**
	 * Valida a cadeia.
	 * 
	 * @param date Data em que será validada a cadeia de certificados, null para a data de hoje.
	 * @throws GeneralSecurityException Exceção qvando ocorre algum problema com a certificação(certia de certificação inválida ou expirada)
	 */
	public void validate(List<Certificate> certificateChain, Date date, String path) throws IOException, GeneralSecurityException {		
		try {		
			// A new manager rereads the CRL directory from disk on every call. It may also write
			// downloaded CRLs into path before the validator runs.
			CRLManager manager = new CRLManager(path);
			CertStore store = manager.getCertStoreWithCRLs(certificateChain);
			CertPath certPath = getCertPath(certificateChain);

			CertPathValidator validator = CertPathValidator.getInstance("PKIX", "BC");
			PKIXParameters params = new PKIXParameters(trustAnchors);
			params.addCertStore(store);
			// With revocation on, the PKIX checker looks up each certificate's issuer CRL in the
			// store added above.
			params.setRevocationEnabled(true);
			params.setDate(date);
			validator.validate(certPath, params);
		} catch (CertPathValidatorException e) {
			log.debug("Certificado inv\ufffdlido", e);			
			throw e;
		} catch (GeneralSecurityException e) {
			log.fatal("Erro fatal na valida\ufffd\ufffdo do certificado", e);
			throw e;
		} catch (IOException e) {
			log.fatal("Falta de recursos(CRLs) para valida\ufffd\ufffdo do certificado", e);
			throw e;
		} catch (InternetIndisponivelException e) {
			log.fatal("url=" + e.getUrl(), e);
			throw new IllegalStateException("Não foi possível verificar a validade do certificado. Tente mais tarde.");			
		} catch (RuntimeException e) {
			log.fatal("Erro desconhecido", e);
			throw e;
		}		
		log.debug("validacao ok");
	}


	/**
	 * The path keeps the list order, so the list must start with the end-entity certificate and
	 * each certificate must be followed by its issuer.
	 */
	private CertPath getCertPath(List<Certificate> certificateChain) throws CertificateException, CertStoreException, InvalidAlgorithmParameterException, NoSuchAlgorithmException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		return factory.generateCertPath(certificateChain);
	}


	public Set<TrustAnchor> getTrustAnchors() {
		return trustAnchors;
	}

	public void setTrustAnchors(Set<TrustAnchor> trustAnchors) {
		this.trustAnchors = trustAnchors;
	}


}
