/*
 * Filters and enriches logback error events per calling method before queuing them for reporting.
 * Each event is keyed by caller class and method, and errorManager holds one ErrorStrategy per
 * key. Strategies come from a snapshot saved at shutdown, a properties bundle, an hourly remote
 * refresh through initConfig, or defaults on first sight. buildMessage counts the hit and asks the
 * strategy whether to print, then either drops the event or builds a MessageBody that process
 * queues on LogProcessTask. methodInvoke, driven by the AOP interceptor, counts invocations of
 * intercepted methods, and init must run first because it sets the service name used for the
 * snapshot file and remote calls.
 */
package com.yy.ent.mobile.log;

import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.classic.spi.StackTraceElementProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.yy.ent.clients.bam.context.BamContext;
import com.yy.ent.clients.bam.log.LogProcessTask;
import com.yy.ent.clients.bam.utils.MessageBody;
import com.yy.ent.mobile.log.config.ConfigMonitorThread;
import com.yy.ent.mobile.log.config.ErrorConfig;
import com.yy.ent.mobile.log.config.ShortLinkCache;
import com.yy.ent.mobile.log.config.ShortLinkThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogManager {

  private static Logger logger = LoggerFactory.getLogger(LogManager.class);

  public static final long START_TIME = ManagementFactory.getRuntimeMXBean().getStartTime();

  /**
   * Keys (class.method) registered by methodInvoke; buildMessage skips total() for these because
   * the interceptor already counts each invocation.
   */
  private static final Set<String> AOP_INTERCEPTOR_METHOD_SET = Sets.newHashSet();
  /**
   * Keys whose strategy came from configuration or the restored snapshot. After startup they get
   * the strategy's message prefix; during the first five minutes they are never reported.
   */
  private static final Set<String> PERSONAL_STRATEGY = Sets.newHashSet();

  /**
   * Re-evaluated only while true, so once buildMessage sets it false it stays false.
   */
  private static boolean justRun = true;

  /**
   * Keys already reported once; Set.add returning true marks the first occurrence.
   */
  private static final Set<String> HAS_LOG = Sets.newHashSet();

  public static Map<String, ErrorStrategy> errorManager =
      Maps.newHashMapWithExpectedSize(64);

  /**
   * Core size 1, so all three periodic tasks share one daemon thread and a slow task delays the
   * others.
   */
  public static ScheduledExecutorService executorService =
      new ScheduledThreadPoolExecutor(1,
          new BasicThreadFactory.Builder().namingPattern("mobile-log-%d").daemon(true).build());

  private static final String DIR = "/data/file/";

  private LogManager() {}

  /**
   * init.
   *
   * @param srvName srvName
   */
  public static void init(String srvName) {
    // Set before loadContent, since the snapshot file name is built from srvname.
    LogContext.srvname = srvName;
    BamContext.srvname = LogContext.srvname;
    // Only a snapshot carrying today's date suffix is found; restored keys are marked as
    // configured and as already logged.
    Map<String, ErrorStrategy> saved = loadContent();
    if (saved != null) {
      for (ErrorStrategy errorStrategy : saved.values()) {
        errorStrategy.afterDeserialize();
        PERSONAL_STRATEGY.add(errorStrategy.getName());
        HAS_LOG.add(errorStrategy.getName());
      }
      errorManager.putAll(saved);
    }
    // Applied after the snapshot, so properties may replace restored strategies, subject to the
    // priority rule in initConfig.
    loadConfigFromProperties();

    // Remote config starts at once and repeats hourly, the daily report after 10 s then every 30
    // s, and short links at once then every six hours; each delay counts from the end of the
    // previous run.
    executorService.scheduleWithFixedDelay(new ConfigMonitorThread(), 0, 1, TimeUnit.HOURS);
    executorService.scheduleWithFixedDelay(new DailyReportThread(), 10, 30, TimeUnit.SECONDS);
    executorService.scheduleWithFixedDelay(new ShortLinkThread(), 0, 6, TimeUnit.HOURS);
    // Writes errorManager to today's snapshot so counts survive a restart on the same day.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        saveContent();
      } catch (IOException e) {
        logger.warn(e.getMessage(), e);
      }
    }));
  }

  /**
   * Load the config from the default properties file.
   */
  public static void loadConfigFromProperties() {
    loadConfigFromProperties("error-config");
  }

  /**
   * Load the config from a custom properties file.
   *
   * @param fileName the properties file name
   */
  public static void loadConfigFromProperties(String fileName) {
    try {
      // getBundle throws when the bundle is missing, so that case lands in the catch below.
      ResourceBundle bundle = ResourceBundle.getBundle(fileName);
      if (bundle != null) {
        ErrorConfig errorConfig = new ErrorConfig();
        Enumeration<String> keys = bundle.getKeys();
        while (keys.hasMoreElements()) {
          String key = keys.nextElement();
          String value = bundle.getString(key);
          if (StringUtils.isNoneEmpty(key) && StringUtils.isNoneEmpty(value)) {
            errorConfig.addKeyValueToMap(key, value);
          }
        }
        initConfig(errorConfig);
        logger.info("init error-config:{}", errorManager);
      } else {
        logger.warn("error-config.properties file is not exists!");
      }
    } catch (Exception e) {
      logger.warn("error-config.properties file load error:" + e.getMessage(), e);
    }
  }

  /**
   * init config.
   *
   * @param errorConfig errorConfig
   */
  public static synchronized void initConfig(ErrorConfig errorConfig) {
    if (errorConfig == null) {
      return;
    }
    Map<String, String> configMap = errorConfig.getKeyValueMap();
    if (configMap == null || configMap.isEmpty()) {
      return;
    }
    for (Map.Entry<String, String> entry : configMap.entrySet()) {
      String key = entry.getKey();
      String value = entry.getValue();
      if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
        continue;
      }
      // At least five comma-separated fields, plus an optional sixth priority. Fewer than five
      // skips the entry, and non-numeric fields become 0 through NumberUtils.toInt.
      String[] params = value.split(",");
      if (params.length < 5) {
        continue;
      }
      // 读取一次内存里现在的值
      ErrorStrategy strategy = errorManager.get(key);
      // Keeps today's error count, so a config change does not reset it.
      int dayError = 0;
      if (strategy != null) {
        dayError = strategy.getDayError();
      }
      ErrorStrategy newStrategy = new ErrorStrategy(key, NumberUtils.toInt(params[0]),
          NumberUtils.toInt(params[1]), NumberUtils.toInt(params[2]), NumberUtils.toInt(params[3]),
          NumberUtils.toInt(params[4]), dayError);
      if (params.length > 5) {
        newStrategy.setPriority(NumberUtils.toInt(params[5]));
      }


      // An entry equal to the current one is left alone. Otherwise it needs an equal or higher
      // priority, e.g. an existing priority 5 ignores an update with 3 but accepts 5.
      if (newStrategy.equals(strategy)) {// 更新的和当前的是相等的
        continue;
      } else if (strategy == null || newStrategy.getPriority() >= strategy.getPriority()) {
        if (strategy != null) {// 更新前该对象存在，则需要把一些属性拷贝给新的对象
          // Keeps the last line and stack text so the next report still has them.
          newStrategy.setLine(strategy.getLine());
          newStrategy.setMessage(strategy.getMessage());
        }
        errorManager.put(key, newStrategy);
        PERSONAL_STRATEGY.add(key);
      }
    }
  }

  /**
   * Just process the log.
   * 
   * @param event event
   * @return boolean
   */
  public static boolean process(LoggingEvent event) {
    MessageBody message = buildMessage(event);
    if (message != null) {
      LogProcessTask.getInstance().addMessage(message);
      return true;
    }
    return false;
  }

  /**
   * create Message.
   *
   * @param event event
   * @return MessageBody
   */
  private static MessageBody buildMessage(LoggingEvent event) {
    String exceptionType = "Unknow exception";
    // Requires caller data; element 0 is the frame that made the logging call.
    StackTraceElement element = event.getCallerData()[0];
    String content = event.getFormattedMessage();
    ThrowableProxy proxy = (ThrowableProxy) event.getThrowableProxy();
    StringBuffer stackTrace = new StringBuffer();
    if (proxy != null) {
      stackTrace.append(proxy.getMessage() + "\n");
      int i = 0;
      StackTraceElementProxy[] stackArray = proxy.getStackTraceElementProxyArray();
      for (StackTraceElementProxy stack : stackArray) {
        // The post-increment lets frames 0 to 31 through, so at most 32 frames follow the
        // throwable's message.
        if (i++ > 31) {
          break;
        }
        stackTrace.append(stack.getSTEAsString()).append("\n");
      }
      exceptionType = proxy.getThrowable().getClass().getSimpleName();
    }
    String msg = stackTrace.toString();
    String level = "3";
    int count = 1;
    String method = element.getMethodName();
    String file = element.getClassName();
    int line = element.getLineNumber();
    // 构建方法的唯一 key
    String errorName = file + "." + method;
    ErrorStrategy strategy = errorManager.get(errorName);
    if (strategy == null) {
      // An unseen key gets a default strategy that is not marked personal, so after startup it
      // prints only at ERROR level or on its first occurrence.
      strategy = new ErrorStrategy(errorName, 100, 100, 300, 1, 2, 0);
      errorManager.put(errorName, strategy);
    }
    strategy.setMessage(msg);
    strategy.setLine(line);
    // 只有AOP 拦截过的才能进行过滤
    if (!AOP_INTERCEPTOR_METHOD_SET.contains(errorName)) {
      strategy.total();
    }
    // 判断日志是否需要打印
    ErrorStrategy.ErrorInfo errorInfo = strategy.error();


    if (justRun) {
      // 进程启动五分钟内的日志都全量输出
      justRun = System.currentTimeMillis() - START_TIME < 300000L;

    }

    int dayError = 0;
    int ratioError = 0;
    if (!justRun) {
      boolean printError = errorInfo.getLogLevel().equals(ErrorStrategy.LogLevel.ERROR);

      // A non-personal key also prints the first time it is seen, because HAS_LOG.add returns true
      // only once per key.
      if (!printError) {
        if (!PERSONAL_STRATEGY.contains(errorName)) {
          // 如果是默认的，进程发现后，只打印一遍
          printError = HAS_LOG.add(errorName);
        }
      }
      if (!printError) {
        return null;
      }
      if (PERSONAL_STRATEGY.contains(errorName)) {
        content = errorInfo.getMsg() + content;
      }
      dayError = errorInfo.getDayError();
      ratioError = errorInfo.getSlotError();
    }

    String firsttime =
        new DateTime(event.getTimeStamp()).toString("yyyy-MM-dd HH:mm:ss");
    // During startup each non-personal key is reported once with a fixed prefix; repeats and
    // personal keys are dropped.
    if (justRun) {
      if (!HAS_LOG.add(errorName) || PERSONAL_STRATEGY.contains(errorName)) {
        return null;
      }
      content = "\u53d1\u7248\u671f\u95f4>>" + content;
    } else {
      // Wraps the content in a link that carries the day and slot error counts.
      content = ShortLinkCache.getLink(dayError, ratioError, file, line, content);
    }
    return new MessageBody(content, count, level, file, String.valueOf(line), firsttime,
        exceptionType, msg);
  }

  /**
   * 进入AOP拦截.
   *
   * @param className className
   * @param methodName methodName
   */
  public static void methodInvoke(String className, String methodName) {
    String errorName = className + "." + methodName;
    if (!AOP_INTERCEPTOR_METHOD_SET.contains(errorName)) {
      AOP_INTERCEPTOR_METHOD_SET.add(errorName);
    }
    // total() runs only once a strategy exists, so calls made before the first error or config for
    // this key are not counted.
    ErrorStrategy strategy = errorManager.get(errorName);
    if (strategy != null) {
      strategy.total();
    }
  }

  private static void saveContent() throws IOException {
    File lastFile =
        new File(DIR + tempFileName() + "." + DateTime.now().toString("yyyyMMdd"));
    try (FileOutputStream out = new FileOutputStream(lastFile);
        ObjectOutputStream oos = new ObjectOutputStream(out);) {
      oos.writeObject(errorManager);
    }
  }

  @SuppressWarnings("unchecked")
  private static Map<String, ErrorStrategy> loadContent() {
    Map<String, ErrorStrategy> rs = null;
    File lastFile =
        new File(DIR + tempFileName() + "." + DateTime.now().toString("yyyyMMdd"));
    // With no snapshot for today nothing is restored, and older snapshots are left in place.
    if (!lastFile.exists()) {
      return rs;
    }
    try (
        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(lastFile))) {
      rs = (Map<String, ErrorStrategy>) ois.readObject();
    } catch (IOException e) {
      logger.warn(e.getMessage(), e);
    } catch (ClassNotFoundException e) {
      logger.warn(e.getMessage(), e);
    }
    // Deletes every file for this service, of any date and including the one just read, so a
    // snapshot is restored at most once.
    File[] files =
        lastFile.getParentFile().listFiles((dir, name) -> name.startsWith(tempFileName()));
    for (File file : files) {
      file.delete();
    }
    return rs;
  }

  private static String tempFileName() {
    return LogContext.srvname + ".mg";
  }

}
