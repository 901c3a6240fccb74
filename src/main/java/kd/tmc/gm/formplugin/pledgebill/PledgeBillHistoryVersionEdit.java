/*
 * Supplies the pledge-bill settings that the inherited bill-version tab plugin reads to build its
 * history view: the bill entity, the tab and entry keys, the columns to show, the clickable
 * version and bill-number columns, and the toolbar buttons to hide. getBizBillInfo loads the bill
 * that the current model's id points to and serializes it to Base64. After a successful
 * "submitchange" operation, initModifyInfo is called again. dealVsEntryInfo turns each stored
 * change record into one table row, taking header fields from the record itself and every other
 * column from the bill snapshot deserialized out of that record.
 */
package kd.tmc.gm.formplugin.pledgebill;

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

public class PledgeBillHistoryVersionEdit extends AbstractBillVersionTabEdit {

    public static final String BAR_NEW = "bar_new";
    public static final String BAR_DELETE = "bar_del";
    public static final String BAR_SAVE = "bar_save";
    public static final String BAR_SUBMIT = "bar_submit";
    public static final String BAR_AUDIT = "bar_audit";

    public static final String TABPAGE_HISTORY = "tabpage_history";
    public static final String ENTRYENTITY = "entryentity";

    // 历史表头个性字段
    private final List<String> hisHeadFields = Arrays.asList("h_id", "h_reason", "h_version", "h_applyid", "h_applycreate",
            "h_applybillno", "h_creator", "h_createtime");

    @Override
    protected String getApplyBillEntity() {
        return "gm_pledgebill";
    }

    /**
     * 构建分录名和分录标识的映射
     *
     * @return 分录名.分录标识
     */
    @Override
    protected Map<String, String> getEntryNameAndEntryKey() {
        // A new, empty map is returned on each call, so no entry name is mapped to an entry key
        // for this bill.
        return new HashMap<>();
    }


    /**
     * 获取历史版本查看的标签页名
     *
     * @return 标签页名
     */
    @Override
    protected String getModifyTabName() {
        return TABPAGE_HISTORY;
    }

    /**
     * 获取历史版本需要变更的分录字段
     *
     * @return 分录字段
     */
    @Override
    protected String getModifyEntryName() {
        return ENTRYENTITY;
    }

    /**
     * 给变更历史里面变更后的值字段赋值用到，forEach几次版本的值
     *
     * @return 需要变更的字段，用.和id取得其他值
     */
    @Override
    protected List<String> getShowFieldProp() {
        // The three "h_" fields belong to the history record and are added without the prefix.
        // Every other field gets the "a_" prefix, and reference fields also get ".id". For
        // example, "pledgetypeid" becomes "a_pledgetypeid.id", while "pledgename" becomes just
        // "a_pledgename".
        String prefix = "a_";
        String suffix = ".id";
        List<String> show = new ArrayList<>(16);
        show.add("h_version");
        show.add("h_id");
        show.add("h_applyid");
        show.add(prefix + "realrightpersontext");
        show.add(prefix + "attribute");
        show.add(prefix + "pledgetypeid" + suffix);
        show.add(prefix + "pledgename");
        show.add(prefix + "currencyid" + suffix);
        show.add(prefix + "currentappraisedvalue");
        show.add(prefix + "begindate");
        show.add(prefix + "enddate");
        show.add(prefix + "creator" + suffix);
        show.add(prefix + "modifier");
        show.add(prefix + "modifytime");
        return show;
    }


    /**
     * 版本单击字段
     *
     * @return 单击字段名
     */
    @Override
    protected String getClickVersion() {
        return "h_version";
    }

    /**
     * 获取业单单据单号字段，用于单击查看单据
     *
     * @return 字段名
     */
    @Override
    protected String getClickApplyNo() {
        return "h_applybillno";
    }

    /**
     * 需要隐藏的按钮栏的按钮
     *
     * @return 按钮标识
     */
    @Override
    protected List<String> getHiddenButton() {
        // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
        return Arrays.asList(BAR_NEW, BAR_DELETE, BAR_SAVE, BAR_SUBMIT, BAR_AUDIT);
    }

    /**
     * 获取当前业务单据的标题
     *
     * @return 业务单据的标题
     */
    @Override
    protected LocaleString getFormTitle() {
        // The Chinese text is the default for the resource key PledgeBillHistoryVersionEdit_0 in
        // the tmc-gm-formplugin project, which lets the title be localised.
        return new LocaleString(ResManager.loadKDString("抵质押物变更", "PledgeBillHistoryVersionEdit_0", "tmc-gm-formplugin", new Object[0]));
    }

    /**
     * 获取当前业务单据实体的序列化信息，并用Base64编码
     *
     * @return 业务单据实体的单据体数据进行序列化编码后的数据
     */
    @Override
    protected String getBizBillInfo() {
        // The whole gm_pledgebill object is loaded, with no field list, so that the serialized
        // snapshot holds every field of the bill.
        DynamicObject pledgeBill = TmcDataServiceHelper.loadSingle(getModel().getValue("id"), "gm_pledgebill");
        return SerializationUtils.serializeToBase64(pledgeBill);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Objects.equals tolerates a null operate key. The change info is reinitialised only when
        // the submit actually succeeded.
        if (Objects.equals(evt.getOperateKey(), "submitchange") && evt.getOperationResult().isSuccess()) {
            initModifyInfo();
        }
    }


    /**
     * 加载变更记录的内容
     *
     * @param historys 从数据库自动查询出的满足条件的变更记录集合
     * @param vs       待填充历史变更内容的BOS赋值动态类，因为在vs指定字段时，字段复杂顺序也要一样，不可随意调整
     * @param maps     获取到的VS的字段名翻译的map
     */
    @Override
    protected void dealVsEntryInfo(DynamicObject[] historys, TableValueSetter vs, LinkedHashMap<String, String> maps) {
        // The historys array yields one table row per change record, in the order of the array.
        for (DynamicObject history : historys) {
            List<Object> addRow = new ArrayList<>(16);
            // The snapshot is rebuilt once per record, and every non-header column of that row is
            // read from it.
            DynamicObject applyBill = BillChangeHistoryHelper.deserializeBillInfo(history);
            // maps is a LinkedHashMap, so its entries are iterated in insertion order. Each row's
            // values must line up in that order with the fields of vs. Reordering maps, or
            // skipping an entry, would shift values into the wrong columns.
            for (Map.Entry<String, String> map : maps.entrySet()) {
                String key = map.getKey();
                String value = map.getValue();
                // The test is on the map value, but the read uses the key. For example, an entry
                // whose value is "h_reason" takes history.get(key) from the change record, while
                // any value outside hisHeadFields reads the same key from the bill snapshot.
                if (hisHeadFields.contains(value)) {
                    addRow.add(history.get(key));
                    continue;
                }
                addRow.add(getRowVal(applyBill, key));
            }
            vs.addRow(addRow.toArray());
        }
    }

    /**
     * The value for key is read straight from the deserialized bill. This helper is the single
     * place where snapshot values are taken.
     */
    private Object getRowVal(DynamicObject applyBill, String key) {
        return applyBill.get(key);
    }
}
