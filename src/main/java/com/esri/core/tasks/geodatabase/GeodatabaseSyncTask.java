package com.esri.core.tasks.geodatabase;

import com.esri.core.ags.FeatureServiceInfo;
import com.esri.core.geodatabase.Geodatabase;
import com.esri.core.geodatabase.GeodatabaseEditError;
import com.esri.core.geodatabase.GeodatabaseFeatureTableEditErrors;
import com.esri.core.internal.tasks.PollingHelper;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.internal.tasks.ags.UploadResult;
import com.esri.core.internal.tasks.ags.UploadItemTask;
import com.esri.core.internal.tasks.ags.UploadSource;
import com.esri.core.internal.tasks.ags.FeatureServiceInfoTask;
import com.esri.core.internal.tasks.geodatabase.GeodatabaseStatusTask;
import com.esri.core.internal.tasks.geodatabase.GenerateGeodatabaseJobTask;
import com.esri.core.internal.tasks.geodatabase.UnregisterGeodatabaseTask;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.internal.tasks.geodatabase.SyncJobTask;
import com.esri.core.internal.util.JsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.ServerError;
import com.esri.core.map.ServerFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * A Geodatabase task is an operation with the ArcGIS Server REST API wrapper
 * that deals with offline Geodatabase scenarios. Geodatabase task runs locally
 * and handles all synchronization of the data to the server. This task requires
 * a network connection to the server in order to complete successfully.
 */
public class GeodatabaseSyncTask {
	public static final String GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR = "GenerateGdbRequest";
	public static final String SYNC_GDB_REQUEST_RECOVERY_INFO_DIR = "SyncGdbRequest";

	private static final String GEODATABASE_PATH_RECOVERY_FILENAME = "GeodatbasePath";
	private static final String REQUEST_PARAMETERS_RECOVERY_FILENAME = "RequestParameters";
	private static final String GEODATABASE_STATUS_RECOVERY_FILENAME = "GeodatabaseStatus";
	private static final String SYNC_PROCESS_RECOVERY_FILENAME = "SyncProcessRecoveryInfo";

	private String _serviceUrl;
	private UserCredentials _credentials;
	private String _recoveryDir;

	/**
	 * Constructor taking the server url and the user credentials.
	 * 
	 * @param serviceUrl
	 *            Specifies the REST endpoint URL to a FeatureServer.
	 * @param credentials
	 *            Credentials required for synchronizing a Geodatabase.
	 */
	public GeodatabaseSyncTask(String serviceUrl, UserCredentials credentials) {

		_serviceUrl = serviceUrl;
		_credentials = credentials;
	}

	/**
	 * Generates a Geodatabase on the server and retrieves it to the client.
	 * The request will be made asynchronously. A status callback can be
	 * specified to receive progress update. The resulting Geodatabase will be
	 * saved at the path specified. If the target path already exists, it will
	 * be deleted, if possible. If the file cannot be deleted, then an error,
	 * specifying the path of the returned Geodatabase file, will be delivered
	 * to the response callback.
	 * 
	 * @param params
	 *            Parameters for this Geodatabase generation job.
	 * @param fileName
	 *            The location on the device that this method will write the
	 *            returned Geodatabase file to in the event of success. Should
	 *            end with the extension ".geodatabase"
	 * @param useCachedJob
	 *            If true this method will continue from a previous job attempt,
	 *            if possible. Caching requires a persistent location for this
	 *            job to write files. By default the location for the cached
	 *            files will be the directory in which the fileName is located.
	 * @param statusCallback
	 *            Provides status of job for logging etc.
	 * @param geodatabaseResponseCallback
	 *            On completion the full file path of the downloaded geodatabase
	 *            file, or null on error.
	 * @return Future object containing the full file path of the downloaded
	 *         geodatabase file, or null on error.
	 */
	public Future<String> generateGeodatabase(
			final GenerateGeodatabaseParameters params, final String fileName,
			boolean useCachedJob, final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<String> geodatabaseResponseCallback) {

		// The first generate or sync call fixes the recovery root for this instance: later calls
		// reuse it even when their target file sits in another folder, so two targets share one
		// recovery tree.
		if (_recoveryDir == null) {
			_recoveryDir = new File(fileName).getParent();
		}

		return generateGeodatabase(params, fileName, useCachedJob,
				statusCallback, geodatabaseResponseCallback,
				generateRecoveryDirectoryName(params));
	}

