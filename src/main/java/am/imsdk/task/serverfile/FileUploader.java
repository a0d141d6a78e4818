/*
 * Uploads one byte array to the file server and gets back the server's file ID. validateParams
 * checks the input and the UID, and the single step starts an AsyncTask that posts the bytes in
 * the background. Its onPostExecute reads the reply's fid field on the main thread, stores it in
 * fileId and advances the task. Progress is reported as the body goes out and again when the reply
 * arrives.
 */
package am.imsdk.task.serverfile;

import am.imsdk.model.IMPrivateMyself;
import am.imsdk.serverfile.ServerFileTask;

import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * Uploads bytes to the file server in one POST and receives the file ID the server gave them.
 */
public final class FileUploader extends ServerFileTask {
	/**
	 * [in] file content
	 */
	public byte[] bytes;

	/**
	 * [out] file ID on the server, set before done
	 */
	public String fileId = "";

	private long uid;

	public FileUploader() {
		// One step only, run by runStep(1).
		stepCount = 1;
	}

	final class ByteUploadTask extends AsyncTask<byte[], Integer, String> {
		/**
		 * Copied from the outer uid by runStep before execute is called.
		 */
		private long uid = 0;

		private FileUploader owner = FileUploader.this;

		private String uploadBytes(final byte[] data) throws IOException {
			HttpClient httpClient = newHttpClient();

			// The verification key is the MD5 hex of the length followed by the UID: 5000 bytes
			// and UID 42 digest the text "500042".
			String key = Codec.digest(data.length + "" + this.uid);
			HttpPost httpPost = new HttpPost(owner.getBaseUrl() + "?fromuid="
					+ this.uid + "&vercode=" + key);

			// The body is written in pieces so that progress follows the bytes sent.
			ByteArrayEntity entity = new ByteArrayEntity(data) {
				@Override
				public void writeTo(OutputStream outStream) throws IOException {
					int offset = 0;
					while (offset < data.length) {
						// Chunks of at most 4096 bytes: 5000 bytes go out as 4096 and then 904,
						// reporting about 81.9% and then 100%.
						int length = Math.min(4096, data.length - offset);
						outStream.write(data, offset, length);
						offset += length;
						owner.transferredBytes = offset;
						owner.setProgress(100.0 * owner.transferredBytes / owner.getTotalSize());
					}
					outStream.flush();
				}
			};
			entity.setContentType("application/octet-stream");
			httpPost.setEntity(entity);

			HttpResponse response = httpClient.execute(httpPost);
			if (response == null) {
				Logger.logError("response == null");
				return "";
			}

			String result = EntityUtils.toString(response.getEntity(), "UTF-8");
			// The reply length is added to both counts so that progress ends at 100: a 20-byte
			// reply to 5000 bytes gives 5020 of 5020.
			owner.overheadBytes += result.length();
			owner.transferredBytes += result.length();
			owner.setProgress(100.0 * owner.transferredBytes / owner.getTotalSize());
			return result;
		}

		@Override
		protected String doInBackground(byte[]... params) {
			String result = "";
			try {
				result = this.uploadBytes(params[0]);
			} catch (IOException e) {
				e.printStackTrace();
				// The empty result still goes on to onPostExecute.
				Logger.logError("upload error! length=" + params[0].length);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			String fileId = owner.readReply(result, "fid", "Upload Failed");
			// When readReply returns null, the task stops here without setting fileId or calling
			// nextStep.
			if (fileId == null) {
				return;
			}
			owner.fileId = fileId;
			owner.nextStep();
		}
	}

	@Override
	public final void validateParams() {
		if (bytes == null || bytes.length == 0) {
			failWithIMSDKError();
			return;
		}
		// Read here so that runStep can hand it to the background task; a zero UID fails the task
		// like empty bytes do.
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
			ByteUploadTask uploadTask = new ByteUploadTask();
			uploadTask.uid = this.uid;
			uploadTask.execute(bytes);
			break;
		}
	}

	@Override
	public final long getTotalSize() {
		if (bytes == null) {
			return 0;
		}
		return bytes.length + overheadBytes;
	}

	protected String getBaseUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("http://").append(sServerAddress)
				.append("/file/upload");
		return sb.toString();
	}
}
