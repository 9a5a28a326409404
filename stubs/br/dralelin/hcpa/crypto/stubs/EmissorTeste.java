package br.dralelin.hcpa.crypto.stubs;

import br.dralelin.hcpa.crypto.ProviderManager;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * STAND-IN da AC ICP-Brasil e da emissão do cartão A3 (não é código do produto).
 * A partir de uma pasta e da URL do ponto de distribuição de CRL, cria: a AC "AC Teste" em
 * trust-anchor/, certificados de titular no formato A3 (CN NOME:CPF, otherName 2.16.76.1.3.1) em
 * certificados/, a CRL da AC em crl-publicada/, um token SoftHSM2 (SOFTHSM2_CONF) com a chave e o
 * certificado do titular sob o alias "maria", e lib/ com aetpkss1.so e cmP11.so ligados ao SoftHSM.
 * Uso: EmissorTeste pasta url-crl (SOFTHSM2_CONF deve apontar para pasta/softhsm2.conf).
 */
public class EmissorTeste {

	public static final String PIN = "1234";
	public static final String ALIAS = "maria";
	public static final String TITULAR = "MARIA DA SILVA";
	public static final String CPF = "12345678901";
	public static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";

	private final File pasta;
	private final String urlCrl;
	private KeyPair chavesAc;
	private X509Certificate ac;
	private long serial = System.currentTimeMillis();

	public static void main(String[] args) throws Exception {
		new EmissorTeste(new File(args[0]), args[1]).emitir();
	}

	public EmissorTeste(File pasta, String urlCrl) {
		this.pasta = pasta.getAbsoluteFile();
		this.urlCrl = urlCrl;
		ProviderManager.addBouncyCastelProvider();
	}

	public void emitir() throws Exception {
		chavesAc = chaves();
		X500Name nomeAc = new X500Name("C=BR,O=ICP-Brasil,CN=AC Teste");
		JcaX509v3CertificateBuilder b = builder(nomeAc, nomeAc, chavesAc);
		b.addExtension(X509Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(X509Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		ac = assina(b);
		grava("trust-anchor/ac-teste.cer", ac.getEncoded());

		KeyPair maria = chaves();
		X509Certificate certMaria = titular(TITULAR, CPF, maria, true);
		grava("certificados/maria.cer", certMaria.getEncoded());
		X509Certificate revogado = titular("JOAO REVOGADO", "98765432100", chaves(), true);
		grava("certificados/revogado.cer", revogado.getEncoded());
		grava("certificados/sem-nao-repudio.cer", titular("ANA SEM REPUDIO", "11122233344", chaves(), false).getEncoded());

		X509v2CRLBuilder crl = new X509v2CRLBuilder(nomeAc, new Date());
		crl.setNextUpdate(new Date(System.currentTimeMillis() + 7 * 86400000L));
		crl.addCRLEntry(revogado.getSerialNumber(), new Date(), CRLReason.keyCompromise);
		String[] partes = new URL(urlCrl).getPath().split("/");
		grava("crl-publicada/" + partes[partes.length - 1], crl.build(signer()).getEncoded());

		token(maria.getPrivate(), certMaria);
	}

	private X509Certificate titular(String nome, String cpf, KeyPair chaves, boolean naoRepudio) throws Exception {
		JcaX509v3CertificateBuilder b = builder(new X500Name("C=BR,O=ICP-Brasil,OU=AC Teste,CN=" + nome + ":" + cpf),
				new X500Name("C=BR,O=ICP-Brasil,CN=AC Teste"), chaves);
		int uso = KeyUsage.digitalSignature | KeyUsage.keyEncipherment | (naoRepudio ? KeyUsage.nonRepudiation : 0);
		b.addExtension(X509Extension.keyUsage, true, new KeyUsage(uso));
		// nascimento ddMMyyyy + CPF + NIS + RG + orgao expedidor
		String dados = "01011980" + cpf + "00000000000" + "000000000000000" + "SSPRS ";
		ASN1Encodable outroNome = new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("2.16.76.1.3.1"),
				new DERTaggedObject(true, 0, new DEROctetString(dados.getBytes("ISO-8859-1"))) });
		b.addExtension(X509Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.otherName, outroNome)));
		// como na ICP-Brasil, o ponto de distribuição lista mais de uma URL (a segunda, um espelho, não é servida)
		DistributionPointName dp = new DistributionPointName(new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.uniformResourceIdentifier, urlCrl),
				new GeneralName(GeneralName.uniformResourceIdentifier, urlCrl.replace("/crl/", "/espelho/")) }));
		b.addExtension(X509Extension.cRLDistributionPoints, false,
				new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(dp, null, null) }));
		return assina(b);
	}

	private JcaX509v3CertificateBuilder builder(X500Name sujeito, X500Name emissor, KeyPair chaves) {
		long agora = System.currentTimeMillis();
		return new JcaX509v3CertificateBuilder(emissor, BigInteger.valueOf(serial++), new Date(agora - 86400000L),
				new Date(agora + 365 * 86400000L), sujeito, chaves.getPublic());
	}

	private X509Certificate assina(X509v3CertificateBuilder b) throws Exception {
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(b.build(signer()));
	}

	private ContentSigner signer() throws Exception {
		return new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(chavesAc.getPrivate());
	}

	private static KeyPair chaves() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private void grava(String nome, byte[] bytes) throws IOException {
		FileUtils.writeByteArrayToFile(new File(pasta, nome), bytes);
	}

	/** inicializa o token SoftHSM2 e grava nele a chave e o certificado do titular */
	private void token(PrivateKey chave, X509Certificate cert) throws Exception {
		String conf = System.getenv("SOFTHSM2_CONF");
		if (conf == null) {
			throw new IllegalStateException("defina SOFTHSM2_CONF=" + new File(pasta, "softhsm2.conf"));
		}
		File tokens = new File(pasta, "tokens");
		tokens.mkdirs();
		// como um cartão, o token não faz resumos: com eles o SunPKCS11 fecha a última sessão e o SoftHSM
		// desloga o token no meio da assinatura (o SoftHSM 2.6 ignora o primeiro item da lista)
		FileUtils.writeStringToFile(new File(conf), "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n"
				+ "log.level = ERROR\nslots.mechanisms = -CKM_MD5,CKM_MD5,CKM_SHA_1,CKM_SHA224,CKM_SHA256,CKM_SHA384,CKM_SHA512\n", "UTF-8");
		Process p = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "Cartao Teste",
				"--so-pin", "12345678", "--pin", PIN).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("softhsm2-util falhou");
		}
		File lib = new File(pasta, "lib");
		lib.mkdirs();
		for (String nome : new String[] { "aetpkss1.so", "cmP11.so" }) {
			Files.deleteIfExists(new File(lib, nome).toPath());
			Files.createSymbolicLink(new File(lib, nome).toPath(), Paths.get(SOFTHSM));
		}
		Provider p11 = Security.getProvider("SunPKCS11").configure("--name=EmissorTeste\nlibrary=" + SOFTHSM);
		KeyStore ks = KeyStore.getInstance("PKCS11", p11);
		ks.load(null, PIN.toCharArray());
		ks.setKeyEntry(ALIAS, chave, null, new Certificate[] { cert });
		((java.security.AuthProvider) p11).logout();
	}
}
