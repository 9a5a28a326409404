/*
 * Inserts a document through Cliente's service, finds it as the highest numeric id in documentos,
 * and checks its bytes and its properties file of attributes.
 */
package br.dralelin.hcpa.crypto.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import br.dralelin.hcpa.crypto.Ambiente;
import br.dralelin.hcpa.crypto.stubs.ServidorDocumentos;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ClienteTest {

	@Test
	public void insereOriginalGuardaDocumentoComAtributos() throws Exception {
		File documentos = new File(Ambiente.PASTA, "documentos");
		// Seeding file 41 makes the new id at least 42, since the server takes the largest numeric
		// file name plus one.
		FileUtils.writeByteArrayToFile(new File(documentos, "41"), new byte[] { 1 });
		Map<String, String> atributos = new HashMap<String, String>();
		atributos.put("paciente", "123");

		new Cliente(Ambiente.servidor()).getService().insereOriginal("laudo".getBytes(), atributos);

		String id = String.valueOf(ServidorDocumentos.maiorId(documentos));
		assertArrayEquals("laudo".getBytes(), FileUtils.readFileToByteArray(new File(documentos, id)));
		Properties props = new Properties();
		try (Reader in = new FileReader(new File(documentos, id + ".properties"))) {
			props.load(in);
		}
		assertEquals("123", props.getProperty("paciente"));
	}
}
