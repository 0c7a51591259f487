/*
 * A flat record that Gson maps to and from a crash file. Every field but status is final, and
 * withPath makes a copy that differs only in path.
 */
package t;

/** One crash, as stored in its JSON file; status is "pending" until uploaded. */
public final class CrashReport {
    public final String id;
    public final long timestamp;
    public final String threadName;
    public final String exceptionType;
    public final String message;
    public final String stackTrace;
    public String status;
    public final String path;

    public CrashReport(String id, long timestamp, String threadName, String exceptionType, String message,
            String stackTrace, String status, String path) {
        this.id = id;
        this.timestamp = timestamp;
        this.threadName = threadName;
        this.exceptionType = exceptionType;
        this.message = message;
        this.stackTrace = stackTrace;
        this.status = status;
        this.path = path;
    }

    /**
     * Leaves the given report untouched and copies its status as it stands at the call.
     */
    public static CrashReport withPath(CrashReport report, String path) {
        return new CrashReport(report.id, report.timestamp, report.threadName, report.exceptionType, report.message,
                report.stackTrace, report.status, path);
    }
}