	private Future<String> generateGeodatabase(
			final GenerateGeodatabaseParameters params, final String fileName,
			final boolean useCachedJob, final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<String> geodatabaseResponseCallback,
			final File recoveryInfoFilesDir) {

		return ThreadPools.executor.submit(new Callable<String>() {
			@Override
			public String call() throws Exception {
				// Starts true so that a new job is submitted whenever no cached status is read.
				boolean failedInitialGenerateGeodatabaseTask = true;

				GeodatabaseStatusInfo statusInfo = null;

				// specify the directory to save any information that can be
				// restored
				final File localRecoveryInfoFilesDir = recoveryInfoFilesDir == null ? generateRecoveryDirectoryName(params)
						: recoveryInfoFilesDir;
				File tmpFile = new File(localRecoveryInfoFilesDir,
						GEODATABASE_STATUS_RECOVERY_FILENAME);

				if (tmpFile != null && tmpFile.exists()) {
					if (useCachedJob) {
						// At this point we have an existing job that should
						// be checked to see if we have a valid job that can
						// be polled to give consistent results

						FileInputStream fis = new FileInputStream(tmpFile);
						try {
							JsonParser info = JsonUtils.createParser(fis);
							statusInfo = GeodatabaseStatusInfo.fromJson(info, null);
						} finally {
							fis.close();
						}
						final GeodatabaseStatusInfo.Status status = statusInfo
								.getStatus();
						// A cached job is resumed unless its saved status is FAILED or
						// COMPLETED_WITH_ERRORS; any other saved status, completed included, is
						// polled again rather than resubmitted.
						failedInitialGenerateGeodatabaseTask = GeodatabaseStatusInfo.Status.FAILED == status
								|| GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS == status;
					} else {
						// we want to start fresh so clean up any recovery
						// files that may be present
						cleanupRecoveryInfo(recoveryInfoFilesDir);
					}
				}

				if (failedInitialGenerateGeodatabaseTask) {
					// submit a new job when there is no usable cached job

					statusInfo = submitGenerateGeodatabaseJobInternal(
							params,
							new CallbackListener<GeodatabaseStatusInfo>() {
								@Override
								public void onError(Throwable e) {
									if (geodatabaseResponseCallback != null) {
										geodatabaseResponseCallback.onError(e);
									}
								}

								@Override
								public void onCallback(
										GeodatabaseStatusInfo gdbStatus) {
									// Recovery files are written only when the job task reports
									// state 1 without an earlier error, so a submit that failed
									// leaves nothing to resume.
									generateGdbRequestRecoveryInfo(localRecoveryInfoFilesDir,
											params, gdbStatus, fileName);
								}
							});
				}

				PollAndFetchGeodatabaseTask geodatabaseTask = new PollAndFetchGeodatabaseTask(
						statusInfo, _credentials);
				geodatabaseTask.setStatusCallback(statusCallback,
						geodatabaseResponseCallback);

				String response = null;
				if (!Thread.currentThread().isInterrupted()) {
					ServerFile serverFile = geodatabaseTask.call();

					GeodatabaseStatusInfo info = geodatabaseTask.getStatus();
					if (info.succeeded()) {
						String jobId = statusInfo != null ? statusInfo.getJobId() : null;
						response = downloadGeodatabase(fileName, jobId,
								statusCallback, geodatabaseResponseCallback,
								serverFile);

						// The response is the target path or, when the target could not be
						// replaced, the downloaded file's own path. Recovery info is removed only
						// once a file exists there, so a failed download leaves the job cached for
						// the next attempt.
						File checkFile = new File(response);
						if (checkFile.exists()) {
							cleanupRecoveryInfo(localRecoveryInfoFilesDir);
						}
					} else {

						// update the recovery files with the failed status
						writeRecoveryFile(recoveryInfoFilesDir, info.toJson(),
								GEODATABASE_STATUS_RECOVERY_FILENAME);

						if (geodatabaseResponseCallback != null) {
							geodatabaseResponseCallback.onError(info.getError()
									.getThrowable());
						}
					}
				}
				return response;
			}
		});
	}

	/**
	 * Synchronizes a local Geodatabase with the server. Responses will be
	 * provided asynchronously to the specified callbacks. Developers may
	 * provide a status callback to receive status updates for a synchronization
	 * job.
	 * 
	 * @param params
	 *            Parameters for the Geodatabase synchronization. Refer to the
	 *            {@link SyncGeodatabaseParameters} Javadoc for more information
	 *            on legal properties.
	 * @param geodatabase
	 *            The geodatabase to sync.
	 * @param statusCallback
	 *            Receives status updates for the synchronization job.
	 * @param syncResponseCallback
	 *            Called with the edit errors that occurred while applying the
	 *            server changes to the local geodatabase, or with an error.
	 * @return Future object containing the detailed information about the edits
	 *         required to be applied to the local geodatabase following the
	 *         sync. Map Key is the layer id. Map value is layer edit errors.
	 */
	public Future<Map<Integer, GeodatabaseFeatureTableEditErrors>> syncGeodatabase(
			final SyncGeodatabaseParameters params,
			final Geodatabase geodatabase,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> syncResponseCallback) {

		if (_recoveryDir == null) {
			_recoveryDir = new File(geodatabase.getPath()).getParent();
		}

		return submitSyncJobAndApplyResults(params, geodatabase, statusCallback,
				syncResponseCallback, generateRecoveryDirectoryName(params));
	}

