/*
 * Signs a list of stored documents one at a time with a certificate and private key taken from a
 * smart card. For each key, sign fetches the document and a server-supplied timestamp through the
 * remote service. If configured to, it stamps a line with the certificate holder's name into the
 * PDF, wraps the bytes in a CMS envelope and hands the envelope back to the service for storage.
 * Subclasses implement executeSign to load credentials from the card and call sign for each key.
 * Parse, stamping and signing failures surface as FatalException.
 */
package br.dralelin.hcpa.crypto.applet;

import br.dralelin.hcpa.crypto.CMSSigner;
import br.dralelin.hcpa.crypto.Signer;
import br.dralelin.hcpa.crypto.SmartCard;
import br.dralelin.hcpa.crypto.exception.FatalException;
import br.dralelin.hcpa.crypto.service.DocumentAndSysdate;
import br.dralelin.hcpa.crypto.util.PdfWriteLine;
import br.dralelin.hcpa.crypto.util.Util;

import java.io.ByteArrayOutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Assinador
{

	private static Log log = LogFactory.getLog(Assinador.class);

	IServiceInvocations remote;
	boolean writeLastLine;

	public Assinador(IServiceInvocations remote, boolean writeLastLine, Object... params)
	{
		this.remote = remote;
		this.writeLastLine = writeLastLine;
	}

	abstract Boolean executeSign(SmartCard smartCard, String alias,
			List<Integer> keys);

	/**
	 * @param key
	 *            Chave do documento a ser assinado;
	 */
	boolean sign(Integer key, Certificate certificate,
			PrivateKey privateKey)
	{
		//inexiste bloqueio de documentos
		log.debug("iniciando assinatura...");
		 
		DocumentAndSysdate documentAndSysdate = remote.getDocumentAndSysdate(key);
		byte[] bytesDoc = documentAndSysdate.getDocument();
		// The server's time string must match this pattern exactly: four-digit year, month, day, a
		// literal T, then hours, minutes and seconds. It is read in the JVM's default time zone.
		DateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        Date signingTime = null;
		try {
			signingTime = formatter.parse(documentAndSysdate.getSysdate());
		} catch (ParseException e) {
			e.printStackTrace();
			throw new FatalException("Erro no parse da data recebida do servidor", e);
		}
			 
		// The stamped bytes replace the original, so the signature covers the added line.
		if (writeLastLine)
		{
			ByteArrayOutputStream out = writeLastLine(bytesDoc, signingTime, certificate);
			bytesDoc = out.toByteArray();
		}

		// The same signingTime goes into both the stamped line and the CMS signing-time attribute.
		byte[] bytesCMS = doSign(bytesDoc, signingTime, privateKey, certificate);

		// The service receives the envelope only after signing succeeded. Every failure throws, so
		// the method returns true or does not return at all.
		remote.salva(key, bytesCMS);
		log.debug("assinatura realizada com sucesso.");

		return true;
	}

	/**
	 * A new CMSSigner is created per document, and any checked or runtime failure from generate
	 * becomes a FatalException.
	 */
	private byte[] doSign(byte[] bytes, Date signingTime, PrivateKey privateKey, Certificate certificate)
	{
		log.info("documento com " + bytes.length + " bytes");
		log.debug("doSign...");
		byte[] result = null;

		Signer signer = new CMSSigner();
		try
		{
			result = signer.generate(bytes, privateKey, certificate, signingTime);
		}
		catch (Exception e)
		{
			throw new FatalException("Falha na assinatura", e);
		}

		log.info("envelope: " + result.length);
		return result;
	}

	private ByteArrayOutputStream writeLastLine(byte[] bytesDoc, Date signingTime, Certificate certificate)
	{
		ByteArrayOutputStream out = null;
		try
		{
			out = new ByteArrayOutputStream();
			// The holder name is taken from the certificate and written by PdfWriteLine into out
			// as a new last line of the document.
			String titular = Util.getNomeTitular(certificate);
			PdfWriteLine.writeLine(bytesDoc, titular, signingTime, out);
			return out;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new FatalException("erro fatal ao escrever no documento", e);
		}
	}

}
