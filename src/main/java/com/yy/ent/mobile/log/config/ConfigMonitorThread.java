/*
 * Fetches this service's error-strategy config from a remote endpoint and applies it through
 * LogManager.initConfig; LogManager schedules it hourly. Each run builds and closes its own HTTP
 * client and parses the body as key=value lines. I/O and parse failures are logged rather than
 * thrown.
 */
package com.yy.ent.mobile.log.config;

import com.yy.ent.mobile.log.LogContext;
import com.yy.ent.mobile.log.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigMonitorThread implements Runnable {

  private static Logger logger = LoggerFactory.getLogger(ConfigMonitorThread.class);

  @Override
  public void run() {
    refreshConfig();
  }

  /**
   * refresh from remote config.
   */
  public void refreshConfig() {
    logger.info("refreshConfig");
    // srvname must already be set by LogManager.init.
    final String uri = "http://logs.example/c?v=1&srvName=" + LogContext.srvname;
    // The 5 s limits on connect, socket read and connection wait bound how long the shared
    // scheduler thread can block.
    RequestConfig defaultRequestConfig = RequestConfig.custom().setSocketTimeout(5000)
        .setConnectTimeout(5000).setConnectionRequestTimeout(5000).build();
    CloseableHttpClient httpclient =
        HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).build();
    HttpGet httpget = new HttpGet(uri);
    httpget.setConfig(defaultRequestConfig);
    try {
      CloseableHttpResponse response = httpclient.execute(httpget);
      try {
        HttpEntity entity = response.getEntity();
        // A non-200 status or a missing entity leaves the current strategies unchanged.
        if (response.getStatusLine().getStatusCode() == 200 && entity != null) {
          String resp = EntityUtils.toString(entity);
          ErrorConfig errorConfig = new ErrorConfig();
          try (BufferedReader br = new BufferedReader(new StringReader(resp))) {
            String line = null;
            while ((line = br.readLine()) != null) {
              // Lines that do not split into exactly two parts are skipped, so values containing
              // '=' are ignored; nothing is trimmed.
              String[] values = line.split("=");
              if (values == null || values.length != 2) {
                continue;
              }
              errorConfig.addKeyValueToMap(values[0], values[1]);
            }
          }
          // Remote entries follow the same priority rule as properties, so they cannot replace a
          // higher-priority strategy.
          LogManager.initConfig(errorConfig);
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
}
