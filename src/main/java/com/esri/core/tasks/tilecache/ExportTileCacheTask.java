package com.esri.core.tasks.tilecache;

import com.esri.core.ags.MapServiceInfo;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.MapServiceInfoTask;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerFile;
import com.esri.core.map.ServerFolder;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultParameters;
import com.esri.core.tasks.ags.geoprocessing.GPGetJobResultTask;
import com.esri.core.tasks.ags.geoprocessing.GPJobResource;
import com.esri.core.tasks.ags.geoprocessing.GPString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Requests tile cache generation and tile cache size estimation from a map service and downloads the generated tile cache.
 * Information about pending requests is kept in a recovery directory so that the jobs can be resumed.
 **/
public class ExportTileCacheTask {

	/**
	 * Name of the recovery file holding the tile cache path.
	 */
	private static final String TILE_CACHE_PATH_RECOVERY_FILENAME = "ExportTileCachePath";

	/**
	 * Name of the recovery file holding the request parameters.
	 */
	private static final String REQUEST_PARAMETERS_RECOVERY_FILENAME = "RequestParameters";

	/**
	 * Name of the recovery file holding the tile cache status.
	 */
	private static final String TILE_CACHE_STATUS_RECOVERY_FILENAME = "ExportTileCacheStatus";

	/**
	 * Internal service URL field
	 **/
	private String _serviceUrl;

	/**
	 * Internal UserCredentials field
	 **/
	private UserCredentials _credentials;

	/**
	 * Path to recovery directory, where meta information about the tile cache request made is stored for recovery of the request.
	 **/
	private String _recoveryDir;

	/**
	 * Wrapper class around the user provided (callback) listeners that need to be called 
	 * when we have all the necessary information available.
	 * @param <T> the type of the result passed to the listener
	 */
	private final class TaskCallbackWrapper<T> implements TaskListener<T> {
		private final CallbackListener<T> _listener;
		/**
		 * Once set, onCompletion never forwards a value, even if a completion arrives after the
		 * error.
		 */
		private boolean _errored = false;

		private TaskCallbackWrapper(final CallbackListener<T> requestAcceptedListener) {
			_listener = requestAcceptedListener;
		}

		/**
		 * @see com.esri.core.internal.tasks.TaskListener#onError(java.lang.Throwable)
		 */
		@Override
		public void onError(final Throwable e) {
			_errored = true;
			if (_listener != null) {
				_listener.onError(e);
			}
		}

		/**
		 * @see com.esri.core.internal.tasks.TaskListener#onCompletion(short, java.lang.Object)
		 */
		@Override
		public void onCompletion(final short state, final T value) {
			// A state of 0 or an earlier error means no value is delivered. The task reports state
			// -1 after an error, and this flag suppresses that too.
			if (_listener != null && state != 0 && !_errored) {
				_listener.onCallback(value);
			}
		}
	}

	/**
	 * Constructs an ExportTileCacheTask to request tile cache and related information from the server.
	 *
	 * @param serviceUrl the URL to the map service.
	 * @param credentials the credentials for the map service.
	 **/
	public ExportTileCacheTask(final String serviceUrl, final UserCredentials credentials) {
		_serviceUrl = serviceUrl;
		_credentials = credentials;
	}

	/**
	 * Sets the path to recovery directory, where meta information about the tile cache request made is stored for recovery of the request.
	 * 
	 * @param recoveryDir the path to recovery directory.
	 */
	public void setRecoveryDir(final String recoveryDir) {
		_recoveryDir = recoveryDir;
	}

	/**
	 * Synchronously fetches information about the map service from the server.
	 *
	 * @return MapServiceInfo
	 */
	public MapServiceInfo fetchMapServiceInfo() throws Exception {

		return new MapServiceInfoTask(_serviceUrl, _credentials).fetchMapServiceInfo();
	}

