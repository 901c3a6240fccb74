/*
 * Opens a pledge bill's usage view: when the form is started with an "id" custom parameter, it
 * copies that gm_pledgebill's header fields into the model. It then loads the guarantee contracts
 * that are past the saved status and whose lines point at the bill through any of four entry
 * collections. The "pledgeuseentity" grid gets one row per matching line, built by setRowData.
 * Clicking a contract number in that grid opens the contract in view status on a new main tab.
 */
package kd.tmc.gm.formplugin.pledgebill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;

public class PledgeBillUseEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Fields read from gm_pledgebill in afterCreateNewData, most of which are copied one-to-one
     * into the model header.
     */
    private static String[] PLEDGE_SELECT_PROPS =  new String[]{"billno", "realright", "realrightpersonid", "realrightpersontext", "pledgetypeid", "pledgestatus", 
            "pledgename", "currencyid", "currentappraisedvalue", "pledgerate", "totalpledgevalue", "pledgevalue"};
    /**
     * Contract header fields shared by the four loaders; setRowData reads these to build each grid
     * row.
     */
    private static String[] CONTRACT_SELECT_PROPS = new String[]{"billno", "bizstatus", "guarantee", "guaranteeorgtext", "guaranteedorgtext", "creditortext",
            "currency", "begindate", "enddate"};

    /**
     * Matches a contract if any of its morentity lines has m_pleg equal to id, skipping contracts
     * whose billstatus is the saved value. The entry fields are added to the select list so the
     * caller can re-check each line and read m_amount.
     */
    DynamicObject[] getContractByMortgageId(Long id) {
        QFilter qFilter = new QFilter("morentity.m_pleg.id", "=", id);
        qFilter.and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        return TmcDataServiceHelper.load("gm_guaranteecontract",
                String.join(",", CONTRACT_SELECT_PROPS) + ",morentity.m_pleg,morentity.m_amount", qFilter.toArray());
    }

    /**
     * Same lookup as getContractByMortgageId, over pletgageentity lines with p_pleg and p_amount.
     */
    DynamicObject[] getContractByPledgeId(Long id) {
        QFilter qFilter = new QFilter("pletgageentity.p_pleg.id", "=", id);
        qFilter.and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        return TmcDataServiceHelper.load("gm_guaranteecontract",
                String.join(",", CONTRACT_SELECT_PROPS) + ",pletgageentity.p_pleg,pletgageentity.p_amount", qFilter.toArray());
    }

    /**
     * Same lookup, over cmorentity lines with cm_pleg and cm_amount.
     */
    DynamicObject[] getCountorContractByMortgageId(Long id) {
        QFilter qFilter = new QFilter("cmorentity.cm_pleg.id", "=", id);
        qFilter.and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        return TmcDataServiceHelper.load("gm_guaranteecontract",
                String.join(",", CONTRACT_SELECT_PROPS) + ",cmorentity.cm_pleg,cmorentity.cm_amount", qFilter.toArray());
    }

    /**
     * Same lookup, over cpletgageentity lines with cp_pleg and cp_amount.
     */
    DynamicObject[] getCountorContractByPledgeId(Long id) {
        QFilter qFilter = new QFilter("cpletgageentity.cp_pleg.id", "=", id);
        qFilter.and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        return TmcDataServiceHelper.load("gm_guaranteecontract",
                String.join(",", CONTRACT_SELECT_PROPS) + ",cpletgageentity.cp_pleg,cpletgageentity.cp_amount", qFilter.toArray());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object idObject = getView().getFormShowParameter().getCustomParam("id");
        // Without an id parameter the new form keeps its defaults and no grid rows are built.
        if (EmptyUtil.isEmpty(idObject)){
            return;
        }
        // The parameter must be a numeric string; anything else makes parseLong throw
        // NumberFormatException.
        Long id = Long.parseLong(idObject.toString());

        DynamicObject pledgeBillData = TmcDataServiceHelper.loadSingle(idObject, "gm_pledgebill", String.join(",", PLEDGE_SELECT_PROPS));
        // Sets the key so the model carries the loaded bill's id, not a fresh one.
        getModel().setValue("id", idObject);
        //单据编号
        getModel().setValue("billno", pledgeBillData.get("billno"));
        //权利人
        getModel().setValue("realright", pledgeBillData.get("realright"));
        //权利人Id
        getModel().setValue("realrightpersonid", pledgeBillData.get("realrightpersonid"));
        //权利人名称
        getModel().setValue("realrightpersontext", pledgeBillData.get("realrightpersontext"));
        //抵质押物
        getModel().setValue("pledgetypeid", pledgeBillData.get("pledgetypeid"));
        //名称
        getModel().setValue("pledgename", pledgeBillData.get("pledgename"));
        //币种
        getModel().setValue("currencyid", pledgeBillData.get("currencyid"));
        // Current appraised value.
        getModel().setValue("currentappraisedvalue", pledgeBillData.get("currentappraisedvalue"));
        //抵质押率(%)
        getModel().setValue("pledgerate", pledgeBillData.get("pledgerate"));
        //总可抵质押金额
        getModel().setValue("totalpledgevalue", pledgeBillData.get("totalpledgevalue"));
        //剩余可抵质押金额
        getModel().setValue("pledgevalue", pledgeBillData.get("pledgevalue"));
          
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Clears rows without data first, so the grid holds only the contract rows built below.
        model.forceClearNoDataRow();
        DynamicObject[] morentitys = getContractByMortgageId(id);
        DynamicObject[] pletgageentitys = getContractByPledgeId(id);
        DynamicObject[] cmorentitys = getCountorContractByMortgageId(id);
        DynamicObject[] cpletgageentitys = getCountorContractByPledgeId(id);
        TableValueSetter vs = new TableValueSetter();
        // Paired with endInit after the batch row creation.
        model.beginInit();
        // Field order here must match the array order returned by setRowData: amount first, duty
        // amount last.
        vs.addField("et_pledgeamount");
        vs.addField("et_pledgestatus");
        vs.addField("et_guaranteecontract");
        vs.addField("et_guaranteevarieties");
        vs.addField("et_guaranteeorg");
        vs.addField("et_guaranteedorg");
        vs.addField("et_creditor");
        vs.addField("et_currency");
        vs.addField("et_begindate");
        vs.addField("et_enddate");
        vs.addField("et_dutyamount");
        if (EmptyUtil.isNoEmpty(morentitys)) {
            for (int i = 0; i < morentitys.length; i++) {
                DynamicObject morentityObject = morentitys[i];
                DynamicObjectCollection gcMorentitys = morentityObject.getDynamicObjectCollection("morentity");
                for (DynamicObject morentity : gcMorentitys) {
                    // A contract can list several bills, so only lines for this bill become rows.
                    // For example, a contract with lines for bills 10 and 11, opened for 10, gives
                    // one row, while two lines both for 10 give two rows.
                    if (!id.equals(morentity.getDynamicObject("m_pleg").getLong("id"))) {
                        continue;
                    }
                    vs.addRow(setRowData(morentity.get("m_amount"), morentityObject));
                }
            }
        }
        // Contracts found through pletgageentity, filtered per line the same way.
        if (EmptyUtil.isNoEmpty(pletgageentitys)) {
            for (int i = 0; i < pletgageentitys.length; i++) {
                DynamicObject pletGageEntity = pletgageentitys[i];
                DynamicObjectCollection gcPletgageentitys = pletGageEntity.getDynamicObjectCollection("pletgageentity");
                for (DynamicObject pletgageentity : gcPletgageentitys) {
                    if (!id.equals(pletgageentity.getDynamicObject("p_pleg").getLong("id"))) {
                        continue;
                    }
                    vs.addRow(setRowData(pletgageentity.get("p_amount"),pletGageEntity));
                }
            }
        }

        // Contracts found through cmorentity, filtered per line the same way.
        if (EmptyUtil.isNoEmpty(cmorentitys)) {
            for (int i = 0; i < cmorentitys.length; i++) {
                DynamicObject cmorentityObject = cmorentitys[i];
                DynamicObjectCollection gcMorentitys = cmorentityObject.getDynamicObjectCollection("cmorentity");
                for (DynamicObject morentity : gcMorentitys) {
                    if (!id.equals(morentity.getDynamicObject("cm_pleg").getLong("id"))) {
                        continue;
                    }
                    vs.addRow(setRowData(morentity.get("cm_amount"),cmorentityObject));
                }
            }
        }

        // Contracts found through cpletgageentity, filtered per line the same way.
        if (EmptyUtil.isNoEmpty(cpletgageentitys)) {
            for (int i = 0; i < cpletgageentitys.length; i++) {
                DynamicObject cpletGageEntity = cpletgageentitys[i];
                DynamicObjectCollection gcPletgageentitys = cpletGageEntity.getDynamicObjectCollection("cpletgageentity");
                for (DynamicObject pletgageentity : gcPletgageentitys) {
                    if (!id.equals(pletgageentity.getDynamicObject("cp_pleg").getLong("id"))) {
                        continue;
                    }
                    vs.addRow(setRowData(pletgageentity.get("cp_amount"),cpletGageEntity));
                }
            }
        }

       
        // Rows come in the order morentity, pletgageentity, cmorentity, cpletgageentity, each in
        // the order its loader returned the contracts.
        model.batchCreateNewEntryRow("pledgeuseentity",vs);
        model.endInit();
        // Refreshes the grid so the rows added during init are shown.
        this.getView().updateView("pledgeuseentity");
    
    }


    /**
     * Returns 11 values aligned with the TableValueSetter fields. Guarantee and currency are
     * passed as primary keys, or null when unset. The duty amount comes from
     * GuaranteeContractHelper per contract id, so it is fetched once per row.
     */
    public Object[] setRowData(Object amount,DynamicObject data) {
        return new Object[]{amount,
                    data.getString("bizstatus"),
                    data.get("billno"),
                    data.getDynamicObject("guarantee") == null ? null : data.getDynamicObject("guarantee").getPkValue(),
                    data.getString("guaranteeorgtext"),
                    data.getString("guaranteedorgtext"),
                    data.getString("creditortext"),
                    data.getDynamicObject("currency") == null ? null : data.getDynamicObject("currency").getPkValue(),
                    data.get("begindate"),
                    data.get("enddate"),
                    GuaranteeContractHelper.getContractDutyAmt(data.getLong("id"))};
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes this plugin so hyperLinkClick receives clicks on the grid's hyperlink cells.
        EntryGrid entryGrid = this.getView().getControl("pledgeuseentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        //gm_guaranteecontract 担保合同
        String fieldName = event.getFieldName();
        // Only the contract-number column opens a form; other hyperlink fields are ignored.
        if ("et_guaranteecontract".equals(fieldName)) {
            // The grid stores the contract's billno, so the id must be looked up again by number
            // before opening.
            String billno = (String) getModel().getValue("et_guaranteecontract", event.getRowIndex());
            QFilter filter = new QFilter("billno", "=", billno);
            DynamicObject contractBill = TmcDataServiceHelper.loadSingle("gm_guaranteecontract", "id", new QFilter[]{filter});
            BillShowParameter fp = new BillShowParameter();
            fp.setPkId(contractBill.getLong("id"));
            fp.setFormId("gm_guaranteecontract");
            fp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Opens in view status, so the contract cannot be edited from here.
            fp.setBillStatus(BillOperationStatus.VIEW);
            this.getView().showForm(fp);
        }
    }
}
