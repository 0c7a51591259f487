/*
 * Captures one entry's tag, level and message, so the entry can be queued and later written
 * through FileLogger.write on whatever thread runs it.
 */
package t;

/** One log entry, written on the logger's thread. */
public final class LogWriteTask implements Runnable {
    private final FileLogger logger;
    private final String tag;
    private final LogLevel level;
    private final String message;

    public LogWriteTask(FileLogger logger, String tag, LogLevel level, String message) {
        this.logger = logger;
        this.tag = tag;
        this.level = level;
        this.message = message;
    }

    @Override
    public void run() {
        logger.write(tag, level, message);
    }
}
