package com.pridalio.android.logger.filter;

/**
 * A rule that keeps a log entry from being sent; the listeners' onFilter names the rule. This SDK
 * sets no filter.
 */
public interface LogFilter {
}
