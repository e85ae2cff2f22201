package com.belrador.shiyouhui.bean;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One file part of a multipart upload (SocketHttpRequester): its name, its content (a file or
 * bytes), the form field it is sent under and its content type.
 */
public class FormFile {

	private String filname;

	private byte[] data;

	private File file;

	private String parameterName;

	private String contentType = "application/octet-stream";

	public FormFile(String filname, byte[] data, String parameterName, String contentType) {
		this.filname = filname;
		this.data = data;
		this.parameterName = parameterName;
		if (contentType != null) {
			this.contentType = contentType;
		}
	}

	public FormFile(String filname, File file, String parameterName, String contentType) {
		this.filname = filname;
		this.file = file;
		this.parameterName = parameterName;
		if (contentType != null) {
			this.contentType = contentType;
		}
	}

	/**
	 * The file on the phone, null for a part made from bytes.
	 */
	public File getFile() {
		return file;
	}

	public String getFilname() {
		return filname;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String getContentType() {
		return contentType;
	}

	public long getLength() {
		return file != null ? file.length() : data.length;
	}

	/**
	 * The content; the caller closes it.
	 */
	public InputStream openStream() throws IOException {
		return file != null ? new FileInputStream(file) : new ByteArrayInputStream(data);
	}
}
