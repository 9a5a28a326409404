/*
 * Static helpers for the certificate and smart-card code: hex formatting of ATR bytes, conversion
 * between certificates and PEM text, directory and native-library lookups, reading of X.509 names,
 * validity and alternative names, reading a card's ATR, and finding a CMS signer's certificate.
 * getSubjectAlternativeNames flattens each entry into a semicolon-separated string, and
 * getCadastroPessoaFisica splits those strings to pick a value out. The certificate helpers cast
 * to X509Certificate, so other certificate types fail with ClassCastException.
 */
package br.dralelin.hcpa.crypto.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.cert.selector.X509CertificateHolderSelector;
import org.bouncycastle.cert.selector.jcajce.JcaX509CertSelectorConverter;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class Util {

	public static final String		OID_CADASTRO_PF			= "2.16.76.1.3.1";
	public static final String		OID_CADASTRO_INSS		= "2.16.76.1.3.6";
	public static final String		OID_CADASTRO_ELEITOR	= "2.16.76.1.3.5";

	public static String byteToHex(final byte[] atr) {
		return byteToHex(atr, " ");
	}

	/**
	 * Each byte is masked to 0..255 and padded to two hex digits, with the delimiter between bytes
	 * but not after the last; {0x3B, 0x0F} with "_" gives "3B_0F", and byte -15 gives "F1". The
	 * array needs at least one byte because the last element is read unconditionally.
	 */
	public static String byteToHex(final byte[] atr, final String delimiter) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < (atr.length - 1); i++) {
			String element = Integer.toString(atr[i] & 0xFF, 16);
			if (element.length() < 2) sb.append("0").append(element).append(delimiter);
			else sb.append(element).append(delimiter);
		}
		String element = Integer.toString(atr[atr.length - 1] & 0xFF, 16);
		if (element.length() < 2) sb.append("0").append(element);
		else sb.append(element);
		return sb.toString().toUpperCase();
	}

	/**
	 * Keeps input order, one PEM string per certificate; der(List) converts back in the same
	 * order.
	 */
	public static List<String> pem(final List<Certificate> certificates) throws IOException {
		List<String> result = new ArrayList<String>();
		for (Certificate cert : certificates) {
			result.add(Util.pem(cert));
		}
		return result;
	}

	public static String pem(final Certificate certificate) throws IOException {
		Writer writer = new StringWriter();
		PEMWriter pWriter = new PEMWriter(writer);
		pWriter.writeObject(certificate);
		pWriter.close();
		return writer.toString();
	}

	public static List<Certificate> der(final List<String> pem) throws IOException {
		List<Certificate> result = new ArrayList<Certificate>();
		for (String p : pem) {
			result.add(der(p));
		}
		return result;
	}

	public static Certificate der(final String pem) throws IOException {
		return der(new StringReader(pem));
	}

	/**
	 * Reads only the first PEM object, and the finally block closes the reader whether or not
	 * parsing succeeds; an object that is not a Certificate fails the cast.
	 */
	public static Certificate der(final Reader reader) throws IOException {
		Certificate result = null;
		PEMReader prReader = null;
		try {
			prReader = new PEMReader(reader);
			result = (Certificate) prReader.readObject();
		}
		finally {
			prReader.close();
		}
		return result;
	}

	/**
	 * Splits on ';' and keeps, in order, only the entries the process can write to; "/a;/b" with
	 * only /b writable gives [/b].
	 */
	public static final File[] canWrite(final String diretorios) {
		List<File> result = new ArrayList<File>();
		File d = null;
		for (String dir : diretorios.split(";")) {
			d = new File(dir);
			if (d.canWrite()) result.add(d);
		}

		return result.toArray(new File[0]);
	}

	/**
	 * Missing paths and plain files raise FileNotFoundException; the result holds regular files
	 * only, no subdirectories.
	 */
	public static final File[] files(final String diretorio) throws FileNotFoundException {
		File dir = new File(diretorio);

		if (!dir.exists() || !dir.isDirectory()) throw new FileNotFoundException("O diret\ufffdrio fornecido n\ufffdo existe ou n\ufffdo \ufffd um diret\ufffdrio. "
			+ diretorio);

		File[] files = dir.listFiles(new FileFilter() {

			public boolean accept(final File pathname) {
				return pathname.isFile();
			}
		});

		return files;
	}

	/**
	 * Splits the principal's string form on commas and returns the first part containing "CN="
	 * with that marker removed, so "CN=ABC:123, O=X" gives "ABC:123"; null when no part has it.
	 */
	public static String getSubjectCN(final Certificate certificate) {
		if (certificate == null) throw new IllegalArgumentException("Argumento obrigat\ufffdrio");

		String[] distinguishedNames = ((X509Certificate) certificate).getSubjectX500Principal().toString().split(",");
		for (String name : distinguishedNames) {
			if (name.indexOf("CN=") > -1) return name.replaceAll("CN=", "");
		}
		return null;
	}

	/**
	 * Keeps the CN up to its first colon, so "ABC:123" gives "ABC"; a CN without a colon is
	 * returned whole.
	 */
	public static final String getNomeTitular(final Certificate certificate) {
		if (certificate == null) throw new IllegalArgumentException("Argumento obrigat\ufffdrio");
		String subjectCN = Util.getSubjectCN(certificate);
		return (subjectCN == null) ? null : subjectCN.split(":")[0];
	}

	/**
	 * Formats notBefore and notAfter as "dd/MM/yyyy - dd/MM/yyyy" in the JVM's default time zone.
	 */
	public static final String getPeriodoValidade(final Certificate certificate) {
		if (certificate == null) throw new IllegalArgumentException("Argumento obrigatório");

		Date dataInicial = Util.getDataInicial(certificate);
		Date dataFinal = Util.getDataFinal(certificate);

		DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

		StringBuilder periodoValidade = new StringBuilder();

		periodoValidade.append(formatter.format(dataInicial));
		periodoValidade.append(" - ");
		periodoValidade.append(formatter.format(dataFinal));

		return periodoValidade.toString();
	}

	private static Date getDataFinal(final Certificate certificate) {
		if (certificate == null) throw new IllegalArgumentException("Argumento obrigatório");

		return ((X509Certificate) certificate).getNotAfter();
	}

	private static Date getDataInicial(final Certificate certificate) {
		if (certificate == null) throw new IllegalArgumentException("Argumento obrigatório");

		return ((X509Certificate) certificate).getNotBefore();
	}

	/**
	 * Takes the first flattened alternative name that contains the OID, picks field 2 of
	 * "type;oid;value" and returns characters 8 to 18 of it (11 characters); a value shorter than
	 * 19 characters makes substring throw, and null means no entry matched.
	 */
	public static String getCadastroPessoaFisica(final X509Certificate certificate) {

		for (String string : Util.getSubjectAlternativeNames(certificate)) {

			if (string.indexOf(Util.OID_CADASTRO_PF) > -1) {
				String value = string.split(";")[2];
				return value.substring(8, 19);
			}
		}
		return null;
	}

	/**
	 * Tag 0 (otherName) becomes "0;oid;value" and tag 6 (URI) becomes "6;;uri", the empty middle
	 * field keeping the value at split index 2; other tags are skipped, and a missing extension or
	 * a parse failure gives an empty list.
	 */
	protected static List<String> getSubjectAlternativeNames(final X509Certificate certificate) {
		List<String> identities = new ArrayList<String>();

		try {

			Collection<List> altNames = X509ExtensionUtil.getSubjectAlternativeNames(certificate);
			if (altNames == null) return Collections.emptyList();

			for (List item : altNames) {
				Integer type = (Integer) item.get(0);
				Object value = item.get(1);
				System.out.println(type + "=" + value.getClass());

				switch (type.intValue()) {
					case 0: {
						identities.add(type + ";" + Util.getOtherName((DLSequence) value));
						break;
					}
					case 6: {
						identities.add(type + ";;" + value);
						break;
					}
				}
			}

		}
		catch (CertificateParsingException e) {
			e.printStackTrace();
		}
		return identities;
	}

	/**
	 * Reads the otherName as an OID followed by a tagged value; octet and printable strings are
	 * decoded with the platform charset, UTF-8 strings directly, and any other type leaves info
	 * null, giving "oid;null".
	 */
	private static String getOtherName(final DLSequence value) {
		DERObjectIdentifier derOid = (DERObjectIdentifier) value.getObjectAt(0);
		DERTaggedObject derTagged = (DERTaggedObject) value.getObjectAt(1);
		String info = null;
		ASN1Primitive derObj = derTagged.getObject();

		if (derObj instanceof ASN1OctetString) {
			ASN1OctetString octet = (ASN1OctetString) derObj;
			info = new String(octet.getOctets());
		}
		else if (derObj instanceof DERPrintableString) {
			DERPrintableString printable = (DERPrintableString) derObj;
			info = new String(printable.getOctets());
		}
		else if (derObj instanceof DERUTF8String) {
			DERUTF8String str = (DERUTF8String) derObj;
			info = str.getString();
		}

		return derOid + ";" + info;
	}

	/**
	 * Connects with any protocol to each terminal that holds a card and returns the ATR of the
	 * last one listed; no card, or any failure, prints the error and returns null.
	 */
	public static byte[] getATR() {
		Card card = null;
		try {
			TerminalFactory factory = TerminalFactory.getDefault();
			List<CardTerminal> insertions = factory.terminals().list(CardTerminals.State.CARD_INSERTION);
			if (insertions.isEmpty()) throw new Exception("Não tem cartão inserido");
			for (CardTerminal terminal : insertions) {
				card = terminal.connect("*");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return card.getATR().getBytes();
	}

	/**
	 * Splits java.library.path on ';' with a .dll suffix when os.name contains "windows",
	 * otherwise on ':' with .so, so "abc" under /usr/lib becomes /usr/lib/abc.so; the first
	 * existing absolute file wins, and null means no match.
	 */
	public static File getAbsolutePath(final String libName) {
		String[] searchPaths = null;
		String extensao = null;
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
			searchPaths = System.getProperty("java.library.path").split(";");
			extensao = ".dll";
		}
		else {
			searchPaths = System.getProperty("java.library.path").split(":");
			extensao = ".so";
		}
		File file = null;
		for (String path : searchPaths) {
			StringBuilder sb = new StringBuilder(path);
			sb.append(File.separator);
			sb.append(libName);
			sb.append(extensao);
			file = new File(sb.toString());
			if (file.exists() && file.isAbsolute()) return file;
		}
		return null;
	}

	/**
	 * Matches certificates on the issuer and serial number in the signer's identifier; the result
	 * is empty when the store holds no match.
	 */
	public static Collection<? extends Certificate> getSignerCertificate(final CertStore certStore, final SignerInformation signer)
		throws CertStoreException {

		JcaX509CertSelectorConverter conv = new JcaX509CertSelectorConverter();
		X509CertificateHolderSelector holderSelector = new X509CertificateHolderSelector(signer.getSID().getIssuer(), signer.getSID()
			.getSerialNumber());

		return certStore.getCertificates(conv.getCertSelector(holderSelector));
	}
}
