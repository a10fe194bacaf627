/*
 * Picks a platform-specific NativeLoader once, when the class loads, by checking the JVM name. On
 * Dalvik it switches productName to the Android form and returns a loader whose initialize targets
 * an Android helper class. On any other VM it keeps the Java SE name and targets a different
 * class. Callers fetch the loader with getLoader and then call initialize themselves.
 */
package com.esri.core.internal.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ArcGISRuntimeInfo {

	public final static String javaVersion = "10.2.4";
	public final static String androidVersion = "10.2.9";
	public static String productName = "ArcGIS.JavaSE." + javaVersion;
	private static NativeLoader loader;

	//
	// Check if Runtime is running on android
	//
	static {
		String vmName = System.getProperty("java.vm.name");
		// A missing property (null) or any other VM name falls to the Java SE branch; the match
		// ignores case.
		if (vmName != null && vmName.equalsIgnoreCase("Dalvik")) {
			productName = "ArcGIS.Android-" + androidVersion;
			loader = new NativeLoader() {

				public void initialize() {
					initializeClass("com.esri.core.internal.RuntimeHelper");
				}

				public boolean isAndroid() {
					return true;
				}
			};
		} else {
			loader = new NativeLoader() {

				public void initialize() {
					initializeClass("com.esri.runtime.ArcGISRuntime");
				}

				public boolean isAndroid() {
					return false;
				}
			};
		}
	}
	
	/**
	 * Calls the named class's public no-argument initialize method with a null receiver, so that
	 * method must be static; each listed reflection failure is only printed, so callers never see
	 * an error.
	 */
	private static void initializeClass(String className)  {
		try{
			Class<?> helper = Class.forName(className);
			Method init = helper.getMethod("initialize");
			init.invoke(null);
		}catch(ClassNotFoundException ex){
			ex.printStackTrace();
		} catch (IllegalAccessException ex) {
			ex.printStackTrace();
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (InvocationTargetException ex) {
			ex.printStackTrace();
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (NoSuchMethodException ex) {
			ex.printStackTrace();
		}
	}

	public static final synchronized NativeLoader getLoader() {
		return loader;
	}

}
