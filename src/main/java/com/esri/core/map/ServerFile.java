package com.esri.core.map;

import com.esri.core.internal.io.handler.AuthenticatedUrl;
import com.esri.core.internal.io.handler.HttpRequestHandler2;
import com.esri.core.internal.io.handler.ResponseListener;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Server-hosted file.
 */
public class ServerFile {

	private String name;

	private ServerFolder parent;

	private String url;

	private UserCredentials credentials;

	private String downloadDirectory;

	private ProgressListener progressListener;

	/**
	 * Hears how far a download has come: the bytes of the file saved so far and its size, or -1
	 * when the server doesn't tell it.
	 */
	public interface ProgressListener {
		void reportProgress(String path, long bytesDownloaded, long totalBytesToDownload);
	}

	/**
	 * Constructs a {@link ServerFile} given the parent {@link ServerFolder}.
	 * 
	 * @param parent
	 *            The parent folder.
	 */
	public ServerFile(ServerFolder parent) {
		this.parent = parent;
	}

	public ServerFile(String url) throws MalformedURLException {
		File folderFile = new File(new URL(url).getPath());
		name = folderFile.getName();
		this.url = url;
	}

	public static ServerFile fromJson(JsonParser jp,
			ServerFolder parentFolder, UserCredentials credentials)
			throws JsonParseException, IOException {

		if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
			return null;
		}
		ServerFile file = new ServerFile(parentFolder);
		// Credentials are attached before any field is read. Only "name" and "url" are kept.
		file.setCredentials(credentials);
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken();
            if(fieldName.equals("name"))
                file.name = jp.getText();
            else if(fieldName.equals("url"))
            	file.url = jp.getText();
            else
                jp.skipChildren();
		} 
				
		return file;
	}

	/**
	 * Gets the file name.
	 * 
	 * @return The file name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the parent folder.
	 * 
	 * @return The parent folder
	 */
	public ServerFolder getParent() {
		return parent;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Gets the server file system path.
	 * 
	 * @return Server file system path.
	 */
	public String getPath() {
		// The download directory wins, then the parent's path, else the bare name.
		File file = null;
		if (downloadDirectory != null)
			file = new File(downloadDirectory, name);
		else if (parent != null) {
			file = new File(parent.getPath(), name);
		} else {
			file = new File(name);
		}
		return file.getPath();
	}
	
	/**
	 * Sets {@link UserCredentials} for authentication.
	 * 
	 * @param credentials
	 *            the {@link UserCredentials} used for requests.
	 */
	public void setCredentials(UserCredentials credentials) {
		this.credentials = credentials;
	}

	/**
	 * Sets the listener that hears the progress of each download.
	 */
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	@Override
	public String toString() {
		// The "\r" terminator matches the line breaks of ServerFolder.toString.
		return name + "\r";
	}

	/**
	 * Download the {@link ServerFile} to the local storage at specified
	 * sub-directory.
	 *
	 * @param saveToPath
	 *            The sub-directory to save the file.
	 * @return The file handle of the downloaded {@link ServerFile}
	 * @throws EsriSecurityException
	 * @throws Exception
	 */
	public File download(File saveToPath) throws EsriSecurityException,
			Exception {
		return download(saveToPath, false);
	}

	/**
	 * Downloads the {@link ServerFile} to the local storage at specified
	 * sub-directory.
	 *
	 * @param saveToPath
	 *            The sub-directory or a file path to save the file.
	 * @param renameFile
	 *            Indicates if the file will be renamed when it's downloaded.
	 * @return The file handle of the downloaded {@link ServerFile}
	 * @throws EsriSecurityException
	 * @throws Exception
	 */
	public File download(File saveToPath, boolean renameFile)
			throws EsriSecurityException, Exception {
		boolean downloadSuccessful = false;
		long downloadSize = 0;

		RandomAccessFile fileOut = null;
		InputStream respStream = null;
		File tmpFile = null;
		File targetFile = null;
		// Without renaming, saveToPath is a directory and the server-supplied name is checked so
		// it cannot leave it. With renaming, saveToPath is the target file itself, and the partial
		// file sits beside it.
		if (!renameFile) {
			checkFileName(name);
			downloadDirectory = saveToPath.getPath();
			targetFile = new File(saveToPath, name);
			// Partial data goes to "<name>.part", e.g. "a.zip.part".
			tmpFile = new File(saveToPath, name + ".part");
		} else {
			downloadDirectory = saveToPath.getParent();
			targetFile = saveToPath;
			tmpFile = new File(downloadDirectory, saveToPath.getName()
					+ ".part");
		}

		// If the target already exists, no request is made and it is returned as is.
		if (!targetFile.exists()) {
			// resume from an existing partial download
			if (tmpFile.exists()) {
				// The partial file's length is used both as the value passed to the request and as
				// the write position below.
				downloadSize = tmpFile.length();
			} else {
				File tmpFolder = tmpFile.getParentFile();
				if (!tmpFolder.exists()) {
					tmpFolder.mkdirs();
				}
				tmpFile.createNewFile();
			}

			try {
				// A URL that is already a valid URI is kept as it is, with only non-ASCII characters
				// escaped. Otherwise it is decoded and then rebuilt through URI, so the result is
				// escaped exactly once. For example, "a b" becomes "a%20b".
				String requestUrl;
				try {
					requestUrl = new URI(url).toASCIIString();
				} catch (URISyntaxException e) {
					String decodeUrl = URLDecoder.decode(url, "UTF-8");
					URL fUrl = new URL(decodeUrl);
					URI fileUri = new URI(fUrl.getProtocol(), null, fUrl.getHost(), fUrl.getPort(), fUrl.getPath(), fUrl.getQuery(), null);
					requestUrl = fileUri.toASCIIString();
				}

				// The size of the whole file is what is already saved plus what this reply holds.
				final long[] totalSize = { -1 };
				final long savedSize = downloadSize;
				respStream = HttpRequestHandler2.requestStream(requestUrl, null, downloadSize,
						AuthenticatedUrl.create(url, credentials), new ResponseListener() {
							@Override
							public boolean onResponseInterception(HttpResponse response) {
								long length = response.getEntity().getContentLength();
								totalSize[0] = length < 0 ? -1 : savedSize + length;
								return false;
							}
						});
				fileOut = new RandomAccessFile(tmpFile.getAbsoluteFile(), "rw");
				fileOut.seek(downloadSize);

				int bytesDownloadedInThisRequest = 0;
				byte[] buf = new byte[1024];
				int b = 0;
				// An interrupt ends the loop early. The .part file is kept, so a later call
				// continues from its length.
				while (((b = respStream.read(buf)) != -1)
						&& !Thread.currentThread().isInterrupted()) {
					fileOut.write(buf, 0, b);
					bytesDownloadedInThisRequest += b;
					if (progressListener != null) {
						progressListener.reportProgress(targetFile.getPath(),
								downloadSize + bytesDownloadedInThisRequest, totalSize[0]);
					}
				}
				// Only a read that finished without interrupt or exception counts as success.
				downloadSuccessful = !Thread.currentThread().isInterrupted();
			} finally {
				if (fileOut != null) {
					try {
						fileOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (respStream != null) {
					try {
						respStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Renaming happens only after both streams are closed. A failed or interrupted
				// download leaves just the .part file.
				if (downloadSuccessful) {
					tmpFile.renameTo(targetFile);
				}
			}

		}
		return targetFile;
	}

	/**
	 * Rejects ".", "..", and any name that has a path separator (where the name differs from its
	 * last component). A null name passes.
	 */
	private static void checkFileName(String fileName) throws IOException {
		if (fileName != null
				&& (fileName.equals(".") || fileName.equals("..") || !fileName
						.equals(new File(fileName).getName()))) {
			throw new IOException("Invalid file name: " + fileName);
		}
	}

}
