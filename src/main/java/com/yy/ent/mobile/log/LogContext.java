/*
 * Static holder for the service name, host IP and business id that appear in report URLs. The IP
 * is resolved once at class load, from the dragon.ip property or else ComUtil.getLocalHostIP, and
 * stays blank or null if that lookup throws.
 */
package com.yy.ent.mobile.log;

import com.yy.ent.clients.bam.utils.ComUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogContext {
    
    private static final Logger logger = LoggerFactory.getLogger(LogContext.class);

    public static String srvname = "java.yymusic.";
    public static String ip;
    public static String bizId = "yy-biz-srv";

    static {
        String dragonIp = System.getProperty("dragon.ip");

        if (StringUtils.isBlank(dragonIp)) {
            try {
                dragonIp = ComUtil.getLocalHostIP();
            } catch (Exception e) {
                logger.warn("LogContext init error", e);
            }
        }
        ip = dragonIp;
    }

    private LogContext() {
    }
}
