/*
 * Builds an unmodifiable set of PKIX trust anchors from the certificate files in one directory, by
 * default "resources/trust-anchor". Construction reads every file returned by Util.files, parses
 * each one as an X.509 certificate and wraps it as a TrustAnchor with no name constraints. Files
 * that cannot be opened or parsed are logged and skipped. The resulting set fits the trust-anchor
 * argument of CertValidator's constructor.
 */
package br.dralelin.hcpa.crypto;

import br.dralelin.hcpa.crypto.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TrustAnchorManager {

	private static final Log log = LogFactory.getLog(TrustAnchorManager.class);

	private String path = "resources/trust-anchor";

	private Set<TrustAnchor> trustAnchors;

	public TrustAnchorManager() throws FileNotFoundException {
		init();
	}

	public TrustAnchorManager(String path) throws FileNotFoundException {
		// Set before init runs, so the given directory replaces the default.
		this.path = path;
		init();
	}

	private void init() throws FileNotFoundException {

		Set<TrustAnchor> result = new HashSet<>();

		File[] files = Util.files(path);

		// Each file is tried on its own, so one bad file does not stop the rest.
		for (File file : files) {

			TrustAnchor trustAnchor = load(file);

			if (trustAnchor != null) {
				result.add(trustAnchor);
			}
		}

		if (log.isInfoEnabled()) {
			log.info("Carregou " + result.size()
					+ " certificados confiáveis do path " + path);
		}

		// Callers of getTrustAnchors cannot add or remove anchors; an empty directory gives an
		// empty set, which PKIXParameters later rejects.
		trustAnchors = Collections.unmodifiableSet(result);
	}

	/**
	 * carrega um certificado confiavel do disco
	 */
	private final TrustAnchor load(File file) {

		TrustAnchor result = null;

		try {

			CertificateFactory factory = CertificateFactory
					.getInstance("X.509");

			// Closed in the finally block whether or not parsing succeeds.
			InputStream input = new FileInputStream(file);
			Certificate cert;
			try {
				cert = factory.generateCertificate(input);
			} finally {
				IOUtils.closeQuietly(input);
			}

			X509Certificate certx = (X509Certificate) cert;

			log.debug("carregou: " + file.getName() + " - "
					+ certx.getSubjectX500Principal());

			// Null name constraints means the anchor places no name restrictions on paths that end
			// at it.
			result = new TrustAnchor(certx, null);

			return result;

		} catch (FileNotFoundException e) {
			// Returning null tells init to skip this file.
			log.warn("o arquivo " + file.getAbsolutePath()
					+ " não foi encontrado.");
			return null;
		} catch (CertificateException e) {
			log.warn("o arquivo " + file.getAbsolutePath()
					+ " não é um certificado válido.");
			return null;
		}

	}

	public Set<TrustAnchor> getTrustAnchors() {
		return trustAnchors;
	}

}
