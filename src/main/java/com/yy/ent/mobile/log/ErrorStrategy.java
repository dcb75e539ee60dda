/*
 * Counts errors for one named error kind in two windows and decides how loudly each new error
 * should be logged. Both windows are Guava caches holding, under VALUE_KEY, a list of error count,
 * total count and first-ratio flag: slotCache expires ratioTime seconds after the entry is
 * written, dayCache at the end of the local day. error() bumps the error counts and returns an
 * ErrorInfo with message and level, total() bumps the totals the ratio test divides by, and
 * DailyReportThread reads dayCache directly. The caches are transient, so a deserialized instance
 * needs afterDeserialize before error or total; the constructor calls it itself.
 */
package com.yy.ent.mobile.log;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorStrategy implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String DAY_EXCEEDED = " day exceeded ";
    private static final String RATIO_EXCEEDED = " ratio exceeded ";
    private static final String DAY_RATIO_EXCEEDED = " day and ratio both exceeded ";

    private static final Logger LOG = LoggerFactory.getLogger(ErrorStrategy.class);

    /**
     * <pre>STRATEGY:ErrorThreshold:ErrorIncrement:RatioTime:RatioError:RatioThreshold
     *  E >= ErrorThreshold : err msg, E = ErrorThreshold + n * ErrorIncrement
     *  RatioTime            : Upper limit of error rate calculation time
     *  RatioError           : Error rate exceeds this threshold
     *  RatioThreshold       : Times of minimum number of errors in the upper limit of time
     * </pre>
     */
    private String name;
    private int errorThreshold;
    private int errorIncrement;
    private int ratioTime;
    private int ratioError;
    private int ratioThreshold;
    private int priority;
    private int line;
    private String message;
    /**
     * Last day error count seen by error(); it seeds a rebuilt day cache and is reset to 0 when
     * the day entry expires.
     */
    private int dayError;
    /**
     * Null after deserialization until afterDeserialize runs; until then error and total hit a
     * NullPointerException, which their catch blocks log.
     */
    private transient Cache<String, List<?>> slotCache;
    private transient Cache<String, List<?>> dayCache;
    /**
     * The only key either cache ever holds.
     */
    static final String VALUE_KEY = "value";

    public ErrorStrategy(String name, int errorThreshold, int errorIncrement, int ratioTime, int ratioError,
        int ratioThreshold, int dayError) {
        init(name, errorThreshold, errorIncrement, ratioTime, ratioError, ratioThreshold, dayError);
    }

    /**
     * <code>List<AtomicInteger ErrorCount,AtomicInteger TotalCount></code>
     */
    public void afterDeserialize() {
        // Slot counts reset ratioTime seconds after the entry is first written, since only the
        // AtomicIntegers inside change and the entry itself is not written again. The slot cache
        // is kept when the day cache is rebuilt at midnight.
        if (this.slotCache == null) {
            this.slotCache =
                CacheBuilder.newBuilder().expireAfterWrite(this.ratioTime, TimeUnit.SECONDS).build();
        }
        //next 00:00:00 day deleted
        this.dayCache = CacheBuilder.newBuilder().expireAfterWrite(getRemainingTime(), TimeUnit.MILLISECONDS)
            .<String, List<?>> removalListener(notification -> {
                // Guava runs this when it evicts the expired day entry, which happens during a
                // later cache access rather than exactly at midnight; the count is cleared first
                // so the rebuilt cache starts the new day at zero.
                dayError = 0;
                LOG.warn("{} Total: {} Error: {}", this, notification.getValue().get(1), notification.getValue().get(0));
                // Builds a new day cache with a fresh end-of-day expiry; slotCache is non-null by
                // now, so it is left as it is.
                afterDeserialize();
            }).build();
        // Seeded with dayError so a deserialized instance keeps its day error count; the total
        // restarts at 0.
        this.dayCache.put(VALUE_KEY, new ValueCreator(this.dayError).call());
    }

    private void init(String name, int errorThreshold, int errorIncrement, int ratioTime, int ratioError,
        int ratioThreshold, int dayError) {
        this.dayError = dayError;
        this.name = name;
        this.errorThreshold = errorThreshold;
        this.errorIncrement = errorIncrement;
        this.ratioTime = ratioTime;
        this.ratioError = ratioError;
        this.ratioThreshold = ratioThreshold;
        afterDeserialize();
    }

    public ErrorInfo error() {
        try {
            // Each get creates the list with zero counts when the entry is missing or has expired.
            List<?> slot = slotCache.get(VALUE_KEY, new ValueCreator(0));
            List<?> day = dayCache.get(VALUE_KEY, new ValueCreator(0));
            int slotError = ((AtomicInteger) slot.get(0)).incrementAndGet();
            int slotTotal = ((AtomicInteger) slot.get(1)).get();
            int dayErrors = ((AtomicInteger) day.get(0)).incrementAndGet();
            this.dayError = dayErrors;
            // Integer percent of errors in the slot: with ratioThreshold 5 and ratioError 50, 6
            // errors over 10 totals gives 60 > 50, so true. The slotTotal > 0 check avoids
            // division by zero when total() was not called in this window.
            boolean ratio =
                slotError > ratioThreshold && slotTotal > 0 && (slotError * 100 / slotTotal > ratioError);
            // True at the threshold and at every increment after it: threshold 10 and increment 5
            // give true at 10, 15 and 20, false at 11. An increment of 0 throws
            // ArithmeticException, which the catch turns into the plain WARN result.
            boolean dayNum =
                (dayErrors - errorThreshold >= 0) && (dayErrors - errorThreshold) % errorIncrement == 0;
            if (ratio && dayNum) {
                return new ErrorInfo(this, DAY_RATIO_EXCEEDED, LogLevel.ERROR);
            } else if (ratio) {
                // The flag is true only in a freshly created slot list, so only the first ratio
                // hit per slot window is ERROR and later ones are WARN until the entry expires.
                AtomicBoolean first = (AtomicBoolean) slot.get(2);
                if (first.getAndSet(false)) {
                    return new ErrorInfo(this, RATIO_EXCEEDED, LogLevel.ERROR);
                } else {
                    return new ErrorInfo(this, RATIO_EXCEEDED, LogLevel.WARN);
                }
            } else if (dayNum) {
                return new ErrorInfo(this, DAY_EXCEEDED, LogLevel.ERROR);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        // Reached when neither test holds or a cache call failed.
        return new ErrorInfo(this, name + " error", LogLevel.WARN);
    }

    public enum LogLevel {
        ERROR,
        WARN;
    }

    /**
     * Result of error(): message and level plus the strategy, whose live counts the two getters
     * read back.
     */
    public static class ErrorInfo {
        private String msg;
        private LogLevel logLevel;
        private ErrorStrategy errorStrategy;
        public ErrorInfo(ErrorStrategy errorStrategy, String msg, LogLevel logLevel) {
            this.msg = msg;
            this.logLevel = logLevel;
            this.errorStrategy = errorStrategy;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public LogLevel getLogLevel() {
            return logLevel;
        }

        public void setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
        }
        
        public int getDayError(){
            try {
                // Reads the current day error count, creating the entry seeded with the strategy's
                // dayError if it is missing; a loader failure yields 0.
                List<?> day = errorStrategy.dayCache.get(VALUE_KEY, new ValueCreator(errorStrategy.getDayError()));
                return ((AtomicInteger) day.get(0)).get();
            } catch (ExecutionException e) {
            }
            return 0;
        }
        
        public int getSlotError(){
            try {
                // Same for the slot error count, seeded with 0.
                List<?> slot = errorStrategy.slotCache.get(VALUE_KEY, new ValueCreator(0));
                return ((AtomicInteger) slot.get(0)).get();
            } catch (ExecutionException e) {
            }
            return 0;
        }
    }

    /**
     * Increments the total count at index 1 in both windows; without these calls slotTotal stays 0
     * and the ratio test in error() never passes.
     */
    public void total() {
        try {
            List<?> slot = slotCache.get(VALUE_KEY, new ValueCreator(0));
            List<?> day = dayCache.get(VALUE_KEY, new ValueCreator(0));
            ((AtomicInteger) slot.get(1)).incrementAndGet();
            ((AtomicInteger) day.get(1)).incrementAndGet();
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    /**
     * Milliseconds until 23:59:59.999 of the current day in the default time zone; at 23:00:00.000
     * it returns 3,599,999.
     */
    private long getRemainingTime() {
        DateTime nowTime = new DateTime();
        DateTime endOfDay = nowTime.millisOfDay().withMaximumValue();
        return endOfDay.getMillis() - nowTime.getMillis();
    }

    /**
     * Builds the three-element layout that every cast in this class and in DailyReportThread
     * relies on: index 0 errors, index 1 totals, index 2 the first-ratio flag.
     */
    private static class ValueCreator implements Callable<List<?>> {

        private int initValue;

        public ValueCreator(int initValue) {
            this.initValue = initValue;
        }

        @Override
        public List<?> call() {
            return Lists.newArrayList(new AtomicInteger(this.initValue), new AtomicInteger(0), new AtomicBoolean(true));
        }
    }

    /**
     * Compares the name, the five thresholds and priority; line, message and dayError are ignored,
     * which matches hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ErrorStrategy)) {
            return false;
        }
        ErrorStrategy other = (ErrorStrategy) obj;
        return other.name.equals(name) && other.errorThreshold == errorThreshold &&
            other.errorIncrement == errorIncrement && other.ratioTime == ratioTime &&
            other.ratioError == ratioError && other.ratioThreshold == ratioThreshold &&
            other.priority == priority;
    }

    @Override
    public int hashCode() {
        // Concatenates the same fields into one string and hashes it, so equal objects get equal
        // hashes.
        return (name + errorThreshold + errorIncrement + ratioTime + ratioError + ratioThreshold + priority)
            .hashCode();
    }

    @Override
    public String toString() {
        // Used as the log prefix when a day entry expires; the result ends with a trailing comma.
        StringBuilder sb = new StringBuilder(name).append(",");
        sb.append("errorThreshold=").append(errorThreshold).append(",");
        sb.append("errorIncrement=").append(errorIncrement).append(",");
        sb.append("ratioTime=").append(ratioTime).append(",");
        sb.append("ratioError=").append(ratioError).append(",");
        sb.append("ratioThreshold=").append(ratioThreshold).append(",");
        return sb.toString();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getErrorThreshold() {
        return errorThreshold;
    }

    public int getErrorIncrement() {
        return errorIncrement;
    }

    public int getRatioTime() {
        return ratioTime;
    }

    public int getRatioError() {
        return ratioError;
    }

    public int getRatioThreshold() {
        return ratioThreshold;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getLine() {
        return this.line;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getDayError() {
        return this.dayError;
    }

    /**
     * Returns the live cache, so callers see and can change the counters directly.
     */
    public Cache<String, List<?>> dayCache() {
        return this.dayCache;
    }
}
