/*
 * Static helpers for certificate and card handling: hex formatting of byte arrays, PEM text
 * conversion in both directions, directory and native-library lookups, and extraction of the
 * holder name and registration number from an X.509 certificate. getCadastroPessoaFisica relies on
 * getSubjectAlternativeNames, which flattens each alternative name into a "type;oid;content"
 * string, using getOtherName for type 0 entries. getATR reads the answer-to-reset bytes of an
 * inserted card through javax.smartcardio.
 */
package br.dralelin.hcpa.crypto.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;

public class Util {

	/**
	 * Object identifiers looked up inside otherName entries of the subject alternative names.
	 */
	public static final String OID_CADASTRO_PF = "2.16.76.1.3.1";
	public static final String OID_CADASTRO_INSS = "2.16.76.1.3.6";
	public static final String OID_CADASTRO_ELEITOR = "2.16.76.1.3.5";
	
	public static String byteToHex(byte[] atr) {
		return byteToHex(atr, " ");
	}

	/**
	 * The array must hold at least one byte: the last byte is read after the loop, so an empty
	 * array reads index -1 and throws. Example with "_": {0x3B, 0x0F} gives "3B_0F".
	 */
	public static String byteToHex(byte[] atr, String delimiter) {
		StringBuffer sb = new StringBuffer();

		// Stops before the last byte so no delimiter trails the result; single-digit values get a
		// leading zero.
		for (int i = 0; i < atr.length - 1; i++) {
			String element = Integer.toString((atr[i]) & 0xff, 16);
			if (element.length() < 2) {
				sb.append("0").append(element).append(delimiter);
			} else {
				sb.append(element).append(delimiter);
			}
		}

		String element = Integer.toString((atr[atr.length - 1]) & 0xff, 16);
		if (element.length() < 2) {
			sb.append("0").append(element);
		} else {
			sb.append(element);
		}

		return sb.toString().toUpperCase();
	}

	/**
	 * Converts each certificate in list order; the first IOException stops the whole conversion.
	 */
	public static List<String> pem(List<Certificate> certificates) throws IOException{
		List<String> result = new ArrayList<String>();
		
		for (Certificate cert : certificates) {
			result.add(pem(cert));
		}
		
		return result;
	}
	
	public static String pem(Certificate certificate) throws IOException {
		Writer writer = new StringWriter();
		PEMWriter pWriter = new PEMWriter(writer);
		pWriter.writeObject(certificate);
		// Closing flushes the PEM text into the StringWriter before it is read.
		pWriter.close();

		return writer.toString();
	}

	public static List<Certificate> der(List<String> pem) throws IOException{
		List<Certificate> result = new ArrayList<Certificate>();
		
		for (String p : pem) {
			result.add(der(p));
		}
		
		return result;
	}
	
	public static Certificate der(String pem) throws IOException {
		return der(new StringReader(pem));
	}

	/**
	 * Reads only the first PEM object; the cast throws ClassCastException if that object is not a
	 * Certificate.
	 */
	public static Certificate der(Reader reader) throws IOException {
		PEMReader prReader = new PEMReader(reader);

		return (Certificate) prReader.readObject();
	}

	/**
	 * Splits the list on semicolons and keeps, in input order, only entries the process can write
	 * to; nonexistent paths are dropped.
	 */
	public static final File[] canWrite(String diretorios) {
		List<File> result = new ArrayList<File>();
		File d = null;

		String[] dirs = diretorios.split(";");
		for (String dir : dirs) {

			d = new File(dir);
			if (d.canWrite()) {
				result.add(d);
			}
		}

		return result.toArray(new File[] {});
	}

