/*
 * Adapts the shared business-bill fee tab to guarantee contracts. It names the contract's amount
 * and currency fields for the fee logic. It adds a fee organisation column, filled from each
 * chosen fee bill's org. Both the fee-org picker and the fee-bill query are restricted to the
 * contract's own org. Adding fee rows is blocked until that org is set. The term is the day
 * difference between begindate and enddate, minus one, on a fixed 365-day year basis.
 */
package kd.tmc.gm.formplugin.contract;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 担保合约费用页签编辑插件
 *
 */
public class GuaranteeContractFeeDetailEdit extends AbstractBizBillFeeTabEdit {

    /**
     * Serves as both the fee entry column key and the key of its picker control.
     */
    private final static String FEEORG = "feeorg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit feeOrg = this.getView().getControl(FEEORG);
        // Routes the fee-org picker's open event to beforeF7Select in this class.
        feeOrg.addBeforeF7SelectListener(this);
    }

    /**
     * 获取业务单据费用金额的字段属性
     *
     * @return
     */
    @Override
    public Pair<String, String> getBizBillFeeAmtFieldProp() {
        // 业务单据费用金额字段配置
        return Pair.of("amount", ResManager.loadKDString("担保合约金额", "GuaranteeContractFeeDetailEdit_0", "tmc-gm-formplugin"
                , new Object[0]));
    }

    /**
     * 获取业务单据币种的字段属性
     *
     * @return
     */
    @Override
    public Pair<String, String> getBizBillCurrencyFieldProp() {
        // 业务单据币种字段配置
        return Pair.of("currency", ResManager.loadKDString("币种", "GuaranteeContractFeeDetailEdit_1", "tmc-gm-formplugin",
                new Object[0]));
    }

    /**
     * 添加费用分录字段
     */
    @Override
    public void addField(TableValueSetter vs) {
        // 增加费用组织字段
        super.addField(vs);
        // Added after the base fields so addRow can set it on each new row.
        vs.addField(FEEORG);
    }

    @Override
    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        super.addRow(vs, feeBill);
        // getCount() - 1 targets the row super.addRow has just appended, so this must run after
        // that call.
        vs.set(FEEORG, feeBill.get("org"), vs.getCount() - 1);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String propName = evt.getProperty().getName();
        if (FEEORG.equals(propName)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // The picker can offer only the record whose id equals the contract's org.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", org.getPkValue()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, which gives the row and the new value.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("feenumber".equals(propertyName) && EmptyUtil.isNoEmpty(newValue)) {
            // Choosing a fee number clears that row's fee org without raising another
            // property-changed event.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), FEEORG, null, rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String opKey = op.getOperateKey();
        if ("newentryfee".equals(opKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // If org is empty, the new-row operation is cancelled and a tip is shown, so fee rows
            // cannot be added without an org.
            if (EmptyUtil.isEmpty(org)) {
                this.getView().showTipNotification(ResManager.loadKDString("基本信息中的资金组织不能为空。", "GuaranteeContractFeeDetailEdit_2",
                        "tmc-gm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 选择费用单据后，设置其他值
     */
    public void setFeeValueAfterSelectFeeNumber(DynamicObject feeBill, int indexRow) {
        // 记录费用组织
        this.getModel().setValue(FEEORG, feeBill.getDynamicObject("org"), indexRow);
    }

    /**
     * 费用单据的自定义过滤条件
     */
    public QFilter getFeeNumberQFilter() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String billNo = (String) this.getModel().getValue("billno");
        // Fee bills must belong to the contract's org, be audited, and have a non-zero enpayamt.
        // They must also either have an entry row whose srcbillno differs from this bill's number,
        // or have no entry at all.
        QFilter qFilter = new QFilter("org", "in", new Object[]{org.getPkValue()});
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("enpayamt", "!=", BigDecimal.ZERO);
        // 费用单据排除已经被本单引用的数据
        qFilter.and(new QFilter("entry.srcbillno", "!=", billNo).or("entry", "is null", null));
        return qFilter;
    }

    /**
     * 获取起始日期字段
     *
     * @return
     */
    private String getStartDateFieldProp() {
        return "begindate";
    }

    /**
     * 获取结束日期字段
     *
     * @return
     */
    private String getEndDateFieldProp() {
        return "enddate";
    }

    /**
     * 指定计算天数的方式
     *
     * @param isShowErrorTip
     * @return
     */
    @Override
    public BigDecimal getTerm(boolean isShowErrorTip) {
        // The term is the count DateUtils.getDiffDays returns for the two dates, minus one. A
        // difference of 30 gives a term of 29. isShowErrorTip is not used.
        return BigDecimal
                .valueOf(DateUtils.getDiffDays((Date) getModel().getValue(this.getStartDateFieldProp()),
                        (Date) getModel().getValue(this.getEndDateFieldProp())) - 1);
    }

    /**
     * 获取当年天数
     *
     * @param isShowErrorTip
     * @return
     */
    @Override
    public BigDecimal getYrBasis(boolean isShowErrorTip) {
        // A constant 365 is used whatever the year, and isShowErrorTip is ignored.
        return BigDecimal.valueOf(365);
    }

}
