// Stand-in for the treasury framework's AbstractBizBillFeeTabEdit: the fee tab of a business bill (fee rows from fee bills, or by rate).
package kd.tmc.fbp.formplugin.common.feedetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The fee entry (ENTRY_FEE) has: feenumber (a fee bill: billno, org, currency, enpayamt = the amount still to pay,
 * billstatus, entry {srcbillno, srcbillid}), feecurrency, feerate (annual, percent) and feeamount.
 * - F7 on feenumber: multi-select, filtered by getFeeNumberQFilter(); one picked bill fills the row the F7 was opened on
 *   (then setFeeValueAfterSelectFeeNumber), several add one row each (through addField / addRow) in place of that row
 *   when it has no fee bill yet.
 * - A row without fee bill: feeamount = bill amount x feerate / 100 x getTerm / getYrBasis, in the bill's currency.
 * - Operation newentryfee (the platform's new-row operation on the fee entry) needs the bill's amount and currency.
 */
public abstract class AbstractBizBillFeeTabEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String ENTRY_FEE = "entryfee";
    private static final String FEE_NUMBER = "feenumber";
    private static final String FEE_CURRENCY = "feecurrency";
    private static final String FEE_RATE = "feerate";
    private static final String FEE_AMOUNT = "feeamount";
    private static final String OP_NEW_FEE = "newentryfee";
    private static final String CACHE_FEE_ROW = "fbp_feerow";

    // the bill's amount that fees are computed on: (key, display name)
    public abstract Pair<String, String> getBizBillFeeAmtFieldProp();

    // the bill's currency: (key, display name)
    public abstract Pair<String, String> getBizBillCurrencyFieldProp();

    // the term in days that a rate fee runs (null when it cannot be known)
    public abstract BigDecimal getTerm(boolean isShowErrorTip);

    // the days of a year for a rate fee
    public abstract BigDecimal getYrBasis(boolean isShowErrorTip);

    // the fee bills a row may pick, beyond being of this fee-bill entity
    public QFilter getFeeNumberQFilter() {
        return null;
    }

    // values to set on a row after a fee bill was picked into it
    public void setFeeValueAfterSelectFeeNumber(DynamicObject feeBill, int row) {
    }

    // the columns of rows added from several fee bills
    public void addField(TableValueSetter vs) {
        vs.addField(FEE_NUMBER);
        vs.addField(FEE_CURRENCY);
        vs.addField(FEE_AMOUNT);
    }

    // one added row for a fee bill
    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        vs.addRow(feeBill.getPkValue(), idOf(feeBill.get("currency")), feeBill.getBigDecimal("enpayamt"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.getView().<BasedataEdit>getControl(FEE_NUMBER).addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (!FEE_NUMBER.equals(evt.getProperty().getName())) {
            return;
        }
        ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
        QFilter filter = getFeeNumberQFilter();
        if (filter != null) {
            lsp.getListFilterParameter().setFilter(filter);
        }
        lsp.setMultiSelect(true);
        lsp.setCloseCallBack(new CloseCallBack(this, FEE_NUMBER));
        this.getPageCache().put(CACHE_FEE_ROW, String.valueOf(evt.getRow()));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (!FEE_NUMBER.equals(e.getActionId()) || !(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection selected = (ListSelectedRowCollection) e.getReturnData();
        List<DynamicObject> feeBills = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            DynamicObject feeBill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), getFeeBillEntity());
            if (feeBill != null) {
                feeBills.add(feeBill);
            }
        }
        if (feeBills.isEmpty()) {
            return;
        }
        String cachedRow = this.getPageCache().get(CACHE_FEE_ROW);
        int row = cachedRow == null ? -1 : Integer.parseInt(cachedRow);
        boolean rowExists = row >= 0 && row < this.getModel().getEntryRowCount(ENTRY_FEE);
        if (feeBills.size() == 1 && rowExists) {
            DynamicObject feeBill = feeBills.get(0);
            this.getModel().setValue(FEE_NUMBER, feeBill.getPkValue(), row);
            this.getModel().setValue(FEE_CURRENCY, idOf(feeBill.get("currency")), row);
            this.getModel().setValue(FEE_AMOUNT, feeBill.getBigDecimal("enpayamt"), row);
            setFeeValueAfterSelectFeeNumber(feeBill, row);
            return;
        }
        TableValueSetter vs = new TableValueSetter();
        addField(vs);
        for (DynamicObject feeBill : feeBills) {
            addRow(vs, feeBill);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        if (rowExists && EmptyUtil.isEmpty(model.getValue(FEE_NUMBER, row))) {
            model.deleteEntryRow(ENTRY_FEE, row);
        }
        model.batchCreateNewEntryRow(ENTRY_FEE, vs);
        model.endInit();
        this.getView().updateView(ENTRY_FEE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (FEE_RATE.equals(name)) {
            calcRateFee(e.getChangeSet()[0].getRowIndex(), true);
        } else if (name.equals(getBizBillFeeAmtFieldProp().getLeft())) {
            int count = this.getModel().getEntryRowCount(ENTRY_FEE);
            for (int row = 0; row < count; row++) {
                if (EmptyUtil.isNoEmpty(this.getModel().getValue(FEE_RATE, row))) {
                    calcRateFee(row, false);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        if (OP_NEW_FEE.equals(op.getOperateKey()) && !checkBizBillFilled()) {
            args.setCancel(true);
        }
    }

    // a row without fee bill: amount x rate / 100 x term / year basis, in the bill's currency
    private void calcRateFee(int row, boolean showTip) {
        if (row < 0 || EmptyUtil.isNoEmpty(this.getModel().getValue(FEE_NUMBER, row))) {
            return;
        }
        if (showTip && !checkBizBillFilled()) {
            return;
        }
        BigDecimal amount = (BigDecimal) this.getModel().getValue(getBizBillFeeAmtFieldProp().getLeft());
        BigDecimal rate = (BigDecimal) this.getModel().getValue(FEE_RATE, row);
        BigDecimal term = getTerm(showTip);
        BigDecimal yrBasis = getYrBasis(showTip);
        if (amount == null || rate == null || term == null || term.signum() <= 0 || EmptyUtil.isEmpty(yrBasis)) {
            return;
        }
        BigDecimal fee = amount.multiply(rate).multiply(term)
                .divide(Constants.ONE_HUNDRED.multiply(yrBasis), 2, RoundingMode.HALF_UP);
        this.getModel().beginInit();
        this.getModel().setValue(FEE_AMOUNT, fee, row);
        this.getModel().setValue(FEE_CURRENCY, this.getModel().getValue(getBizBillCurrencyFieldProp().getLeft()), row);
        this.getModel().endInit();
        this.getView().updateView(ENTRY_FEE);
    }

    // the bill's amount and currency are filled; otherwise a tip naming the first empty one
    private boolean checkBizBillFilled() {
        for (Pair<String, String> field : Arrays.asList(getBizBillFeeAmtFieldProp(), getBizBillCurrencyFieldProp())) {
            if (EmptyUtil.isEmpty(this.getModel().getValue(field.getLeft()))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先填写%s。",
                        "AbstractBizBillFeeTabEdit_0", "tmc-gm-formplugin", new Object[0]), field.getRight()));
                return false;
            }
        }
        return true;
    }

    // the entity that feenumber refers to
    private String getFeeBillEntity() {
        return ((DynamicComplexProperty) this.getModel().getProperty(FEE_NUMBER)).getBaseEntityId();
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
