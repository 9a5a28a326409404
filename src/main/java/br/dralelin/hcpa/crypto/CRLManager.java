/*
 * Keeps certificate revocation lists as files in one local directory and exposes them as a
 * Collection CertStore. The constructor reads every file in the directory as an X.509 CRL.
 * getCertStoreWithCRLs checks each certificate of a chain for a CRL from its issuer whose next
 * update is still in the future. When there is none, it downloads the CRL named in the
 * certificate's distribution points into the directory. After the loop it rereads the whole
 * directory, so the returned store includes the new files. A failure to reach a CRL server
 * surfaces as InternetIndisponivelException.
 */
package br.dralelin.hcpa.crypto;

import br.dralelin.hcpa.crypto.exception.InternetIndisponivelException;
import br.dralelin.hcpa.crypto.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Gerencia a lista de CRLS localmente 
 *
 */
public class CRLManager {
	private static final Log log = LogFactory.getLog(CRLManager.class);	
	private String path;
	/**
	 * Replaced each time init runs: once at construction and again after any download.
	 */
	private CertStore certStore;
	
	public CRLManager(String path) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, FileNotFoundException {
		this.path = path;
		init();		
	}
		
	private void init() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, FileNotFoundException {
		Set<CRL> result = new HashSet<CRL>();
		log.info("Obtendo cadeia de certificados do caminho: " + path);
		for (File file : Util.files(path)) {
			result.add(load(file));						
		}
		CertStoreParameters params = new CollectionCertStoreParameters(result);
		// CRLs in this store are looked up by issuer in getCertStoreWithCRLs.
		certStore = CertStore.getInstance("Collection", params);
	}

	private final CRL load(File file) {
		try {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			InputStream input = new FileInputStream(file);
			try {
				// The stream is closed whether or not parsing succeeds; a parse error is logged
				// and gives null.
				return factory.generateCRL(input);
			} finally {
				IOUtils.closeQuietly(input);
			}
		} catch (FileNotFoundException e) {
			log.error("o arquivo " + file.getAbsolutePath() + " n\ufffdo foi encontrado.");	
			return null;
		} catch (GeneralSecurityException e) {
			log.error("o arquivo " + file.getAbsolutePath() + " n\ufffdo \ufffd uma crl v\ufffdlida.");
			return null;
		}		
	}
	
	private File downloadCRL(X509Certificate certificate) throws IOException {
		log.info("download da crl do emissor " + certificate.getIssuerX500Principal().getName());
		// Only the URI names found in the certificate's distribution points are used.
		String[] distributionPoint = getDistributionPoint(certificate);		
		return downloadCRL(distributionPoint);
	}
	
	private File downloadCRL(String[] distributionPoint) throws IOException {
		File file = null;
		// Only the first URI is ever used: the loop breaks after a successful copy, and any
		// failure throws. With two URIs the second is never tried. An empty array returns null and
		// downloads nothing.
		for (String urlDistributionPoint : distributionPoint) {
			URL url = new URL(urlDistributionPoint);
			// The local file name is the last segment of the URL path; for example, "/ac/lcr.crl"
			// gives "lcr.crl".
			String[] parts = url.getFile().split("/");
			String name = parts[parts.length - 1];
			// Rejects empty and dot names, and any name that File would reduce to something else,
			// such as one with a platform separator. This keeps the download inside the directory.
			if (name.length() == 0 || name.equals(".") || name.equals("..")
					|| !name.equals(new File(name).getName())) {
				log.error("nome de arquivo de crl inv\u00e1lido na url: " + url);
				throw new IOException("Nome de arquivo de crl inv\u00e1lido na url " + url);
			}
			// Joins the directory and the name with exactly one "/".
			if (path.endsWith("/")) {
				file = new File(path + name);
			} else {
				file = new File(path + "/" + name);
			}
			log.info("crl from: " + url);
			try {
				copyURLToFile(url, file);
			} catch (IOException e) {				
				// The write failure is logged with the target file and rethrown; network failures
				// were already turned into InternetIndisponivelException in copyURLToFile.
				log.error("N\ufffdo foi poss\ufffdvel atualizar a lista de certificados revogados localmente no caminho: " + file);
				throw e;
			}
			break;
		}
		return file;
	}
	
