/*
 * Writes a debug log line with the method signature before and after every method of every class
 * whose name ends in "Controller" anywhere under cbai.web.app.
 */
package cbai.web.config;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class AspectjConfig {
    private static final Logger log = LoggerFactory.getLogger(AspectjConfig.class);

    @Before("execution(* cbai.web.app..*Controller.*(..))")
    public void startLog(JoinPoint jp) {
        String method = jp.getSignature().toString();
        log.debug("start startLog : " + method);
    }

    @After("execution(* cbai.web.app..*Controller.*(..))")
    public void endLog(JoinPoint jp) {
        String method = jp.getSignature().toString();
        log.debug("end endLog : " + method);
    }
}