	private Future<Map<Integer, GeodatabaseFeatureTableEditErrors>> submitSyncJobAndApplyResults(
			final SyncGeodatabaseParameters params, final Geodatabase geodatabase,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> syncResponseCallback,
			final File recoveryInfoFilesDir) {
		return ThreadPools.executor.submit(new Callable<Map<Integer, GeodatabaseFeatureTableEditErrors>>() {
			@Override
			public Map<Integer, GeodatabaseFeatureTableEditErrors> call() throws Exception {
				Map<Integer, GeodatabaseFeatureTableEditErrors> response = null;

				File localRecoveryInfoFilesDir = recoveryInfoFilesDir == null ? generateRecoveryDirectoryName(params)
						: recoveryInfoFilesDir;

				File syncRecoveryInfoFile = new File(localRecoveryInfoFilesDir,
						SYNC_PROCESS_RECOVERY_FILENAME);

				// Only the first attempt for these parameters writes the geodatabase path; an
				// existing file means an earlier attempt, and the steps below ask the recovery
				// info whether the delta was created, uploaded, submitted or acknowledged so they
				// can be skipped.
				if (!syncRecoveryInfoFile.exists()) {
					generateGdbSyncRecoveryInfo(localRecoveryInfoFilesDir, params,
							geodatabase.getPath());
				}

				final SyncProcessRecoveryInfo recoveryInfo = new SyncProcessRecoveryInfo(
						syncRecoveryInfoFile);

				// Cancellation returns null without calling any callback.
				if (Thread.currentThread().isInterrupted()) {
					return response;
				}

				String syncUploadJobId = null;

				if (isNotDownloadOnly(params)) {
					syncUploadJobId = submitUploadForSyncJobInternal(geodatabase,
							params, new CallbackListener<String>() {
								@Override
								public void onError(Throwable e) {
									if (syncResponseCallback != null) {
										syncResponseCallback.onError(e);
									}
								}

								@Override
								public void onCallback(String objs) {
								}
							}, recoveryInfo);

					// The failure marker from the upload step stops the run before a sync job is
					// submitted.
					if (syncUploadJobId != null
							&& syncUploadJobId.equals("Upload Failed")) {
						return response;
					}
				} else {
					// A download-only sync never uploads, so the upload step is recorded as done
					// with no id and a resumed run skips it too.
					recoveryInfo.setUploadClientDeltaDone(null);
				}

				if (Thread.currentThread().isInterrupted()) {
					return response;
				}

				// A null upload id means no client delta was sent, either because the sync is
				// download-only or there was nothing to upload.
				GeodatabaseStatusInfo status = sumbitSyncJobInternal(syncUploadJobId,
						params, new CallbackListener<GeodatabaseStatusInfo>() {
							@Override
							public void onError(Throwable e) {
								if (syncResponseCallback != null) {
									syncResponseCallback.onError(e);
								}
							}

							@Override
							public void onCallback(GeodatabaseStatusInfo objs) {
							}
						}, recoveryInfo);

				if (status == null || Thread.currentThread().isInterrupted()) {
					return response;
				}

				PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status> statusChecker = new PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status>();

				statusChecker.setStatusCallback(statusCallback, syncResponseCallback);
				status = statusChecker.poll(1000L, status.getUpdateUrl(),
						_credentials, GeodatabaseStatusInfo.Status.PENDING,
						new GeodatabaseStatusPollHelper());

				if (Thread.currentThread().isInterrupted()) {
					return response;
				}

				if (status.succeeded()) {
					// On success the client delta file and the recovery info are removed before
					// the caller hears of it, so a finished sync is not resumed.
					response = fetchAndSyncServerDelta(params, status, statusCallback, new CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>>() {
						@Override
						public void onCallback(Map<Integer, GeodatabaseFeatureTableEditErrors> objs) {
							String clientDeltaPath = null;
							if ((clientDeltaPath = recoveryInfo.getClientDeltaPath()) != null) {
								File checkVisible = new File(clientDeltaPath);
								if (checkVisible.exists()) {
									checkVisible.delete();
								}
							}
							recoveryInfo.cleanupRecoveryInfo();
							if (syncResponseCallback != null){
								syncResponseCallback.onCallback(objs);
							}
						}

						@Override
						public void onError(Throwable e) {
							if (syncResponseCallback != null){
								syncResponseCallback.onError(e);
							}
						}
					}, geodatabase, recoveryInfo);
				} else {
					// set fail point
					if (recoveryInfo != null) {
						recoveryInfo.setSyncFailed();
					}
					if (syncResponseCallback != null) {
						final ServerError servError = status.getError();

						// The server may give no error detail; a generic Throwable keeps the
						// callback from being left without an error.
						Throwable t = servError != null ? servError.getThrowable() : new Throwable("Unknown error");
						syncResponseCallback.onError(t);
					}
				}
				return response;
			}
		});
	}

	/**
	 * Note: Unless you are calling this on a non-ui thread, it is recommended
	 * to use the asynchronous version that takes a callback instead of this
	 * version
	 * 
	 * @see #fetchFeatureServiceInfo(CallbackListener)
	 * @return the feature service info
	 * @throws Exception
	 *             if the request fails
	 */
	public FeatureServiceInfo fetchFeatureServiceInfo() throws Exception {
		return new FeatureServiceInfoTask(_serviceUrl, _credentials).fetchFeatureServiceInfo();
	}

	/**
	 * Fetch the information corresponding to the feature server url specified
	 * on construction
	 * 
	 * @param callback
	 *            Method to call back /w FeatureServiceInfo content
	 * 
	 * @return a future from which the result can be obtained. If a callback is
	 *         not passed the response can be obtained from the returned future
	 *         object
	 */
	public Future<FeatureServiceInfo> fetchFeatureServiceInfo(
			final CallbackListener<FeatureServiceInfo> callback) {
		FeatureServiceInfoTask task = new FeatureServiceInfoTask(_serviceUrl,
				_credentials, new TaskListener<FeatureServiceInfo>() {
					@Override
					public void onError(Throwable e) {
						if (callback != null) {
							callback.onError(e);
						}
					}

					@Override
					public void onCompletion(short state,
							FeatureServiceInfo featureServiceinfo) {
						if (callback != null) {
							callback.onCallback(featureServiceinfo);
						}
					}

				});
		Future<FeatureServiceInfo> future = ThreadPools.executor
				.submit(task);
		return future;
	}