	/**
	 * Asynchronously fetches information about the map service from the server.
	 * This is an asynchronous method, thus returns immediately and doesn't wait for task execution to finish. Optional callback given in method params will be invoked once the
	 * task execution is complete -- either with successful result or error, which can be caught by implementing CallbackListener interface.
	 * 
	 * @param callback the callback listener listens to the result (and the error) of the call.
	 * @return task Future object holding on to the task execution status and result value.
	 **/
	public Future<MapServiceInfo> fetchMapServiceInfo(final CallbackListener<MapServiceInfo> callback) {

		MapServiceInfoTask task = new MapServiceInfoTask(_serviceUrl, _credentials, new TaskListener<MapServiceInfo>() {

			@Override
			public void onError(Throwable e) {
				if (callback != null) {
					callback.onError(e);
				}
			}

			@Override
			public void onCompletion(short state, MapServiceInfo value) {

				// Forwards the value whatever the completion state is, so the callback may receive
				// null.
				if (callback != null) {
					callback.onCallback(value);
				}
			}
		});

		return ThreadPools.EXECUTOR.submit(task);
	}

	/**
	 * Generates a tile cache with given parameters and downloads the tile cache to the target destination provided. Actual implementation to make the request is:
	 * <ol>
	 * <li>Initial request is made to generate a tile cache with given parameters.
	 * <li>Status of the submitted job is polled repeatedly, either till job completes or fails -- status callback (if provided) gets the updated status.
	 * <li>If job completes successfully, then tile-cache is fetched using task's result parameters.
	 * <li>The tile-cache is downloaded to the specified {@code tileCachePath}. If {@code tileCachePath} is an existing file or directory, it is deleted first.
	 * </ol>
	 * Errors are reported to the download callback. Recovery information is stored in a folder inside the recovery directory set via {@link #setRecoveryDir(String)} and removed once the
	 * download has finished.
	 * 
	 * @param params object containing the parameters required to generate the tile cache.
	 * @param statusCallback implementation that notifies client about the status changes during tile-cache generation.
	 * @param downloadCallback implementation that notifies client with the local path of the downloaded tile-cache and about errors.
	 * @param tileCachePath the path to a file or a directory where the tile-cache should be saved.
	 * @return a Future holding a String representing the local path with the downloaded tile-cache.
	 */
	public Future<String> generateTileCache(final ExportTileCacheParameters params, final CallbackListener<ExportTileCacheStatus> statusCallback,
			final CallbackListener<String> downloadCallback, final String tileCachePath) {
		// The recovery folder is named after params.hashCode() in decimal, so equal parameters map
		// to the same folder and a repeated call resumes that job. Parameter sets with equal hash
		// codes share one folder.
		return generateTileCache(params, statusCallback, downloadCallback, tileCachePath, new File(_recoveryDir, Integer.valueOf(params.hashCode()).toString()));
	}

