/*
 * Once per calendar day, in the last two minutes before midnight, collects the day counters of
 * each ErrorStrategy in LogManager.errorManager that passes needReport, formats one
 * comma-separated record per strategy, and schedules an HTTP POST of the text on
 * LogManager.executorService after a random delay. run is the time gate, report builds the text,
 * needReport filters, and postError sends it on the executor thread. The only state kept between
 * calls is reportSet, which records the dates already reported so repeated runs inside the window
 * send nothing more.
 */
package com.yy.ent.mobile.log;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DailyReportThread implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(DailyReportThread.class);

    /**
     * record daily report
     */
    private Set<String> reportSet = new HashSet<>();

    /**
     * reports once per day, from 23:58 on
     */
    @Override
    public void run() {
        DateTime now = DateTime.now();
        int hour = now.getHourOfDay();
        int minute = now.getMinuteOfHour();
        int lastHour= 23;
        int lastMin = 58;
        // Passes only when the hour is 23 and the minute is 58 or 59; at 23:57 or 12:59 it
        // returns, so the caller must run this often enough to land inside that two-minute window.
        if (hour < lastHour || minute < lastMin) {
            return;
        }
        // Set.add is false when this yyyyMMdd key is already present, so a second run in the same
        // window is skipped; the key is added before report, so a failing report is not retried
        // that day.
        if (!reportSet.add(now.toString("yyyyMMdd"))) {
            return;
        }
        try {
            report();
        } catch (Throwable e) {
            // Any Throwable from report is logged here, so nothing propagates to the caller.
            logger.warn("", e);
        }
    }

    public void report() {
        StringBuilder sb = new StringBuilder();
        Map<String, ErrorStrategy> errorManager = LogManager.errorManager;
        for (ErrorStrategy errorStrategy : errorManager.values()) {
            if (!needReport(errorStrategy)) {
                continue;
            }
            // Field order: name, threshold, increment, ratio time, ratio error, ratio threshold,
            // day total, day errors, line, then the optional Base64 message.
            sb.append(errorStrategy.getName()).append(",");
            sb.append(errorStrategy.getErrorThreshold()).append(",");
            sb.append(errorStrategy.getErrorIncrement()).append(",");
            sb.append(errorStrategy.getRatioTime()).append(",");
            sb.append(errorStrategy.getRatioError()).append(",");
            sb.append(errorStrategy.getRatioThreshold()).append(",");
            @SuppressWarnings("rawtypes")
            List dayValue = errorStrategy.dayCache().getIfPresent(ErrorStrategy.VALUE_KEY);
            // Index 1 holds the day's total count and index 0 its error count, per the list layout
            // ErrorStrategy builds; needReport has already checked that the list holds both.
            sb.append(dayValue.get(1)).append(",");
            sb.append(dayValue.get(0)).append(",");
            sb.append(errorStrategy.getLine());
            String message = errorStrategy.getMessage();
            if (StringUtils.isNotBlank(message)) {
                sb.append(",");
                // Base64 keeps commas and line breaks inside the message from splitting the
                // record; getBytes uses the platform default charset.
                sb.append(Base64.getEncoder().encodeToString(message.getBytes()));
            }
            sb.append("\n\r");
        }
        if (sb.length() == 0) {
            // ping only outside dev and test environments
            String env = System.getProperty("dragon.destEnv");
            String dev = "1";
            String test = "2";
            if (!dev.equals(env)
                && !test.equals(env)) {
                // The ping keeps the nine-field shape of a record, with every value zero.
                sb.append("ping,0,0,0,0,0,0,0,0");
            }
        }
        if (sb.length() == 0) {
            return;
        }
        final String content = sb.toString();
        //client report random
        long delay = 120 + ThreadLocalRandom.current().nextInt(0, 120) * 60;
        LogManager.executorService.schedule(() -> postError(content), delay, TimeUnit.SECONDS);
    }

    private void postError(final String content) {
        // The identity query parameters come from LogContext.
        String uri = "http://report-collector.example/report?v=3&bizId=" + LogContext.bizId + "&srvName=" + LogContext.srvname
            + "&ip=" + LogContext.ip;
        RequestConfig defaultRequestConfig = RequestConfig.custom().setSocketTimeout(5000)
            .setConnectTimeout(5000).setConnectionRequestTimeout(5000).build();
        // A new client is built for each post and closed in the finally below; all three timeouts
        // are 5000 ms.
        CloseableHttpClient httpclient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
        HttpPost httpPost = new HttpPost(uri);
        httpPost.setConfig(defaultRequestConfig);
        List<NameValuePair> params = Lists.newArrayList();
        params.add(new BasicNameValuePair("content", content));
        // The whole report text goes as the single form field content, encoded as UTF-8.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, Consts.UTF_8);
        entity.setContentType("application/x-www-form-urlencoded");
        httpPost.setEntity(entity);
        try {
            CloseableHttpResponse response = httpclient.execute(httpPost);
            try {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    // On 200 the response entity's toString is logged, otherwise only the status
                    // code; failures are logged as warnings and never retried.
                    logger.info(response.getEntity().toString());
                } else {
                    logger.info(String.valueOf(statusCode));
                }
            } finally {
                response.close();
            }
        } catch (ParseException | IOException e) {
            logger.warn("", e);
        } finally {
            try {
                httpclient.close();
            } catch (IOException e) {
                logger.warn("", e);
            }
        }
    }

    /**
     * Names that, like those under the s2s package, need 20 day errors before needReport lets them
     * into the report.
     */
    private final String[] NOT_IMPORTANT = {"com.yy.ent.external.yyp.MyClientSender.sendAndWait",
        "yy.s2s.thrift.server.TThreadPoolServer$WorkerProcess.run",
        "org.apache.thrift.server.TThreadPoolServer$WorkerProcess.run",};

    /**
     * Reports only a strategy whose day cache holds an entry with a non-zero error count; s2s and
     * NOT_IMPORTANT names need at least 20 errors.
     */
    private boolean needReport(ErrorStrategy errorStrategy) {
        @SuppressWarnings("rawtypes")
        List dayValue = errorStrategy.dayCache().getIfPresent(ErrorStrategy.VALUE_KEY);
        if (dayValue == null || dayValue.size() < 2) {
            return false;
        }
        // A day that has a list but zero errors is not reported.
        if (((AtomicInteger) dayValue.get(0)).get() == 0) {
            return false;
        }
        String name = errorStrategy.getName();
        String s2sPkg = "com.yy.ent.client.s2s.";
        // For example, an s2s name with 19 errors that day returns false and one with 20 returns
        // true; other names need only one error.
        if (name.startsWith(s2sPkg) || ArrayUtils.contains(NOT_IMPORTANT, name)) {
            int dayCount = 20;
            if (((AtomicInteger) dayValue.get(0)).get() < dayCount) {
                return false;
            }
        }
        return true;
    }
}