	/**
	 * Register geodatabase.
	 * 
	 * Registers the specified geodatabase with a feature service using the sync
	 * related parameterization found on the geodatabase
	 * 
	 * @param geodatabase
	 *            the geodatabase to register
	 * @param statusCallback
	 *            called to provide periodic feedback on job status
	 * @param responseCallback
	 *            called when the job completes with job status info
	 * @throws IOException
	 * @throws Exception
	 */
	public Future<GeodatabaseStatusInfo> registerGeodatabase(
			final Geodatabase geodatabase,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<GeodatabaseStatusInfo> responseCallback)
			throws IOException, Exception {

		return ThreadPools.executor.submit(new Callable<GeodatabaseStatusInfo>() {
			@Override
			public GeodatabaseStatusInfo call() throws Exception {

				GeodatabaseStatusInfo statusInfo = null;
				// A geodatabase that is not sync-enabled returns null and no callback is called.
				if (geodatabase.isSyncEnabled()) {
					GenerateGeodatabaseParameters genParams = geodatabase
							.getRegisterParameters();

					// Registration reuses the generate-job path with the register parameters held
					// by the geodatabase.
					GeodatabaseStatusInfo gdbStatus = submitGenerateGeodatabaseJobInternal(
							genParams,
							new CallbackListener<GeodatabaseStatusInfo>() {
								@Override
								public void onError(Throwable error) {
								}

								@Override
								public void onCallback(GeodatabaseStatusInfo gdbStatus) {
									if (statusCallback != null) {
										statusCallback.statusUpdated(gdbStatus);
									}
								}
							});

					PollAndFetchGeodatabaseTask geodatabaseTask = new PollAndFetchGeodatabaseTask(
							gdbStatus, _credentials);
					geodatabaseTask.setStatusCallback(statusCallback,
							responseCallback);

					geodatabaseTask.call();
					statusInfo = geodatabaseTask.getStatus();

					if (statusInfo.succeeded()) {
						// The job's result URL is fetched again to read the new geodatabase id.
						GeodatabaseStatusTask statusTask = new GeodatabaseStatusTask(
								statusInfo.getResultUrl(), _credentials);

						statusInfo = statusTask.fetchStatusInfo();
						String geodatabaseId = statusInfo.getGeodatabaseId();

						if (geodatabaseId != null
								&& geodatabaseId.length() > 0) {
							// set the new geodatabaseId
							SyncGeodatabaseParameters syncParams = geodatabase.getSyncParameters();
							syncParams.setGeodatabaseId(geodatabaseId);
							geodatabase.setSyncParameters(syncParams);
							
							// Without credentials an empty user name is stored.
							String name = _credentials == null ? "" : _credentials.getUserName();
								geodatabase.reRegister(geodatabaseId, name);

							if (responseCallback != null) {
								responseCallback.onCallback(statusInfo);
							}
						} else if (responseCallback != null) {
							ServerError statusError = statusInfo.getError();
							responseCallback.onError(statusError != null ? statusError.getThrowable() : new Throwable("Unknown error"));
						}
					} else if (responseCallback != null) {
						ServerError statusError = statusInfo.getError();
						responseCallback.onError(statusError.getThrowable());
					}
				}
				return statusInfo;
			}
		});
	}

	/**
	 * Unregisters previously registered Geodatabase.
	 * 
	 * @return The {@link com.esri.core.tasks.geodatabase.GeodatabaseTaskResult}
	 *         that indicates success or failure.
	 * @param geodatabase
	 *            The Geodatabase to unregister.
	 * @throws Exception
	 */
	public Future<GeodatabaseTaskResult> unregisterGeodatabase(
			Geodatabase geodatabase,
			final CallbackListener<GeodatabaseTaskResult> completedCallback)
			throws Exception {

		final SyncGeodatabaseParameters syncParams = geodatabase
				.getSyncParameters();
		final String geodatabaseId = syncParams.getGeodatabaseId();
		return unregisterGeodatabase(geodatabaseId, completedCallback);
	}

	/**
	 * Unregisters previously registered Geodatabase. 
	 * 
	 * @return The {@link com.esri.core.tasks.geodatabase.GeodatabaseTaskResult}
	 *         that indicates success or failure.
	 * @param geodatabaseId
	 *            The id of the Geodatabase to unregister.
	 */
	public Future<GeodatabaseTaskResult> unregisterGeodatabase(
			final String geodatabaseId,
			final CallbackListener<GeodatabaseTaskResult> completedCallback) {

		return ThreadPools.executor.submit(new Callable<GeodatabaseTaskResult>() {
			@Override
			public GeodatabaseTaskResult call() throws Exception {

				UnregisterGeodatabaseParams params = new UnregisterGeodatabaseParams(
						geodatabaseId);

				UnregisterGeodatabaseTask task = new UnregisterGeodatabaseTask(
						params, _serviceUrl, _credentials,
						new TaskListener<GeodatabaseTaskResult>() {

							@Override
							public void onError(Throwable e) {
								if (completedCallback != null) {
									completedCallback.onError(e);
								}
							}

							@Override
							public void onCompletion(short state,
									GeodatabaseTaskResult taskResult) {
								if (completedCallback != null) {
									completedCallback.onCallback(taskResult);
								}
							}

						});
				return task.call();
			}
		});
	}

