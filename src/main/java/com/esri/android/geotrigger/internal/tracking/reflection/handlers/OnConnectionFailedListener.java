/*
 * Backs a dynamic proxy for a connection failure callback, wrapping the raw result object in
 * ConnectionResult before handing it to onConnectionFailed.
 */
package com.esri.android.geotrigger.internal.tracking.reflection.handlers;

import com.esri.android.geotrigger.internal.tracking.reflection.ConnectionResult;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public abstract class OnConnectionFailedListener implements InvocationHandler {
    /**
     * Methods are matched by name only, hashCode, toString and equals are answered by this
     * handler's own Object methods, and other names return null.
     */
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        if (methodName.equals("onConnectionFailed")) {
            this.onConnectionFailed(new ConnectionResult(args[0]));
        } else if (methodName.equals("hashCode")) {
            return super.hashCode();
        } else if (methodName.equals("toString")) {
            return super.toString();
        } else if (methodName.equals("equals")) {
            return super.equals(args[0]);
        }

        return null;
    }

    public abstract void onConnectionFailed(ConnectionResult connectionResult);
}
