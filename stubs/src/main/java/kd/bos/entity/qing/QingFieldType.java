// Stand-in for the Kingdee platform's QingFieldType: the column types of a Qing analysis.
package kd.bos.entity.qing;

public enum QingFieldType {
    String(1), Number(2);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
