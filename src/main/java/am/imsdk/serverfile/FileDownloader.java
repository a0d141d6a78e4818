/*
 * Downloads a server file into memory in two background steps. Step 1 posts the file id, the user
 * id and a digest of the two to the download endpoint, then takes the real url from the short
 * reply. Step 2 GETs that url and reads the body into buffer, up to a cap of 1048576 bytes. Each
 * AsyncTask writes into the enclosing instance's realUrl, fileLength, buffer and byte counters,
 * and calls nextStep only on success, so step 2 depends on the realUrl that step 1 sets. Progress
 * is transferred bytes divided by getTotalSize.
 */
package am.imsdk.serverfile;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;

import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class FileDownloader extends ServerFileTask {
	/**
	 * Must pass IMParamJudge.isFileIDLegal in validateParams and is sent as the fid form field.
	 */
	public String fileId = "";
	private long uid;
	/**
	 * Set by UrlFetchTask from the server reply; step 2 fails while it is null or empty.
	 */
	protected String realUrl = "";
	/**
	 * Zero until the download's Content-Length is read, and getTotalSize treats zero as unknown.
	 * It is set to the cap when the body is too large.
	 */
	public int fileLength;
	/**
	 * Assigned only after every byte of Content-Length has arrived.
	 */
	public byte[] buffer;

	/**
	 * Largest body accepted, and also the total size assumed while fileLength is still zero.
	 */
	private static int MAX_FILE_LENGTH = 1048576;

	public FileDownloader() {
		// Two steps: fetch the real url, then download its bytes.
		stepCount = 2;
	}

	final class UrlFetchTask extends
			AsyncTask<String, Integer, String> {
		/**
		 * Copied from the owner in runStep before execute; requestUrl sends nothing while it is
		 * zero.
		 */
		private long uid = 0;

		private FileDownloader owner = FileDownloader.this;

		/**
		 * Turns any IOException into an empty string, so onPostExecute always receives a non-null
		 * reply.
		 */
		private String fetchUrl(String... params) {
			String requestResult = "";
			try {
				requestResult = this.requestUrl(params[0]);
			} catch (IOException e) {
				e.printStackTrace();
				Logger.logError("fetchURL error! url=" + params[0]);
				requestResult = "";
			}
			return requestResult;
		}

		private HttpPost buildRequest(String fileID, boolean isOldServer)
				throws UnsupportedEncodingException {
			// The vercode field is a digest of the file id followed by the decimal uid; for
			// example, id "abc" and uid 42 digest "abc42".
			String key = Codec.digest(fileID + this.uid);
			String url = this.owner.getBaseUrl();

			HttpPost httpPost = new HttpPost(url);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("fid", fileID));
			nvps.add(new BasicNameValuePair("fromuid", "" + this.uid));
			nvps.add(new BasicNameValuePair("vercode", key));
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
			return httpPost;
		}

		private String requestUrl(String fileID) throws IOException {
			if (uid == 0) {
				Logger.logError("mUID == 0");
				return "";
			}
			if (fileID == null) {
				Logger.logError("fileID == null");
				return "";
			}
			if (fileID.length() == 0) {
				Logger.logError("fileID.length() == 0");
				return "";
			}
			HttpClient httpClient = newHttpClient();

			HttpResponse response = null;

			// 请求文件ID码
			HttpPost httpPost = this.buildRequest(fileID, false);
			try {
				response = httpClient.execute(httpPost);
			} catch (UnknownHostException e) { // 如果地址解析错误，重试一次
				// On UnknownHostException the request is rebuilt and executed once more, and any
				// failure of that second attempt gives an empty reply. Other IOExceptions
				// propagate to fetchUrl.
				httpPost = this.buildRequest(fileID, true);
				try {
					response = httpClient.execute(httpPost);
				} catch (Exception e1) {
					Logger.logError("httpClient.execute error! fileID=" + fileID);
					return "";
				}
			}
			if (response == null) {
				Logger.logError("response == null");
				return "";
			}
			// Progress first counts the posted form body; the constant offsets added to
			// overheadBytes feed getTotalSize.
			owner.transferredBytes = httpPost.getEntity().getContentLength();
			owner.overheadBytes += owner.transferredBytes - 121;
			owner.setProgress(100.0 * owner.transferredBytes / owner.getTotalSize());
			InputStream inputStream = response.getEntity().getContent();

			int MAX_URL_LENGTH = 1024;
		    byte[] byteURL = new byte[MAX_URL_LENGTH];
			int recvLength = 0;
			int tempLength = 0;
			long responseContentLength = response.getEntity().getContentLength();
			// Reads until end of stream or until 1024 bytes are buffered. A reply that fills the
			// whole buffer is rejected, and so is one whose length differs from Content-Length,
			// including an unknown length of -1. For example, a 300-byte body with Content-Length
			// 300 passes.
			while (tempLength != -1 && recvLength < MAX_URL_LENGTH) {
				tempLength = inputStream.read(byteURL, recvLength, MAX_URL_LENGTH
						- recvLength);
				if (tempLength != -1) {
					recvLength += tempLength;
				}
			}
			if (recvLength == byteURL.length) {
				Logger.logError("recvLength == 1024");
				return "";
			}
			if (responseContentLength != recvLength) {
				Logger.logError("responseContentLength != recvLength");
				return "";
			}

			String reply = new String(byteURL, 0, recvLength, "UTF8");
			owner.transferredBytes += responseContentLength;
			owner.overheadBytes += responseContentLength - 188;
			owner.setProgress(100.0 * owner.transferredBytes / owner.getTotalSize());
			return reply;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// readReply extracts the "url" field; a null result stops here without calling
			// nextStep.
			String url = owner.readReply(result, "url", "Illegal FileID");
			if (url == null) {
				return;
			}
			owner.realUrl = url;
			owner.nextStep();
		}

		@Override
		protected String doInBackground(String... params) {
			return this.fetchUrl(params);
		}
	}

	@Override
	public final void validateParams() {
		// Both checks end the task through failWithIMSDKError before any network work; the uid
		// read here is what step 1 sends.
		if (!IMParamJudge.isFileIDLegal(fileId)) {
			failWithIMSDKError();
			return;
		}
		this.uid = IMPrivateMyself.getInstance().getUID();
		if (this.uid == 0) {
			failWithIMSDKError();
			return;
		}
	}

	@Override
	public final void runStep(int step) {
		switch (step) {
		case 1:
			// onPostExecute of this task calls nextStep only after realUrl has been set.
			UrlFetchTask fetchTask = new UrlFetchTask();
			fetchTask.uid = this.uid;
			fetchTask.execute(fileId);
			break;
		case 2:
			// Step 2 proceeds only with a non-empty realUrl from step 1.
			if (this.realUrl == null) {
				failWithIMSDKError();
				return;
			}
			if (this.realUrl.length() == 0) {
				failWithIMSDKError();
				return;
			}
			ByteDownloadTask downloadTask = new ByteDownloadTask();
			downloadTask.execute(this.realUrl);
			break;
		}
	}

	final class ByteDownloadTask extends
			AsyncTask<String, Integer, byte[]> {
		private FileDownloader owner = FileDownloader.this;

		private byte[] downloadBytes(String... params) throws IOException {
			String realURL = params[0];
			if (realURL == null) {
				Logger.logError("realURL == null");
				return null;
			}
			if (realURL.length() == 0) {
				Logger.logError("realURL.length() == 0");
				return null;
			}
			HttpClient httpClient = newHttpClient();

			HttpGet httpGet = new HttpGet(realURL);
			HttpResponse response = httpClient.execute(httpGet);
			// The url length is counted as sent bytes before the response is checked.
			this.owner.transferredBytes += realURL.length();
			this.owner.overheadBytes += (realURL.length() - 166);
			this.owner.setProgress(100.0 * this.owner.transferredBytes / this.owner.getTotalSize());
			if (response == null) {
				Logger.logError("response == null");
				return null;
			}

			InputStream inputStream = response.getEntity().getContent();

			byte[] bytes = null;
			int tempLength = 0;
			int recvLength = 0;
			long contentLength = response.getEntity().getContentLength();
			// An unknown length of -1 is refused, because the buffer is allocated to exactly
			// Content-Length bytes.
			if (contentLength < 0) {
				Logger.logError("contentLength < 0");
				return null;
			}
			// For a body over the cap, such as 2,000,000 bytes, fileLength becomes 1048576 for
			// getTotalSize, the task fails with an SDK error and no body is read.
			if (contentLength > FileDownloader.MAX_FILE_LENGTH) {
				this.owner.fileLength = FileDownloader.MAX_FILE_LENGTH;
				Logger.logError("mRealFileLength > MAX_FILE_LENGTH");
				failWithIMSDKError();
				return null;
			}
			this.owner.fileLength = (int) contentLength;
			bytes = new byte[this.owner.fileLength];
			// Each chunk advances progress. The loop stops at end of stream or once fileLength
			// bytes are in, and a short stream returns null.
			while (tempLength != -1 && recvLength < this.owner.fileLength) {
				tempLength = inputStream.read(bytes, recvLength,
						this.owner.fileLength - recvLength);
				if (tempLength != -1) {
					recvLength += tempLength;
					this.owner.transferredBytes += tempLength;
					this.owner.setProgress(100.0 * this.owner.transferredBytes / this.owner.getTotalSize());
				}
			}
			if (this.owner.fileLength != recvLength) {
				Logger.logError("mRealFileLength != recvLength");
				return null;
			}
			return bytes;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
			// Null covers every failure in downloadBytes, including an IOException caught in
			// doInBackground, and is reported as a network error.
			if (result == null) {
				this.owner.failWithNetworkError();
				return;
			}
			this.owner.buffer = result;
			this.owner.nextStep();
		}

		@Override
		protected byte[] doInBackground(String... params) {
			byte[] bytes = null;
			try {
				bytes = this.downloadBytes(params);
			} catch (IOException e) {
				e.printStackTrace();
				Logger.logError("downFile error! params[0]=" + params[0]);
			}
			return bytes;
		}
	}

	@Override
	public final long getTotalSize() {
		// For example, fileLength 2000 and overheadBytes 50 give 166 + 309 + 2000 + 50 = 2525.
		// Before the length is known, progress is measured against 1048576.
		if (fileLength == 0) {
			return MAX_FILE_LENGTH;
		}
		return 166 + 309 + fileLength + overheadBytes;
	}

	/**
	 * Step 1 posts to this address; subclasses override it to pick another endpoint.
	 */
	protected String getBaseUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("http://").append(sServerAddress)
				.append("/file/download");
		return sb.toString();
	}
}