	/**
	 * The returned status is built from whatever URL the task returns, even after an error; the
	 * callback gets a status only for state 1.
	 */
	private GeodatabaseStatusInfo submitGenerateGeodatabaseJobInternal(
			final GenerateGeodatabaseParameters params,
			final CallbackListener<GeodatabaseStatusInfo> statusUrlCallback) {
		GeodatabaseStatusInfo statusInfo = null;

		GenerateGeodatabaseJobTask task = new GenerateGeodatabaseJobTask(
				params, _serviceUrl, _credentials, new TaskListener<String>() {
					// set once an error was reported so completion is not
					// reported as well
					private boolean _errored;

					@Override
					public void onError(Throwable e) {
						_errored = true;
						e.printStackTrace();
						if (statusUrlCallback != null) {
							statusUrlCallback.onError(e);
						}
					}

					@Override
					public void onCompletion(short state, String updateUrl) {
						// Once an error was reported, completion is not reported as well.
						if (!_errored) {
							if (state == 1
									&& statusUrlCallback != null) {
								GeodatabaseStatusInfo statusInfo = new GeodatabaseStatusInfo(
										_serviceUrl, updateUrl);
								statusUrlCallback.onCallback(statusInfo);
							}
						}
					}
				});

		String statusUrl = task.call();

		statusInfo = new GeodatabaseStatusInfo(_serviceUrl, statusUrl);

		return statusInfo;
	}

	private String submitUploadForSyncJobInternal(final Geodatabase geodatabase,
			final SyncGeodatabaseParameters params,
			final CallbackListener<String> syncUploadJobId,
			final SyncProcessRecoveryInfo syncRecovery) {

		File path = new File(geodatabase.getPath());
		File parent = path.getParentFile();

		// The delta goes beside the geodatabase under a time-stamped name; at 1000 ms since the
		// epoch it would be "client_delta_1000.geodatabase".
		File clientDeltaFile = new File(parent, "client_delta_"
				+ System.currentTimeMillis() + ".geodatabase");

		if (Thread.currentThread().isInterrupted()) {
			return null;
		}

		// The client delta is created only once per recovered sync; a resumed run reuses the path
		// recorded by the earlier attempt so the same edits are uploaded.
		if (syncRecovery == null || !syncRecovery.createdClientDelta()) {
			// With no local edits no file is written, yet the path is still recorded below; the
			// upload is then skipped because the file does not exist, and the upload id stays
			// null.
			if (geodatabase.hasLocalEdits()) {
				try {
					geodatabase.setSyncParameters(params);
					geodatabase.createClientDelta(clientDeltaFile
							.getAbsolutePath());
				} catch (RuntimeException e) {
					if (syncUploadJobId != null) {
						syncUploadJobId.onError(e);
					}
					return "Upload Failed";
				} catch (IOException e) {
					if (syncUploadJobId != null) {
						syncUploadJobId.onError(e);
					}
					return "Upload Failed";
				}
			}
			if (syncRecovery != null) {
				syncRecovery.setCreatedClientDelta(clientDeltaFile
						.getAbsolutePath());
			}
		} else {
			if (syncRecovery != null) {
				clientDeltaFile = new File(syncRecovery.getClientDeltaPath());
			}
		}

		if (Thread.currentThread().isInterrupted()) {
			return null;
		}
		UploadItemTask uploadTask = null;
		if (syncRecovery == null || !syncRecovery.uploadClientDeltaDone()) {
			// Upload happens only if a delta file was actually written.
			if (clientDeltaFile.exists()) {
				UploadSource source = new UploadSource(clientDeltaFile,
						"application/octet-stream");
				uploadTask = new UploadItemTask(source, _serviceUrl,
						_credentials, new TaskListener<UploadResult>() {
							// set once an error was reported so completion is
							// not reported as well
							private boolean _errored = false;

							@Override
							public void onError(Throwable e) {
								_errored = true;
								e.printStackTrace();
								if (syncUploadJobId != null) {
									syncUploadJobId.onError(e);
								}
							}

							@Override
							public void onCompletion(short state,
									UploadResult value) {
								if (!_errored) {
									if ((syncUploadJobId != null)) {
										syncUploadJobId.onCallback(value.getUploadId());
									}
								}

							}
						});
			}
		}
		if (Thread.currentThread().isInterrupted()) {
			return null;
		}
		String uploadId = null;
		// A resumed run returns the upload id saved by the earlier attempt instead of uploading
		// again.
		if (syncRecovery != null && syncRecovery.uploadClientDeltaDone()) {
			if (syncRecovery != null) {
				uploadId = syncRecovery.getUploadId();
			}
		} else {
			if (uploadTask != null) {
				UploadResult uploadResult = (UploadResult) uploadTask.call();
				if (uploadResult != null) {
					if (uploadResult.isSuccess() && uploadResult.isComplete()) {
						uploadId = uploadResult.getUploadId();
					} else {
						// This literal is the failure marker the caller compares against.
						uploadId = "Upload Failed";
					}
				} else {
					uploadId = "Upload Failed";
				}
				// Any non-null id is recorded as done, so the check above returns it on the next
				// attempt.
				if(syncRecovery != null && uploadId != null){
					syncRecovery.setUploadClientDeltaDone(uploadId);
				}
			}
		}

		return uploadId;
	}

