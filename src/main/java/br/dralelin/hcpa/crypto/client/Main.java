/*
 * Uploads a file to the remote service. The single argument holds pairs such as
 * "URL_SERVICE=u&FILE_PATH=f&tipo=1". getParams splits and checks them, main reads the whole file,
 * builds a Cliente for the URL and removes the two fixed keys. It then passes the bytes and the
 * remaining pairs to insereOriginal. Any exception is logged and ends the process with exit code
 * 1.
 */
package br.dralelin.hcpa.crypto.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Main {

	private static final Log log = LogFactory.getLog(Cliente.class);

	private static final String URL_SERVICE_PARAM_NAME = "URL_SERVICE";
	private static final String FILE_PATH_PARAM_NAME = "FILE_PATH";

	public static void main(String[] args) {
		log.debug("iniciando...");
		try {
			if (args.length == 0) {
				throw new Exception("Sem argumentos");
			}

			Map<String, String> params = getParams(args[0]);
			InputStream input = new FileInputStream(params.get(FILE_PATH_PARAM_NAME));

			byte[] bytes = IOUtils.toByteArray(input);
			input.close();

			Cliente cliente = new Cliente(params.get(URL_SERVICE_PARAM_NAME));

			// Only the extra pairs should reach the server with the file, so the two connection
			// keys are removed after use.
			params.remove(URL_SERVICE_PARAM_NAME);
			params.remove(FILE_PATH_PARAM_NAME);

			log.debug("> > >");
			cliente.getService().insereOriginal(bytes, params);
			log.debug("< < <");
		} catch (Exception e) {
			log.fatal("", e);
			System.exit(1);
		}
		log.debug("saindo...");
	}

	private static final Map<String, String> getParams(String args) throws Exception {
		Map<String, String> result = new HashMap<String, String>();

		String[] params = args.split("&");
		for (String str : params) {
			// The limit of 2 keeps any further "=" in the value, so "a=b=c" gives key "a" and
			// value "b=c". A piece with no "=" maps its key to null, and a repeated key keeps its
			// last value.
			String[] par = str.split("=", 2);

			result.put(par[0], par.length == 2 ? par[1] : null);
		}
		// Only checks that the key is present, so a key given without "=" passes this check with a
		// null value.
		if (!result.containsKey(FILE_PATH_PARAM_NAME)) {
			throw new Exception("O parametro " + FILE_PATH_PARAM_NAME + " e obrigatorio");
		}
		if (!result.containsKey(URL_SERVICE_PARAM_NAME)) {
			throw new Exception("O parametro " + URL_SERVICE_PARAM_NAME + " e obrigatorio");
		}
		// The path must name an existing regular file before main tries to read it.
		File file = new File(result.get(FILE_PATH_PARAM_NAME));
		if (!file.exists()) {
			throw new Exception("O arquivo nao foi encontrado no caminho fornecido \n" + file.getAbsolutePath());
		}
		if (!file.isFile()) {
			throw new Exception("O argumento fornecido nao e um arquivo");
		}

		return result;
	}

}
