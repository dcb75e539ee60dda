package com.yy.ent.mobile.log.config;

import com.yy.ent.mobile.log.domain.ShortLinkConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps "class.line" to a short URL; read on logging threads and updated by the refresh thread.
 */
public class ShortLinkCache {

  private static Map<String, String> shortLinkMap = new ConcurrentHashMap<>();

  /**
   * getLink.
   *
   * @return the link followed by the message
   */
  public static String getLink(Integer dayError, Integer ratioError, String file, Integer line,
      String msg) {
    String shortLink = shortLinkMap.get(file + "." + line);
    if (shortLink != null) {
      // Known locations use the short link; others fall back to a long link built from class and
      // line, with '$' replaced by '_'.
      return shortLink + "?d=" + dayError + "&e=" + ratioError + "& " + msg;
    } else {
      return "http://logs.example/e?d=" + dayError + "&e=" + ratioError + "&a="
          + file.replace('$', '_') + "&b=" + line + "& " + msg;
    }

  }

  /**
   * refresh.
   *
   * @param list list
   */
  public static void refresh(List<ShortLinkConfig> list) {
    // Entries are added or overwritten but never removed, so dropped links stay in use until
    // restart.
    for (ShortLinkConfig shortLinkConfig : list) {
      shortLinkMap.put(shortLinkConfig.getFileName() + "." + shortLinkConfig.getLine(),
          shortLinkConfig.getUrl());
    }
  }
}
