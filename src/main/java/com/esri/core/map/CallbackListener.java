package com.esri.core.map;

/**
 * Receives the result of an asynchronous operation, or the error that ended it.
 */
public interface CallbackListener<T> {

	void onCallback(T objs);

	void onError(Throwable e);
}
