/*
 * List plugin for guarantee quotas. It opens with the bill form as the selected entity and clears
 * the default value of the "org.name" common filter. When the list is opened under a parent form
 * whose record has a key, it swaps in a data provider that adjusts each page. For the first quota
 * whose entries reference the parent bill, the provider removes that bill's advance amount from
 * the shown used quota and adds it back to the shown available quota. The "change" operation is
 * validated beforehand and afterwards opens the selected quota for editing in a new tab.
 */
package kd.tmc.gm.formplugin.quota;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * 担保额度列表界面插件
 *
 */
public class GuaranteeQuotaList extends AbstractTmcBillBaseList {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        ListShowParameter fsp = (ListShowParameter) e.getFormShowParameter();
        if (EmptyUtil.isNoEmpty(fsp)) {
            // Makes the list's selected entity the same as its bill form id.
            fsp.setSelectedEntity(fsp.getBillFormId());
        }
    }
@Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            // Only the organization-name column loses its default value; every other common filter
            // keeps its default.
            if ("org.name".equals(commonFilterColumn.getFieldName())) {
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }
     /**
       *@Description 按父页面单据在额度分录中的预占额度，调整列表显示的已用额度和可用额度
       */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
       // With no parent view, or a parent record that has no key yet, the default provider stays
       // and figures are shown unadjusted.
       if (getView().getParentView() == null) {
            return;
        }
        // The parent key is read once and then compared with each entry's "gmbillid"; the later
        // cast to long expects it to be a Long.
        Object pkValue = getView().getParentView().getModel().getDataEntity().getPkValue();
        if (pkValue == null) {
            return;
        }
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int size) {
                DynamicObjectCollection dos = super.getData(start, size);
                if(dos.isEmpty()){
                    return dos;
                }
                // Only the quotas on the current page are reloaded, and only their totals and the
                // entry bill id and advance quota fields are loaded.
                Set<Object> ids = dos.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("gm_guaranteequota",
                        "usedquota,availablequota,entry.gmbillid,entry.gmadvancequota", new QFilter[]{new QFilter("id", "in", ids)});
                for (DynamicObject quota : dynamicObjects) {
                    DynamicObjectCollection entryCol = quota.getDynamicObjectCollection("entry");
                    // Takes the first entry that belongs to the parent bill; any later entry for
                    // the same bill in that quota is ignored.
                    Optional<DynamicObject> optional = entryCol.stream().filter(e -> e.getLong("gmbillid") == (long) pkValue).findFirst();
                    if(!optional.isPresent()){
                        continue;
                    }
                    // Finds the page row for this quota by comparing ids.
                    Optional<DynamicObject> dataOpt = dos.stream().filter(e -> e.getLong("id") == (long)quota.getPkValue()).findFirst();
                    DynamicObject dynamicObject = optional.get();
                    if(dataOpt.isPresent()){
                        DynamicObject data = dataOpt.get();
                        // Example: used 500, available 300 and a parent advance of 100 show as
                        // used 400 and available 400; only the page data changes, nothing is
                        // saved.
                        data.set("usedquota",quota.getBigDecimal("usedquota").subtract(dynamicObject.getBigDecimal("gmadvancequota")));
                        data.set("availablequota",quota.getBigDecimal("availablequota").add(dynamicObject.getBigDecimal("gmadvancequota")));
                    }
                    // Stops after the first quota that references the parent bill, so at most one
                    // row per page is adjusted.
                    break;
                }
                return dos;
            }
        });
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "change":
                // The validator has already shown the reason, so the operation is only cancelled
                // here; "change" is the only key handled.
                if (this.changeValidator()) {
                    args.setCancel(true);
                    break;
                }
        }
    }

    //变更前校验，不允许变更时返回true
    private boolean changeValidator() {
        // Empty and multiple selections return before any load, so the loadSingle call below
        // always gets exactly one id.
        List<Long> selectedIdList = getSelectedIdList();
        if (EmptyUtil.isEmpty(selectedIdList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "GuaranteeQuotaList_0", "tmc-gm-formplugin", new Object[0]));
            return true;
        } else if (selectedIdList.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理。", "GuaranteeQuotaList_1", "tmc-gm-formplugin", new Object[0]));
            return true;
        }
        final Long selectedId = selectedIdList.get(0);
        final String selectFields = "id,status,enable,usedquota,advancequota,availablequota";
        // Only the fields needed for the checks are loaded.
        DynamicObject guaranteeQuotaDo = TmcDataServiceHelper.loadSingle(selectedId, "gm_guaranteequota",selectFields);
        String status = guaranteeQuotaDo.getString("status");
        String enable=guaranteeQuotaDo.getString("enable");
        BigDecimal usedQuota=guaranteeQuotaDo.getBigDecimal("usedquota");
        BigDecimal advanceQuota=guaranteeQuotaDo.getBigDecimal("advancequota");
        // The record is refused if it is not audited, if it is disabled, or if used plus advance
        // is exactly zero; used 0 with advance 50 passes, while 0 and 0 is refused.
        if (!BillStatusEnum.AUDIT.getValue().equals(status)|| BaseEnableEnum.DISABLE.getValue().equals(enable) ||usedQuota.add(advanceQuota).compareTo(BigDecimal.ZERO)==0){
            this.getView().showTipNotification(ResManager.loadKDString("只有状态为已审核，使用状态为可用，且已用或预占额度大于0才允许变更。", "GuaranteeQuotaList_2", "tmc-gm-formplugin", new Object[0]));
            return true;
        }


        return false;
    }

    /**
     * 变更：以编辑状态打开所选担保额度
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "change":
                showGuaranteeQuota();
                break;

        }
    }

    /**
     * 以变更方式打开担保额度
     */
    private void showGuaranteeQuota() {
        // Takes the list's current selection, which the validator limited to one record.
        Long selectedId = this.getSelectedId();
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("gm_guaranteequota");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setPkId(selectedId);
        // Both page status and bill status are set to edit; "fromchange" is passed as the string
        // "true" in the custom parameters for the opened form to read.
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setBillStatus(BillOperationStatus.EDIT);
        parameter.getCustomParams().put("fromchange","true");
        this.getView().showForm(parameter);
    }
}
