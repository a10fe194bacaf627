/*
 * Backs a dynamic proxy for a location listener interface, forwarding each reflective
 * onLocationChanged call to the subclass with its first argument cast to Location.
 */
package com.esri.android.geotrigger.internal.tracking.reflection.handlers;

import android.location.Location;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public abstract class LocationListener implements InvocationHandler {
    /**
     * hashCode, toString and equals are answered by this handler's own Object methods, and any
     * other method name returns null.
     */
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        if (methodName.equals("onLocationChanged")) {
            this.onLocationChanged((Location)args[0]);
        } else if (methodName.equals("hashCode")) {
            return super.hashCode();
        } else if (methodName.equals("toString")) {
            return super.toString();
        } else if (methodName.equals("equals")) {
            return super.equals(args[0]);
        }

        return null;
    }

    public abstract void onLocationChanged(Location location);
}
