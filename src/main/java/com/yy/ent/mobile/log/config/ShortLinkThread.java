/*
 * Downloads this service's short-link table into ShortLinkCache, which buildMessage uses to wrap
 * reports after startup; LogManager schedules it every six hours. Each run uses its own HTTP
 * client with 5 s timeouts. Failures are logged, and the cache keeps its previous contents.
 */
package com.yy.ent.mobile.log.config;

import com.yy.ent.mobile.log.LogContext;
import com.yy.ent.mobile.log.domain.ShortLinkConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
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

public class ShortLinkThread implements Runnable {

  private static Logger logger = LoggerFactory.getLogger(ShortLinkThread.class);

  @Override
  public void run() {
    refreshConfig();

  }

  /**
   * refresh short links from remote config.
   */
  public void refreshConfig() {
    final String uri = "http://logs.example/s?srvName=" + LogContext.srvname;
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
        // Any status other than 200, or a missing body, skips the refresh.
        if (response.getStatusLine().getStatusCode() == 200 && entity != null) {
          String resp = EntityUtils.toString(entity);
          List<ShortLinkConfig> shortLinkConfigList = new ArrayList<>();
          try (BufferedReader br = new BufferedReader(new StringReader(resp))) {
            String line = null;
            while ((line = br.readLine()) != null) {
              // Each line is file,line,url, and lines with any other field count are dropped, so a
              // URL containing a comma is skipped.
              String[] values = line.split(",");
              if (values != null && values.length == 3) {
                // A non-numeric line number becomes 0 through NumberUtils.toInt, so that entry is
                // keyed as file.0.
                shortLinkConfigList.add(new ShortLinkConfig(values[0], NumberUtils.toInt(values[1]),
                    values[2]));
              }
            }
          }
          // refresh only adds or overwrites entries, so links missing from a later response stay
          // cached.
          ShortLinkCache.refresh(shortLinkConfigList);
        }
      } finally {
        // Response and client are closed in separate finally blocks, so each is released even when
        // the other step fails.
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
