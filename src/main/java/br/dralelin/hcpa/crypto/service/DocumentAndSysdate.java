/*
 * Serializable pair holding a document's bytes and a date kept as plain text.
 */
package br.dralelin.hcpa.crypto.service;

import java.io.Serializable;

public class DocumentAndSysdate implements Serializable{
	
	private byte[] document;
	/**
	 * Stored as a String and never parsed here.
	 */
	private String sysdate;

	public DocumentAndSysdate() {
		super();
	}

	public DocumentAndSysdate(byte[] document, String sysdate) {
		super();
		// Stores the caller's array itself, so later changes to it show through getDocument.
		this.document = document;
		this.sysdate = sysdate;
	}

	public byte[] getDocument() {
		return document;
	}

	public void setDocument(byte[] document) {
		this.document = document;
	}

	public String getSysdate() {
		return sysdate;
	}

	public void setSysdate(String sysdate) {
		this.sysdate = sysdate;
	}
	
	
	
}
