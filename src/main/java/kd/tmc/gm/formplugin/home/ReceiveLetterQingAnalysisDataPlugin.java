/*
 * Serves received-letter distribution data to a Qing analysis as two columns, institution label
 * and amount. getMeta declares one entity, named after this form's data entity, with those
 * columns. getData fills the rows by running ReceiveLetterAnalysisHistogramChartPlugin.selectData
 * under this form's view.
 */
package kd.tmc.gm.formplugin.home;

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
 * 收函分布情况-分析表
 */
public class ReceiveLetterQingAnalysisDataPlugin extends AbstractFormPlugin implements IQingDataProvider{
    @Override
    public QingMeta getMeta(String entityName) {
        QingMeta qingMeta = new QingMeta();
        EntryEntity entity = new EntryEntity();
        entity.setKey(this.getModel().getDataEntityType().getName());
        entity.setName(new LocaleString(this.getModel().getDataEntityType().getName()));
        entity.setPkFieldName("id");
        qingMeta.addEntryEntity(entity);
        qingMeta.addColumn(createField("finorginfo", ResManager.loadKDString("合作金融机构", "ReceiveLetterQingAnalysisDataPlugin_0",
                "tmc-gm-formplugin"), QingFieldType.String.toNumber(), false));
        qingMeta.addColumn(createField("amount", ResManager.loadKDString("保函金额", "ReceiveLetterQingAnalysisDataPlugin_1",
                "tmc-gm-formplugin"), QingFieldType.Number.toNumber(), false));
        return qingMeta;
    }

    @Override
    public QingData getData(String entityName, int start, int limit) {
        // Only the call with start equal to 1 returns data; every row is produced at once, so any
        // other start gets null and limit is ignored.
        if (start != 1) {
            return null;
        }
        QingData qingData = new QingData();
        Map<String, Integer> dataIndex = new HashMap<>(5);
        // Column positions in each row: institution label at index 0 and converted amount at index
        // 1, matching the fields declared in getMeta.
        dataIndex.put("finorginfo", 0);
        dataIndex.put("amount", 1);
        qingData.setDataindex(dataIndex);
        ReceiveLetterAnalysisHistogramChartPlugin chart = new ReceiveLetterAnalysisHistogramChartPlugin();
        // The chart plugin's bill query reads the app id from the view, so it must share this
        // view; the map passed on is null when no base currency exists or the query fails.
        chart.setView(this.getView());
        GuaranteeContractQingAnalysisDataPlugin.addRows(qingData, chart.selectData());
        return qingData;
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
