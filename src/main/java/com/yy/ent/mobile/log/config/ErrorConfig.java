package com.yy.ent.mobile.log.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Strategy lines from the properties file or the config server, error name to
 * "errorThreshold,errorIncrement,ratioTime,ratioError,ratioThreshold[,priority]"; merged by
 * LogManager.initConfig.
 */
public class ErrorConfig {

  /**
   * Strategy lines keyed by error name; a later value for the same key replaces the earlier one.
   */
  private Map<String, String> keyValueMap = new HashMap<>();

  public void addKeyValueToMap(String key, String value) {
    keyValueMap.put(key, value);
  }

  public Map<String, String> getKeyValueMap() {
    return keyValueMap;
  }
}
