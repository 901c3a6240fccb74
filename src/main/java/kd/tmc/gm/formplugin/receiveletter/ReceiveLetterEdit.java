/*
 * Edit plugin for received guarantee letters. It narrows the apply-organization picker to the bank
 * organizations authorized for the current user, app and entity, and gives the guarantee-variety
 * picker the field's caption and a fixed style. It keeps start date, expiry date and guarantee
 * term consistent. A start or term change recomputes the expiry from the term, and an expiry
 * change recomputes the term from the two dates. Those dependent values are written through
 * TmcViewInputHelper instead of setValue. Before a date posts back, it rejects a start later than
 * the expiry. Currency follows the organization's base currency, and imported rows get their term
 * derived from their dates.
 */
package kd.tmc.gm.formplugin.receiveletter;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**代收担保编辑界面插件
 *
 */

public class ReceiveLetterEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both fields must be registered here, or beforeF7Select is never called for them.
        BasedataEdit gv = this.getControl("guaranteevariety");
        gv.addBeforeF7SelectListener(this);
        BasedataEdit applyOrg=this.getControl("applyorg");
        applyOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7Evt) {
        String propName = f7Evt.getProperty().getName();
        // Pickers on other fields pass through with no change.
        switch (propName) {
            case "guaranteevariety":                    /*担保品种*/
                guaranteeVarietyF7Evt(f7Evt);
                break;
            case "applyorg":                    /*申请单位*/
                applyOrgF7Evt(f7Evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record gets the base currency of the organization it starts with; if no
        // organization is set, the currency is left alone.
        applyDefCurrency();
    }

    /**
     * 设置申请单位过滤，仅显示有权限的银行组织
     */
    public void applyOrgF7Evt(BeforeF7SelectEvent f7Evt) {
        ListShowParameter showParameter =(ListShowParameter) f7Evt.getFormShowParameter();
        String appId=this.getView().getFormShowParameter().getAppId();
        // Authorized bank organization ids are fetched for the current user, this form's app id
        // and this entity name, together with a fixed string argument.
        List<Long> comIdList=TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),appId,getModel().getDataEntityType().getName(), "47150e89000000ac");
        // The id filter is added to the list's existing filters rather than replacing them.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",comIdList));
    }

    /**
     * 设置担保品种显示
     */
    private void guaranteeVarietyF7Evt(BeforeF7SelectEvent f7Evt) {
        //获取当前字段
        IDataEntityProperty prop = this.getModel().getProperty("guaranteevariety");
        //获取当前字段的标题
        LocaleString curDisplayName = prop.getDisplayName();
        ListShowParameter sp = (ListShowParameter) f7Evt.getFormShowParameter();
        // The picker's caption is the field's own display name.
        sp.setCaption(curDisplayName.toString());
        sp.setF7Style(2);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "startdate":
                //开函起始日更改时，根据担保期间重新设置开函到期日
                startDateChgEvt();
                break;
            case "expiredate":
                //开函到期日更改时，重新计算担保期间
                expireDateChgEvt();
                break;
            case "guaranteeterm":
                //担保期间更改时，根据开函起始日重新设置开函截止日
                guaranteeTermChgEvt();
                break;
            case "org": //币种带出单位的本位币
                applyDefCurrency();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        Object value = e.getValue();
        // Runs before the posted value reaches the model, so during the check the model still
        // holds the old value of this field.
        verifyInput(key, value, e);
    }

    /**
     * 回传校验
     */
    protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
        switch (key) {
            case "startdate"://开函起始日不能晚于开函到期日
                verifyStartdate(key, value, e);
                break;
            case "expiredate"://开函到期日不能早于开函起始日
                verifyEnddate(key, value, e);
                break;
            default:
                break;
        }
    }

    /**
     * 校验开函起始日
     */
    private void verifyStartdate(String key, Object value, BeforeFieldPostBackEvent e) {
        if (value == null) {
            return;

        }
        // The other end of the range comes from the model, while value is the incoming text; if
        // either is missing, no check is made.
        Date endDate = (Date) this.getModel().getValue("expiredate");
        if (endDate == null) {
            return;
        }
        // The posted text is parsed with the expiry date control's format string, which
        // verifyEnddate uses as well.
        String fmtStr = ((DateEdit) this.getControl("expiredate")).getFormatString();
        Date startDate = DateUtils.stringToDate(value.toString(), fmtStr);
        if (startDate.after(endDate)) {
            // Cancelling keeps the model's old value, and updateView then redraws the field so the
            // client shows that old value again.
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("开函起始日不能晚于开函到期日。",
                    "LetterOfGuaranteeEdit_01", "tmc-gm-formplugin", new Object[0]));
            this.getView().updateView(key);
        }
    }
     /**
       *@Description 担保函校验，开函到期日不能早于开函起始日
       */
    private void verifyEnddate(String key, Object value, BeforeFieldPostBackEvent e) {
        if (value == null) {
            return;
        }
        Date startDate = (Date) this.getModel().getValue("startdate");
        if (startDate == null) {
            return;
        }
        String fmtStr = ((DateEdit) this.getControl("expiredate")).getFormatString();
        Date endDate = DateUtils.stringToDate(value.toString(), fmtStr);
        // Only a start strictly after the expiry is rejected, so equal dates are accepted.
        if (startDate.after(endDate)) {
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("开函到期日不能早于开函起始日。",
                    "LetterOfGuaranteeEdit_02", "tmc-gm-formplugin", new Object[0]));
            this.getView().updateView(key);
        }
    }
     /**
       *@Description 起始日清空时清空担保期间和到期日，否则按担保期间重算到期日
       */
    private void startDateChgEvt() {
        Date startDate = (Date) this.getModel().getValue("startdate");
        if (startDate == null) {
            // Clearing the start date also clears the term and the expiry date.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "guaranteeterm", null);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "expiredate", null);
        } else {
            String term = (String) this.getModel().getValue("guaranteeterm");
            if (term != null) {
                // The expiry date is the start date shifted by the term; with no term, the expiry
                // stays as it was.
                Date endDate = TermHelper.getDateByBaseDate4ymd(term, startDate);
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "expiredate", endDate);
            }
        }
    }

    /**
     * 担保期间如果改变开函到期日也会变更
     */
    private void guaranteeTermChgEvt() {
        String term = (String) this.getModel().getValue("guaranteeterm");
        Date startDate = (Date) this.getModel().getValue("startdate");
        // Both the term and the start date are needed; if either is missing, the expiry is left
        // unchanged.
        if (term != null && startDate != null) {
            Date endDate = TermHelper.getDateByBaseDate4ymd(term, startDate);
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "expiredate", endDate);
        }
    }

    /**
     * 到期日设置担保期间
     */
    private void expireDateChgEvt() {
        Date startDate = (Date) this.getModel().getValue("startdate");
        Date endDate = (Date) this.getModel().getValue("expiredate");
        if (startDate != null && endDate != null) {
            // The term becomes the year-month-day difference from start to expiry; if either date
            // is empty, the term is cleared.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "guaranteeterm", DateUtils.getDiff_ymd(startDate, endDate));
        } else {
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "guaranteeterm", null);
        }
    }

    /**
     * 根据组织设置本位币
     */
    private void applyDefCurrency() {
        DynamicObject orgDO = (DynamicObject) this.getModel().getValue("org");
        // With no organization, the current currency is kept.
        if (EmptyUtil.isEmpty(orgDO)) {
            return;
        }
        DynamicObject ccyDO = TmcBusinessBaseHelper.getBaseCurrency(orgDO.getLong("id"));
        // Unlike the date fields, currency is written with a plain setValue.
        this.getModel().setValue("currency", ccyDO);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        Date endDate = (Date) this.getModel().getValue("expiredate");
        Date startDate = (Date) this.getModel().getValue("startdate");
        // The term is filled in only when both imported dates are present, and it is written
        // without using setValue.
        if (!EmptyUtil.isAnyoneEmpty(new Object[]{startDate, endDate})) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "guaranteeterm", DateUtils.getDiff_ymd(startDate, endDate));
        }
    }
}