	/**
	 * Generates a tile cache with given parameters and downloads it, resuming from a saved status in {@code recoveryInfoFilesDir} if one exists.
	 * 
	 * @param params object containing the parameters required to generate the tile cache.
	 * @param statusCallback implementation that notifies client about the status changes during tile-cache generation.
	 * @param downloadCallback implementation that notifies client with the local path of the downloaded tile-cache and about errors.
	 * @param tileCachePath the path to a file or a directory where the tile-cache should be saved.
	 * @param recoveryInfoFilesDir directory where recovery information files should be saved.
	 * @return a Future holding a String representing the local path with the downloaded tile-cache.
	 */
	private Future<String> generateTileCache(final ExportTileCacheParameters params, final CallbackListener<ExportTileCacheStatus> statusCallback,
			final CallbackListener<String> downloadCallback, final String tileCachePath, final File recoveryInfoFilesDir) {

		return ThreadPools.EXECUTOR.submit(new Callable<String>() {

			@Override
			public String call() throws Exception {
				ExportTileCacheStatus submittedCreateLayerInfo = null;

				// Only recoverAllJobs passes an explicit folder; the public overload always passes
				// one built the same way.
				final File localRecoveryInfoFilesDir = recoveryInfoFilesDir == null ? new File(_recoveryDir, Integer.valueOf(params.hashCode()).toString()) : recoveryInfoFilesDir;
				final File recoveryInfoFile = new File(localRecoveryInfoFilesDir, TILE_CACHE_STATUS_RECOVERY_FILENAME);

				// A saved status means the job was already submitted. Submission is skipped, and
				// polling resumes from the saved job id and URL. The recovered status has no job
				// resource, so it counts as SUBMITTED and is polled again.
				if (recoveryInfoFile != null && recoveryInfoFile.exists()) {
					final InputStream is = new FileInputStream(recoveryInfoFile);
					try {
						submittedCreateLayerInfo = ExportTileCacheStatus.fromJson(JsonUtils.createParser(is));
					} finally {
						is.close();
					}
				} else {
					// Blocks this worker thread until polling ends. The recovery files are written
					// from the request-accepted callback, right after submission and before
					// polling, so an interrupted job can be resumed.
					submittedCreateLayerInfo = requestTileCache(params,

					new CallbackListener<ExportTileCacheStatus>() {
						@Override
						public void onCallback(ExportTileCacheStatus objs) {
							generateRecoveryInfo(localRecoveryInfoFilesDir, params, objs, tileCachePath);
						}

						@Override
						public void onError(Throwable e) {
							if (downloadCallback != null)
								downloadCallback.onError(e);
						}
					},

					new ExportTileCacheStatusCallback() {
						@Override
						public void statusUpdated(GPJobResource jobResource) {
							if (statusCallback != null)
								statusCallback.onCallback(new ExportTileCacheStatus(jobResource, _serviceUrl));
						}
					},
					// Does nothing on completion; only forwards errors to the download callback
					new CallbackListener<ExportTileCacheStatus>() {
						@Override
						public void onCallback(ExportTileCacheStatus objs) {
						}

						@Override
						public void onError(Throwable e) {
							if (downloadCallback != null) {
								downloadCallback.onError(e);
							}
						}
					});
				}

				// If requestTileCache already saw the job finish, polling is skipped here. Returns
				// null unless the job SUCCEEDED, or when the request failed (its error reported).
				ServerFolder tileCacheServerFolder = submittedCreateLayerInfo == null ? null : getTileCacheServerFolder(submittedCreateLayerInfo, new ExportTileCacheStatusCallback() {
					@Override
					public void statusUpdated(GPJobResource jobResource) {
						if (statusCallback != null)
							statusCallback.onCallback(new ExportTileCacheStatus(jobResource, _serviceUrl));
					}
				},

				new CallbackListener<ServerFolder>() {
					@Override
					public void onCallback(ServerFolder objs) {
					}

					@Override
					public void onError(Throwable e) {
						if (downloadCallback != null) {
							downloadCallback.onError(e);
						}
					}
				});

				// An empty result means the download failed; new File("") does not exist, so the
				// recovery files are kept for a later retry.
				String result = downloadTileCacheInternal(tileCachePath, tileCacheServerFolder, downloadCallback);
				if (new File(result).exists()) {
					cleanupRecoveryInfo(localRecoveryInfoFilesDir);
				}

				// Called even with an empty result, after any errors have already been reported
				// through onError.
				if (downloadCallback != null)
					downloadCallback.onCallback(result);

				return result;
			}
		});

	}

	/**
	 * Estimates the size of the tile cache that would be generated with the given parameters.
	 * If the estimation job does not succeed, the callback is notified with an error and the result is -1.
	 * 
	 * @param params object containing the parameters required to generate the tile cache.
	 * @param callback implementation that notifies client when the tile cache estimation has been completed and the returned result represents the estimated size in bytes
	 * @return a Future holding the estimated size of the tile cache to be generated with the parameters given by the user.
	 */
	public Future<Long> estimateTileCacheSize(final ExportTileCacheParameters params, final CallbackListener<Long> callback) {

		return ThreadPools.EXECUTOR.submit(new Callable<Long>() {

			@Override
			public Long call() throws Exception {

				// -1 is returned when the job did not succeed or the response has no totalSize.
				Long returnResult = new Long(-1);
				ExportTileCacheStatus submittedEstimateTileCacheInfo = estimateTileCacheSize(params);

				// Null when the request failed before a job existed.
				if (submittedEstimateTileCacheInfo != null && submittedEstimateTileCacheInfo.getStatus() == GPJobResource.JobStatus.SUCCEEDED) {

					GPGetJobResultParameters parameters = new GPGetJobResultParameters(submittedEstimateTileCacheInfo.getJobResource(), "out_service_url", false);
					GPString resultString = (GPString) new GPGetJobResultTask(parameters, _serviceUrl + "/estimateExportTilesSize", _credentials).execute();
					returnResult = getTileSizefromJson(resultString.getValue());

				} else if (callback != null) {
					// On failure the callback receives onError and then onCallback with -1.
					callback.onError(new Throwable("Estimate tile cache size task failed: "
							+ (submittedEstimateTileCacheInfo == null ? "not submitted" : submittedEstimateTileCacheInfo.getStatus())));
				}

				if (callback != null) {
					callback.onCallback(returnResult);
				}
				return returnResult;
			}
		});
	}

