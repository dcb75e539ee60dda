/*
 * Reports each invocation of an intercepted method to LogManager, keyed by declaring class and
 * method name, then proceeds with the call unchanged.
 */
package com.yy.ent.mobile.log;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class LogMethodInterceptor implements MethodInterceptor {

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    Method method = invocation.getMethod();
    LogManager.methodInvoke(method.getDeclaringClass().getName(), method.getName());
    return invocation.proceed();
  }

}
