/*
 * Severity levels for log entries, from the most verbose, TRACE, up to ERROR.
 */
package t;

public enum LogLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