	private String downloadGeodatabase(final String fileName, final String jobId,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<String> gdbResponseCallback,
			final ServerFile serverFile) {
		String response = fileName;
		if (!Thread.currentThread().isInterrupted()) {
			try {
				File file = new File(fileName);

				if (statusCallback != null) {
					serverFile.setProgressListener(new ServerFile.ProgressListener() {
						@Override
						public void reportProgress(String path,
								long bytesDownloaded, long totalBytesToDownload) {

							statusCallback
									.statusUpdated(new GeodatabaseStatusInfo(
											bytesDownloaded,
											totalBytesToDownload, jobId));
						}
					});
				}

				// The file is downloaded into the target's folder and then renamed to the target
				// name.
				serverFile.download(file.getParentFile());

				// The existing target is removed first because File.renameTo may fail when the
				// destination exists. If it cannot be removed, the response becomes the downloaded
				// file's path.
				if (file.exists() && !file.delete()) {
					response = serverFile.getPath();
					gdbResponseCallback
							.onError(new RuntimeException("File " + file.getPath()
									+ " already exists and could not be deleted."));
				}

				if (!new File(serverFile.getPath()).renameTo(file)) {
					response = serverFile.getPath();
					if (gdbResponseCallback != null) {
						gdbResponseCallback.onError(new RuntimeException(
								"Failed to rename downloaded geodatabase file ("
										+ serverFile.getPath() + ") to "
										+ file.getPath() + "."));
					}
				}
				// The callback is called even after an error above, carrying whichever path now
				// holds the geodatabase.
				if (gdbResponseCallback != null) {
					gdbResponseCallback.onCallback(response);
				}
			} catch (IOException e) {
				if (gdbResponseCallback != null) {
					gdbResponseCallback.onError(e);
				}
			} catch (EsriSecurityException e) {
				if (gdbResponseCallback != null) {
					gdbResponseCallback.onError(e);
				}
			} catch (Exception e) {
				if (gdbResponseCallback != null) {
					gdbResponseCallback.onError(e);
				}
			}

		}
		return response;
	}

