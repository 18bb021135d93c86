package com.lanbeno.is.nos.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * log4j初始化：只配置一次，INFO及以上输出到当时的System.out（follow，调用方可临时重定向System.out读取日志）
 */
public class LogConfig {

    private static boolean initialized = false;

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        ConsoleAppender appender = new ConsoleAppender();
        appender.setLayout(new PatternLayout("%d{HH:mm:ss} %-5p %c{1} - %m%n"));
        appender.setTarget(ConsoleAppender.SYSTEM_OUT);
        appender.setFollow(true);
        appender.setThreshold(Level.INFO);
        appender.activateOptions();
        Logger.getRootLogger().addAppender(appender);
        initialized = true;
    }
}
