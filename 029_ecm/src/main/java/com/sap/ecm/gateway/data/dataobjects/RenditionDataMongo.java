/*
 * Holds the attributes of one content rendition for the CMIS RenditionData interface. The class
 * has no setters, so only the copy constructor fills the values; an instance built with the
 * no-argument constructor returns null from every getter.
 */
package com.sap.ecm.gateway.data.dataobjects;

import com.sap.ecm.gateway.commons.util.AbstractExtensionMongo;

import java.math.BigInteger;

import org.apache.chemistry.opencmis.commons.data.RenditionData;

public class RenditionDataMongo extends AbstractExtensionMongo implements RenditionData {

	private String streamId;
	private String mimeType;
	private BigInteger length;
	private String kind;
	private String title;
	private BigInteger height;
	private BigInteger width;
	private String renditionDocumentId;

	public RenditionDataMongo() {
	}

	/**
	 * Copies the extensions and every rendition attribute from r through its BigInteger getters,
	 * so length, height and width keep their full value; r must not be null.
	 */
	public RenditionDataMongo(RenditionData r) {
		super(r.getExtensions());
		this.streamId = r.getStreamId();
		this.mimeType = r.getMimeType();
		this.length = r.getBigLength();
		this.kind = r.getKind();
		this.title = r.getTitle();
		this.height = r.getBigHeight();
		this.width = r.getBigWidth();
		this.renditionDocumentId = r.getRenditionDocumentId();
	}

	@Override
	public String getStreamId() {
		return streamId;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public BigInteger getBigLength() {
		return length;
	}

	@Override
	public String getKind() {
		return kind;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public BigInteger getBigHeight() {
		return height;
	}

	@Override
	public BigInteger getBigWidth() {
		return width;
	}

	@Override
	public String getRenditionDocumentId() {
		return renditionDocumentId;
	}
}