	/**
	 * Resumes pending jobs found in the recovery directory. Every folder in the recovery directory that contains the serialized ExportTileCacheParameters and the path where the tile-cache
	 * should be saved is resumed, starting from the saved ExportTileCacheStatus if that is present too.
	 * 
	 * @param statusCallback is notified from time to time with the status of the job.
	 * @param downloadCallback notifies the complete of an download and also notifies whether it is successfully saved on the local file system.
	 */
	public void recoverAllJobs(final CallbackListener<ExportTileCacheStatus> statusCallback, final CallbackListener<String> downloadCallback) {
		// Requires setRecoveryDir to have been called; File(String) throws NullPointerException on
		// null.
		File recoveryDir = new File(_recoveryDir);
		File[] files = recoveryDir.listFiles();
		if (files != null) {
			for (File tileCacheRecoveryDir : files) {
				final File recoveryRequestParamsFile = new File(tileCacheRecoveryDir, REQUEST_PARAMETERS_RECOVERY_FILENAME);
				final File recoveryTileCachePathFile = new File(tileCacheRecoveryDir, TILE_CACHE_PATH_RECOVERY_FILENAME);

				InputStream recoveryRequestParamsInputStream = null;
				Scanner scanner = null;
				// Folders missing either the parameters or the path file are skipped. The status
				// file is optional and only decides whether a new job is submitted.
				if (recoveryRequestParamsFile.exists() && recoveryTileCachePathFile.exists()) {
					try {
						// Generate the request params:
						recoveryRequestParamsInputStream = new FileInputStream(recoveryRequestParamsFile);
						ExportTileCacheParameters recoveryRequestParams = ExportTileCacheParameters.fromJson(JsonUtils.createParser(recoveryRequestParamsInputStream));

						// Get the tile cache path:
						scanner = new Scanner(recoveryTileCachePathFile);
						// The "\A" delimiter makes next() return the whole file as one token. An
						// empty file throws NoSuchElementException, which lands in the generic
						// catch.
						String recoveredTileCachePath = scanner.useDelimiter("\\A").next();
						scanner.close();

						// Returns as soon as the job is queued on the executor, so recovered jobs
						// run concurrently. Their later errors reach downloadCallback from inside
						// the job, not through these catches.
						generateTileCache(recoveryRequestParams, statusCallback, downloadCallback, recoveredTileCachePath, tileCacheRecoveryDir);

					} catch (FileNotFoundException e) {
						if (downloadCallback != null) {
							downloadCallback.onError(e);
						}
					} catch (IOException e) {
						if (downloadCallback != null) {
							downloadCallback.onError(e);
						}
					} catch (Exception e) {
						if (downloadCallback != null) {
							downloadCallback.onError(e);
						}
					} finally {
						if (scanner != null)
							scanner.close();
						if (recoveryRequestParamsInputStream != null) {
							try {
								recoveryRequestParamsInputStream.close();
							} catch (IOException e) {
								if (downloadCallback != null) {
									downloadCallback.onError(e);
								}
							}
						}
					}
				}
			}
		}
	}