	/**
	 * Returns only regular files, not subdirectories, and throws FileNotFoundException when the
	 * path is missing or not a directory.
	 */
	public static final File[] files(String diretorio) throws FileNotFoundException {
		File dir = new File(diretorio);

		if (dir.exists() == true && dir.isDirectory() == true) {
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isFile();
				}
			});

			return files;
		}
		throw new FileNotFoundException("O diretï¿½rio fornecido nï¿½o existe ou nï¿½o ï¿½ um diretï¿½rio. " + diretorio);
	}

	/**
	 * Splits the subject string on commas and returns the first piece containing "CN=" with every
	 * "CN=" removed, e.g. "CN=ABC:123, O=X" gives "ABC:123"; returns null when no piece matches. A
	 * comma inside a value also splits it.
	 */
	public static String getSubjectCN(Certificate certificate) {
		if (certificate == null) {
			throw new IllegalArgumentException("Argumento obrigatï¿½rio");
		}

		String[] distinguishedNames = ((X509Certificate) certificate).getSubjectX500Principal().toString().split(",");

		for (String name : distinguishedNames) {
			if (name.indexOf("CN=") > -1) {
				return name.replaceAll("CN=", "");
			}
		}

		return null;
	}

	/**
	 * Keeps the CN text before the first colon, so "ABC:123" gives "ABC"; a CN without a colon
	 * comes back whole.
	 */
	public static final String getNomeTitular(Certificate certificate) {
		if (certificate == null) {
			throw new IllegalArgumentException("Argumento obrigatï¿½rio");
		}

		String subjectCN = getSubjectCN(certificate);
		return subjectCN == null ? null : subjectCN.split(":")[0];
	}

	/**
	 * Returns null when no alternative name contains the OID; the content must be at least 19
	 * characters long or substring throws.
	 */
	public static String getCadastroPessoaFisica(X509Certificate certificate) {
		for (String string : getSubjectAlternativeNames(certificate)) {
			if (string.indexOf(OID_CADASTRO_PF) > -1) {
				// entry format is "type;oid;content"; the number is the 11 characters after the first 8 of the content
				String value = string.split(";")[2];
				return value.substring(8, 19);
			}
		}
		return null;
	}

	/**
	 * Produces "0;oid;content" for otherName entries and "type;;value" for types 1, 2 and 6, whose
	 * empty middle field keeps the value at split index 2; other types are skipped. A parsing
	 * failure is printed and yields an empty list.
	 */
	protected static List<String> getSubjectAlternativeNames(X509Certificate certificate) {

		List<String> identities = new ArrayList<String>();

		try {
			final Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
			if (altNames == null) {
				return Collections.emptyList();
			}

			String str = null;

			for (List<?> item : altNames) {
				Integer type = (Integer) item.get(0);
				Object value = item.get(1);

				switch (type) {
				case 0:
					identities.add(type + ";" + getOtherName(value));
					break;
				case 1:
				case 2:
				case 6:
					str = (String) value;
					identities.add(type + ";;" + str);
					break;
				default:
					break;
				}
			}
		} catch (CertificateParsingException e) {
			e.printStackTrace();
		}

		return identities;
	}

	/**
	 * Expects the DER bytes of a SEQUENCE holding an OID and a tagged value. Strings are taken as
	 * text and octet strings decoded as ISO-8859-1; any other type leaves the content null, giving
	 * "oid;null". A read failure returns null.
	 */
	private static String getOtherName(Object value) {
		byte[] bytes = (byte[]) value;
		DERObjectIdentifier oid = null;
		String conteudo = null;

		try {
			ASN1InputStream inps = new ASN1InputStream(bytes);
			DERSequence seq = (DERSequence) inps.readObject();
			inps.close();

			Enumeration<?> en = seq.getObjects();

			oid = (DERObjectIdentifier) en.nextElement();

			// the value is wrapped in two levels of tagging
			ASN1TaggedObject taggedObject = (ASN1TaggedObject) en.nextElement();
			DERObject obj = ((ASN1TaggedObject) taggedObject.getObject()).getObject();
			if (obj instanceof DERString) {
				DERString str = (DERString) obj;
				conteudo = str.getString();
			} else if (obj instanceof DEROctetString) {
				DEROctetString octet = (DEROctetString) obj;
				conteudo = new String(octet.getOctets(), "ISO-8859-1");
			}
			return oid + ";" + conteudo;

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] getATR() {
		Card card = null;
		try {

			TerminalFactory factory = TerminalFactory.getDefault();
			// Lists only terminals that currently hold a card.
			List<CardTerminal> insertions = factory.terminals().list(CardTerminals.State.CARD_INSERTION);

			if (insertions.isEmpty()) {
				throw new Exception("NÃ£o tem cartÃ£o inserido");
			}

			// Connects with "*", accepting any protocol; when several terminals hold cards, the
			// last one connected supplies the ATR.
			for (CardTerminal terminal : insertions) {
				card = terminal.connect("*");	
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return card.getATR().getBytes();
	}
	
	/**
	 * Tries each java.library.path entry, split on ";" with a ".dll" extension on Windows and on
	 * ":" with ".so" otherwise, and returns the first existing absolute file. For "abc" with
	 * "/usr/lib:/opt" it checks "/usr/lib/abc.so", then "/opt/abc.so", and returns null if neither
	 * exists.
	 */
	public static File getAbsolutePath(final String libName){
		String[] searchPaths = null;
	    String extensao = null;
		if( System.getProperty("os.name").toLowerCase().indexOf("windows") > -1)
	    {
			searchPaths = System.getProperty("java.library.path").split(";");
			extensao = ".dll";
	    }
		else
	    {
			searchPaths = System.getProperty("java.library.path").split(":");
			extensao = ".so";
   	    }
		
		for (String string : searchPaths) {
			StringBuilder sb = new StringBuilder(string);
			sb.append(File.separator);
			sb.append(libName);
			sb.append(extensao);
			
			File file = new File(sb.toString());
			if(file.exists() && file.isAbsolute()){
				return file;
			}
		}
		
		return null;
	}

}
