/*
 * Times public methods of any class in a provider package under com.lc.ibps and logs the elapsed
 * milliseconds at debug level, but only while the property aop.stopwatch.open reads true. The
 * around advice starts a StopWatch named after the method, keeps it in a thread-local, proceeds,
 * then stops, logs and clears it. When the call throws, the code after proceed is skipped, so the
 * after-throwing advice does the same cleanup instead. The property is read again both at start
 * and at cleanup.
 */
package com.lc.ibps.cloud.monitor.aop;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Aspect
@Component
@Scope(value = "prototype")
public class StopWatchAop {
	private static Logger logger = LoggerFactory.getLogger(StopWatchAop.class);
	
	/**
	 * Holds the watch for the call in progress on this thread; because it is inheritable, threads
	 * started during the call begin with the parent's watch.
	 */
	private ThreadLocal<StopWatch> localWatch = new InheritableThreadLocal<StopWatch>();
	
	@Autowired
	private Environment env;

	@Pointcut("execution(public * com.lc.ibps..*.provider..*.*(..))")
	public void aroundCut(){

    }
    
	@Around("aroundCut()")
    public Object doAround(ProceedingJoinPoint joinPoint) throws Throwable{
    	Object retVal = null;
    	if(isOpen()){
    		String method = getMethod(joinPoint);
    		StopWatch watch = new StopWatch();
    		watch.start(method);
    		localWatch.set(watch);
    	}
    	
        retVal = joinPoint.proceed();

        removeLocal();
        return retVal;
    }

    @AfterThrowing(pointcut = "aroundCut()", throwing = "e")
    public void doAfterThrowing(JoinPoint joinPoint, Throwable e) {
    	removeLocal();
    }

	private void removeLocal() {
		if(isOpen()){
			StopWatch watch = localWatch.get();
        	// A missing or already stopped watch is logged instead of timed, for example when the
        	// property turned true between start and cleanup.
        	if(null !=watch && watch.isRunning()){
        		watch.stop();
        		logger.debug("== {} used {} ms.", watch.getLastTaskName(), watch.getLastTaskTimeMillis());
        	}else{
        		logger.debug("watch is null.");
        	}
        	// Cleared on every enabled cleanup so the next call on this thread starts from an
        	// empty slot.
        	localWatch.remove();
    	}
	}
	
	private boolean isOpen(){
		String open = env.getProperty("aop.stopwatch.open", "false");
		// Only a case-insensitive "true" enables timing; values such as "yes" or "1" give false.
		return Boolean.valueOf(open);
	}

    private String getMethod(JoinPoint joinPoint) {
        MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
        Method method = methodSignature.getMethod();
        
        String className = method.getDeclaringClass().getName();

        // Names the task after the class that declares the method, e.g.
        // "com.lc.ibps.demo.provider.UserProvider.save".
        return className + "." + method.getName();
    }
}
