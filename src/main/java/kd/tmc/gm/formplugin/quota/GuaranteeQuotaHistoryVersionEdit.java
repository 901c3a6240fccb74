/*
 * Supplies the settings that a bill-version tab form needs to show the change history of guarantee
 * quota records. These settings are the bill entity key, a single entry-to-history-entry mapping,
 * the tab and entry names, the snapshot field list, the hidden toolbar buttons and the title. When
 * history rows are loaded, dealVsEntryInfo adds one table row per snapshot. It takes header fields
 * from the snapshot record and every other field from the bill deserialized from that snapshot.
 * getBizBillInfo serializes the current record loaded from the database, and a successful "update"
 * operation reloads the modification info.
 */
package kd.tmc.gm.formplugin.quota;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.common.billversion.AbstractBillVersionTabEdit;

/**
 * @Description 实现抽象类方法，构建历史版本表单的数据变更界面
 */
public class GuaranteeQuotaHistoryVersionEdit extends AbstractBillVersionTabEdit {

    public static final String NUMBER = "number";
    public static final String TABPAGE_HISTORY = "tabpage_history";
    public static final String ENTRYENTITY = "entryentity";

    /**
     * 返回申请单标识
     */
    @Override
    protected String getApplyBillEntity() {
        return "gm_guaranteequota";
    }

    /**
     * 设置原单分录与历史表中相对应的映射关系
     * key：原单分录； value：历史表分录；
     */
    @Override
    protected Map<String, String> getEntryNameAndEntryKey() {
        // Capacity 1 matches the single pair mapped; the key is the bill's entry name and the
        // value is the history entry name.
        Map<String, String> entryMap=new HashMap<>(1);
        entryMap.put("entry_guaranteedorg","q_guaranteedorg");
        return entryMap;
    }

    /**
     * 返回修改历史的页签名
     */
    @Override
    protected String getModifyTabName() {
    return TABPAGE_HISTORY;
    }

    /**
     * 返回可修改的分录名
     */
    @Override
    protected String getModifyEntryName() {
        return ENTRYENTITY;
    }

    /**
     * 获取快照数据的实际字段名
     */
    @Override
    protected List<String> getShowFieldProp() {
        // Bill fields get the "a_" prefix, and reference fields also get ".id", so "org" becomes
        // "a_org.id"; the three "h_" history fields are added unprefixed.
        String prefix="a_";
        String suffix=".id";
        List<String> show=new ArrayList<>(16);
        show.add("h_version");
        show.add("h_id");
        show.add("h_applyid");
        show.add(prefix+ NUMBER);
        show.add(prefix+"name");
        show.add(prefix+"org"+suffix);
        show.add(prefix+"reguaranteetype");
        show.add(prefix+"guaranteedorgtext");
        show.add(prefix+"begindate");
        show.add(prefix+"enddate");
        show.add(prefix+"currency"+suffix);
        show.add(prefix+"totalamount");
        show.add(prefix+"creator"+suffix);
        show.add(prefix+"modifier"+suffix);
        show.add(prefix+"modifytime");
        return show;
    }

    /**
     * 设置基础列表中修改历史对应的“变更版本”字段名
     */
    @Override
    protected String getClickVersion() {
        return "h_version";
    }

    /**
     * 设置基础列表中修改历史对应的“申请单编号”字段名
     */
    @Override
    protected String getClickApplyNo() {
        return "h_applybillno";
    }

    /**
     * 隐藏按钮
     */
    @Override
    protected List<String> getHiddenButton(){
        // Arrays.asList gives a fixed-size list, so an override or caller that tries to add
        // buttons to it gets an exception.
        return Arrays.asList("bar_new", "bar_delete", "bar_save", "bar_saveandnew",
                "bar_modify", "bar_submit", "bar_audit", "bar_disable", "bar_print");
    }

    /**
     * 设置标题
     */
    @Override
    protected LocaleString getFormTitle() {
        return new LocaleString(ResManager.loadKDString("担保额度", "GuaranteeQuotaHistoryVersionEdit_1", "tmc-gm-formplugin", new Object[0]));
    }

    /**
     * 从数据库中实时构造最新的申请单据
     */
    @Override
    protected String getBizBillInfo() {
        // Loads by the form's "id" value straight from the database, so the serialized bill
        // reflects saved data rather than unsaved edits on the form.
        DynamicObject guaranteeQuota = TmcDataServiceHelper.loadSingle(getModel().getValue("id"),"gm_guaranteequota");
        return SerializationUtils.serializeToBase64(guaranteeQuota);
    }

    /**
     * 修改操作成功后重新加载修改信息
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Objects.equals tolerates a null operate key; any other operation, or an unsuccessful
        // update, leaves the shown modification info as it was.
        if (Objects.equals(evt.getOperateKey(), "update") && evt.getOperationResult().isSuccess()) {
            this.initModifyInfo();
        }
    }

    /**
     * 做历史分录信息的加载
     *
     * @param historys 历史快照数据
     * @param vs       表格赋值器
     * @param maps     历史快照字段名LinkedHashMap<历史快照字段名,真实字段名>
     */
    @Override
    protected void dealVsEntryInfo(DynamicObject[] historys, TableValueSetter vs, LinkedHashMap<String, String> maps) {
 // Values are appended in the LinkedHashMap's iteration order, so each row's column order follows
 // the order in which the map was filled.
 for(DynamicObject his:historys){
        List<Object> addRow=new ArrayList<>(16);
        // Deserialized once per snapshot before the field loop, so all non-header values of one
        // row come from the same bill copy.
        DynamicObject applyBill = BillChangeHistoryHelper.deserializeBillInfo(his);
        for (Map.Entry<String, String> map : maps.entrySet()) {
            String historyProp=map.getKey();
            String realProp=map.getValue();
            // The test uses the real field name, but both branches read by the snapshot field
            // name; header fields come from the snapshot record itself.
            if(hisHeadFields.contains(realProp)){
                addRow.add(his.get(historyProp));
            }else{
                addRow.add(getRowVal(applyBill, historyProp));
            }
        }
        vs.addRow(addRow.toArray());
 }
    }
      /** 从反序列化的单据中取字段值
      */
    private Object getRowVal(DynamicObject applyBill, String historyProp) {
        // Reads with the snapshot field name rather than the real field name, so the deserialized
        // bill must expose properties under those names.
        return applyBill.get(historyProp);
        }
}
