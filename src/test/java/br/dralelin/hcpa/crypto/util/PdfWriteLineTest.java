/*
 * Builds PDFs in memory with iText, shared with other tests through pdf and texto. It checks that
 * PdfWriteLine stamps the signing line on the last page only and rejects bytes that are not a PDF
 * with IOException.
 */
package br.dralelin.hcpa.crypto.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class PdfWriteLineTest {

	/** PDF de duas páginas feito com o iText. */
	public static byte[] pdf(int paginas) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		for (int i = 1; i <= paginas; i++) {
			// A page break is added only before pages 2 onward, so paginas=2 gives one break and
			// two pages.
			if (i > 1) document.newPage();
			document.add(new Paragraph("Laudo pagina " + i));
		}
		document.close();
		return out.toByteArray();
	}

	public static String texto(byte[] pdf, int pagina) throws Exception {
		// Page numbers start at 1, as in iText.
		return new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(pagina);
	}

	@Test
	public void escreveLinhaNaUltimaPagina() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The holder name goes in upper case while the check expects "Maria Da Silva", so
		// writeLine must recase the name.
		PdfWriteLine.writeLine(pdf(2), "MARIA DA SILVA", new Date(), out);

		byte[] assinado = out.toByteArray();
		assertTrue(texto(assinado, 2).contains("Documento certificado digitalmente por Maria Da Silva em"));
		assertFalse(texto(assinado, 1).contains("Documento certificado"));
	}

	@Test(expected = IOException.class)
	public void pdfInvalidoLancaErro() throws Exception {
		PdfWriteLine.writeLine("nao e um pdf".getBytes(), "MARIA DA SILVA", new Date(), new ByteArrayOutputStream());
	}
}
