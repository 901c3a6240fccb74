/*
 * Adds date-setting steps to the receive-letter list. Before the setclaimdate, setcanceldate or
 * claim operations run, any of them is cancelled when no list row is selected. After setclaimdate
 * or setcanceldate succeeds, a modal gm_date_f7 form opens, seeded with the selected record's
 * startdate. When that form closes, its callback runs claim or logout with the chosen date and
 * then refreshes the billlistap list. The filter panel's org.name column also starts with no
 * default value.
 */
package kd.tmc.gm.formplugin.receiveletter;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
* @Description: 保函台账列表
*/
public class ReceiveLetterList extends AbstractTmcBillBaseList {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // The three keys share one guard, because each later needs the selected row's id.
        switch (op.getOperateKey()) {
            case "setclaimdate":
            case "setcanceldate":
            case "claim":
                //点击设置保函索赔事件与保函注销事件时，先选中列表行，若无选中行则不执行。
                Long selected = this.getSelectedId();
                // Cancelling here stops the operation before it runs, so no date form opens
                // without a selected row.
                if (selected == null) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String opKey = e.getOperateKey();
        OperationResult opr = e.getOperationResult();
        // A null or failed result skips every branch, so no date form opens and no refresh
        // happens.
        if (opr != null && opr.isSuccess()) {
            switch (opKey) {
                case "setclaimdate":
                    //如：收函登记-索赔。索赔日期
                    this.openDateForm(ResManager.loadResFormat("收函登记-索赔", "ReceiveLetterList_0", "tmc-gm-formplugin"), ResManager.loadResFormat("索赔日期", "LetterOfGuaranteeList_8", "tmc-gm-formplugin"), "setclaimdate");
                    break;
                case "setcanceldate":
                    //如：收函登记-注销。注销日期
                    this.openDateForm(ResManager.loadResFormat("收函登记-注销", "ReceiveLetterList_1", "tmc-gm-formplugin"), ResManager.loadResFormat("注销日期", "LetterOfGuaranteeList_9", "tmc-gm-formplugin"), "setcanceldate");

                    break;
                case "unlogout":
                    // unlogout only reloads the billlistap grid so the list shows the changed
                    // rows.
                    this.getView().updateView("billlistap");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        DynamicObject returnData = (DynamicObject) event.getReturnData();
        // The action id is the callBackName passed to openDateForm, so setclaimdate maps to claim
        // and setcanceldate maps to logout.
        switch (event.getActionId()) {
            case "setclaimdate":
                this.execOp("claim", returnData);
                break;
            case "setcanceldate":
                this.execOp("logout", returnData);
                break;
            default:
                break;
        }
    }

    private void execOp(String operation, DynamicObject returnData) {
        // Empty return data, such as a form closed without confirming, runs no operation and no
        // refresh.
        if (EmptyUtil.isNoEmpty(returnData)) {
            Date date = (Date) returnData.get("date");
            OperateOption op = OperateOption.create();
            // The date goes to the invoked operation as the option variable "date", formatted as
            // year-month-day text with a four-digit year.
            op.setVariableValue("date", DateUtils.formatString(date, "yyyy-MM-dd"));
            this.getView().invokeOperation(operation, op);
            // The refresh comes after the operation so the grid reflects the new claim or cancel
            // state.
            this.getView().updateView("billlistap");
        }
    }

    /**
     * The callBackName becomes the close callback's action id, and that id selects the follow-up
     * operation in closedCallBack.
     */
    private void openDateForm(String title, String dateName, String callBackName) {
        CloseCallBack callBack = new CloseCallBack(this, callBackName);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        showParameter.setFormId("gm_date_f7");
        showParameter.setCaption(title);
        showParameter.setCloseCallBack(callBack);
        DynamicObject record = this.getSelectedRecord();
        showParameter.setCustomParam("dateName", dateName);
        // startdate is read from the one-field record loaded for the currently selected id.
        showParameter.setCustomParam("startdate", record.getDate("startdate"));
        this.getView().showForm(showParameter);
    }

    private DynamicObject getSelectedRecord() {
        Long id = this.getSelectedId();
        QFilter filter = new QFilter("id", "=", id);
        // Only the startdate field is queried, matching the single id selected in the list.
        return QueryServiceHelper.queryOne("gm_receiveletter", "startdate", filter.toArray());
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        //关闭过滤面板“组织”字段的默认值
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            // Every common filter column is cast to CommonFilterColumn, and only org.name loses
            // its default.
            if ("org.name".equals(commonFilter.getFieldName())) {
                commonFilter.setDefaultValue(null);
            }
        }
    }
}
