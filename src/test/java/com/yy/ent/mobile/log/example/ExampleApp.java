package com.yy.ent.mobile.log.example;

import com.yy.ent.mobile.log.LogDetect;
import com.yy.ent.mobile.log.LogMethodInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;

/**
 * Example host: logback starts the library from example/logback.xml at the first logger, and
 * Spring AOP counts the calls of the {@link LogDetect} method through a {@link LogMethodInterceptor}.
 */
public class ExampleApp {

    private static final Logger LOG = LoggerFactory.getLogger(ExampleApp.class);

    public static void main(String[] args) throws InterruptedException {
        ProxyFactory factory = new ProxyFactory(new ExampleApp());
        // ExampleApp has no interface, so the proxy subclasses the class.
        factory.setProxyTargetClass(true);
        factory.addAdvisor(new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(LogDetect.class),
            new LogMethodInterceptor()));
        ExampleApp app = (ExampleApp) factory.getProxy();
        for (int id = 1; id <= 4; id++) {
            app.placeOrder(id);
        }
        app.loadProfile("u-17");
        app.loadProfile("u-18");
        app.sendNotice();
        // The config and short link fetches that init scheduled run on a daemon thread.
        Thread.sleep(2000);
    }

    /**
     * Configured in error-config.properties, so its errors are held back in the start-up window.
     */
    @LogDetect
    public void placeOrder(int id) {
        // Only even ids log, so orders 2 and 4 fail.
        if (id % 2 == 0) {
            LOG.error("order {} failed: stock locked", id);
        }
    }

    public void loadProfile(String userId) {
        try {
            // Neither user id is numeric, so both calls log an error.
            Integer.parseInt(userId);
        } catch (NumberFormatException e) {
            // SLF4J takes the trailing exception as the throwable, not as a second placeholder
            // argument.
            LOG.error("profile {} could not be read", userId, e);
        }
    }

    public void sendNotice() {
        LOG.error("notice queue full");
    }
}