	// Request Tile Cache:
	private ExportTileCacheStatus requestTileCache(final ExportTileCacheParameters actionInput, final CallbackListener<ExportTileCacheStatus> requestAcceptedListener,
			ExportTileCacheStatusCallback statusCallback, final CallbackListener<ExportTileCacheStatus> requestCompleteListener) {

		// Both listeners are wrapped so a zero-state completion, or a completion after an error,
		// never reaches the caller's callbacks.
		RequestAndPollTileCacheTask task = new RequestAndPollTileCacheTask(actionInput, _serviceUrl, _credentials, new TaskCallbackWrapper<ExportTileCacheStatus>(requestAcceptedListener),
				new TaskCallbackWrapper<ExportTileCacheStatus>(requestCompleteListener));
		task.setStatusCallback(statusCallback, requestCompleteListener);

		// Runs synchronously on the calling thread.
		return task.call();
	}

	// Estimate Tile Cache:
	private ExportTileCacheStatus estimateTileCacheSize(final ExportTileCacheParameters actionInput) {
		// No listeners are attached; the outcome is read only from the returned status.
		RequestAndPollTileCacheTask task = new RequestAndPollTileCacheTask(actionInput, _serviceUrl, _credentials, null, null);
		task.setEstimateSize(true);

		return task.call();
	}

	// Download Tile Cache:
	private ServerFolder getTileCacheServerFolder(ExportTileCacheStatus exportSubmittedInfo, final ExportTileCacheStatusCallback statusCallback,
			final CallbackListener<ServerFolder> downloadCompleteListener) {

		PollAndFetchTileCacheTask task = new PollAndFetchTileCacheTask(exportSubmittedInfo, _credentials, new TaskListener<ServerFolder>() {
			private boolean _errored = false;

			@Override
			public void onError(Throwable e) {
				_errored = true;
				if (downloadCompleteListener != null) {
					downloadCompleteListener.onError(e);
				}
			}

			@Override
			public void onCompletion(short state, ServerFolder value) {

				// Don't call onCallback if an onError has been received.
				// Don't call the download listener if the task was cancelled.
				if (!_errored && value != null && !Thread.currentThread().isInterrupted()) {
					if (downloadCompleteListener != null) {
						downloadCompleteListener.onCallback(value);
					}
				}
			}
		});
		task.setStatusCallback(statusCallback, downloadCompleteListener);

		return task.call();
	}

	private String downloadTileCacheInternal(final String tileCachePath, ServerFolder tileCacheFolder, CallbackListener<String> downloadCallback) {
		// An empty string is the failure signal; callers test it with File.exists.
		String resultPath = "";
		if (tileCacheFolder == null || Thread.currentThread().isInterrupted()) {
			return resultPath;
		}

		// If the tileCachePath is an existing file or directory, delete it:
		boolean overwrite = true;
		File tileCacheFile = new File(tileCachePath);
		// If the delete fails, the error is reported but the download is still attempted, with
		// overwrite set to false.
		if (tileCacheFile.exists()) {
			if (tileCacheFile.isDirectory()) {
				overwrite = deleteDir(tileCacheFile);
			} else {
				overwrite = tileCacheFile.delete();
			}

			if (!overwrite && downloadCallback != null)
				downloadCallback.onError(new RuntimeException("File/Directory " + tileCachePath + " already exists and could not be deleted."));
		}

		// Open the folder containing the tile cache:
		try {
			// Open failures are reported and not rethrown; hasFiles below decides what happens
			// next.
			tileCacheFolder.open(false);
		} catch (EsriSecurityException e) {
			if (downloadCallback != null)
				downloadCallback.onError(e);
		} catch (Exception e) {
			if (downloadCallback != null)
				downloadCallback.onError(e);
		}

		// A folder with files holds a single package, so its first file is downloaded. Otherwise
		// conf.cdi is searched for, and the folder that contains it is downloaded as a whole.
		if (tileCacheFolder.hasFiles()) {

			// Download the tile cache:
			ServerFile tileCacheServerFile = tileCacheFolder.getFiles().get(0);
			try {
				resultPath = tileCacheServerFile.download(new File(tileCachePath), overwrite).getAbsolutePath();

			} catch (EsriSecurityException e) {
				if (downloadCallback != null) {
					downloadCallback.onError(e);
				}
			} catch (Exception e) {
				if (downloadCallback != null)
					downloadCallback.onError(e);
			}
		} else {
			try {
				ServerFile tileCacheServerFile = tileCacheFolder.findFile("conf.cdi");
				if (tileCacheServerFile != null) {
					ServerFolder tileCacheServerFolder = tileCacheServerFile.getParent();
					if (tileCacheServerFolder != null) {
						tileCacheServerFolder.download(tileCachePath);
						resultPath = tileCacheServerFolder.getPath();
					}
				}
			} catch (EsriSecurityException e) {
				if (downloadCallback != null) {
					downloadCallback.onError(e);
				}
			} catch (Exception e) {
				if (downloadCallback != null)
					downloadCallback.onError(e);
			}
		}
		return resultPath;
	}

