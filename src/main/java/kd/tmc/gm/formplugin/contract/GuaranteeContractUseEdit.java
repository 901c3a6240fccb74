/*
 * After the guarantee contract binds its data, loads the audited guarantee-use records that point
 * at it, drops expired ones, and fills two grids. Credit-limit sources go to the credit limit
 * grid; every other source becomes a debt row whose balance is recomputed in the contract
 * currency. Letter-of-credit and loan sources take their amounts from helper maps scaled by the
 * use ratio, and loan sources can take a renewal date or a zero balance from the source bill. The
 * debt total is written to "dutyamount", and the form's changed flag is restored afterwards so
 * this loading does not count as an edit. Hyperlinks in both grids open the linked bill read-only
 * after checking that it still exists.
 */
package kd.tmc.gm.formplugin.contract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;

/**
 * 担保合同使用情况编辑插件
 *
 */
public class GuaranteeContractUseEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    // 查询需要的字段
    private static final String[] gcProps = {"gcomment", "gcparty", "gsrcbillid", "gsrcbillno", "gsrcbilltype", "gdebtorg", "gdebtorgtext", "gdebtcurrency", "gdebtamount", "gdebtbalance", "gratio", "gexchrate", "gdebtstartdate", "gdebtenddate", "gcontract", "gsrcbillbizamount", "gcreditortype", "gcreditor", "gcreditortext"};

    /**
     * Both grids send clicks to hyperLinkClick, which tells them apart by field name.
     */
    @Override
    public void registerListener(EventObject e) {
        EntryGrid grid = this.getControl("guaranteedebt_entry");
        grid.addHyperClickListener(this);

        EntryGrid creditLimit = this.getControl("creditlimit_entity");
        creditLimit.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.loadGuaranteeContractUse();
    }

    private void loadGuaranteeContractUse() {
        Long billId = (Long) this.getModel().getValue("id");
        // An unsaved contract has no id, so there are no use records to show.
        if (EmptyUtil.isEmpty(billId)) {
            return;
        }
        QFilter gQF = new QFilter("gcontract.id", "=", billId);
        gQF.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection gcUseBills = QueryServiceHelper.query("gm_guaranteeuse", String.join(",", gcProps), gQF.toArray());
        if (EmptyUtil.isEmpty(gcUseBills)) {
            return;
        }
        // 获取信用证编号对应的金额
        Map<Long, BigDecimal> letterCreditMap = GuaranteeContractHelper.getLetterCreditMap(gcUseBills);
        // 获取金融借款对应金额
        Map<Long, BigDecimal> loanBillMap = GuaranteeContractHelper.getLoanBillMap(gcUseBills);
        //去除已过期的担保使用数据
        DynamicObject[] gcUseBillArr = GuaranteeUseHelper.removeExpireData(gcUseBills.toArray(new DynamicObject[gcUseBills.size()]));
        // The helper maps above are built from the full query result before expired rows are
        // removed, and are keyed by source bill id.
        BigDecimal sumOfBal = BigDecimal.ZERO;
        DynamicObject gContractCcy = (DynamicObject) this.getModel().getValue("currency");
        Long gContractCcyId = (Long) gContractCcy.getPkValue();
        List<Map<String, Object>> entryDataList = new ArrayList<>(gcUseBills.size());
        List<Long> creditLimitIds = new ArrayList<>();
        for (DynamicObject gcBIll : gcUseBillArr) {
            // The source type is mapped to a form id before the comparison. Credit-limit sources
            // only contribute their ids to the second grid and add nothing to the debt total.
            if ("cfm_creditlimit".equals(TmcBusinessBaseHelper.getBillFormId(gcBIll.getString("gsrcbilltype")))) {
                creditLimitIds.add(gcBIll.getLong("gsrcbillid"));
            } else {
                BigDecimal debtBalance = gcBIll.getBigDecimal("gdebtbalance");
                // For letters of credit and the listed loan types that have a mapped amount, the
                // balance becomes mapped amount × gratio / 100, rounded half-up to 4 places. For
                // example, 1000 at 60 gives 600.0000. Without a mapped amount, the stored
                // gdebtbalance is kept.
                if ("lc_lettercredit".equals(gcBIll.get("gsrcbilltype")) && EmptyUtil.isNoEmpty(letterCreditMap.get(gcBIll.getLong("gsrcbillid")))) {
                    //（担保债务余额 * 使用百分比）/ 100%
                    debtBalance = letterCreditMap.get(gcBIll.getLong("gsrcbillid")).multiply(gcBIll.getBigDecimal("gratio")).divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP);
                } else if (Arrays.asList("cfm_loanbill_b_l", "cfm_loanbill_e_l", "cfm_loanbill", "cim_invest_loanbill").contains(gcBIll.get("gsrcbilltype")) && EmptyUtil.isNoEmpty(loanBillMap.get(gcBIll.getLong("gsrcbillid")))) {
                    debtBalance = loanBillMap.get(gcBIll.getLong("gsrcbillid")).multiply(gcBIll.getBigDecimal("gratio"))
                            .divide(Constants.ONE_HUNDRED, 4, RoundingMode.HALF_UP);
                }

                Long debtBillOrg = gcBIll.getLong("gdebtorg");

                String debtBillOrgText = gcBIll.getString("gdebtorgtext");
                Long debtBillCcy = gcBIll.getLong("gdebtcurrency");
                // Converts only when the debt currency is set, differs from the contract's
                // currency, and the balance is nonzero. For example, 600 at rate 7.1 becomes 4260.
                if (EmptyUtil.isNoEmpty(debtBillCcy) && !gContractCcyId.equals(debtBillCcy) && debtBalance.compareTo(BigDecimal.ZERO) != 0) {
                    BigDecimal gExchangeRate = gcBIll.getBigDecimal("gexchrate");
                    debtBalance = debtBalance.multiply(gExchangeRate);
                }
                Map<String, Object> entry = new HashMap<>(16);
                entry.put("gsrcbilltype", gcBIll.get("gsrcbilltype"));
                entry.put("gsrcbillno", gcBIll.get("gsrcbillno"));
                entry.put("gsrcbillid", gcBIll.get("gsrcbillid"));
                // Filled creditor text takes precedence over gcparty.
                entry.put("gcparty", EmptyUtil.isNoEmpty(gcBIll.getString("gcreditortext")) ? gcBIll.get("gcreditortext") : gcBIll.get("gcparty"));
                entry.put("gdebtorg", debtBillOrg);
                entry.put("gdebtorgtext", debtBillOrgText);
                entry.put("gdebtcurrency", debtBillCcy);
                // The debt amount column shows the source bill's business amount, not the
                // ratio-scaled balance.
                entry.put("gdebtamount", gcBIll.get("gsrcbillbizamount"));
                entry.put("gdebtbalance", debtBalance);
                entry.put("gdebtstartdate", gcBIll.get("gdebtstartdate"));
                entry.put("gdebtenddate", gcBIll.get("gdebtenddate"));

                // A non-null result names the entity to read the renewal date and draw type from,
                // looked up by the source bill id.
                String billTypeEntity = this.containsEntity(gcBIll.getString("gsrcbilltype"));
                if (billTypeEntity != null) {
                    QFilter gSrcBillIdFilter = new QFilter("id", "=", gcBIll.get("gsrcbillid"));
                    // drawtype is selected only for the loan entity, because only the closeout
                    // check below reads it.
                    DynamicObject gSrcDo = TmcDataServiceHelper.loadSingle(billTypeEntity, "cfm_loanbill".equals(billTypeEntity) ? "renewalexpiredate,drawtype" : "renewalexpiredate", gSrcBillIdFilter.toArray());
                    if (EmptyUtil.isNoEmpty(gSrcDo) && EmptyUtil.isNoEmpty(gSrcDo.get("renewalexpiredate"))) {
                        // A filled renewal expiry date replaces the stored debt end date.
                        entry.put("gdebtenddate", gSrcDo.get("renewalexpiredate"));
                    }
                    // 处理融资借款表体的业务数据
                    if (EmptyUtil.isNoEmpty(gSrcDo) && "cfm_loanbill".equals(billTypeEntity)) {
                        // A loan bill with drawtype "closeout" shows a zero balance, and that zero
                        // is also what goes into the total.
                        if ("closeout".equals(gSrcDo.getString("drawtype"))) {
                            debtBalance = BigDecimal.ZERO;
                            entry.put("gdebtbalance", debtBalance);
                        }
                    }
                }

                entry.put("gcomment", gcBIll.get("gcomment"));
                // Status is C for a zero ratio whatever the balance; otherwise A for a nonzero
                // balance and B for zero. For example, ratio 50 with balance 0 gives B.
                entry.put("gstatus", gcBIll.getBigDecimal("gratio").compareTo(BigDecimal.ZERO) == 0 ? "C" : BigDecimal.ZERO.compareTo(debtBalance) != 0 ? "A" : "B");
                entryDataList.add(entry);

                // Adds each row's final balance, after the ratio, conversion and closeout steps.
                sumOfBal = sumOfBal.add(debtBalance);
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Saves the changed flag first, so the programmatic fill below can be undone at the end.
        boolean dataChanged = model.getDataChanged();
        // beginInit/endInit suspend model change events while rows are filled in bulk; updateView
        // then repaints the grid, since the suspended events did not.
        model.beginInit();
        TmcViewInputHelper.batchFillEntity("guaranteedebt_entry", model, entryDataList);
        model.endInit();
        this.getView().updateView("guaranteedebt_entry");
        // Set after endInit, so this value goes through the normal change handling; the changed
        // flag is reset only at the end.
        model.setValue("dutyamount", sumOfBal);

        setCreditLimitEntry(creditLimitIds);
        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * "cfm_loancontractbill" returns itself. Any other type containing "_loanbill" after its first
     * character maps to "cfm_loanbill", e.g. "cfm_loanbill_b_l" or "cim_invest_loanbill".
     * Everything else, including null, yields null and skips the source lookup.
     */
    private String containsEntity(String gSrcBillType) {
        if ("cfm_loancontractbill".equals(gSrcBillType)) {
            return gSrcBillType;
        } else {
            if (gSrcBillType != null && gSrcBillType.indexOf("_loanbill") > 0) {
                return "cfm_loanbill";
            } else {
                return null;
            }
        }
    }

    private void setCreditLimitEntry(List<Long> creditLimitIds) {
        // With no credit-limit sources, the grid is left without rows.
        if (creditLimitIds.size() == 0) {
            return;
        }
        // Creates one row per id, then fills row i from the i-th id. The credit limit is assigned
        // by id and read back as a loaded object to copy its currency, total and available
        // amounts. If the id resolves to nothing, those three fields stay unset.
        this.getModel().batchCreateNewEntryRow("creditlimit_entity", creditLimitIds.size());
        for (int i = 0; i < creditLimitIds.size(); i++) {
            this.getModel().setValue("creditlimitno", creditLimitIds.get(i), i);
            DynamicObject creditNo = (DynamicObject) this.getModel().getValue("creditlimitno", i);
            if (creditNo != null) {
                this.getModel().setValue("creditlimitcurrency", creditNo.getDynamicObject("currency").getPkValue(), i);
                this.getModel().setValue("creditlimittotalamt", creditNo.getBigDecimal("totalamt"), i);
                this.getModel().setValue("creditlimitavaamt", creditNo.getBigDecimal("avaramt"), i);
            }
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIdx = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        if ("creditlimitno".equals(fieldName)) {
            DynamicObject creditLimit = (DynamicObject) this.getModel().getValue("creditlimitno", rowIdx);
            if (creditLimit != null) {
                // Checks existence first, so a deleted credit limit gives a tip instead of opening
                // an empty form.
                if (!QueryServiceHelper.exists("cfm_creditlimit", new QFilter("id", "=", creditLimit.getPkValue()).toArray())) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请检查！", "GuaranteeContractUseEdit_0", "tmc-gm-formplugin", new Object[0]));
                } else {
                    BaseShowParameter param = new BaseShowParameter();
                    param.setFormId("cfm_creditlimit");
                    param.setPkId(creditLimit.getPkValue());
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    param.setBillStatus(BillOperationStatus.VIEW);
                    this.getView().showForm(param);
                }
            }
        } else {
            // Any other hyperlink field reads the source bill id and type from the same row index.
            Long srcBillId = (Long) this.getModel().getValue("gsrcbillid", rowIdx);
            String srcBillEntity = (String) this.getModel().getValue("gsrcbilltype", rowIdx);
            // 表单标识映射为实体标识
            ProductTypeEnum typeEnum = ProductTypeEnum.getEnumByFormId(srcBillEntity);
            // Types with no enum match are used unchanged as the entity id.
            srcBillEntity = typeEnum == null ? srcBillEntity : typeEnum.getEntity();
            // A missing source bill gives the same tip instead of opening.
            if (!QueryServiceHelper.exists(srcBillEntity, new QFilter("id", "=", srcBillId).toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请检查！", "GuaranteeContractUseEdit_0", "tmc-gm-formplugin", new Object[0]));
            } else {
                BillShowParameter fp = new BillShowParameter();
                fp.setFormId(srcBillEntity);
                fp.setPkId(srcBillId);
                fp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fp.setBillStatus(BillOperationStatus.VIEW);
                this.getView().showForm(fp);
            }
        }
    }

}
