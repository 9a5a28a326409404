/*
 * Stamps one line of text, naming a signer and a date, onto the last page of a PDF and writes the
 * result to a stream. writeLine reads the bytes, draws the text from getLine at the bottom left in
 * 8-point Helvetica, and closes the stamper so the output is written.
 */
package br.dralelin.hcpa.crypto.util;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.WordUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PdfWriteLine {

	private static final Log log = LogFactory.getLog(PdfWriteLine.class); 
	
	private static final int FONT_SIZE = 8;
	/**
	 * Positional arguments: %1$s receives the capitalized name and %2$s the formatted date.
	 */
	private static final String LINE = "Documento certificado digitalmente por %1$s em %2$s ";

	public static void writeLine(byte[] doc, String nome, Date data, OutputStream out) throws IOException, DocumentException {
		log.debug("++ BEGIN writeLine");
		try {
			String line = getLine(nome, data);

			PdfReader reader = new PdfReader(doc);
			PdfStamper stamp = new PdfStamper(reader, out);

			BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
			log.debug("write line -->> " + line);
			// Under-content is drawn beneath the page's existing content, on the last page only.
			PdfContentByte under = stamp.getUnderContent(reader.getNumberOfPages());
			under.beginText();
			under.setFontAndSize(font, FONT_SIZE);
			// The text starts 10 points right of and 10 points above the page's bottom-left
			// corner, with no rotation.
			under.showTextAligned(PdfContentByte.ALIGN_LEFT, line, 10, 10, 0);
			under.newlineText();
			under.endText();

			// Closing the stamper is what writes the stamped PDF to out, so it must come before
			// the reader is closed.
			stamp.close();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing a variable typed Exception compiles because precise rethrow narrows it to
			// the IOException and DocumentException the try body can raise.
			throw e;
		}
		log.debug("++ END writeLine");
	}
	
	/**
	 * Uses the default locale's date-time style, fixed to the America/Sao_Paulo zone, and
	 * capitalizeFully lowercases each word before uppercasing its first letter, so "ABC DEF"
	 * becomes "Abc Def".
	 */
	private static String getLine(String nome, Date data){
		String line = null;
		try {
			DateFormat df = DateFormat.getDateTimeInstance();
			df.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
			String dataf = df.format(data);
			line = String.format(PdfWriteLine.LINE, WordUtils.capitalizeFully(nome), dataf);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return line;
	}
}
