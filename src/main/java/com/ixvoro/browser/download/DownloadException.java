package com.ixvoro.browser.download;

/**
 * A failed or cancelled transfer. code: 1 cancelled, 6 I/O error, 7 HTTP status (httpStatus set).
 * partialLength is how many bytes were saved, so a retry can resume from there.
 */
public class DownloadException extends Exception {
	private static final long serialVersionUID = 1L;

	private long partialLength;
	private int code;
	private int httpStatus;

	public DownloadException(String msg, long partialLength, int code, int httpStatus) {
		super(msg);
		this.partialLength = partialLength;
		this.code = code;
		this.httpStatus = httpStatus;
	}

	public DownloadException(String msg, long partialLength, int code) {
		this(msg, partialLength, code, 0);
	}

	public DownloadException(int code, String msg) {
		this(msg, 0L, code, 0);
	}

	public DownloadException(String msg, long partialLength) {
		this(msg, partialLength, 0, 0);
	}

	public long getPartialLength() {
		return partialLength;
	}

	public int getCode() {
		return code;
	}

	public int getHttpStatus() {
		return httpStatus;
	}
}
