/*
 * Drives the Play services location client through reflection. The constructor loads the library
 * client and its callback interface types, and builds dynamic proxies so the program's own
 * InvocationHandler classes stand in for those interfaces. It then creates the client and caches
 * each Method it needs. Callers connect, request location updates, or add and remove geofences.
 * Each call first turns wrapper objects into raw library objects, either through getReflection or
 * a new proxy, and then invokes the library. Location listener proxies are kept in a map keyed by
 * the caller's handler, so removal passes the same proxy object that was registered.
 */
package com.esri.android.geotrigger.internal.tracking.reflection;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;

import com.esri.android.geotrigger.internal.tracking.reflection.handlers.ConnectionCallbacks;
import com.esri.android.geotrigger.internal.tracking.reflection.handlers.LocationListener;
import com.esri.android.geotrigger.internal.tracking.reflection.handlers.OnAddGeofencesResultListener;
import com.esri.android.geotrigger.internal.tracking.reflection.handlers.OnConnectionFailedListener;
import com.esri.android.geotrigger.internal.tracking.reflection.handlers.OnRemoveGeofencesResultListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class LocationClient {

    // Fields
    private Class<?> mLocationListenerClass;
    private Class<?> mOnAddGeofencesResultListenerClass;
    private Class<?> mOnRemoveGeofencesResultListenerClass;
    private Object mLocationClient;
    /**
     * Maps each caller listener to the proxy registered for it. A second request with the same
     * listener replaces the stored proxy, so removal then targets only the newest registration.
     */
    private HashMap<LocationListener, Object> mLocationListenerProxies;

    // Cached reflection methods
    private Method mGetLastLocationMethod;
    private Method mConnectMethod;
    private Method mDisconnectMethod;
    private Method mIsConnectedMethod;
    private Method mIsConnectingMethod;
    private Method mRemoveLocationUpdatesListenerMethod;
    private Method mRequestLocationUpdatesWithListenerMethod;
    private Method mAddGeofencesMethod;
    private Method mRemoveGeofencesByPendingIntentMethod;
    private Method mRemoveGeofencesByIdListMethod;

    public LocationClient(final Context context, final ConnectionCallbacks callbacks, final OnConnectionFailedListener onConnectionFailedListener) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {

        // ClassNotFoundException here means the Play services location library is not present at
        // run time.
        final Class<?> locationClientClass = Class.forName("com.google.android.gms.location.LocationClient");

        final Class<?> onConnectionFailedListenerClass = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$OnConnectionFailedListener");
        final Class<?> connectionCallbacksClass = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$ConnectionCallbacks");

        // The constructor is matched by its three exact parameter types, which is why both
        // callback interface types are loaded first.
        final Constructor<?> constructor = locationClientClass.getConstructor(new Class[]{Context.class, connectionCallbacksClass, onConnectionFailedListenerClass});

        // Runtime proxies implementing the Play services listener interfaces, forwarding calls to the handlers
        final Object connectionCallbacks = getProxyInstance(callbacks, connectionCallbacksClass);
        final Object connectionFailedListener = getProxyInstance(onConnectionFailedListener, onConnectionFailedListenerClass);

        // The library calls the interface methods of these two proxies. Each call reaches the
        // invoke method of callbacks or onConnectionFailedListener.
        this.mLocationClient = constructor.newInstance(context, connectionCallbacks, connectionFailedListener);

        // Prepare listeners and hold references
        this.mLocationListenerProxies = new HashMap<LocationListener, Object>();
        // Kept as fields because the Method lookups below and the proxies created later, in
        // requestLocationUpdates and addGeofences and removeGeofences, all need these interface
        // types.
        this.mLocationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");
        this.mOnAddGeofencesResultListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnAddGeofencesResultListener");
        this.mOnRemoveGeofencesResultListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnRemoveGeofencesResultListener");

        // Needed only for the requestLocationUpdates signature, so it stays local.
        final Class<?> LocationRequestClass = Class.forName("com.google.android.gms.location.LocationRequest");

        // Cache methods
        this.mGetLastLocationMethod = locationClientClass.getMethod("getLastLocation");
        this.mConnectMethod = locationClientClass.getMethod("connect");
        this.mDisconnectMethod = locationClientClass.getMethod("disconnect");
        this.mIsConnectedMethod = locationClientClass.getMethod("isConnected");
        this.mIsConnectingMethod = locationClientClass.getMethod("isConnecting");
        this.mRemoveLocationUpdatesListenerMethod = locationClientClass.getMethod("removeLocationUpdates", new Class[]{this.mLocationListenerClass});
        this.mRequestLocationUpdatesWithListenerMethod = locationClientClass.getMethod("requestLocationUpdates", new Class[]{LocationRequestClass, this.mLocationListenerClass});
        // The list parameter is the raw List type, so addGeofences must pass library Geofence
        // objects, not the wrappers.
        this.mAddGeofencesMethod = locationClientClass.getMethod("addGeofences", new Class[]{List.class, PendingIntent.class, this.mOnAddGeofencesResultListenerClass});
        // The two removeGeofences overloads are told apart only by their first parameter type,
        // PendingIntent or List.
        this.mRemoveGeofencesByPendingIntentMethod = locationClientClass.getMethod("removeGeofences", new Class[]{PendingIntent.class, this.mOnRemoveGeofencesResultListenerClass});
        this.mRemoveGeofencesByIdListMethod = locationClientClass.getMethod("removeGeofences", new Class[]{List.class, this.mOnRemoveGeofencesResultListenerClass});
    }

    /**
     * Returns the last known location.
     */
    public Location getLastLocation() throws InvocationTargetException, IllegalAccessException {
        // Passes through whatever the library returns, null included.
        return (Location) mGetLastLocationMethod.invoke(this.mLocationClient);
    }

    /**
     * Connect the client to Google Play services.
     *
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public void connect() throws InvocationTargetException, IllegalAccessException {
        // Returns nothing. The outcome reaches the ConnectionCallbacks or
        // OnConnectionFailedListener proxies given at construction.
        this.mConnectMethod.invoke(this.mLocationClient);
    }

    /**
     * Disconnect the client from Google Play services.
     *
     */
    public void disconnect() throws InvocationTargetException, IllegalAccessException {
        this.mDisconnectMethod.invoke(this.mLocationClient);
    }

    /**
     * Returns true if this client is connected to Google Play services.
     *
     */
    public boolean isConnected() throws InvocationTargetException, IllegalAccessException {
        return (Boolean) this.mIsConnectedMethod.invoke(this.mLocationClient);
    }

    /**
     * Returns true if this client is attempting to connect to Google Play services.
     *
     */
    public boolean isConnecting() throws InvocationTargetException, IllegalAccessException {
        return (Boolean) this.mIsConnectingMethod.invoke(this.mLocationClient);
    }

    /**
     * Removes location updates for the specified LocationListener.
     *
     */
    public void removeLocationUpdates(final LocationListener listener) throws InvocationTargetException, IllegalAccessException {
        // Only a listener that was passed to requestLocationUpdates has a stored proxy. Any other
        // listener, or null, is ignored without calling the library.
        final Object currentProxy = this.mLocationListenerProxies.get(listener);
        if (currentProxy != null) {
            this.mRemoveLocationUpdatesListenerMethod.invoke(this.mLocationClient, currentProxy);
        }
    }

    /**
     * Requests location updates.
     *
     */
    public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) throws InvocationTargetException, IllegalAccessException, ClassNotFoundException {
        // Proxy is kept so the same listener can be removed later
        final Object locationListener = getProxyInstance(listener, this.mLocationListenerClass);
        // Stored before the library call, so the entry exists even if invoke then throws. Any
        // earlier proxy for the same listener is overwritten and can no longer be passed to
        // removeLocationUpdates.
        this.mLocationListenerProxies.put(listener, locationListener);
        // getReflection supplies the raw library request built by the LocationRequest wrapper.
        this.mRequestLocationUpdatesWithListenerMethod.invoke(this.mLocationClient, request.getReflection(), locationListener);
    }

    /**
     * Adds geofences registered under the given PendingIntent.
     *
     */
    public void addGeofences(final List<Geofence> geofences, final PendingIntent pendingIntent, final OnAddGeofencesResultListener addGeofencesResultListener) throws InvocationTargetException, IllegalAccessException, ClassNotFoundException {
        // A new proxy is made on every call and nothing keeps it after invoke, unlike location
        // listeners.
        final Object onAddGeofencesResultListener = getProxyInstance(addGeofencesResultListener, this.mOnAddGeofencesResultListenerClass);
        // Unwrap to the underlying Play services geofence objects
        final List<Object> trueGeofences = new ArrayList<Object>();
        // Each wrapper contributes its library Geofence. A null element throws
        // NullPointerException here, before the library is called.
        for (Geofence geofence : geofences) {
            trueGeofences.add(geofence.getReflection());
        }
        this.mAddGeofencesMethod.invoke(this.mLocationClient, trueGeofences, pendingIntent, onAddGeofencesResultListener);
    }

    /**
     * Removes all geofences registered under the given PendingIntent. The result is reported to the given
     * listener.
     *
     */
    public void removeGeofences(final PendingIntent pendingIntent, final OnRemoveGeofencesResultListener removeGeofencesResultListener) throws InvocationTargetException, IllegalAccessException, ClassNotFoundException {
        // A fresh result-listener proxy is created on every call, as in the id-list overload
        // below.
        this.mRemoveGeofencesByPendingIntentMethod.invoke(this.mLocationClient, pendingIntent, getOnRemoveGeofencesResultListenerProxy(removeGeofencesResultListener));
    }

    /**
     * Removes the geofences with the given IDs. The result is reported to the given listener.
     *
     */
    public void removeGeofences(final List<String> geofenceRequestIds, final OnRemoveGeofencesResultListener removeGeofencesResultListener) throws InvocationTargetException, IllegalAccessException {
        this.mRemoveGeofencesByIdListMethod.invoke(this.mLocationClient, geofenceRequestIds, getOnRemoveGeofencesResultListenerProxy(removeGeofencesResultListener));
    }

    /**
     * Returns a proxy instance for this invocation handler.
     *
     * @param invocationHandler The relevant handler.
     * @param clazz             The interfaces the proxy implements.
     * @return The proxy instance.
     */
    private Object getProxyInstance(final InvocationHandler invocationHandler, Class<?>... clazz) {
        // Uses this class's loader, which must also see the Play services interface types. Every
        // call on the proxy, including equals, hashCode and toString, goes to the handler's
        // invoke.
        return Proxy.newProxyInstance(getClass().getClassLoader(), clazz, invocationHandler);
    }

    /**
     * Returns a proxy instance of OnRemoveGeofencesResultListener using the handler supplied
     *
     * @return A proxy instance of {@link OnRemoveGeofencesResultListener}
     */
    private Object getOnRemoveGeofencesResultListenerProxy(final OnRemoveGeofencesResultListener removeGeofencesResultListener) {
        return getProxyInstance(removeGeofencesResultListener, this.mOnRemoveGeofencesResultListenerClass);
    }

}