	private Map<Integer, GeodatabaseFeatureTableEditErrors> fetchAndSyncServerDelta(
			final SyncGeodatabaseParameters params,
			final GeodatabaseStatusInfo startSyncStatus,
			final GeodatabaseStatusCallback statusCallback,
			final CallbackListener<Map<Integer, GeodatabaseFeatureTableEditErrors>> callbackListener,
			final Geodatabase originatingGeodatabase,
			final SyncProcessRecoveryInfo recoveryInfo) throws Exception {

		Map<Integer, GeodatabaseFeatureTableEditErrors> editsErrors = null;

		GeodatabaseStatusInfo currentStatus = startSyncStatus;
		// Polling is skipped when the status already given is terminal.
		if (!GeodatabaseStatusInfo.Status.COMPLETED.equals(startSyncStatus
				.getStatus())
				&& !GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS
						.equals(startSyncStatus.getStatus())
				&& !GeodatabaseStatusInfo.Status.FAILED.equals(startSyncStatus
						.getStatus())) {

			PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status> statusChecker = new PollingHelper<GeodatabaseStatusInfo, GeodatabaseStatusInfo.Status>();

			if (statusCallback != null) {
				statusChecker.setStatusCallback(statusCallback, callbackListener);
			}
			currentStatus = statusChecker.poll(1000L,
					startSyncStatus.getUpdateUrl(), _credentials,
					GeodatabaseStatusInfo.Status.PENDING,
					new GeodatabaseStatusPollHelper());

			if (!currentStatus.succeeded()) {
				if (callbackListener != null) {
					callbackListener.onError(currentStatus.getError()
							.getThrowable());
				}
			}
		}

		SyncGeodatabaseParameters updatedParams = originatingGeodatabase
				.getSyncParameters();
		// Upload is acknowledged at most once per recovered sync, and only after the job
		// completed, with or without errors.
		if (recoveryInfo == null || !recoveryInfo.acknowledgedUpload()) {
			if (GeodatabaseStatusInfo.Status.COMPLETED.equals(currentStatus
					.getStatus())
					|| GeodatabaseStatusInfo.Status.COMPLETED_WITH_ERRORS
							.equals(currentStatus.getStatus())) {
				if (isNotDownloadOnly(params) && !Thread.currentThread().isInterrupted()) {
					try {

						if (originatingGeodatabase.hasLocalEdits()) {
							originatingGeodatabase
									.acknowledgeUpload(updatedParams);
							// Parameters are re-read after acknowledging so the generation update
							// below starts from the geodatabase's current values.
							updatedParams = originatingGeodatabase
									.getSyncParameters();
						}
						if (recoveryInfo != null) {
							recoveryInfo.setAcknowledgedUpdload();
						}
					} catch (RuntimeException e) {
						if (callbackListener != null) {
							callbackListener.onError(e);
						}
					}
				}
			}
		}

		if (!Thread.currentThread().isInterrupted()) {
			// With NO_EDITS there is no server delta to download; only the server generation
			// stored in the sync parameters is advanced.
			if (currentStatus.getResponseType() != GeodatabaseStatusInfo.ResponseType.NO_EDITS) {
				try {
					ServerFile serverDelta = new ServerFile(
							currentStatus.getResultUrl());
					serverDelta.setCredentials(_credentials);

					File path = new File(originatingGeodatabase.getPath());
					File parentFolder = path.getParentFile();

					JsonParser jsParser = null;
					File file = null;
					try {

						file = File.createTempFile("server_delta",
								"geodatabase", parentFolder);

						file.delete();

						file.mkdir();

						if (statusCallback != null) {
							serverDelta
									.setProgressListener(new ServerFile.ProgressListener() {
										@Override
										public void reportProgress(String path,
												long bytesDownloaded,
												long totalBytesToDownload) {

											statusCallback
													.statusUpdated(new GeodatabaseStatusInfo(
															bytesDownloaded,
															totalBytesToDownload,
															startSyncStatus != null ? startSyncStatus
																	.getJobId()
																	: null));
										}
									});
						}
                        File serverDeltaFile = serverDelta.download(parentFolder);
                        
                        // The result is JSON describing edit errors that occurred while applying
                        // the server delta; it is parsed into per-layer errors below.
                        String result = originatingGeodatabase.syncServerDelta(serverDeltaFile.getAbsolutePath());

						jsParser = JsonUtils
                                .createParser(result);

						editsErrors = generateEditErrorsMap(jsParser);
						if (serverDeltaFile.exists()) {
							serverDeltaFile.delete();
						}
						if (callbackListener != null) {
							callbackListener.onCallback(editsErrors);
						}
					} catch (IOException e) {
						if (callbackListener != null) {
							e.printStackTrace();
							callbackListener.onError(e);
						}
					} catch (Exception e) {
						if (callbackListener != null) {
							e.printStackTrace();
							callbackListener.onError(e);
						}
					} finally {
						if (file != null) {
							file.delete();
						}
						if (jsParser != null) {
							jsParser.close();
						}
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					if (callbackListener != null) {
						callbackListener.onError(e);
					}
				}
			} else {
				try {
					// The GEODATABASE model holds one server generation; otherwise each layer gets
					// its own, and a layer missing from the status map keeps its old value.
					if (SyncModel.GEODATABASE.equals(updatedParams
							.getSyncModel())) {
						updatedParams.setGeodatabaseServerGen(currentStatus
								.getReplicaServerGen());
					} else {
						Map<Integer, Long> layerServerGens = currentStatus
								.getLayerServerGens();
						List<LayerSyncInfo> layerSyncInfos = updatedParams
								.getSyncLayers();
						for (LayerSyncInfo layerSyncInfo : layerSyncInfos) {
							Integer layerId = new Integer(
									layerSyncInfo.getLayerId());
							if (layerServerGens.containsKey(layerId)) {
								layerSyncInfo.setServerGen(layerServerGens
										.get(layerId));
							}
						}
					}

					originatingGeodatabase.setSyncParameters(updatedParams);
				} catch (IOException e) {
					if (callbackListener != null) {
						callbackListener.onError(e);
					}
				} catch (Exception e) {
					if (callbackListener != null) {
						callbackListener.onError(e);
					}
				}

				if (callbackListener != null) {
					// Called with null even after an error above, so the caller always gets a
					// completion.
					callbackListener.onCallback(null);
				}
			}
		}

		return editsErrors;
	}

	private Map<Integer, GeodatabaseFeatureTableEditErrors> generateEditErrorsMap(
			JsonParser jsParser) throws JsonParseException, IOException,
			Exception {
		Map<Integer, GeodatabaseFeatureTableEditErrors> editsErrors = new HashMap<Integer, GeodatabaseFeatureTableEditErrors>();
		GeodatabaseEditError error = null;

		// The loop stops only at END_ARRAY, so the result must contain a closing array.
		while ((jsParser.nextToken()) != JsonToken.END_ARRAY) {

			JsonToken tokenValue = jsParser.getCurrentToken();

			if (tokenValue == JsonToken.START_OBJECT) {
				error = GeodatabaseEditError.fromJson(jsParser);
				if (error != null) {
					int layerId = error.getLayerId();
					// Errors are grouped by layer id; errors for layers 0, 0 and 3 give a map with
					// two keys, and attachment errors are kept apart from feature errors.
					GeodatabaseFeatureTableEditErrors edits = editsErrors
							.get(layerId);
					if (edits == null) {
						edits = new GeodatabaseFeatureTableEditErrors();
						editsErrors.put(layerId, edits);
					}

					if (error.isAttachment()) {
						edits.addAttachmentError(error);
					} else {
						if (error != null) {
							edits.addFeatureError(error);
						}
					}
				}
			}
		}

		return editsErrors;
	}

	private boolean isNotDownloadOnly(SyncGeodatabaseParameters params) throws Exception{
		boolean notDownloadOnly = false;
		// Per-layer model: the sync uploads if any layer's direction is not DOWNLOAD; an empty
		// layer list counts as download-only.
		if(SyncModel.GEODATABASE != params.getSyncModel()){
			for(LayerSyncInfo layer : params.getSyncLayers()){
				if(layer.getSyncDirection() != SyncDirection.DOWNLOAD){
					notDownloadOnly = true;
					break;
				}
			}
		}else{
			notDownloadOnly = params.getSyncDirection() != SyncDirection.DOWNLOAD;
		}
		
		return notDownloadOnly;
	}
	
	/**
	 * Folder name for a generate request under the recovery root.
	 */
	private File generateRecoveryDirectoryName(GenerateGeodatabaseParameters params) {
		// Recovery folder for a generate request is keyed by the parameters' hash and the service
		// URL's hash, so an equal request to the same service finds the cached job. With hashes
		// 123 and -45 it is "GenerateGdbRequest/123_-45" under the recovery root.
		return new File(new File(
				_recoveryDir, GENERATE_GDB_REQUEST_RECOVERY_INFO_DIR),
				Integer.valueOf(params.hashCode()).toString() + "_"
						+ Integer.valueOf(_serviceUrl.hashCode()).toString());
		}

	private File generateRecoveryDirectoryName(SyncGeodatabaseParameters params) {
		// Sync recovery is keyed by the parameters' hash only, so equal parameters sent to two
		// services share one folder.
		return new File(new File(
				_recoveryDir, SYNC_GDB_REQUEST_RECOVERY_INFO_DIR),
				Integer.valueOf(params.hashCode()).toString());
	}

	/**
	 * Writes the job status, request parameters and target path; any failure is only printed, so
	 * the generate request goes on without recovery info.
	 */
	private void generateGdbRequestRecoveryInfo(File recoveryInfoFilesDir,
			GenerateGeodatabaseParameters requestParams, GeodatabaseStatusInfo status,
			String geodatabaseLocalPath) {
		try {
			if (!recoveryInfoFilesDir.exists()) {
				recoveryInfoFilesDir.mkdirs();
			}

			writeRecoveryFile(recoveryInfoFilesDir, status.toJson(),
					GEODATABASE_STATUS_RECOVERY_FILENAME);
			writeRecoveryFile(recoveryInfoFilesDir, requestParams.toJson(),
					REQUEST_PARAMETERS_RECOVERY_FILENAME);
			writeRecoveryFile(recoveryInfoFilesDir, geodatabaseLocalPath,
					GEODATABASE_PATH_RECOVERY_FILENAME);
		} catch (IOException e) {
			// eat any problems while trying to generate the recovery files
			e.printStackTrace();
		} catch (Exception e1) {
			// eat any problems while trying to generate the recovery files
			e1.printStackTrace();
		}
	}

	private void writeRecoveryFile(File recoveryInfoFilesDir, String content,
			String fileName) {
		PrintStream outputFile = null;
		try {
			// PrintStream truncates an existing file, so each write replaces the previous content.
			outputFile = new PrintStream(new File(recoveryInfoFilesDir,
					fileName));
			outputFile.print(content);
		} catch (FileNotFoundException e) {
			// eat any problems while trying to write the recovery file
			e.printStackTrace();
		} finally {
			if (outputFile != null) {
				outputFile.close();
			}
		}
	}

	private void generateGdbSyncRecoveryInfo(File localRecoveryInfoFilesDir,
			SyncGeodatabaseParameters params, String path) {
		try {
			if (!localRecoveryInfoFilesDir.exists()) {
				localRecoveryInfoFilesDir.mkdirs();
			}

			writeRecoveryFile(localRecoveryInfoFilesDir, path,
					GEODATABASE_PATH_RECOVERY_FILENAME);
		} catch (Exception e) {
			// eat any errors while trying to generate the recovery files
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the direct children of the recovery folder, then the folder, then its parent
	 * when it has become empty. Nothing is deleted once the thread is interrupted.
	 */
	private void cleanupRecoveryInfo(File recoveryInfoFilesDir) {
		if (recoveryInfoFilesDir != null && recoveryInfoFilesDir.exists()
				&& !Thread.currentThread().isInterrupted()) {
			File[] filesToDelete = recoveryInfoFilesDir.listFiles();
			if (filesToDelete != null) {
				for (File fileToDelete : filesToDelete) {
					fileToDelete.delete();
				}
			}
			recoveryInfoFilesDir.delete();
			File parent = recoveryInfoFilesDir.getParentFile();
			if (parent.listFiles().length == 0) {
				parent.delete();
			}

		}
	}

	private GeodatabaseStatusInfo sumbitSyncJobInternal(String syncUploadJobId,
			final SyncGeodatabaseParameters params,
			final CallbackListener<GeodatabaseStatusInfo> syncStatusCallback,
			final SyncProcessRecoveryInfo recoveryInfo) {
		// The upload id is set on the parameters even when null, so a download-only sync sends
		// none.
		params.setUploadId(syncUploadJobId);
		String jobStatusURL = null;
		GeodatabaseStatusInfo status = null;
		// A resumed run reuses the job status URL saved after the earlier submit instead of
		// submitting again.
		if (recoveryInfo == null || !recoveryInfo.syncComplete()) {
			SyncJobTask syncTask = new SyncJobTask(params, _serviceUrl,
					_credentials, new TaskListener<String>() {
						@Override
						public void onError(Throwable e) {
							if (syncStatusCallback != null) {
								syncStatusCallback.onError(e);
							}
						}

						@Override
						public void onCompletion(short state, String statusUrl) {
						}
					});

			try {
				// If the submit throws, the error reaches the callback and null is returned.
				jobStatusURL = syncTask.call();

				status = new GeodatabaseStatusInfo(_serviceUrl, jobStatusURL);

				if (syncStatusCallback != null) {
					syncStatusCallback.onCallback(status);
				}

				if (recoveryInfo != null) {
					recoveryInfo.setSyncComplete(jobStatusURL);
				}
			} catch (Exception e) {
				if (syncStatusCallback != null) {
					syncStatusCallback.onError(e);
				}
			}
		} else {
			if (recoveryInfo != null) {
				jobStatusURL = recoveryInfo.getSyncStatusUrl();
				status = new GeodatabaseStatusInfo(_serviceUrl, jobStatusURL);
			}
		}
		return status;
	}
}
