/*
 * Backs a dynamic proxy for the remove-geofences result callback, which has two result methods,
 * one for removal by PendingIntent and one for removal by request ids; each is routed by name to
 * its own abstract method, with the status code unboxed to int.
 */
package com.esri.android.geotrigger.internal.tracking.reflection.handlers;

import android.app.PendingIntent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public abstract class OnRemoveGeofencesResultListener implements InvocationHandler {
    /**
     * hashCode, toString and equals are answered by this handler itself, and any name not matched
     * below returns null.
     */
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        if (methodName.equals("onRemoveGeofencesByPendingIntentResult")) {
            this.onRemoveGeofencesByPendingIntentresult((Integer)args[0], (PendingIntent)args[1]);
        } else if (methodName.equals("onRemoveGeofencesByRequestIdsResult")) {
            this.onRemoveGeofencesByRequestIdsResult((Integer)args[0], (String[])args[1]);
        } else if (methodName.equals("hashCode")) {
            return super.hashCode();
        } else if (methodName.equals("toString")) {
            return super.toString();
        } else if (methodName.equals("equals")) {
            return super.equals(args[0]);
        }

        return null;
    }

    public abstract void onRemoveGeofencesByPendingIntentresult(int statusCode, PendingIntent pendingIntent);

    /**
     * Receives the status code and the request id array passed as the second argument.
     */
    public abstract void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);
}