	/**
	 * Copia os bytes da URL <code>source</code> para o arquivo
	 * <code>destination</code>, sobrescrevendo-o se já existir.
	 * 
	 * @param source
	 *            a <code>URL</code> de origem
	 * @param destination
	 *            o arquivo de destino
	 * @throws IOException
	 *             se o arquivo de destino não puder ser escrito
	 */
	private void copyURLToFile(URL source, File destination) throws IOException {
		InputStream input;
		try {
			// A failure to connect or to open the stream becomes the unchecked
			// InternetIndisponivelException carrying the URL. Errors while writing stay
			// IOException.
			URLConnection conn = source.openConnection();
			// 5 minutos
			conn.setConnectTimeout(5 * 60000);
			// 5 * 60000 ms is 300000 ms. The read timeout limits each wait for data, not the whole
			// download.
			conn.setReadTimeout(5 * 60000);
			input = conn.getInputStream();
		} catch (IOException e) {
			log.error("url inacessivel " + source);
			throw new InternetIndisponivelException("N\ufffdo foi poss\ufffdvel atualizar lista de certificados revogados na url " + source.toString(), source.toString());			
		}

		try {
			// Overwrites any existing file of the same name. The output is closed before the
			// input.
			FileOutputStream output = new FileOutputStream(destination);
			try {				
				IOUtils.copy(input, output);
			} finally {
				IOUtils.closeQuietly(output);
			}
		} finally {
			IOUtils.closeQuietly(input);
		}
	}
	
	/**
	 * Pega o ponto de distribuição para CRL do certificado.
	 */
	private static CRLDistPoint getCRLDistPoint(X509Certificate cert)
			throws IOException {

		// getExtensionValue returns the value wrapped in an OCTET STRING; fromExtensionValue
		// unwraps it before parsing.
		byte[] bytes = cert
				.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());

		return CRLDistPoint.getInstance(X509ExtensionUtil
				.fromExtensionValue(bytes));
	}

	
	private static String[] getDistributionPoint(X509Certificate cert) throws IOException {
		CRLDistPoint dist = getCRLDistPoint(cert);
		DistributionPoint[] points = dist.getDistributionPoints();
		List<String> result = new ArrayList<String>();
		for (DistributionPoint distributionPoint : points) {
			// Only names tagged as URIs are kept; other name types in a distribution point are
			// ignored.
			GeneralNames generalNames = (GeneralNames) distributionPoint.getDistributionPoint().getName();
			for (GeneralName generalName : generalNames.getNames()) {
				if (generalName.getTagNo() == GeneralName.uniformResourceIdentifier) {					
					DERIA5String s = (DERIA5String) generalName.getName();
					result.add(s.getString());
				}
			}
		}		
		return result.toArray(new String[result.size()]);
	}
	
	
	
	public CertStore getCertStoreWithCRLs(List<Certificate> certificateChain) throws IOException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, CertificateException, CRLException, CertStoreException{
		// Set when any download happened, so the directory is reread only once, after the loop.
		boolean reload = false;
		for (Certificate cert : certificateChain) {
			X509Certificate xcert = (X509Certificate) cert;
			X500Principal issuer = xcert.getIssuerX500Principal();
			X509CRLSelector selector = new X509CRLSelector();
			selector.addIssuer(issuer);
			// Searches by the issuer of each certificate in the chain; a self-signed root is
			// looked up by its own name.
			Collection<? extends CRL> crls = certStore.getCRLs(selector);
			if (crls.isEmpty()) {
				log.info("n\ufffdo encontrou crl " + issuer.getName()) ;				
				downloadCRL(xcert);	
				reload = true;
			} else {
				for (CRL crl : crls) {
					X509CRL xcrl = (X509CRL) crl;	
					// Each expired CRL of the issuer triggers a download. Two expired CRLs from
					// one issuer fetch the same URL twice.
					if (xcrl.getNextUpdate().before(new Date())) {
						log.info("crl expirada " + issuer.getName()) ;
						downloadCRL(xcert);
						reload = true;
					}
				}
			}	
		}
		if (reload) {
			log.info("recarregando crls...");
			// init rereads the whole directory and replaces certStore. Lookups made earlier in the
			// loop used the old store.
			init();
		}		
		return certStore;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).
			append("path", this.path).
			append("certStore", this.certStore).
			toString();
	}
	
	
}
