/*
 * Backs a dynamic proxy for the add-geofences result callback, taking the status code and request
 * id array from the reflective arguments and passing them to onAddGeofencesResult.
 */
package com.esri.android.geotrigger.internal.tracking.reflection.handlers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public abstract class OnAddGeofencesResultListener implements InvocationHandler {
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        if (methodName.equals("onAddGeofencesResult")) {
            // The boxed status code is unboxed to int here, so a null first argument would throw
            // NullPointerException.
            this.onAddGeofencesResult((Integer)args[0], (String[])args[1]);
        } else if (methodName.equals("hashCode")) {
            return super.hashCode();
        } else if (methodName.equals("toString")) {
            return super.toString();
        } else if (methodName.equals("equals")) {
            return super.equals(args[0]);
        }

        return null;
    }

    public abstract void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
}
