/*
 * Parses an encoded CMS signed-data structure into a CMSSignedData object, from either a byte
 * array or an input stream, with malformed input surfacing as CMSException.
 */
package br.dralelin.hcpa.crypto;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

public class CMSReader {

	private static final Log log = LogFactory.getLog(CMSReader.class);

	public static CMSSignedData read(byte[] signedData) throws CMSException {
		return new CMSSignedData(signedData);
	}

	public static CMSSignedData read(InputStream signedData) throws CMSException {
		return new CMSSignedData(signedData);
	}
	
}