	/**
	 * Each write failure is only printed, so incomplete recovery info never stops the job.
	 * recoverAllJobs skips a folder unless both the parameters file and the path file exist.
	 */
	private void generateRecoveryInfo(File recoveryInfoFilesDir, final ExportTileCacheParameters requestParams, final ExportTileCacheStatus objs, final String tileCachePath) {
		try {
			if (!recoveryInfoFilesDir.exists()) {
				recoveryInfoFilesDir.mkdirs();
			}
			// Write recovery file for ExportTileCacheStatus:
			writeRecoveryFile(recoveryInfoFilesDir, objs.toJson(), TILE_CACHE_STATUS_RECOVERY_FILENAME);

			// Write recovery file for request parameters:
			writeRecoveryFile(recoveryInfoFilesDir, requestParams.toJson(), REQUEST_PARAMETERS_RECOVERY_FILENAME);

			// Write recovery file for the tile cache path:
			writeRecoveryFile(recoveryInfoFilesDir, tileCachePath, TILE_CACHE_PATH_RECOVERY_FILENAME);

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces any existing file of the same name. The text is written in the platform default
	 * charset.
	 */
	private void writeRecoveryFile(File recoveryInfoFilesDir, String objsString, String fileName) {
		PrintStream output = null;
		try {
			output = new PrintStream(new File(recoveryInfoFilesDir, fileName));
			output.print(objsString);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (output != null)
				output.close();
		}
	}

	private void cleanupRecoveryInfo(File recoveryInfoFilesDir) {
		// An interrupted thread keeps its recovery info, so the job can be resumed later.
		if (recoveryInfoFilesDir == null || !recoveryInfoFilesDir.exists() || Thread.currentThread().isInterrupted()) {
			return;
		}
		File[] files = recoveryInfoFilesDir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		// Only succeeds on an empty folder; a leftover file or subfolder keeps the folder in
		// place.
		recoveryInfoFilesDir.delete();
	}

	/**
	 * Reads only the top-level totalSize. For example, {"totalSize":1048576,"tileCount":40} yields
	 * 1048576. A missing field, empty input or non-object input yields -1.
	 */
	private long getTileSizefromJson(String responseStr) throws Exception {
		long returnValue = -1;
		if (responseStr == null || responseStr.isEmpty())
			return returnValue;

		final JsonParser parser = JsonUtils.createParser(responseStr);
		parser.nextToken();

		if (parser.getCurrentToken() != JsonToken.START_OBJECT)
			return returnValue;

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();

			if ("totalSize".equals(name)) {
				returnValue = parser.getLongValue();
			} else {
				parser.skipChildren();
			}
		}
		return returnValue;

	}

	/**
	 * Deletes all files and directories within a given directory, and the directory itself.
	 * 
	 * @param dir the directory to delete
	 * @return true if all contents of the directory could be deleted
	 */
	private boolean deleteDir(File dir) {
		// A directory that does not exist counts as deleted. The result of deleting dir itself is
		// ignored, so true only means every child was removed.
		boolean result = true;
		if (dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			// listFiles returns null on an I/O error
			if (files == null)
				return result;

			for (File child : files) {
				if (child.isDirectory()) {
					if (!deleteDir(child))
						result = false;
				} else {
					if (!child.delete())
						result = false;
				}
			}
			dir.delete();
		}
		return result;
	}
}
