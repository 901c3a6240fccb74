/*
 * Base edit plug-in for guarantee bills. It keeps guarantor and guaranteed rows in line with the
 * header amount, shows the tabs for each chosen guarantee and counter-guarantee way, and filters
 * F7 lists of pledge bills and quotas. It also writes list selections back into entry rows when
 * those lists close. Every handler reads and writes the one shared form model. When
 * iscrossguarantee is set, guarantor and guaranteed rows stay paired by row index: adding,
 * deleting, typing and amount changes on one side are mirrored on the same index of the other.
 * Most derived values are written without change events, so the ratio and amount handlers do not
 * call each other in a loop.
 */
package kd.tmc.gm.formplugin.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeWayEnum;
import kd.tmc.gm.common.enums.PledgeStatusEnum;
import kd.tmc.gm.common.enums.UseRangeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for guarantee edit forms. It is the F7 listener for the pledge and quota fields
 * and the hyperlink listener for the four pledge grids. It also handles field changes, row adds
 * and deletes, toolbar clicks and list-closing callbacks, all through the shared model and view.
 */
public abstract class AbstractGuaranteeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Registers F7 listeners on the four pledge reference fields and the two quota fields, so
     * beforeF7Select can filter their lists. It registers item-click listeners on both advanced
     * toolbars and hyperlink listeners on the four pledge grids, so clicks on a pledge cell reach
     * hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit morF7 = this.getControl("m_pleg");
        morF7.addBeforeF7SelectListener(this);
        BasedataEdit pleF7 = this.getControl("p_pleg");
        pleF7.addBeforeF7SelectListener(this);
        BasedataEdit cmF7 = this.getControl("cm_pleg");
        cmF7.addBeforeF7SelectListener(this);
        BasedataEdit cpF7 = this.getControl("cp_pleg");
        cpF7.addBeforeF7SelectListener(this);
        // The first toolbar serves the guarantee-way tabs under tabap and the second serves the
        // counter-guarantee tabs under tabap2; itemClick maps each button key onto one of these
        // tab containers.
        this.addItemClickListeners("advcontoolbarap","advcontoolbarap3");
        EntryGrid morGrid = this.getControl("morentity");
        morGrid.addHyperClickListener(this);
        EntryGrid pleGrid = this.getControl("pletgageentity");
        pleGrid.addHyperClickListener(this);
        EntryGrid cMorGrid = this.getControl("cmorentity");
        cMorGrid.addHyperClickListener(this);
        EntryGrid cPleGrid = this.getControl("cpletgageentity");
        cPleGrid.addHyperClickListener(this);

        // 担保额度
        BasedataEdit guaranteeQuotaEdit = this.getView().getControl("a_guaranteequota");
        guaranteeQuotaEdit.addBeforeF7SelectListener(this);
        // 被担保额度
        BasedataEdit guaranteedQuotaEdit = this.getView().getControl("b_guaranteequota");
        guaranteedQuotaEdit.addBeforeF7SelectListener(this);
    }

    /**
     * After binding, this sets tab visibility from guaranteeway, refreshes pledge values from the
     * referenced bills and applies the countorguaway must-input rule. It then rebuilds the
     * guarantor-type choices, recomputes duty amounts and sets up the counter-guarantee tabs and
     * their pledge values.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        handleReGuaranteeWay();
        handleEntryMorPle();
        controlReGuaranteeWay();
        initIsCrossGuarantee();
        handlerGuaEntryDutyAmt();
        // 反担保方式 复制被担保方分录
        handleCounterGuaWay();
        handleEntryCounterMorPle();
    }

    /**
     * Sets a_gdutyamount on each guarantor row to its ratio share of the contract duty amount from
     * GuaranteeContractHelper. The result is rounded HALF_UP to the currency amtprecision, or to 6
     * places with no currency. Example: a_gratio 40, duty amount 1000000, precision 2 gives
     * 400000.00. Nothing changes when no duty amount is found.
     */
    private void handlerGuaEntryDutyAmt() {
        Long contractId = (Long) this.getModel().getValue("id");
        BigDecimal dutyAmt = GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit(contractId);
        if (EmptyUtil.isEmpty(dutyAmt)) return;
        boolean isCrossGuarantee = (boolean)this.getModel().getValue("iscrossguarantee");
        DynamicObjectCollection guaOrgEntry = this.getModel().getEntryEntity("entry_guaranteeorg");
        Long orgId = ((DynamicObject)this.getModel().getValue("org")).getLong("id");
        DynamicObject baseCurrencyDo = (DynamicObject)this.getModel().getValue("currency");
        int scale = EmptyUtil.isNoEmpty(baseCurrencyDo) ? baseCurrencyDo.getInt("amtprecision") : 6;
        for (DynamicObject guaOrgDo : guaOrgEntry) {
            // In cross guarantee, the row whose guarantor is the bill's own org is skipped and
            // keeps its stored duty amount.
            if (isCrossGuarantee && orgId.equals(guaOrgDo.getLong("a_guaranteeorg"))) continue;
            guaOrgDo.set("a_gdutyamount", guaOrgDo.getBigDecimal("a_gratio").multiply(dutyAmt)
                    .divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP));
        }
        this.getView().updateView("entry_guaranteeorg");
        // Clearing the dirty flag here stops this recalculation during binding from counting as a
        // user edit, which would otherwise flag an unchanged bill as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch(itemKey){
            case "addentry" :
                rowBtnClick("newentry","tabap");
                break;
            case "delentry" :
                rowBtnClick("deleteentry","tabap");
                break;
            case "copyentry" :
                rowBtnClick("copyentryrow","tabap");
                break;
            case "addcentry" :
                rowBtnClick("newentry","tabap2");
                break;
            case "delcentry" :
                rowBtnClick("deleteentry","tabap2");
                break;
            case "copycentry" :
                rowBtnClick("copyentryrow","tabap2");
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        defCurrency();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getOperateKey().contains("newentry")) {
            AbstractOperate op = (AbstractOperate) args.getSource();
            String entityName = String.valueOf(op.getParameter().get("entryId"));
            handleByAddRow(entityName);
        }
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if ("entry_guaranteeorg".equals(entryName) || "entry_guaranteedorg".equals(entryName)) {
            handleGuaTypeByAddRow(entryName, e.getRowDataEntities()[0].getRowIndex());
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        boolean isCrossGuarantee = (boolean)this.getModel().getValue("iscrossguarantee");
        if ("entry_guaranteeorg".equals(entryName) && isCrossGuarantee) {
            this.getModel().deleteEntryRows("entry_guaranteedorg", e.getRowIndexs());
        }
    }

    /* 新增分录行 */
    private void handleGuaTypeByAddRow(String entityName, int rowIdx) {
        // All defaults here are written with setValWithoutPropChgEvt, so checkGRatio, checkGAmount
        // and the sum checks do not run on these writes. The guarantor row gets a 100 ratio and
        // the full header amount.
        boolean isCrossGuarantee = (boolean)this.getModel().getValue("iscrossguarantee");
        // 新增分录行：担保人
        if ("entry_guaranteeorg".equals(entityName)) {
            // 默认担保比例100%和担保金额
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "a_gratio", Constants.ONE_HUNDRED, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "a_gamount", this.getModel().getValue("amount"), rowIdx);
            // 若担保单据为内部交叉担保时，统一新增被担保人
            if (isCrossGuarantee) this.getModel().createNewEntryRow("entry_guaranteedorg");
        }
        // 新增分录行：被担保人
        else if ("entry_guaranteedorg".equals(entityName)) {
            // The guaranteed row first gets 100 and the full header amount. These defaults stay
            // when the bill is a cross guarantee or the variety is a credit guarantee, because
            // both cases return before the remainder step.
            BigDecimal bizAmt = (BigDecimal)this.getModel().getValue("amount");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "b_gratio", Constants.ONE_HUNDRED, rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "b_gamount", this.getModel().getValue("amount"), rowIdx);
            // 若担保单据为内部交叉担保时，不进行计算被担保比例与金额
            if (isCrossGuarantee) return;

            DynamicObjectCollection guaranteedCollection = this.getModel().getEntryEntity("entry_guaranteedorg");
            BigDecimal sumRatio = BigDecimal.ZERO;
            BigDecimal sumAmount = BigDecimal.ZERO;
            boolean isShow = true;
            // Sums the ratios and amounts of the rows above the new one. If rowIdx points past the
            // collection, the last existing row is summed again for each missing index, and isShow
            // is cleared so no tip appears later.
            for(int i = 0; i < rowIdx; i++){
                int j = i;
                if(i > guaranteedCollection.size() - 1){
                    isShow = false;
                    j = guaranteedCollection.size() - 1;
                }
                DynamicObject guaranteedEntry = guaranteedCollection.get(j);
                //被担保人的"被担保比例之和"，"被担保金额之和"
                sumRatio = sumRatio.add(guaranteedEntry.getBigDecimal("b_gratio"));
                sumAmount = sumAmount.add(guaranteedEntry.getBigDecimal("b_gamount"));
            }
            // 担保种类为信用担保时，“被担保人”分录的被担保比例、被担保金额都允许为0
            DynamicObject guaranteeVarieties = (DynamicObject)this.getModel().getValue("guarantee");
            // The variety is re-read through QueryServiceHelper to get creditguarantee. A variety
            // that is empty or not found counts as non-credit, and only a credit variety keeps the
            // 100 defaults.
            boolean isCredit = false;
            if (EmptyUtil.isNoEmpty(guaranteeVarieties)) {
                guaranteeVarieties = QueryServiceHelper.queryOne("gm_guaranteevarieties",
                        "creditguarantee", new QFilter[]{new QFilter("id", "=", guaranteeVarieties.getLong("id"))});
                isCredit = EmptyUtil.isEmpty(guaranteeVarieties) ? false : guaranteeVarieties.getBoolean("creditguarantee");
            }
            if (isCredit) return;
            //100%-被担保比例之和，金额-被担保金额之和
            if(sumRatio.compareTo(Constants.ONE_HUNDRED) > 0){
                // When the rows above already exceed 100, the new row is set to a 0 ratio and a 0
                // amount, and the tip under key AbstractGuaranteeEdit_13 is shown only if isShow
                // is still set.
                if (isShow) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u88ab\u62c5\u4fdd\u6bd4\u4f8b\u4e4b\u548c\u4e0d\u5141\u8bb8\u5927\u4e8e100%\u3002",
                            "AbstractGuaranteeEdit_13", "tmc-gm-formplugin", new Object[0]));
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "b_gratio", Constants.ZERO, rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "b_gamount", Constants.ZERO, rowIdx);
            }else{
                // Otherwise the new row takes the remainder. Example: header amount 1000 with rows
                // above at 60/600 and 30/300 gives the new row 10 and 100. Rows above that total
                // exactly 100 give it 0 and 0.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "b_gratio", Constants.ONE_HUNDRED.subtract(sumRatio), rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "b_gamount", bizAmt.subtract(sumAmount), rowIdx);
            }
        }
    }

    /* 属性值改变 */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so the new value, old value and row
        // index all come from one changed cell.
        final String key = e.getProperty().getName();
        Object newVal = e.getChangeSet()[0].getNewValue();
        Object oldVal = e.getChangeSet()[0].getOldValue();
        int rowIdx = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            // 【分录】【担保信息】【担保人类型】
            case "a_guaranteetype":
                this.handleAGuaranteeType(newVal, rowIdx);
                break;
            // 【分录】【担保信息】，内部交叉担保时同步被担保人
            case "a_guaranteeorgtext":
                this.handleAGuaranteeOrgText(newVal, rowIdx);
                break;
            // 【分录】【担保信息】【担保比例】
            case "a_gratio":
                // A guarantor ratio edit writes a_gamount, and an amount edit writes a_gratio
                // back. Both writes skip change events, so the two cases do not trigger each
                // other.
                this.checkGRatio("a_gamount", (BigDecimal) newVal, rowIdx);
                break;
            // 【分录】【担保信息】【担保金额】
            case "a_gamount":
                this.checkGAmount("a_gratio", (BigDecimal) newVal, (BigDecimal) e.getChangeSet()[0].getOldValue(), rowIdx);
                break;
            // 【分录】【被担保信息】【被担保人类型】
            case "b_reguaranteetype":
                this.handleBreGuaranteeType(newVal, rowIdx);
                break;
            // 【分录】【被担保信息】【被担保比例】
            case "b_gratio":
                this.checkGRatio("b_gamount", (BigDecimal) newVal, rowIdx);
                // checkGRatio first converts the ratio to an amount. checkGuaranteedRatio then
                // enforces the 100 total over the entry and uses the old ratio for any rollback.
                this.checkGuaranteedRatio((BigDecimal)oldVal, rowIdx);
                break;
            // 【分录】【被担保信息】【被担保金额】
            case "b_gamount":
                // The sum check runs only when checkGAmount returns true. That happens only when a
                // header amount exists and the new amount is present, within the header amount and
                // converted into a ratio.
                boolean flag = this.checkGAmount("b_gratio", (BigDecimal)newVal, (BigDecimal)oldVal, rowIdx);
                if(flag) this.checkGuaranteedAmount((BigDecimal)oldVal, rowIdx);
                break;
            // 【基本信息】【债权机构类型】
            case "creditortype":
                // A new creditor type clears the chosen creditor.
                this.handleCreditorType();
                break;
            // 【基本信息】【担保申请金额】|【担保合同金额】
            case "amount":
                // A new header amount recomputes every amount derived from a ratio, in the ensure,
                // deposit, guarantor and guaranteed entries.
                this.handleAmount();
                break;
            // 【基本信息】【币别】
            case "currency":
                // Empty values map to id 0, so setting or clearing the currency counts as a
                // change. Pledge rows are cleared because openPledgeBillList filters pledge bills
                // by currencyid, so earlier picks may not match the new currency.
                Long newGuaId = EmptyUtil.isEmpty(newVal) ? 0l : ((DynamicObject) newVal).getLong("id");
                Long oldGuaId = EmptyUtil.isEmpty(oldVal) ? 0l : ((DynamicObject) oldVal).getLong("id");
                if(!newGuaId.equals(oldGuaId)){
                    this.clearEntryCol("morentity","m_pleg","m_pledgevalue","m_totalpledgevalue");
                    this.clearEntryCol("pletgageentity","p_pleg","p_pledgevalue","p_totalpledgevalue");
                }
                break;
            case "guarantee":
                newGuaId = EmptyUtil.isEmpty(newVal) ? 0l : ((DynamicObject) newVal).getLong("id");
                oldGuaId = EmptyUtil.isEmpty(oldVal) ? 0l : ((DynamicObject) oldVal).getLong("id");
                if(!newGuaId.equals(oldGuaId)){
                    // A different guarantee variety resets the ratio of every guaranteed row to 0.
                    this.controlGuaranteeVarieties();
                }
                break;
            // 【基本信息】【担保方式】
            case "guaranteeway":
                // Re-evaluates which guarantee-way tabs are visible and fills default guarantor
                // data into ensure rows.
                this.handleReGuaranteeWay();
                break;
            // 【分录】【保证】【类型】
            case "e_type":
                // Changing the ensure type clears the ensure party chosen on that row; the deposit
                // type at 332 behaves the same.
                this.handleChangeEType("e_ensure", "e_ensuretext", rowIdx);
                break;
            // 【分录】【保证】【比例】
            case "e_ensurerate":
                // The row index is taken inside handleEnsureRate from the entry's current row, not
                // from the change set.
                this.handleEnsureRate("ensureentity", "e_ensurerate", "e_amount");
                break;
            // 【分录】【保证】【金额】
            case "e_amount":
                this.handleRowAmount("ensureentity", "e_amount", "e_ensurerate");
                break;
            // 【分录】【保证金】【类型】
            case "a_type":
                this.handleChangeEType("a_ensure", "a_ensuretext", rowIdx);
                break;
            // 【分录】【保证金】【比例】
            case "a_ensurerate":
                this.handleEnsureRate("ensureamtentity", "a_ensurerate", "a_amount");
                break;
            // 【分录】【保证金】【金额】
            case "a_amount":
                this.handleRowAmount("ensureamtentity", "a_amount", "a_ensurerate");
                break;
            // 【分录】【担保信息】【抵押物】
            case "m_pleg":
                // Choosing a mortgage or pledge bill copies its values into the row named by the
                // change set.
                this.pledgeBaseSelect(e, "mortgage");
                break;
            // 【分录】【担保信息】【质押物】
            case "p_pleg":
                this.pledgeBaseSelect(e, "pledge");
                break;
            case "isneedreg":
                this.controlReGuaranteeWay();
                // When registration is not needed, countorguaway is cleared without a change
                // event. handleCounterGuaWay is therefore called here to refresh the counter tabs,
                // since the countorguaway case will not fire.
                boolean isNeedReg = (boolean)this.getModel().getValue("isneedreg");
                if (!isNeedReg) TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                        this.getModel(), "countorguaway", null);
                // 【基本信息】【反担保方式】
                this.handleCounterGuaWay();
                break;
            case "countorguaway":
                this.handleCounterGuaWay();
                break;
            // 【分录】【反担保信息】【抵押物】
            case "cm_pleg":
                // Counter-guarantee pledge choices copy values into the cm_ and cp_ columns of
                // that row.
                this.pledgeBaseBack("cmortgage", rowIdx);
                break;
            // 【分录】【反担保信息】【质押物】
            case "cp_pleg":
                this.pledgeBaseBack("cpledge", rowIdx);
                break;
            case "iscrossguarantee":
                // 清空担保人和被担保人分录
                this.getModel().deleteEntryData("entry_guaranteeorg");
                this.getModel().deleteEntryData("entry_guaranteedorg");
                this.initIsCrossGuarantee();
                break;
        }
    }

    /* 【分录】【反担保信息】【抵押物】|【质押物】 */
    public void pledgeBaseBack(String key, int rowIndex) {
        // Copies the chosen counter pledge bill's pledgevalue, totalpledgevalue and pledgevalue
        // (as the amount) into that row. An empty choice zeros all three, and keys other than
        // cmortgage and cpledge do nothing.
        if(StringUtils.equals("cmortgage", key)){
            Object morPle = getModel().getValue("cm_pleg", rowIndex);
            this.setBaseDataId((DynamicObject) morPle, "cm_pledgevalue", "cm_totalpledgevalue", "cm_amount", rowIndex);
        }else if(StringUtils.equals("cpledge", key)){
            Object morPle = getModel().getValue("cp_pleg", rowIndex);
            this.setBaseDataId((DynamicObject) morPle, "cp_pledgevalue", "cp_totalpledgevalue", "cp_amount", rowIndex);
        }
    }

    // 【基本信息】【反担保方式】
    private void handleCounterGuaWay() {
        // countorguaway is read as text, and each way value it contains shows one counter tab, so
        // several ways can be shown at once.
        Object countReGuaWay = this.getModel().getValue("countorguaway");
        // Hiding every counter tab first means ways that are no longer chosen disappear before the
        // chosen ones are shown again.
        this.getView().setVisible(false, new String[]{"tabcensure", "tabcmortgage", "tabcpledge", "advconap2"});
        // The toolbar and container appear only when the value is non-empty after commas are
        // stripped, so a value made only of separators counts as empty.
        this.getView().setVisible(EmptyUtil.isNoEmpty(countReGuaWay) && EmptyUtil.isNoEmpty(String.valueOf(countReGuaWay).replaceAll(",","")),
                new String[]{"advcontoolbarap3", "advconap2"});
        // tabKey keeps the first tab shown in the order ensure, mortgage, pledge, and that tab is
        // activated. When no way matches, an empty key is passed to activeTab.
        String tabKey = "";
        String way = String.valueOf(countReGuaWay);
        if (way.contains(GuaranteeWayEnum.ENSURE.getValue())) {  // 保证
            tabKey = "tabcensure";
            this.getView().setVisible(true, new String[]{"tabcensure"});
            this.setCounterGuaDefaultVal("censureentity", "ce_type", "ce_ensure");
        }
        if (way.contains(GuaranteeWayEnum.MORTGAGE.getValue())) {  // 抵押（反担保抵押物）
            if (EmptyUtil.isEmpty(tabKey)) {
                tabKey = "tabcmortgage";
            }
            this.getView().setVisible(true, new String[]{"tabcmortgage"});
        }
        if (way.contains(GuaranteeWayEnum.PLEDGE.getValue())) {   // 质押（反担保质押物）
            if (EmptyUtil.isEmpty(tabKey)) {
                tabKey = "tabcpledge";
            }
            this.getView().setVisible(true, new String[]{"tabcpledge"});
        }

        Tab tab = this.getView().getControl("tabap2");
        tab.activeTab(tabKey);
    }

    // 反担保保证分录默认带出首行被担保人
    private void setCounterGuaDefaultVal(String entry, String field, String baseField) {
        // Copies type, org and org text from the first guaranteed row into each row of the entry
        // whose type is empty; rows that already have a type keep it. Nothing happens when there
        // are no guaranteed rows. These writes use setValue, so their change events fire.
        int entryRowCount = this.getModel().getEntryRowCount(entry);
        DynamicObjectCollection guaranteedEntry = this.getModel().getEntryEntity("entry_guaranteedorg");
        if(EmptyUtil.isEmpty(guaranteedEntry)) return;
        Object reGuaType = guaranteedEntry.get(0).get("b_reguaranteetype");
        Object reGuaOrg = guaranteedEntry.get(0).get("b_guaranteedorg");
        Object reGuaOrgText = guaranteedEntry.get(0).get("b_guaranteedorgtext");
        for (int i = 0; i < entryRowCount; i++) {
            Object enType = this.getModel().getValue(field, i);
            if (EmptyUtil.isEmpty(enType)) {
                // A source row of type ORG is written as TMCORG; any other type is copied
                // unchanged. Example: a first guaranteed row of type ORG gives ce_type TMCORG on
                // every untyped ensure row.
                this.getModel().setValue(field, GuaranteeTypeEnum.ORG.getValue().equals(reGuaType) ? GuaranteeTypeEnum.TMCORG.getValue() : reGuaType, i);
                this.getModel().setValue(baseField, reGuaOrg, i);
                this.getModel().setValue(baseField+"text", reGuaOrgText, i);
            }
        }
    }

    // 反担保抵押物、质押物带出价值
    private void handleEntryCounterMorPle() {
        int morEntity = this.getModel().getEntryRowCount("cmorentity");
        int pleEntity = this.getModel().getEntryRowCount("cpletgageentity");
        // 赋值后还原原先的dataChanged状态
        boolean dataChanged =this.getModel().getDataChanged();
        for (int i = 0; i < morEntity; i++) {
            Object mor = this.getModel().getValue("cm_pleg", i);
            if (mor != null) {
                this.getModel().setValue("cm_pledgevalue", ((DynamicObject) mor).getBigDecimal("pledgevalue"), i);
                this.getModel().setValue("cm_totalpledgevalue", ((DynamicObject) mor).getBigDecimal("totalpledgevalue"), i);
            }
        }
        for (int i = 0; i < pleEntity; i++) {
            Object ple = this.getModel().getValue("cp_pleg", i);
            if (ple != null) {
                this.getModel().setValue("cp_pledgevalue", ((DynamicObject) ple).getBigDecimal("pledgevalue"), i);
                this.getModel().setValue("cp_totalpledgevalue", ((DynamicObject) ple).getBigDecimal("totalpledgevalue"), i);
            }
        }
        getModel().setDataChanged(dataChanged);
    }

    // 【基本信息】【担保种类】，被担保人：被担保比例改为0
    private void controlGuaranteeVarieties() {
        // The ratios are zeroed without change events, so each b_gamount keeps its previous value
        // and no sum check or amount conversion runs.
        for (int i = 0 ; i < this.getModel().getEntryEntity("entry_guaranteedorg").size(); i++) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "b_gratio", Constants.ZERO, i);
        }
    }

    // 【分录】【担保人】|【被担保人】，核对当前被担保比例是否允许 ,并转换担保金额
    private void checkGRatio(String propName, BigDecimal val, int rowIdx) {
        // Converts a ratio into an amount as header amount times ratio divided by 100, rounded
        // HALF_UP to currency precision (6 places with no currency). Example: amount 1000, ratio
        // 25, precision 2 gives 250.00. An empty ratio writes 0 before the header amount is used.
        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
        if(EmptyUtil.isEmpty(val)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, 0, rowIdx);
            return;
        }
        DynamicObject baseCurrencyDo = (DynamicObject)this.getModel().getValue("currency");
        int scale = EmptyUtil.isNoEmpty(baseCurrencyDo) ? baseCurrencyDo.getInt("amtprecision") : 6;
        BigDecimal gAmt = amount.multiply(val).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, gAmt, rowIdx);
    }

    //核对被担保人的被担保比例之和不能超过100%
    private void checkGuaranteedRatio(BigDecimal oldVal, int rowIdx) {
        // The last guaranteed row acts as the balancing row. The rows before it are summed, and
        // for a non-credit variety the edit is either rolled back or the last row takes the
        // remainder.
        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
        DynamicObjectCollection guaranteedCollection = this.getModel().getEntryEntity("entry_guaranteedorg");
        BigDecimal sumRatio = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        // The loop leaves out the last row. With a single row the sums are zero, so that row is
        // set back to 100 and the full amount, and any ratio typed into it is replaced.
        for(int i = 0; i < guaranteedCollection.size() - 1; i++){
            DynamicObject guaranteedEntry = guaranteedCollection.get(i);
            sumRatio = sumRatio.add(guaranteedEntry.getBigDecimal("b_gratio"));
            sumAmount = sumAmount.add(guaranteedEntry.getBigDecimal("b_gamount"));
        }
        // 担保种类为信用担保时，“被担保人”分录的被担保比例、被担保金额都允许为0
        DynamicObject guaranteeVarieties = (DynamicObject)this.getModel().getValue("guarantee");
        boolean isCredit = false;
        if (EmptyUtil.isNoEmpty(guaranteeVarieties)) {
            guaranteeVarieties = QueryServiceHelper.queryOne("gm_guaranteevarieties",
                    "creditguarantee", new QFilter[]{new QFilter("id", "=", guaranteeVarieties.getLong("id"))});
            isCredit = EmptyUtil.isEmpty(guaranteeVarieties) ? false : guaranteeVarieties.getBoolean("creditguarantee");
        }
        if (isCredit) return;
        //100%-被担保比例之和，金额-被担保金额之和
        if(sumRatio.compareTo(Constants.ONE_HUNDRED) > 0){
            // When the rows before the last exceed 100, the edited row gets its old ratio back and
            // an amount recomputed from it. Example: amount 1000, old ratio 20, precision 2 gives
            // b_gamount 200.00.
            this.getView().showTipNotification(ResManager.loadKDString("\u88ab\u62c5\u4fdd\u6bd4\u4f8b\u4e4b\u548c\u4e0d\u5141\u8bb8\u5927\u4e8e100%\u3002",
                    "AbstractGuaranteeEdit_13", "tmc-gm-formplugin", new Object[0]));
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                    this.getModel(), "b_gratio", oldVal, rowIdx);
            DynamicObject baseCurrencyDo = (DynamicObject)this.getModel().getValue("currency");
            int scale = EmptyUtil.isNoEmpty(baseCurrencyDo) ? baseCurrencyDo.getInt("amtprecision") : 6;
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "b_gamount", amount.multiply(oldVal).divide(Constants.ONE_HUNDRED, scale, RoundingMode.HALF_UP), rowIdx);
        }else{
            // Example: three rows, amount 1000, first two at 50/500 and 30/300, gives the last row
            // 20 and 200. If the edited row is the last one, its new value is replaced by this
            // remainder.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "b_gratio", Constants.ONE_HUNDRED.subtract(sumRatio), guaranteedCollection.size() - 1);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "b_gamount", amount.subtract(sumAmount), guaranteedCollection.size() - 1);
        }
    }

    // 【分录】【担保人】|【被担保人】，核对当前担保金额是否允许，并转换担保比例
    private boolean checkGAmount(String propName, BigDecimal val, BigDecimal oldVal, int rowIdx) {
        // Returns true only when a new ratio was computed and written. Each early exit returns
        // false, and the caller then skips the guaranteed-amount sum check.
        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
        if (EmptyUtil.isEmpty(amount)) {
            // The tip key depends on the entity: gm_guaranteecontract uses
            // AbstractGuaranteeEdit_0, and any other bill uses AbstractGuaranteeEdit_1.
            this.getView().showTipNotification("gm_guaranteecontract".equals(this.getModel().getDataEntityType().getName()) ?
                    ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u201c\u62c5\u4fdd\u5408\u7ea6\u91d1\u989d\u201d\u3002", "AbstractGuaranteeEdit_0", "tmc-gm-formplugin", new Object[0])
                    : ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u201c\u62c5\u4fdd\u7533\u8bf7\u91d1\u989d\u201d\u3002", "AbstractGuaranteeEdit_1",
                    "tmc-gm-formplugin", new Object[0]));
            return false;
        }
        // An amount above the header amount shows the tip for the guarantor or guaranteed side.
        // The old amount is then restored on a_gamount or b_gamount, chosen by propName.
        if(EmptyUtil.isNoEmpty(amount) && val != null && amount.compareTo(val) < 0){
            if("a_gratio".equals(propName)){
                this.getView().showTipNotification(ResManager.loadKDString("\u62c5\u4fdd\u91d1\u989d\u4e0d\u5141\u8bb8\u5927\u4e8e\u62c5\u4fdd\u5408\u7ea6\u91d1\u989d\u3002",
                        "AbstractGuaranteeEdit_2", "tmc-gm-formplugin", new Object[0]));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("\u88ab\u62c5\u4fdd\u91d1\u989d\u4e0d\u5141\u8bb8\u5927\u4e8e\u62c5\u4fdd\u5408\u7ea6\u91d1\u989d\u3002",
                        "AbstractGuaranteeEdit_3", "tmc-gm-formplugin", new Object[0]));
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "a_gratio".equals(propName) ? "a_gamount" : "b_gamount", oldVal, rowIdx);
            return false;
        }
        // An empty amount sets the ratio to 0 and returns false.
        if(EmptyUtil.isEmpty(val)){
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, 0, rowIdx);
            return false;
        }
        // The ratio is 100 times the amount over the header amount, at 6 places HALF_UP. Example:
        // 250 of 1000 gives 25.000000, and 1 of 3 gives 33.333333.
        BigDecimal ration = Constants.ONE_HUNDRED.multiply(val).divide(amount, 6, RoundingMode.HALF_UP);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, ration, rowIdx);
        return true;
    }

    //核对被担保人的被担保金额之和不能超过担保合同（申请）金额
    private void checkGuaranteedAmount(BigDecimal oldVal, int rowIdx) {
        // Same structure as checkGuaranteedRatio, but the test is the amount sum of the rows
        // before the last against the header amount. The remainder of both ratio and amount still
        // goes to the last row.
        BigDecimal amount = (BigDecimal)this.getModel().getValue("amount");
        DynamicObjectCollection guaranteedCollection = this.getModel().getEntryEntity("entry_guaranteedorg");
        BigDecimal sumRatio = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        for(int i = 0; i < guaranteedCollection.size() - 1; i++){
            DynamicObject guaranteedEntry = guaranteedCollection.get(i);
            sumRatio = sumRatio.add(guaranteedEntry.getBigDecimal("b_gratio"));
            sumAmount = sumAmount.add(guaranteedEntry.getBigDecimal("b_gamount"));
        }
        // 担保种类为信用担保时，“被担保人”分录的被担保比例、被担保金额都允许为0
        DynamicObject guaranteeVarieties = (DynamicObject)this.getModel().getValue("guarantee");
        boolean isCredit = false;
        if (EmptyUtil.isNoEmpty(guaranteeVarieties)) {
            guaranteeVarieties = QueryServiceHelper.queryOne("gm_guaranteevarieties",
                    "creditguarantee", new QFilter[]{new QFilter("id", "=", guaranteeVarieties.getLong("id"))});
            isCredit = EmptyUtil.isEmpty(guaranteeVarieties) ? false : guaranteeVarieties.getBoolean("creditguarantee");
        }
        if (isCredit) return;
        //100%-被担保比例之和，金额-被担保金额之和
        if(sumAmount.compareTo(amount) > 0){
            this.getView().showTipNotification(ResManager.loadKDString("\u88ab\u62c5\u4fdd\u91d1\u989d\u4e4b\u548c\u4e0d\u5141\u8bb8\u5927\u4e8e\u62c5\u4fdd\u5408\u7ea6\u91d1\u989d\u3002",
                    "AbstractGuaranteeEdit_14", "tmc-gm-formplugin", new Object[0]));
            // The rollback restores the old amount and derives its ratio at 6 places. Example: old
            // amount 300 of header 1000 gives 30.000000.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                    this.getModel(), "b_gratio", Constants.ONE_HUNDRED.multiply(oldVal).divide(amount, 6, RoundingMode.HALF_UP), rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                    this.getModel(), "b_gamount", oldVal, rowIdx);
        }else{
            // Example: header 1000, rows before last at 40/400 and 35/350, gives the last row 25
            // and 250.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "b_gratio", Constants.ONE_HUNDRED.subtract(sumRatio), guaranteedCollection.size() - 1);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "b_gamount", amount.subtract(sumAmount), guaranteedCollection.size() - 1);
        }
    }

    /**
     * 控制是否交叉担保
     */
    private void initIsCrossGuarantee() {
        // In cross guarantee only ORG and TMCORG are offered as guarantor types. Otherwise
        // TMCBANK, TMCNOTBANK and PARTNER are added. Labels come from GuaranteeTypeEnum.getName.
        // Only the combo choices are replaced; stored row values are not changed here.
        List<ComboItem> items = new ArrayList<>(2);
        boolean isCrossGuarantee =  (boolean)this.getModel().getValue("iscrossguarantee");
        items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.ORG.getValue())),
                GuaranteeTypeEnum.ORG.getValue()));
        items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.TMCORG.getValue())),
                GuaranteeTypeEnum.TMCORG.getValue()));
        if (!isCrossGuarantee) {
            items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.TMCBANK.getValue())),
                    GuaranteeTypeEnum.TMCBANK.getValue()));
            items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.TMCNOTBANK.getValue())),
                    GuaranteeTypeEnum.TMCNOTBANK.getValue()));
            items.add(new ComboItem(new LocaleString(GuaranteeTypeEnum.getName(GuaranteeTypeEnum.PARTNER.getValue())),
                    GuaranteeTypeEnum.PARTNER.getValue()));
        }
        ComboEdit property = this.getControl("a_guaranteetype");
        property.setComboItems(items);
    }

    private void controlReGuaranteeWay() {
        // countorguaway becomes a required field exactly when isneedreg is set.
        boolean isNeedReg = (boolean)this.getModel().getValue("isneedreg");
        TmcViewInputHelper.registerMustInput(this.getView(), isNeedReg, new String[]{"countorguaway"});
    }

    public void beforeF7Select(BeforeF7SelectEvent args) {
        // For guarantee pledges, the owner ids come from guarantor and guaranteed rows. For
        // counter pledges, only guaranteed rows are owners. The countor prefix makes the callback
        // action ids countormortgage and countorpledge, which closedCallBack routes to the counter
        // entries.
        String propName = args.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) args.getFormShowParameter();
        int rowIndex = args.getRow();
        switch (propName) {
            case "m_pleg":
                this.openPledgeBillList("mortgage", "", "entry_guaranteeorg", "entry_guaranteedorg", formShowParameter, args);
                break;
            case "p_pleg":
                this.openPledgeBillList("pledge", "", "entry_guaranteeorg", "entry_guaranteedorg", formShowParameter, args);
                break;
            case "cm_pleg":
                this.openPledgeBillList("mortgage", "countor", "entry_guaranteedorg", null, formShowParameter, args);
                break;
            case "cp_pleg":
                this.openPledgeBillList("pledge", "countor", "entry_guaranteedorg", null, formShowParameter, args);
                break;
            // 【分录】【担保信息】【担保额度】
            case "a_guaranteequota":
                this.filterGuaranteeQuota(args, rowIndex);
                break;
            // 【分录】【被担保信息】【被担保额度】
            case "b_guaranteequota":
                this.filterGuaranteedQuota(args, rowIndex);
                break;
        }
    }

    // 【分录】【担保信息】【担保额度】
    private void filterGuaranteeQuota(BeforeF7SelectEvent event, int rowIndex) {
        // 判断是否填写了担保人信息
        DynamicObjectCollection guaranteeEntry = this.getModel().getEntryEntity("entry_guaranteeorg");
        // The checks run in a fixed order: entry present, row type set, guarantor set, begin date
        // set. The first failure shows its tip, cancels the F7 and returns, so the quota list
        // opens only with all inputs present.
        if (EmptyUtil.isEmpty(guaranteeEntry)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u62c5\u4fdd\u4eba\u5206\u5f55\u4fe1\u606f\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "AbstractGuaranteeEdit_4", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        Object guaranteeType = getModel().getValue("a_guaranteetype", rowIndex);
        if (EmptyUtil.isEmpty(guaranteeType)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u62c5\u4fdd\u4eba\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "AbstractGuaranteeEdit_6", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        Object guaranteeOrgId = this.getModel().getValue("a_guaranteeorg", rowIndex);
        if (EmptyUtil.isEmpty(guaranteeOrgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u62c5\u4fdd\u4eba\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "AbstractGuaranteeEdit_7", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        Date beginDate = (Date) this.getModel().getValue("begindate");
        if (EmptyUtil.isEmpty(beginDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u9884\u8ba1\u62c5\u4fdd\u5f00\u59cb\u65e5\u671f\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "AbstractGuaranteeEdit_8", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        ListFilterParameter listFilterParameter = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // The quota filter for this guarantor and begin date comes from GuaranteeQuotaHelper and
        // is added to the list's own filter list.
        qFilters.add(GuaranteeQuotaHelper.getGuaranteeQuotaFilter(guaranteeOrgId, beginDate));

        // Action id a_guaranteequota sends the chosen quota to setGuaQuotaAfterCloseBack, which
        // checks it against the row amount.
        event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "a_guaranteequota"));
    }

    // 【分录】【被担保信息】【被担保额度】
    private void filterGuaranteedQuota(BeforeF7SelectEvent event, int rowIndex) {
        // 判断是否填写了被担保人信息
        DynamicObjectCollection guaranteedEntry = this.getModel().getEntryEntity("entry_guaranteedorg");
        // Same order of checks as for guarantor quotas, but on the guaranteed entry,
        // b_reguaranteetype and b_guaranteedorg.
        if (EmptyUtil.isEmpty(guaranteedEntry)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u88ab\u62c5\u4fdd\u4eba\u5206\u5f55\u4fe1\u606f\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "AbstractGuaranteeEdit_9", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        Object reGuaranteeType = this.getModel().getValue("b_reguaranteetype", rowIndex);
        if (EmptyUtil.isEmpty(reGuaranteeType)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u88ab\u62c5\u4fdd\u4eba\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "AbstractGuaranteeEdit_11", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        Object guaranteedOrgId = this.getModel().getValue("b_guaranteedorg", rowIndex);
        // The guaranteed org may be empty only for type OTHER. The type is passed to
        // GuaranteeQuotaHelper together with the org, which may be empty, to build the filter.
        if (!GuaranteeTypeEnum.OTHER.getValue().equals(reGuaranteeType) && EmptyUtil.isEmpty(guaranteedOrgId)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u88ab\u62c5\u4fdd\u4eba\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "AbstractGuaranteeEdit_12", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        Date beginDate = (Date) this.getModel().getValue("begindate");
        if (EmptyUtil.isEmpty(beginDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u9884\u8ba1\u62c5\u4fdd\u5f00\u59cb\u65e5\u671f\u4e0d\u80fd\u4e3a\u7a7a\u3002",
                    "AbstractGuaranteeEdit_8", "tmc-gm-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        ListFilterParameter listFilterParameter = ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        qFilters.add(GuaranteeQuotaHelper.getGuaranteedQuotaFilter((String)reGuaranteeType, guaranteedOrgId, beginDate));

        event.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "b_guaranteequota"));
    }

    // 【基本信息】【债权机构类型】
    private void handleCreditorType() {
        // Clears the creditor by writing id 0 with a normal setValue, so the creditor's own change
        // events run.
        this.getModel().setValue("creditor", 0l);
    }

    // 【分录】【被担保信息】【被担保人类型】
    private void handleBreGuaranteeType(Object val, int rowIdx) {
        // Clears the guaranteed org id and text first. For type ORG it then fills the bill's org
        // pk and name. Without an org the row stays cleared.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                this.getModel(), "b_guaranteedorg", 0l, rowIdx);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                this.getModel(), "b_guaranteedorgtext", "", rowIdx);
        // 被担保人类型为本组织时，带出当前组织
        if(GuaranteeTypeEnum.ORG.getValue().equals(val)){
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if(org != null){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                        this.getModel(), "b_guaranteedorg", org.getPkValue(), rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                        this.getModel(), "b_guaranteedorgtext",org.getString("name"), rowIdx);
            }
        }
    }

    // 【分录】【担保信息】，内部交叉担保，根据担保人决定被担保人
    private void handleAGuaranteeOrgText(Object val, int rowIdx) {
        // In cross guarantee, the guarantor org read from the model and the new text are copied
        // into the guaranteed row at the same index. Outside cross guarantee nothing happens.
        boolean isCrossGuarantee =  (boolean)this.getModel().getValue("iscrossguarantee");
        if (isCrossGuarantee) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "b_guaranteedorg", this.getModel().getValue("a_guaranteeorg"), rowIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "b_guaranteedorgtext",val, rowIdx);
        }
    }

    // 【分录】【担保信息】【担保人类型】
    private void handleAGuaranteeType(Object val, int rowIdx) {
        // Clears the guarantor. In cross guarantee it also copies the new type into
        // b_reguaranteetype and clears the paired guaranteed org. For ORG it fills the bill org on
        // the guarantor and, in cross guarantee, on the guaranteed row too. Every write skips
        // change events, so handleBreGuaranteeType does not run for the mirrored type.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                this.getModel(), "a_guaranteeorg", 0l, rowIdx);
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                this.getModel(), "a_guaranteeorgtext", "", rowIdx);
        // 若单据为内部交叉担保，同时设置被担保人类型：
        boolean isCrossGuarantee =  (boolean)this.getModel().getValue("iscrossguarantee");
        if (isCrossGuarantee) {
            // 被担保人类型与担保人类型相同
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                    this.getModel(), "b_reguaranteetype", val, rowIdx);
            // 清空被担保人
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                    this.getModel(), "b_guaranteedorg", 0l, rowIdx);
            // 清空被担保人编号
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                    this.getModel(), "b_guaranteedorgtext","", rowIdx);
        }
        // 担保人类型为本组织时，带出当前组织
        if(GuaranteeTypeEnum.ORG.getValue().equals(val)){
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            if(org != null){
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                        this.getModel(), "a_guaranteeorg", org.getPkValue(), rowIdx);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),
                        this.getModel(), "a_guaranteeorgtext",org.getString("name"), rowIdx);
                if(isCrossGuarantee){
                    // 被担保人同为本组织
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                            "b_guaranteedorg", org.getPkValue(), rowIdx);
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                            "b_guaranteedorgtext",org.getString("name"), rowIdx);
                }
            }
        }
    }

    // 验证担保人/被担保人分录，本组织只能填1行
    private boolean checkOrg(Object val, int rowIdx, String propName, boolean flag){
        // flag true scans the guarantor entry and false scans the guaranteed entry. It returns
        // true when another row already holds val, and the row being edited is skipped only when
        // propName is that entry's type field. Example: guarantor rows [ORG, TMCORG] with row 1
        // changed to ORG finds row 0 and returns true.
        if(flag){
            DynamicObjectCollection guaCollection = this.getModel().getEntryEntity("entry_guaranteeorg");
            for(int i = 0; i < guaCollection.size(); i++){
                if("a_guaranteetype".equals(propName) && i == rowIdx) continue;
                if(val.equals(guaCollection.get(i).get("a_guaranteetype"))){
                    return true;
                }
            }
        }else {
            DynamicObjectCollection reGuaCollection = this.getModel().getEntryEntity("entry_guaranteedorg");
            for(int i = 0; i < reGuaCollection.size(); i++){
                if("b_reguaranteetype".equals(propName) && i == rowIdx) continue;
                if(val.equals(reGuaCollection.get(i).get("b_reguaranteetype"))){
                    return true;
                }
            }
        }
        return false;
    }

    private void defCurrency() {
        // Without an org the currency stays as it is. Otherwise the org's base currency is written
        // with setValue, which runs the currency case of propertyChanged and clears the pledge
        // columns.
        DynamicObject orgDO = (DynamicObject) this.getModel().getValue("org");
        if(EmptyUtil.isEmpty(orgDO)) return;
        DynamicObject ccyDO = TmcBusinessBaseHelper.getBaseCurrency(orgDO.getLong("id"));
        this.getModel().setValue("currency", ccyDO);
    }

    private void handleReGuaranteeWay() {
        // Same tab scheme as the counter side, but for guaranteeway under tabap with four ways.
        // The ensure and ENSUAMT tabs also fill untyped rows from the first guarantor row.
        Object guaWay = this.getModel().getValue("guaranteeway");
        this.getView().setVisible(false, new String[]{"tabensure", "tabensureamt", "tabmortgage", "tabpledge", "advconap"});
        // Unlike the counter side, commas are not stripped here; any non-empty guaranteeway shows
        // the toolbar and container.
        this.getView().setVisible(EmptyUtil.isNoEmpty(guaWay), new String[]{"advcontoolbarap", "advconap"});
        String tabKey = "";
        String way = String.valueOf(guaWay);
        if (way.contains(GuaranteeWayEnum.ENSURE.getValue())) {  // 保证
            tabKey = "tabensure";
            this.getView().setVisible(true, new String[]{"tabensure"});
            this.setDefaultVal("ensureentity", "e_type", "e_ensure");

        }

        if (way.contains(GuaranteeWayEnum.ENSUAMT.getValue())) {   // 保证金
            if (EmptyUtil.isEmpty(tabKey)) {
                tabKey = "tabensureamt";
            }
            this.getView().setVisible(true, new String[]{"tabensureamt"});
            this.setDefaultVal("ensureamtentity", "a_type", "a_ensure");

        }

        if (way.contains(GuaranteeWayEnum.MORTGAGE.getValue())) {  // 抵押
            if (EmptyUtil.isEmpty(tabKey)) {
                tabKey = "tabmortgage";
            }
            this.getView().setVisible(true, new String[]{"tabmortgage"});
        }

        if (way.contains(GuaranteeWayEnum.PLEDGE.getValue())) {   // 质押
            if (EmptyUtil.isEmpty(tabKey)) {
                tabKey = "tabpledge";
            }
            this.getView().setVisible(true, new String[]{"tabpledge"});
        }

        // The first matched tab in the order ensure, ENSUAMT, mortgage, pledge is activated; with
        // no match, an empty key is passed.
        Tab tab = this.getView().getControl("tabap");
        tab.activeTab(tabKey);
    }

    private void handleEntryMorPle() {
        int morEntity = this.getModel().getEntryRowCount("morentity");
        int pleEntity = this.getModel().getEntryRowCount("pletgageentity");
        // The dirty flag is kept across the value refresh, just as in handleEntryCounterMorPle, so
        // opening a bill does not mark it as changed.
        boolean dataChanged = this.getModel().getDataChanged();
        for (int i = 0; i < morEntity; i++) {
            Object mor = this.getModel().getValue("m_pleg", i);
            if (mor != null) {
                this.getModel().setValue("m_pledgevalue", ((DynamicObject) mor).getBigDecimal("pledgevalue"), i);
                this.getModel().setValue("m_totalpledgevalue", ((DynamicObject) mor).getBigDecimal("totalpledgevalue"), i);
            }
        }
        for (int i = 0; i < pleEntity; i++) {
            Object ple = this.getModel().getValue("p_pleg", i);
            if (ple != null) {
                this.getModel().setValue("p_pledgevalue", ((DynamicObject) ple).getBigDecimal("pledgevalue"), i);
                this.getModel().setValue("p_totalpledgevalue", ((DynamicObject) ple).getBigDecimal("totalpledgevalue"), i);
            }
        }
        getModel().setDataChanged(dataChanged);
    }

    // 保证/保证金分录默认带出首行担保人
    protected void setDefaultVal(String entry, String field, String baseField) {
        // Protected so subclasses can reuse it. It copies the first guarantor row's type, org and
        // org text into untyped rows of the entry, writing ORG as TMCORG. Nothing happens when the
        // guarantor entry is empty.
        int entryRowCount = this.getModel().getEntryRowCount(entry);
        DynamicObjectCollection guaOrgEntry = this.getModel().getEntryEntity("entry_guaranteeorg");
        if(EmptyUtil.isEmpty(guaOrgEntry)) return;
        Object guaType = guaOrgEntry.get(0).get("a_guaranteetype");
        Object guaOrg = guaOrgEntry.get(0).get("a_guaranteeorg");
        Object guaOrgText = guaOrgEntry.get(0).get("a_guaranteeorgtext");
        for (int i = 0; i < entryRowCount; i++) {
            Object enType = this.getModel().getValue(field, i);
            if (EmptyUtil.isEmpty(enType)) {
                this.getModel().setValue(field, GuaranteeTypeEnum.ORG.getValue().equals(guaType) ? GuaranteeTypeEnum.TMCORG.getValue() : guaType, i);
                this.getModel().setValue(baseField, guaOrg, i);
                this.getModel().setValue(baseField+"text", guaOrgText, i);
            }
        }
    }

    // 【分录】【保证】|【保证金】【比例】
    private void handleEnsureRate(String entity, String rateField, String amtField) {
        // The amount is the header amount times the rate over 100 through getAmount, written
        // without events. An empty rate writes 0.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entity);
        Object amt = this.getModel().getValue("amount");
        Object rate = this.getModel().getValue(rateField, rowIndex);
        if (EmptyUtil.isEmpty(rate)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), amtField, 0, rowIndex);
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    amtField, getAmount(amt, rate), rowIndex);
        }
    }

    private BigDecimal getAmount(Object amt, Object rate) {
        // Non-BigDecimal inputs are parsed from toString. Dividing by 100.0 with only a rounding
        // mode keeps the scale of the product. Example: 1000.00 times 12.5 gives 12500.000, and
        // dividing gives 125.000.
        BigDecimal amtBig = amt instanceof BigDecimal ? (BigDecimal) amt : new BigDecimal(amt.toString());
        BigDecimal rateBig = rate instanceof BigDecimal ? (BigDecimal) rate : new BigDecimal(rate.toString());
        return amtBig.multiply(rateBig).divide(new BigDecimal("100.0"), RoundingMode.HALF_UP);
    }

    private void handleAmount() {
        // Recomputes each rate-based amount from the new header amount without events: ensure
        // rows, deposit rows, guarantor rows, then guaranteed rows.
        BigDecimal amt = (BigDecimal) this.getModel().getValue("amount");
        int enCount = this.getModel().getEntryRowCount("ensureentity");
        int enAmtCount = this.getModel().getEntryRowCount("ensureamtentity");
        Object rate;
        for (int i = 0; i < enCount; i++) {
            rate = this.getModel().getValue("e_ensurerate", i);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "e_amount", getAmount(amt, rate), i);
        }
        for (int i = 0; i < enAmtCount; i++) {
            rate = this.getModel().getValue("a_ensurerate", i);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "a_amount", getAmount(amt, rate), i);
        }
        boolean isCrossGuarantee =  (boolean)this.getModel().getValue("iscrossguarantee");
        int guaOrgCount = this.getModel().getEntryRowCount("entry_guaranteeorg");
        int guaranteedCount = this.getModel().getEntryRowCount("entry_guaranteedorg");
        for (int i = 0; i < guaOrgCount; i++) {
            rate = this.getModel().getValue("a_gratio", i);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "a_gamount", getAmount(amt, rate), i);
            // 交叉担保时
            if (i < guaranteedCount && isCrossGuarantee) {
                rate = this.getModel().getValue("b_gratio", i);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "b_gamount", getAmount(amt, rate), i);
            }
        }
        // 非历史版本打开且非内部交叉担保时，重算被担保金额
        if (!this.getView().getFormShowParameter().getCustomParams().containsKey("openHistoryId")
                && !isCrossGuarantee) {
            // Outside cross guarantee, every guaranteed row is recalculated unless the form was
            // opened with the openHistoryId custom parameter, in which case the stored amounts
            // stay.
            for (int i = 0; i < guaranteedCount; i++) {
                rate = this.getModel().getValue("b_gratio", i);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "b_gamount", getAmount(amt, rate), i);
            }
        }
    }

    private void handleRowAmount(final String entity, final String field, final String fieldRate) {
        // Works on the entry's current row and returns when there is no header amount. An amount
        // above the header amount is capped to it with rate 100. Otherwise the rate is amount over
        // header times 100, with the division keeping the amount's scale. Example: 250.00 of
        // 1000.00 gives 0.25, then 25.00.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entity);
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        if (EmptyUtil.isEmpty(amount)) return;
        BigDecimal eAmount = (BigDecimal) this.getModel().getValue(field,entryCurrentRowIndex);
        if (eAmount.compareTo(amount) > 0) {
            // 担保物金额>担保合同金额,担保物金额=担保合同金额，担保物比例=100
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), field, amount, entryCurrentRowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), fieldRate, 100, entryCurrentRowIndex);
        } else {
            // 担保物金额<担保合同金额,担保物比例=担保物金额/担保合同金额*100
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), fieldRate, eAmount.divide(amount,
                    RoundingMode.HALF_UP).multiply(Constants.ONE_HUNDRED), entryCurrentRowIndex);
        }
    }

    /**
     * 选择抵押物/质押物后带出价值
     * @param e
     * @param key
     */
    public void pledgeBaseSelect(PropertyChangedArgs e, String key) {
        // The row comes from the change set. Keys other than mortgage and pledge do nothing.
        ChangeData changeSet = e.getChangeSet()[0];
        int rowIndex = changeSet.getRowIndex();
        if(StringUtils.equals("mortgage", key)){
            Object morPle = getModel().getValue("m_pleg", rowIndex);
            this.setBaseDataId((DynamicObject) morPle, "m_pledgevalue", "m_totalpledgevalue", "m_amount",rowIndex);
        }else if(StringUtils.equals("pledge", key)){
            Object morPle = getModel().getValue("p_pleg", rowIndex);
            this.setBaseDataId((DynamicObject) morPle, "p_pledgevalue", "p_totalpledgevalue", "p_amount",rowIndex);
        }
    }

    private void setBaseDataId(DynamicObject bill, String value, String totalVal,String amountVal, int rowIndex) {
        // An empty bill zeros all three columns. Otherwise value and amount both take pledgevalue
        // and total takes totalpledgevalue, each written with setValue so its change events fire.
        if(EmptyUtil.isEmpty(bill)){
            this.getModel().setValue(value, BigDecimal.ZERO, rowIndex);
            this.getModel().setValue(totalVal, BigDecimal.ZERO, rowIndex);
            this.getModel().setValue(amountVal, BigDecimal.ZERO, rowIndex);
            return;
        }
        this.getModel().setValue(value, bill.getBigDecimal("pledgevalue"), rowIndex);
        this.getModel().setValue(totalVal, bill.getBigDecimal("totalpledgevalue"), rowIndex);
        this.getModel().setValue(amountVal, bill.getBigDecimal("pledgevalue"), rowIndex);
    }

    private void handleChangeEType(String fieldId, String fieldText, int rowIdx) {
        // Both writes fire change events; the id is reset to 0 after the text is cleared.
        this.getModel().setValue(fieldText, "", rowIdx);
        this.getModel().setValue(fieldId, 0, rowIdx);
    }

    private void clearEntryCol(String entry, String field, String val, String totalVal) {
        // Clears the pledge reference with null and zeros both value columns on every row;
        // setValue fires change events for each cell.
        int entryPlRowCount = this.getModel().getEntryRowCount(entry);
        for (int i = 0; i < entryPlRowCount; i++) {
            this.getModel().setValue(field, null, i);
            this.getModel().setValue(val, 0, i);
            this.getModel().setValue(totalVal, 0, i);
        }
    }

    private void rowBtnClick(String opKey,String tabProp) {
        // The operation key is the current tab key with every "tab" removed, followed by opKey.
        // Example: active tab tabcmortgage with deleteentry invokes cmortgagedeleteentry.
        Tab tab = this.getView().getControl(tabProp);
        String currentTab = tab.getCurrentTab();
        this.getView().invokeOperation(currentTab.replace("tab", "") + opKey);
    }

    /* 新增行 */
    private void handleByAddRow(String entityName) {
        // Only ensureentity and ensureamtentity rows are filled, from the first guarantor row,
        // with ORG written as TMCORG. Nothing is filled when the guarantor entry is empty.
        if ("ensureamtentity".equals(entityName) || "ensureentity".equals(entityName)) {
            String field = "ensureentity".equals(entityName) ? "e_type" : "a_type";
            String baseField = "ensureentity".equals(entityName) ? "e_ensure" : "a_ensure";
            DynamicObjectCollection guaOrgEntry = this.getModel().getEntryEntity("entry_guaranteeorg");
            if (EmptyUtil.isNoEmpty(guaOrgEntry)) {
                Object guaType = guaOrgEntry.get(0).get("a_guaranteetype");
                Object guaOrg = guaOrgEntry.get(0).get("a_guaranteeorg");
                Object guaOrgText = guaOrgEntry.get(0).get("a_guaranteeorgtext");
                // The entry's current row is taken as the row the operation just created.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entityName);
                this.getModel().setValue(field, GuaranteeTypeEnum.ORG.getValue().equals(guaType) ? GuaranteeTypeEnum.TMCORG.getValue() : guaType, entryCurrentRowIndex);
                this.getModel().setValue(baseField, guaOrg, entryCurrentRowIndex);
                this.getModel().setValue(baseField+"text", guaOrgText, entryCurrentRowIndex);
            }
        }
    }

    /**
     * 打开抵质押物列表前设置过滤条件及回调
     */
    protected void openPledgeBillList(String type, String prefix, String orgEntryName, String guaranteedEntryName,
                                      ListShowParameter formShowParameter, BeforeF7SelectEvent args) {
        // Owner ids come from the filled org column of the given entry: a_guaranteeorg for the
        // guarantor entry, otherwise b_guaranteedorg. Empty cells are dropped.
        DynamicObjectCollection guaOrgEntry = this.getModel().getEntryEntity(orgEntryName);
        List<Object> guaOrgIds;
        // 取担保人（或被担保人）ID
        if ("entry_guaranteeorg".equals(orgEntryName)) {
            guaOrgIds = guaOrgEntry.stream().filter(o -> EmptyUtil.isNoEmpty(o.get("a_guaranteeorg")))
                    .map(a -> a.get("a_guaranteeorg")).collect(Collectors.toList());
        } else {
            guaOrgIds = guaOrgEntry.stream().filter(o -> EmptyUtil.isNoEmpty(o.get("b_guaranteedorg")))
                    .map(a -> a.get("b_guaranteedorg")).collect(Collectors.toList());
        }
        // guaranteedIds stays null when no guaranteed entry name is given, as for counter pledges,
        // and then the extra OR branches below are skipped.
        List<Object> guaranteedIds = null;
        // 存在被担保人
        if (EmptyUtil.isNoEmpty(guaranteedEntryName)) {
            DynamicObjectCollection guaranteedEntry = this.getModel().getEntryEntity(guaranteedEntryName);
            guaranteedIds = guaranteedEntry.stream()
                    .filter(o -> EmptyUtil.isNoEmpty(o.get("b_guaranteedorg")))
                    .map(b -> b.get("b_guaranteedorg")).collect(Collectors.toList());
        }
        Object currency = this.getModel().getValue("currency");
        // The list is cancelled when no owner ids exist or the currency must-input check fails, so
        // the later cast of currency runs only after that check passes.
        if (guaOrgIds.isEmpty() ||
                !TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, "currency")) {
            args.setCancel(true);
            return;
        }
        // The action id is prefix plus type. Example: countor plus mortgage gives countormortgage.
        CloseCallBack closeCallBack = new CloseCallBack(this, prefix + type);
        // Base conditions: attribute equals the type, same currency as the bill, audited bill
        // status, and pledge status not PledgeStatusEnum.CACELPLEDGE.
        QFilter filter = new QFilter("attribute", "=", type).and("currencyid", "=", ((DynamicObject) currency).getPkValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("pledgestatus", "!=", PledgeStatusEnum.CACELPLEDGE.getValue());

        String appId = this.getView().getFormShowParameter().getAppId();
        // Org ids the current user may use for gm_pledgebill in this app, from TmcOrgDataHelper.
        // They limit the ORG and SPECIFY_SHARE branches.
        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "gm_pledgebill", "47150e89000000ac");

        QFilter realRightPersonFilter = new QFilter("realrightpersonid", "in", guaOrgIds);
        if (guaranteedIds != null) {
            realRightPersonFilter = realRightPersonFilter.or("realrightpersonid", "in", guaranteedIds);
        }

        // ORG-range bills must have a real right person among the owners and belong to an
        // authorized org.
        QFilter orgFilter = new QFilter("usablerange","=", UseRangeEnum.ORG.getValue()).and(realRightPersonFilter)
                .and("org","in",comIdList);

        QFilter shareOrgEntryFilter = new QFilter("realrightpersonid", "in", guaOrgIds)
                .or(new QFilter("shareorgentry.eorg", "in", guaOrgIds));
        if (guaranteedIds != null) {
            shareOrgEntryFilter = shareOrgEntryFilter.or(new QFilter("realrightpersonid", "in", guaranteedIds))
                    .or(new QFilter("shareorgentry.eorg", "in", guaranteedIds));
        }

        // SPECIFY_SHARE bills must have a real right person or a share-entry org among the owners,
        // and their org or a share-entry org must be authorized.
        QFilter specifyShareFilter = new QFilter("usablerange","=",UseRangeEnum.SPECIFY_SHARE.getValue()).and(shareOrgEntryFilter)
                .and(
                        new QFilter("org","in",comIdList).or(new QFilter("shareorgentry.eorg","in",comIdList))
                );

        // SHARE-range bills carry no owner or org condition.
        QFilter shareFilter = new QFilter("usablerange","=",UseRangeEnum.SHARE.getValue());

        // The three usable-range branches are ORed together and joined to filter through and.
        filter.and(orgFilter.or(specifyShareFilter).or(shareFilter));

        String filterFieldName = "billno";
        QFilter dupicationEntryFilter = null;

        // For mortgages, bill numbers already chosen in both cmorentity and morentity are left out
        // of the list; pledges below use cpletgageentity and pletgageentity the same way. The main
        // and counter exclusions are joined with and.
        if("mortgage".equals(type)) { // 抵押
            // 反担保过滤的时候的分录行与担保合同抵押物分录过滤
            dupicationEntryFilter = filterDuplicationEntry("cmorentity", "cm_pleg", filterFieldName, "not in");
            QFilter dupicationEntryFilter2 = filterDuplicationEntry("morentity", "m_pleg", filterFieldName, "not in");
            if(dupicationEntryFilter == null) {
                dupicationEntryFilter = dupicationEntryFilter2;
            }else {
                dupicationEntryFilter.and(dupicationEntryFilter2);
            }
        }

        if("pledge".equals(type)) { // 质押
            // 反担保过滤的时候的分录行与担保合同质押物分录过滤
            dupicationEntryFilter = this.filterDuplicationEntry("cpletgageentity", "cp_pleg", filterFieldName, "not in");
            QFilter dupicationEntryFilter2 = this.filterDuplicationEntry("pletgageentity", "p_pleg", filterFieldName, "not in");
            if(dupicationEntryFilter == null) {
                dupicationEntryFilter = dupicationEntryFilter2;
            }else {
                dupicationEntryFilter.and(dupicationEntryFilter2);
            }

        }

        if(dupicationEntryFilter != null) {
            filter.and(dupicationEntryFilter);
        }

        formShowParameter.getListFilterParameter().getQFilters().add(filter);
        formShowParameter.setCloseCallBack(closeCallBack);
    }

    protected QFilter filterDuplicationEntry(String entityName, String fieldName, String filterFieldName, String qcp) {
        // Collects the billno of the referenced pledge bill on each row and builds one filter with
        // the given operator. It returns null when the entry is empty or no row references a bill.
        // Example: rows referencing two bills plus one empty row give billno not in those two
        // numbers.
        DynamicObjectCollection morEntities = this.getModel().getEntryEntity(entityName);
        if(EmptyUtil.isEmpty(morEntities)) return null;
        // 查询当前分录的数据，剔除分录中已经存在的抵押物/质押物
        ArrayList<String> billNos = new ArrayList<>(morEntities.size());
        for (DynamicObject dynamicObject : morEntities) {
            DynamicObject mPet = dynamicObject.getDynamicObject(fieldName);
            if(mPet != null) {
                String billNo = mPet.getString(filterFieldName);
                billNos.add(billNo);
            }
        }
        if(EmptyUtil.isNoEmpty(billNos)) {
            return new QFilter(filterFieldName, qcp, billNos);
        }
        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        switch (actionId) {
            case "mortgage":
                this.setRowValAfterCloseBack(e,"morentity", "m_pleg", "m_pledgevalue", "m_totalpledgevalue");
                break;
            case "pledge":
                this.setRowValAfterCloseBack(e,"pletgageentity", "p_pleg", "p_pledgevalue", "p_totalpledgevalue");
                break;
            case "countormortgage":
                this.setRowValAfterCloseBack(e,"cmorentity", "cm_pleg", "m_pledgevalue", "cm_totalpledgevalue");
                break;
            case "countorpledge":
                this.setRowValAfterCloseBack(e,"cpletgageentity", "cp_pleg", "p_pledgevalue", "cp_totalpledgevalue");
                break;
            // 【分录】【担保信息】【担保额度】
            case "a_guaranteequota":
                this.setGuaQuotaAfterCloseBack(rows, "a_gamount", "a_guaranteequota");
                break;
            // 【分录】【被担保信息】【被担保额度】
            case "b_guaranteequota":
                this.setGuaQuotaAfterCloseBack(rows, "b_gamount", "b_guaranteequota");
                break;
        }
    }

    // 【分录】担保额度设置值
    private void setGuaQuotaAfterCloseBack(ListSelectedRowCollection rows, String amountProp, String quotaProp){
        // Uses the first selected row and loads its availablequota. An amount above the available
        // quota shows a tip and leaves the quota unchanged; an equal or lower amount sets it.
        // Example: amount 500 against 400 available is rejected, and 300 is accepted.
        if (EmptyUtil.isNoEmpty(rows) && rows.size() > 0) {
            ListSelectedRow listSelectedRow = rows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            DynamicObject quota = TmcDataServiceHelper.loadSingle(primaryKeyValue, "gm_guaranteequota", "availablequota");
            // The amount is read by field name without a row index, so it comes from the entry's
            // current row.
            BigDecimal amount = (BigDecimal) this.getModel().getValue(amountProp);
            if (amount.compareTo(quota.getBigDecimal("availablequota")) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u62c5\u4fdd\u989d\u5ea6\u91d1\u989d\u4e0d\u8db3\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                        "AbstractGuaranteeEdit_15", "tmc-gm-formplugin", new Object[0]));
            } else {
                this.getModel().setValue(quotaProp, primaryKeyValue);
            }
        }
    }

    /**
     * 弹窗回调，值设置到特定分录行(按当前选中行往后生成)。
     */
    protected void setRowValAfterCloseBack(ClosedCallBackEvent e, String entity, String baseField,
                                           String val, String totalVal) {
        // Fills from the current row downwards and creates only the rows that are missing.
        // Example: 5 rows, current index 3, 4 selections gives 4 minus (5 minus 3) = 2 new rows,
        // and rows 3 to 6 are filled.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        if (EmptyUtil.isNoEmpty(rows)) {
            int morCount = this.getModel().getEntryRowCount(entity);
            int rowIndex = this.getModel().getEntryCurrentRowIndex(entity);
            int newRows = rows.size() - (morCount - rowIndex);
            if (newRows > 0) {
                this.getModel().batchCreateNewEntryRow(entity, newRows);
            }
            for (ListSelectedRow row : rows) {
                // Writing the pledge reference with setValue raises propertyChanged, whose pledge
                // cases copy the pledge values into that row.
                this.getModel().setValue(baseField, row.getPrimaryKeyValue(), rowIndex);
                ++rowIndex;
            }
        }
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // Runs before the posted value reaches the model, so a second ORG row can be refused by
        // cancelling the post.
        Control source = (Control) e.getSource();
        String key = source.getKey();
        int rowIdx = e.getRowIndex();
        Object value = e.getValue();
        switch (key){
            // 【分录】【担保信息】【担保人类型】
            case "a_guaranteetype":
                if(GuaranteeTypeEnum.ORG.getValue().equals(value) &&
                        this.checkOrg(value, rowIdx, "a_guaranteetype", Boolean.TRUE)){
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u62c5\u4fdd\u4eba\u5206\u5f55\u4fe1\u606f\u53ea\u80fd\u9009\u62e9\u4e00\u4e2a\u672c\u7ec4\u7ec7\u3002",
                            "AbstractGuaranteeEdit_5", "tmc-gm-formplugin", new Object[0]));
                    // updateView redraws the cell from the model so the refused value disappears.
                    // In cross guarantee, the mirrored type cell on the same row is redrawn too.
                    this.getView().updateView("a_guaranteetype", rowIdx);
                    boolean isCrossGuarantee =  (boolean)this.getModel().getValue("iscrossguarantee");
                    // 若单据为内部交叉担保，同时刷新被担保人类型
                    if (isCrossGuarantee) {
                        this.getView().updateView("b_reguaranteetype", rowIdx);
                    }
                }
                break;
            // 【分录】【被担保信息】【被担保人类型】
            case "b_reguaranteetype":
                if(GuaranteeTypeEnum.ORG.getValue().equals(value) &&
                        this.checkOrg(value, rowIdx, "b_reguaranteetype", Boolean.FALSE)){
                    e.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("\u88ab\u62c5\u4fdd\u4eba\u5206\u5f55\u4fe1\u606f\u53ea\u80fd\u9009\u62e9\u4e00\u4e2a\u672c\u7ec4\u7ec7\u3002",
                            "AbstractGuaranteeEdit_10", "tmc-gm-formplugin", new Object[0]));
                    this.getView().updateView("b_reguaranteetype", rowIdx);
                }
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Picks the pledge reference from whichever of the four grid fields was clicked. When that
        // cell is empty, nothing opens.
        int rowIdx = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        DynamicObject mpDo = null;
        if ("m_pleg".equals(fieldName)) {
            mpDo = (DynamicObject) this.getModel().getValue("m_pleg", rowIdx);
        } else if ("p_pleg".equals(fieldName)) {
            mpDo = (DynamicObject) this.getModel().getValue("p_pleg", rowIdx);
        } else if ("cm_pleg".equals(fieldName)) {
            mpDo = (DynamicObject) this.getModel().getValue("cm_pleg", rowIdx);
        } else if ("cp_pleg".equals(fieldName)) {
            mpDo = (DynamicObject) this.getModel().getValue("cp_pleg", rowIdx);
        }
        if (mpDo != null) {
            // Opens the pledge bill by primary key in view status on a new main tab, passing
            // fromchange as a custom parameter.
            BillShowParameter param = new BillShowParameter();
            param.setFormId("gm_pledgebill");
            param.setPkId(mpDo.getPkValue());
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setBillStatus(BillOperationStatus.VIEW);
            param.getCustomParams().put("fromchange", "true");
            this.getView().showForm(param);
        }
    }
}
