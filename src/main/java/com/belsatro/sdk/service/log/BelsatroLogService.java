package com.belsatro.sdk.service.log;

/**
 * Base for services that log through {@link QLog} under their own class name, e.g.
 * "BelsatroConfigSettings".
 */
public abstract class BelsatroLogService {

    private final String logTag = getClass().getSimpleName();

    public void d(String message, Object... args) {
        QLog.log(null, logTag, message, 0, QLog.getDebug(), args);
    }

    public void w(String message, Object... args) {
        QLog.log(null, logTag, message, 2, QLog.getDebug(), args);
    }

    public void w(Throwable throwable, String message, Object... args) {
        QLog.log(throwable, logTag, message, 2, QLog.getDebug(), args);
    }
}
