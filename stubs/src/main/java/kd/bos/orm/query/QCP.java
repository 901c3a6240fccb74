// Stand-in for the Kingdee platform's QCP: the compare operators a QFilter takes.
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";
    public static final String in = "in";

    private QCP() {
    }
}
