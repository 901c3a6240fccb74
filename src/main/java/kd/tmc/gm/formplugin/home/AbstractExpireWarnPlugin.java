/*
 * Subclasses supply the entity, the date field, the selected fields and an extra filter. When the
 * card's data is created, matching bills are queried in date order and copied into the card entry.
 * Columns default to the selected field names and map to the fields by position.
 */
package kd.tmc.gm.formplugin.home;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description：首页到期预警卡片，列出今天起 30 天内到期的单据
 */
public abstract class AbstractExpireWarnPlugin extends AbstractFormPlugin {
    private static final String ENTRY_PROP = "entryentity"; // 卡片列表
    private static final int WARN_DAYS = 30; // 预警天数

    public abstract String getEntityName();

    public abstract String getExpireDateFieldName();

    public abstract String getSelectedField();

    public abstract QFilter getCustomFilter();

    public String getColumnName() {
        return getSelectedField();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadExpireData();
    }

    private void loadExpireData() {
        Date today = DateUtils.truncate(new Date(), Calendar.DATE);
        String dateField = getExpireDateFieldName();
        QFilter[] filters = {getCustomFilter(), new QFilter(dateField, ">=", today),
                new QFilter(dateField, "<", DateUtils.addDays(today, WARN_DAYS + 1))};
        DynamicObjectCollection bills = QueryServiceHelper.query(getEntityName(), getSelectedField(), filters,
                dateField + " asc");

        String[] fields = getSelectedField().split(",");
        String[] columns = getColumnName().split(",");
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_PROP);
        for (DynamicObject bill : bills) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < columns.length; i++) {
                // getColumnName must not give more names than getSelectedField, since column i
                // reads selected field i. Extra selected fields are ignored.
                row.set(columns[i], bill.get(fields[i]));
            }
        }
        this.getView().updateView(ENTRY_PROP);
    }
}
