package com.ralmemex.domain;

import java.lang.reflect.Method;

/**
 * Class to handle a indirect call
 * This class is needed in order to pass a parameter of type
 * "indirect call" between different objects
 */
public final class DomainIndirectCall {
	
	boolean ignore;
	Object obj;
	Method method;
	
	/* constructor providing method and target object */
	public DomainIndirectCall(Method _method, Object _obj) {
		method = _method;
		obj = _obj;
	}
	
	/* constructor with only ignore parameter */
	public DomainIndirectCall(boolean _ignore) {
		ignore = _ignore;
	}
	
	/* invoke method */
	public Object invoke(Object[] args) throws DomainException {
		// An ignore instance has no method or target and always returns null without invoking
		// anything.
		if (!ignore) {
			try {
				return method.invoke(obj, args);
			} catch (Exception ex) {
				// A DomainException thrown by the target method reaches the caller unchanged, as
				// in DomainEnvironment.executeFrame; any other failure is rewrapped with its message
				// and the exception the target threw, if any.
				if (ex.getCause() instanceof DomainException) {
					throw (DomainException) ex.getCause();
				}
				throw new DomainException(ex.getMessage(), ex.getCause());
			}
		} else {
			return null;
		}
	}
	
}
