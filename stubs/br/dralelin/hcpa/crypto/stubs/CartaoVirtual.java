package br.dralelin.hcpa.crypto.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * STAND-IN do cartão inserido na leitora (não é código do produto). Conecta-se à leitora virtual do
 * vsmartcard-vpcd (pcscd, 127.0.0.1:35963) e responde ao protocolo dela: mensagens de 2 bytes de
 * tamanho (big-endian) e os dados; 1 byte é comando (0 desliga, 1 liga, 2 reset, 4 pede o ATR),
 * mais de 1 byte é APDU, respondida com 6D 00. Só o ATR é lido pelo programa; as chaves vêm do
 * driver PKCS#11 (SoftHSM2). Terminar o processo é retirar o cartão.
 * Uso: CartaoVirtual ATR-em-hex [porta]
 */
public class CartaoVirtual {

	public static void main(String[] args) throws Exception {
		byte[] atr = hex(args[0]);
		int porta = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
		try (Socket socket = new Socket("127.0.0.1", porta)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			System.out.println("cartão inserido, ATR " + args[0]);
			while (true) {
				byte[] msg = new byte[in.readUnsignedShort()];
				in.readFully(msg);
				byte[] resposta = null;
				if (msg.length == 1 && msg[0] == 4) {
					resposta = atr;
				} else if (msg.length > 1) {
					resposta = new byte[] { 0x6D, 0x00 };
				}
				if (resposta != null) {
					out.writeShort(resposta.length);
					out.write(resposta);
					out.flush();
				}
			}
		}
	}

	private static byte[] hex(String s) {
		s = s.replaceAll("[^0-9A-Fa-f]", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
