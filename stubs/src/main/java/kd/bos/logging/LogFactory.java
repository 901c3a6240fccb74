// Stand-in for the Kingdee platform's LogFactory: hands out java.util.logging-backed logs.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
