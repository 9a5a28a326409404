package br.dralelin.hcpa.crypto.applet;

/**
 * Item da lista de certificados: mostra o rótulo e guarda o alias.
 */
public class KeyValue {

	private String label;
	private String value;

	public KeyValue(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// The combo box shows items through toString, so this is the visible label.
		return label;
	}

}
