package com.esri.core.tasks.query;

import com.esri.core.internal.tasks.ags.query.RelationshipQueryExecutor;
import com.esri.core.internal.tasks.ags.query.QueryExecutor;
import com.esri.core.internal.tasks.ThreadPools;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.FeatureResult;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * A class to perform a query on a feature service layer or map service layer
 * and get a result set which matches the criteria in the query object.
 */
public class QueryTask {

	String _url;
	UserCredentials _credentials;

	/**
	 * Creates an instance of QueryTask with an URL
	 * 
	 * @param url
	 *            string type parameter specifying url of feature service or map
	 *            service
	 */
	public QueryTask(String url) {
		this._url = url;
	}

	/**
	 * Creates an instance of QueryTask with an URL and UserCredentials
	 * 
	 * @param url
	 *            string type parameter specifying url of feature service or map
	 *            service
	 * @param credentials
	 *            A UserCredential object for the resource specified in the
	 *            url. A copy of it is kept.
	 * @throws EsriSecurityException
	 *             an EsriSecurityException
	 */
	public QueryTask(String url, UserCredentials credentials)
			throws EsriSecurityException {
		_url = url;
		// The task keeps its own copy, so later changes to the caller's credentials do not affect
		// it. Null means no credentials.
		_credentials = credentials == null ? null : credentials.getCopy();
	}

	/**
	 * Executes a query task with the specified Query object on the current
	 * thread.
	 * 
	 * @param query
	 *            an input Query object
	 * @return result object of execution
	 * @throws Exception
	 *             if any exception occurs during execution.
	 */
	public FeatureResult execute(QueryParameters query) throws Exception {

		// A new executor is built on every call from the parameters' current state.
		return new QueryExecutor(query.getParams(), _url, _credentials)
				.execute();
	}

	/**
	 * Executes a query task asynchronously and adds a callback on the return
	 * thread.
	 * 
	 * @param query
	 *            an input Query object.
	 * @param callback
	 *            listener to get async operation results.
	 * @return a Future object. Future<FeatureResult>.
	 */
	public Future<FeatureResult> execute(final QueryParameters query,
			final CallbackListener<FeatureResult> callback) {
		// The query runs later on a shared pool thread and reads the QueryParameters at that time,
		// so changes made before it starts are picked up. The callback also runs on that pool
		// thread.
		return ThreadPools.executor.submit(new Callable<FeatureResult>() {
			@Override
			public FeatureResult call() throws Exception {
				FeatureResult features = null;
				try {
					features = execute(query);

					// If the task was interrupted while the query ran, the callback is skipped but
					// the result is still returned through the Future.
					if (Thread.currentThread().isInterrupted()) {
						return features;
					}

					if (callback != null) {
						callback.onCallback(features);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onError(e);
					} else {
						// Without a callback the exception is rethrown and surfaces through
						// Future.get as an ExecutionException. With a callback it goes to onError,
						// and the Future yields whatever result was obtained, which is null if the
						// query itself failed.
						throw e;
					}
				}

				return features;
			}
		});
	}

	/**
	 * Executes a relational query task with the relatedQueryParameters on the
	 * current thread.
	 * 
	 * @param relatedQueryParameters
	 *            an input RelatedQueryParameters object.
	 * @return result object of execution as a map. The key is an object id and
	 *         the value is the related FeatureResult of the key.
	 * @throws Exception
	 *             if any exception occurs during execution.
	 */
	public Map<Long, FeatureResult> executeRelationshipQuery(
			RelatedQueryParameters relatedQueryParameters) throws Exception {
		RelationshipQueryExecutor executor=new RelationshipQueryExecutor(relatedQueryParameters.getParams(), _url, _credentials);
		return executor.execute();
	}

	/**
	 * Executes a relationship query task asynchronously and adds a callback on
	 * the return thread.
	 * 
	 * @param relatedQueryParameters
	 *            an input RelatedQueryParameters object.
	 * @param callback
	 *            listener to get async operation results.
	 * @return a Future object. Future<Map<Long, FeatureResult>>. The key is an
	 *         object id and the value is the related FeatureResult of the key.
	 */
	public Future<Map<Long, FeatureResult>> executeRelationshipQuery(
			final RelatedQueryParameters relatedQueryParameters,
			final CallbackListener<Map<Long, FeatureResult>> callback) {
		return ThreadPools.executor
				.submit(new Callable<Map<Long, FeatureResult>>() {
					@Override
					public Map<Long, FeatureResult> call() throws Exception {
						Map<Long, FeatureResult> featuresMap = null;
						try {
							// This follows the same flow as the query overload: an interruption
							// skips the callback, and errors go to onError or are rethrown.
							featuresMap = executeRelationshipQuery(relatedQueryParameters);

							if (Thread.currentThread().isInterrupted()) {
								return featuresMap;
							}

							if (callback != null) {
								callback.onCallback(featuresMap);
							}
						} catch (Exception e) {
							if (callback != null) {
								callback.onError(e);
							} else {
								throw e;
							}
						}

						return featuresMap;
					}
				});
	}
}
