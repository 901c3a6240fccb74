/*
 * Immutable pair of a bill's id and bill number. Equality and hash cover both fields, so it can
 * serve as a Set element or map key.
 */
package kd.tmc.gm.common.bean;

import java.util.Objects;

/**
 * 单据 id 与单据编号
 */
public class BillIdAndBillNo {

    private final Long id;
    private final String billNo;

    public BillIdAndBillNo(Long id, String billNo) {
        this.id = id;
        this.billNo = billNo;
    }

    public Long getId() {
        return id;
    }

    public String getBillNo() {
        return billNo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BillIdAndBillNo)) {
            return false;
        }
        BillIdAndBillNo other = (BillIdAndBillNo) o;
        // Both fields must match. The same id with another bill number counts as a different
        // element.
        return Objects.equals(id, other.id) && Objects.equals(billNo, other.billNo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, billNo);
    }
}
