/*
 * Builds method invokers through one static shared instance, so a subclass assigned to
 * sharedInstance can override createInvoker and change what newInvoker returns.
 */
package com.admarvel.android.util.reflection;

public class ReflectionInvokerFactory {
	
	protected static ReflectionInvokerFactory sharedInstance = new ReflectionInvokerFactory();
	
	public static MethodLookup.MethodInvoker newInvoker(Object target, String methodName) {
		return sharedInstance.createInvoker(target, methodName);
	}
	
	protected MethodLookup.MethodInvoker createInvoker(Object target, String methodName) {
		return new MethodLookup.MethodInvoker(target, methodName);
	}
}
