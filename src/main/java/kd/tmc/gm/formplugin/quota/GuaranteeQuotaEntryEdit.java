/*
 * Backs the quota usage view. Once a saved record is bound, it reads the gm_guaranteequotause
 * records linked to it. Those records fill the "entry" grid, one row per bill number, plus duty
 * amount and contract status for guarantee contracts. Each guaranteed-party row also gets its own
 * used, advance and available quota from the matching usage records. Both loads restore or clear
 * the dirty flag, so opening the form never leaves it marked as changed. A hyperlink on a usage
 * row opens its source bill read-only.
 */
package kd.tmc.gm.formplugin.quota;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.gm.common.enums.GmSourceBillTypeEnum;
import kd.tmc.gm.common.enums.GuaranteeTypeEnum;
import kd.tmc.gm.common.helper.GuaranteeContractHelper;
import kd.tmc.gm.common.helper.GuaranteeQuotaHelper;

/**
 * @Description: 额度使用
 */
public class GuaranteeQuotaEntryEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Select list shared by both queries against gm_guaranteequotause, joined with commas. The
     * loaders read their fields from these columns.
     */
    protected final String[] QUOTA_PROPS = {"billno", "billstatus", "gmguaranteequota", "gmbilltype",
            "gmbillid", "gmcurrency", "gmbegindate", "gmenddate", "gmamount", "gmadvancequota", "gmactualquota"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 设置使用明细的超链接点击事件
        EntryGrid entryGrid = this.getView().getControl("entry");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 查询出的额度使用情况
        Object pk = this.getModel().getDataEntity().getPkValue();
        // A new record has no primary key, so there is no usage to query and both loads are
        // skipped.
        if (EmptyUtil.isEmpty(pk)) {
            return;
        }
        // 使用情况
        this.loadQuotaUseEntry(pk);
        // 分担保方明细数据设置
        this.loadReGuaDetailEntry(pk);
    }

    /**
     * 对分担保方的明细信息进行额度的占用和可用情况查询
     *
     * @param id
     */
    private void loadReGuaDetailEntry(Object id) {
        DynamicObjectCollection reGuaEntryList = this.getModel().getEntryEntity("entry_guaranteedorg");
        if (EmptyUtil.isEmpty(reGuaEntryList)) {
            return;
        }

        for (DynamicObject reGuaEntry : reGuaEntryList) {
            QFilter idFilter = new QFilter("gmguaranteequota", "=", id);
            List<String> orgTypeList = Collections.singletonList(reGuaEntry.getString("q_reguaranteetype"));
            // ORG and TMCORG are treated as one party type. A row of either type matches usage
            // recorded under both, while any other type matches only itself.
            if (GuaranteeTypeEnum.ORG.getValue().equals(reGuaEntry.getString("q_reguaranteetype")) || GuaranteeTypeEnum.TMCORG.getValue().equals(reGuaEntry.getString("q_reguaranteetype"))) {
                orgTypeList = Arrays.asList(GuaranteeTypeEnum.ORG.getValue(), GuaranteeTypeEnum.TMCORG.getValue());
            }
            idFilter.and(new QFilter("gmorgtype", "in", orgTypeList));
            idFilter.and(new QFilter("gmorgid", "=", reGuaEntry.getLong("q_guaranteedorg")));

            // 查询出来单据的占用总额、预占用总额
            DynamicObjectCollection quotaUseList = QueryServiceHelper.query("gm_guaranteequotause", String.join(",", this.QUOTA_PROPS), new QFilter[]{idFilter}, "id");
            BigDecimal usedQuotaSum = BigDecimal.ZERO;
            BigDecimal advanceQuotaSum = BigDecimal.ZERO;
            for (DynamicObject quotaUseDO : quotaUseList) {
                // Sums across the matched records. For example, records with actual/advance of
                // 100/50 and 200/0 give used 300 and advance 50.
                usedQuotaSum = usedQuotaSum.add(quotaUseDO.getBigDecimal("gmactualquota"));
                advanceQuotaSum = advanceQuotaSum.add(quotaUseDO.getBigDecimal("gmadvancequota"));
            }
            reGuaEntry.set("q_usedquota", usedQuotaSum);
            // 预占用额度
            reGuaEntry.set("q_advancequota", advanceQuotaSum);
            // 可用额度
            reGuaEntry.set("q_availablequota", GuaranteeQuotaHelper.getAvailableQuota(reGuaEntry));
        }
        this.getView().updateView("entry_guaranteedorg");
        // These values are computed on load rather than entered, so the dirty flag is cleared
        // after the grid refresh.
        this.getModel().setDataChanged(false);
    }

    /**
     * 使用情况数据的设置，使用billNo进行明细区分，同时展示担保义务，以及担保合同状态
     *
     * @param id
     */
    private void loadQuotaUseEntry(Object id) {
        // 查询出额度使用单
        QFilter idFilter = new QFilter("gmguaranteequota", "=", id);
        DataSet quotaDataSet = QueryServiceHelper.queryDataSet("gm_guaranteequotause", "gm_guaranteequotause", String.join(",", this.QUOTA_PROPS), new QFilter[]{idFilter}, "id");


        // 金额需要根据各个占用单进行汇总，同一个billNo的信息需要进行合并
        GroupbyDataSet groupDs = quotaDataSet.copy().groupBy(new String[]{"billno"});
        groupDs = groupDs.sum("gmamount").sum("gmadvancequota").sum("gmactualquota");
        // 按billNo关联回原使用记录并去重
        DataSet bizDs = groupDs.finish().leftJoin(quotaDataSet).on("billno", "billno")
                .select(quotaDataSet.getRowMeta().getFieldNames()).finish().distinct();

        // 组装entry明细信息
        List<Map<String, Object>> gcEntryList = new ArrayList<>(16);
        Iterator<Row> bizIterator = bizDs.iterator();
        while (bizIterator.hasNext()) {
            Row row = bizIterator.next();
            Map<String, Object> useEntry = new HashMap<>(16);
            useEntry.put("gmbilltype", row.get("gmbilltype"));
            useEntry.put("gmbillno", row.get("billno"));
            useEntry.put("gmbillid", row.get("gmbillid"));

            useEntry.put("gmbegindate", row.get("gmbegindate"));
            useEntry.put("gmenddate", row.get("gmenddate"));
            useEntry.put("gmcurrency", row.get("gmcurrency"));
            useEntry.put("gmamount", row.get("gmamount"));
            useEntry.put("gmadvancequota", row.get("gmadvancequota"));
            useEntry.put("gmactualquota", row.get("gmactualquota"));

            // 担保义务
            if (GmSourceBillTypeEnum.GUARANTEE_CONTRACT.getValue().equals(row.getString("gmbilltype"))) {
                // Only guarantee-contract rows look up a duty amount and the contract's bizstatus,
                // one query per row. A missing contract gives a null status. Other bill types get
                // zero and null.
                BigDecimal dutyAmt = GuaranteeContractHelper.getContractDutyAmtExcludeCreditLimit(row.getLong("gmbillid"));
                useEntry.put("gmdutyamount", dutyAmt);
                QFilter contractIdFilter = new QFilter("id", "=", row.getLong("gmbillid"));
                DynamicObject contractDyn = QueryServiceHelper.queryOne("gm_guaranteecontract", "bizstatus", new QFilter[]{contractIdFilter});
                useEntry.put("gmcontractstatus", EmptyUtil.isEmpty(contractDyn) ? null : contractDyn.getString("bizstatus"));
            } else {
                useEntry.put("gmdutyamount", Constants.ZERO);
                useEntry.put("gmcontractstatus", null);
            }

            gcEntryList.add(useEntry);
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The dirty flag is captured before the fill and restored after it. The batch fill runs
        // between beginInit and endInit, so loading usage rows does not count as a user edit.
        boolean dataChanged = this.getModel().getDataChanged();
        model.beginInit();
        TmcViewInputHelper.batchFillEntity("entry", model, gcEntryList);
        model.endInit();
        this.getView().updateView("entry");
        this.getModel().setDataChanged(dataChanged);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        String billEntity = (String) this.getModel().getValue("gmbilltype", rowIndex);

        BillShowParameter param = new BillShowParameter();
        param.setFormId(billEntity);
        param.setPkId(this.getModel().getValue("gmbillid", rowIndex));
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }
}
