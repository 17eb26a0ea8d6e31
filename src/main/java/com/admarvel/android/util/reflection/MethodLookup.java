/*
 * Finds a method by name and exact parameter types by searching a class and then each of its
 * superclasses, and calls it reflectively. MethodInvoker collects parameter types and arguments in
 * matching order through chained addArgument calls. invoke then resolves the method with
 * findDeclaredMethod, makes it accessible and calls it on the target, or with a null receiver
 * after setStaticClass. Any exception, checked or not, is rethrown unwrapped through sneakyThrow.
 */
package com.admarvel.android.util.reflection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MethodLookup {
	public static Method findDeclaredMethod(Class<?> objectClass, String methodName, Class<?>... parameterTypes) {
		Class<?> currentClazz = objectClass;
		// getDeclaredMethod sees private methods but only those of one class, so each miss moves
		// up to the superclass until null ends the search.
		while (currentClazz != null) {
			try {
				return currentClazz.getDeclaredMethod(methodName, parameterTypes);
			} catch (NoSuchMethodException e) {
				currentClazz = currentClazz.getSuperclass();
			}
		}
		throw sneakyThrow(new NoSuchMethodException());
	}

	// Rethrows any throwable, checked or not, without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public static class MethodInvoker {
		private final Object target;
		private final String methodName;
		private List<Class<?>> parameterTypes;
		private List<Object> arguments;
		private Class<?> targetClass;
		private boolean staticCall;
		private boolean accessible = true;

		public MethodInvoker(Object target, String methodName) {
			this.target = target;
			this.methodName = methodName;
			this.parameterTypes = new ArrayList<Class<?>>();
			this.arguments = new ArrayList<Object>();
			// With a null target, targetClass stays null and invoke throws NoSuchMethodException
			// unless setStaticClass supplies a class.
			this.targetClass = target != null ? target.getClass() : null;
		}

		public MethodInvoker setStaticClass(Class<?> staticClass) {
			this.staticCall = true;
			this.targetClass = staticClass;
			return this;
		}

		public <T> MethodInvoker addArgument(Class<T> clazz, T object) {
			parameterTypes.add(clazz);
			arguments.add(object);
			return this;
		}

		public Object invoke() {
			try {
				@SuppressWarnings("unchecked") final Class<?>[] types = new Class[parameterTypes.size()];
				Class<?>[] typeArray = parameterTypes.toArray(types);
				Method method = findDeclaredMethod(targetClass, methodName, typeArray);
				if (accessible) {
					method.setAccessible(true);
				}
				Object[] args = arguments.toArray();
				return staticCall ? method.invoke(null, args) : method.invoke(target, args);
			} catch (Throwable t) {
				throw sneakyThrow(t);
			}
		}
	}
}
