package kd.tmc.gm.formplugin.home;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.EntryEntity;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Serves guarantee duty data to Qing analysis as one entry entity with two columns, guaranteed
 * company text and duty amount. getMeta declares the columns. getData fills the rows from the
 * chart plugin's selectData; it first creates that plugin and gives it this form's view, because
 * the plugin's query reads the app id from the view. Unlike the chart, every company is passed on,
 * not just the largest fifteen.
 */
public class GuaranteeContractQingAnalysisDataPlugin extends AbstractFormPlugin implements IQingDataProvider {
    @Override
    public QingMeta getMeta(String entityName) {
        QingMeta qingMeta = new QingMeta();

        // 添加实体
        EntryEntity entity = new EntryEntity();
        // The entity key and name are both the form's own entity name, which createField also
        // stamps on each column.
        entity.setKey(this.getModel().getDataEntityType().getName());
        entity.setName(new LocaleString(this.getModel().getDataEntityType().getName()));
        entity.setPkFieldName("id");
        qingMeta.addEntryEntity(entity);

        // 被担保公司
        qingMeta.addColumn(createField("guaranteedorgtext",
                ResManager.loadKDString("被担保公司", "GuaranteeContractQingAnalysisDataPlugin_0", "tmc-gm-formplugin"),
                QingFieldType.String.toNumber(), false));

        // 担保责任金额
        qingMeta.addColumn(createField("dutyamount",
                ResManager.loadKDString("担保责任金额", "GuaranteeContractQingAnalysisDataPlugin_1", "tmc-gm-formplugin"),
                QingFieldType.Number.toNumber(), false));
        return qingMeta;
    }

    @Override
    public QingData getData(String entityName, int start, int limit) {
        // 只允许一次性全量加载，不支持分页加载
        if (start != 1) {
            // Any start other than 1 yields no data, so all rows come from the first call.
            return null;
        }

        QingData qingData = new QingData();
        // Column positions must match the order of the values in addRows: company at 0, amount at
        // 1.
        Map<String, Integer> dataIndex = new HashMap<>(5);
        // 被担保公司
        dataIndex.put("guaranteedorgtext", 0);
        // 担保责任金额
        dataIndex.put("dutyamount", 1);

        qingData.setDataindex(dataIndex);
        // 数据取自首页卡片图表
        GuarDutyAnalysisHistogramChartPlugin chart = new GuarDutyAnalysisHistogramChartPlugin();
        chart.setView(this.getView());
        addRows(qingData, chart.selectData());

        return qingData;
    }

    // 卡片图表的数据：每项一行
    static void addRows(QingData qingData, Map<String, BigDecimal> map) {
        // A null map, from a missing base currency or a failed rate conversion, adds no rows;
        // entries arrive in company-name order.
        if (map != null) {
            map.forEach((key, value) -> qingData.getRows().add(new Object[]{key, value}));
        }
    }

    private Field createField(String key, String name, int fieldType, boolean hide) {
        Field field = new Field();
        field.setKey(key);
        field.setEntity(this.getModel().getDataEntityType().getName());
        field.setName(new LocaleString(name));
        field.setFieldType(fieldType);
        field.setHide(hide);
        return field;
    }

}
