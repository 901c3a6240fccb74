/*
 * Adds a fee-organisation column to the letter-of-guarantee fee tab and drives the shared fee-tab
 * base class by supplying the bill's amount, currency and term fields. The fee organisation is
 * filled from the chosen fee bill, cleared when the fee number changes, and its F7 list is limited
 * to the bill's fund organisation and applicant. The header org and applyorg values feed both that
 * F7 filter and the fee-number query. Adding a fee row is blocked until both are filled, and the
 * term is derived from the start and expiry dates at a fixed 365-day year basis.
 */
package kd.tmc.gm.formplugin.letterofguarantee;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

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
 * 保函费用明细编辑插件
 *
 */
public class LetterOfGuaranteeFeeDetailEdit extends AbstractBizBillFeeTabEdit {

	private static final String FEEORG = "feeorg";

	@Override
	public void registerListener(EventObject e) {
		// The base listeners are kept; this only adds the F7 hook so that beforeF7Select also runs
		// for the fee organisation field.
		super.registerListener(e);
		BasedataEdit feeOrg = getView().getControl(FEEORG);
		feeOrg.addBeforeF7SelectListener(this);
    }
	
	
	/**
	 * Returns the bill's amount field key paired with its localized label for the base class.
	 */
	public Pair<String, String> getBizBillFeeAmtFieldProp() {
        return Pair.of("amount", ResManager.loadKDString("保函金额", "LetterOfGuaranteeFeeDetailEdit_02", "tmc-gm-formplugin", new Object[0]));
    }

	public Pair<String, String> getBizBillCurrencyFieldProp() {
        return Pair.of("currency", ResManager.loadKDString("币种", "LetterOfGuaranteeFeeDetailEdit_01", "tmc-gm-formplugin", new Object[0]));
    }

	@Override
	public void addField(TableValueSetter vs){
		// The base columns are declared first so that feeorg is appended after them in each row
		// set by addRow.
		super.addField(vs);
		vs.addField(FEEORG);
	}

	@Override
	public void addRow(TableValueSetter vs, DynamicObject feeBill){
		super.addRow(vs, feeBill);
		// getCount() - 1 targets the row super.addRow has just appended, copying the fee bill's
		// org into it.
		vs.set(FEEORG, feeBill.get("org"), vs.getCount() - 1);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt){
		super.beforeF7Select(evt);
		String propName = evt.getProperty().getName();
		if(FEEORG.equals(propName)){
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
			// With no fund organisation, 0L is used as the id, so the list is limited to the
			// applicant alone or matches nothing.
			DynamicObject org = (DynamicObject)getModel().getValue("org");
			Object orgId = org == null ? 0L : org.getPkValue();
			List<Object> orgList = Collections.singletonList(orgId);
			DynamicObject applyOrg = (DynamicObject)getModel().getValue("applyorg");
			if (applyOrg != null) {
				// For example, org 100 and applyorg 200 give the filter id in (100, 200).
				orgList = Arrays.asList(orgId, applyOrg.getPkValue());
			}
			showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e){
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// Only the first entry of the change set is read, so a batch change uses its first row.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		Object newValue = e.getChangeSet()[0].getNewValue();
		if ("feenumber".equals(propertyName) && EmptyUtil.isNoEmpty(newValue)) {
			// A newly entered fee number clears that row's fee organisation without firing another
			// change event.
			TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), FEEORG, null, rowIndex);
		}
	}

    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String opKey = op.getOperateKey();
        if ("newentryfee".equals(opKey)) {
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            DynamicObject applyOrg = (DynamicObject)getModel().getValue("applyorg");
            // getFeeNumberQFilter dereferences both orgs, so a new fee row is cancelled with a tip
            // while either is empty.
            if (EmptyUtil.isEmpty(org) || EmptyUtil.isEmpty(applyOrg)) {
                this.getView().showTipNotification(ResManager.loadKDString("基本信息中的资金组织和保函申请人不能为空。", "LetterOfGuaranteeFeeDetailEdit_03", "tmc-gm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

	/**
	 * Writes the selected fee bill's org into the fee organisation of the given row.
	 */
	public void setFeeValueAfterSelectFeeNumber(DynamicObject feeBill, int indexRow){
		getModel().setValue(FEEORG, feeBill.getDynamicObject("org"), indexRow);
	}

	public QFilter getFeeNumberQFilter() {
        DynamicObject org = (DynamicObject)getModel().getValue("org");
        DynamicObject applyOrg = (DynamicObject)getModel().getValue("applyorg");
        String billno = (String)getModel().getValue("billno");
        // Fee bills are matched when their org is either the fund organisation or the applicant.
        QFilter qFilter = new QFilter("org", "in", new Object[]{org.getPkValue(), applyOrg.getPkValue()});
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("enpayamt", "!=", BigDecimal.ZERO);
        // Keeps fee bills whose entry source bill number differs from this bill's number, or which
        // have no entry at all.
        qFilter.and((new QFilter("entry.srcbillno", "!=", billno)).or("entry", "is null", null));
        return qFilter;
    }

	private String getStartDateFieldProp() {
        return "startdate";
    }

	public String getBizBillTermFieldProp() {
        return "guaranteeterm";
    }

	private String getEndDateFieldProp() {
        return "expiredate";
    }

    public BigDecimal getTerm(boolean isShowErrorTip) {
        // verifyTerm only checks the guarantee term text, not the start and expiry dates used
        // below.
        if (!this.verifyTerm(isShowErrorTip)) {
            return null;
        } else {
            // One day is subtracted from the date difference, so a difference of 31 yields a term
            // of 30.
            return BigDecimal.valueOf(DateUtils.getDiffDays((Date)getModel().getValue(this.getStartDateFieldProp()), (Date)this.getModel().getValue(this.getEndDateFieldProp())) - 1);
        }
    }

	public BigDecimal getYrBasis(boolean isShowErrorTip) {
        // The basis is always 365, whatever the flag.
        return new BigDecimal(365);
    }

	public boolean verifyTerm(boolean isShowErrorTip) {
        String term = (String)getModel().getValue(getBizBillTermFieldProp());
        if (EmptyUtil.isEmpty(term)) {
            if (isShowErrorTip) {
                this.getView().showTipNotification(ResManager.loadKDString("期限不能为空。", "LetterOfGuaranteeFeeDetailEdit_04", "tmc-gm-formplugin", new Object[0]));
            }

            return false;
        } else {
            return true;
        }
    }
}
