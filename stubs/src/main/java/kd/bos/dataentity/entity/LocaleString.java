// Stand-in for the Kingdee platform's LocaleString: a caption text (one language only).
package kd.bos.dataentity.entity;

public class LocaleString implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
