/*
 * Streams an HTTP response body into an OutputStream, reports start, throttled progress and end to
 * an optional listener, and saves the expected size on a DownloadTask. The two-argument download
 * makes one attempt: with a positive offset it sends a Range header and expects 206, otherwise it
 * expects 200, and it closes the stream it was given. The one-argument download wraps it in a
 * retry loop that feeds each failure's partial length back in as the next offset. cancel() may run
 * while an attempt is reading; it sets a shared flag and aborts the request, which the read loop
 * and failure handling turn into a cancelled DownloadException.
 */
package com.ixvoro.browser.download;

import android.content.Context;

import com.ixvoro.browser.MyApp;
import com.ixvoro.browser.net.MyHttpClient;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class HttpDownloader {
	private final static int DEFAULT_CHUNK_SIZE = 4 * 1024;
	private final static int DEFAULT_REFRESH_RATE = 1000;
	private final static int MAX_RETRY = 3;
	private static String TAG = "DownloadTask";

	private DownloadListener listener = null;
	/**
	 * Volatile so that a cancel() made on another thread is seen by the read loop.
	 */
	private volatile boolean mcancel = false;
	/**
	 * True only while a request is out, so cancel() aborts a live request and not an idle one.
	 */
	private volatile boolean mRequest = false;

	private MyHttpClient mHttpApi;
	private HttpRequestBase mHttpRequest;
	/**
	 * Bytes already held plus the response's content length, recomputed on each attempt;
	 * getTotalSize returns the latest.
	 */
	private long totalSize;
	private DownloadTask mDownloadTask;
	private Context mContext;

	public interface DownloadListener {
		public void downloadStarted(DownloadTask task, long totalSize);

		public void downloadProgress(DownloadTask task,
				long downloadedLength, long totalSize);

		public void downloadEnded(DownloadTask task);
	}

	public HttpDownloader(MyHttpClient httpApi,
			HttpRequestBase httpRequest) {
		this(new DownloadTask(), httpApi, httpRequest);
	}
	
	public HttpDownloader(DownloadTask downloadTask,MyHttpClient httpApi,
			HttpRequestBase httpRequest) {
		this(downloadTask, httpApi, httpRequest,null);
	}
	public HttpDownloader(DownloadTask downloadTask,MyHttpClient httpApi,
			HttpRequestBase httpRequest,DownloadListener listener){
		mHttpApi = httpApi;
		mHttpRequest = httpRequest;
		mDownloadTask = downloadTask;
		this.listener = listener;
		mContext = MyApp.getInstance().getApplicationContext();
	}

	public void setDownloadListener(DownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * Makes up to MAX_RETRY (3) attempts. Only a DownloadException is retried, unless it comes
	 * from cancel(), and each retry resumes from the exception's partial length. Any other exception
	 * ends the loop at once. The attempts write through a stream whose close does nothing, so os
	 * stays open for a retry and is closed here once the loop ends.
	 */
	public long download(OutputStream os) throws Exception {
		// with retries
		long downloadedLength = 0;
		boolean completed;
		int currentRetry = 0;
		OutputStream attemptOs = new FilterOutputStream(os) {
			// Overridden because FilterOutputStream's own array write goes one byte at a time.
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() {
			}
		};
		do {
			currentRetry++;
			try {

				completed = true;
				// A zero length, as at the start or after an HTTP error whose partial length is 0,
				// means a fresh request with no Range header.
				if (downloadedLength == 0) {
					downloadedLength = download(attemptOs, -1);
				} else {
					downloadedLength = download(attemptOs, downloadedLength);
				}

			} catch (DownloadException e) {
				if (currentRetry < MAX_RETRY && !isDownloadCancelled()) {
					completed = false;
					// For example, a failure after 12288 bytes makes the next attempt ask for
					// bytes=12288-.
					downloadedLength = e.getPartialLength();

				} else {
					os.close();
					throw e;
				}
			} catch (Exception e) {
				// Plain exceptions, such as a refused resume, are not retried.
				os.close();
				throw e;
			}

		} while (!completed);

		os.close();
		return downloadedLength;

	}

	/**
	 * A single resumed attempt with no retries; a downloadedSize of 0 or less downloads from the
	 * start.
	 */
	public long resume(OutputStream os, long downloadedSize) throws Exception {
		return download(os, downloadedSize);
	}

	public void cancel() {
		mcancel = true;
		// Outside a request only the flag is set, and the next download clears it on entry, so
		// such a cancel has no effect.
		if (mRequest) {
			mHttpRequest.abort();
		}
	}

	private boolean isDownloadCancelled() {
		return this.mcancel;
	}

	public long download(OutputStream os, long downloadedSize) throws Exception {
		InputStream is = null;
		// Clears any cancel made before this call, so only a cancel during the call counts.
		mcancel = false;
		long total = 0;
		if (downloadedSize > 0) {
			total = downloadedSize;
		}
		int length;
		boolean writingFailed = false;
		try {
			try {
				boolean resumed = false;
				if (downloadedSize > 0) {

					// For example, downloadedSize 1000 sends bytes=1000- and the reply should be
					// 206 with the remaining bytes.
					mHttpRequest.setHeader("Range", "bytes=" + downloadedSize + "-");
					resumed = true;
				}
				mRequest = true;
				HttpResponse rp = mHttpApi
						.executeHttpRequest(mHttpRequest);
				int responseCode = rp.getStatusLine().getStatusCode();
				HttpEntity mHttpEntity = rp.getEntity();
				// With 1000 bytes held and a 4000-byte body, totalSize is 5000, the full file
				// size.
				totalSize = total + mHttpEntity.getContentLength();
				// The task is saved as ongoing only when its size is unset or has changed, so a
				// retry that sees the same size writes nothing.
				if(mDownloadTask.taskSize > 0){
					if(mDownloadTask.taskSize != totalSize){
						mDownloadTask.taskSize = totalSize;
						mDownloadTask.updateState(mContext, DownloadTask.STATE_ONGOING);
					}
				}else{
					mDownloadTask.taskSize = totalSize;
					mDownloadTask.updateState(mContext, DownloadTask.STATE_ONGOING);
				}

				if (listener != null) {
					listener.downloadStarted(mDownloadTask, totalSize);
				}

				boolean isOk = false;
				if (resumed) {
					if (responseCode == 206) {
						isOk = true;
					} else if (responseCode == 416) {
						mRequest = false;
						if (os != null) {
							try {
								os.close();
							} catch (IOException e) {

							}
						}
						if(is != null){
							try {
								is.close();
							} catch (IOException e) {
		
							}
						}
						
						return downloadedSize;
						
					} else {
						// Any other status on a resume is not a DownloadException, so the retry
						// loop stops.
						throw new Exception("Cannot resume download");
					}
				} else {
					if (responseCode == 200) {
						isOk = true;
					}
				}

				// The partial length of 0 makes a retry start from scratch. The refused body is
				// consumed so that its connection goes back to the pool for that retry.
				if (!isOk) {
					mHttpEntity.consumeContent();
					throw new DownloadException("HTTP error code: " + responseCode,
							0l, 7, responseCode);
				}

				is = new InputStreamWrapper(mHttpEntity.getContent(), mHttpEntity);

				byte buf[] = new byte[DEFAULT_CHUNK_SIZE];
				long lastListened = 0;
				while ((length = is.read(buf)) != -1) {
					// Cancellation is checked after each read, so a chunk read after cancel() is
					// dropped rather than written.
					if (isDownloadCancelled()) {
						break;
					} else {
						try {
							os.write(buf, 0, length);
							total += length;
						} catch (IOException e) {
							// The failure is only recorded here; it is thrown after the streams
							// are closed, carrying the bytes written so far.
							writingFailed = true;
							break;
						}

						long now = System.currentTimeMillis();
						if (listener != null) {
							// lastListened starts at 0, so the first chunk always reports; after
							// that at most one report per second, and the final bytes may go
							// unreported before downloadEnded.
							if (now - lastListened > DEFAULT_REFRESH_RATE) {
								lastListened = now;
								listener.downloadProgress(mDownloadTask, total,
										totalSize);
							}
						}

					}
				}
			} catch (IOException e1) {
				// An abort from cancel() surfaces here as an IOException from the read, and the
				// flag tells it apart from a network failure; both keep the byte count for a
				// resume.
				if (isDownloadCancelled())
					throw new DownloadException("Download cancelled",
							total, 1);

				throw new DownloadException(e1.getMessage(), total, 6);
			}
		} catch (Throwable t) {
			// release the request and streams before passing the failure on
			mRequest = false;
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
			}
			throw t;
		}
		mRequest = false;

		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
			}
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				// ignore
			}
		}

		// The order decides the error: a cancel wins over a write failure, and downloadEnded is
		// reached only when neither happened.
		if (isDownloadCancelled())
			throw new DownloadException("Download cancelled",
					total, 1);

		if (writingFailed)
			throw new DownloadException("Cannot write output stream", total, 6);

		if (listener != null) {
			listener.downloadEnded(mDownloadTask);
		}
		return total;
	}

	/**
	 * Wraps the entity's stream so that closing it also consumes the entity and releases the
	 * connection; every other call goes straight through.
	 */
	private class InputStreamWrapper extends InputStream {

		private InputStream is;
		private HttpEntity entity;

		public InputStreamWrapper(InputStream is, HttpEntity entity) {
			this.is = is;
			this.entity = entity;
		}

		@Override
		public int available() throws IOException {
			return is.available();
		}

		public void close() throws IOException {
			is.close();
			entity.consumeContent();
		}

		public void mark(int readlimit) {
			is.mark(readlimit);
		}

		public boolean markSupported() {
			return is.markSupported();
		}

		public int read() throws IOException {
			return is.read();
		}

		public int read(byte[] m) throws IOException {
			return is.read(m);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return is.read(b, off, len);

		}

		public void reset() throws IOException {
			is.reset();
		}

		public long skip(long n) throws IOException {
			return is.skip(n);
		}
	}

	/**
	 * Zero until an attempt has received a response.
	 */
	public long getTotalSize() {
		return totalSize;
	}
}
