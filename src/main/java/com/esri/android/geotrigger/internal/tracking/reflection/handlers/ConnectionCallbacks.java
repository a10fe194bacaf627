/*
 * Serves as the invocation handler behind a dynamic proxy for a connection callbacks interface,
 * turning reflective calls into the abstract onConnected and onDisconnected methods that
 * subclasses implement.
 */
package com.esri.android.geotrigger.internal.tracking.reflection.handlers;

import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public abstract class ConnectionCallbacks implements InvocationHandler {
    /**
     * Dispatch is by method name alone, hashCode, toString and equals are answered by this
     * handler's own Object methods, and any other name returns null.
     */
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        if (methodName.equals("onConnected")) {
            this.onConnected((Bundle)args[0]);
        } else if (methodName.equals("onDisconnected")) {
            this.onDisconnected();
        } else if (methodName.equals("hashCode")) {
            return super.hashCode();
        } else if (methodName.equals("toString")) {
            return super.toString();
        } else if (methodName.equals("equals")) {
            return super.equals(args[0]);
        }

        return null;
    }

    public abstract void onConnected(Bundle args);

    public abstract void onDisconnected();
}
