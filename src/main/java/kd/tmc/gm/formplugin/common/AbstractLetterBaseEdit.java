/*
 * Drives the guarantee-letter tab of a form: it narrows or restyles four F7 pickers, keeps start
 * date, guarantee term and expiry date in step, sets the currency from the org, and switches two
 * fee-rate fields to required when reissue is ticked. registerListener hooks the pickers, and
 * beforeF7Select routes each opening by property name. propertyChanged recomputes the dependent
 * field through TmcViewInputHelper.setValWithoutPropChgEvt, so that one derived write does not set
 * off the handler for the next field. beforeFieldPostBack checks typed dates before they reach the
 * model.
 */
package kd.tmc.gm.formplugin.common;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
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

/**
* 保函信息页签
*/
public class AbstractLetterBaseEdit  extends AbstractBasePlugIn  implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit guaranteeVarietyEdit = this.getControl("guaranteevariety");
		guaranteeVarietyEdit.addBeforeF7SelectListener(this);

		// 申请企业的F7过滤
		BasedataEdit applyorg = this.getControl("applyorg");
		applyorg.addBeforeF7SelectListener(this);

		BasedataEdit localreissuebank = this.getControl("localreissuebank");
		localreissuebank.addBeforeF7SelectListener(this);

		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent f7Evt) {
		String propName = f7Evt.getProperty().getName();
		switch (propName) {
			case "guaranteevariety":
				this.guaranteeVarietyF7Evt(f7Evt);
				break;
			case "applyorg":
				this.applyOrgF7Evt(f7Evt);
				break;
			case "org":
				this.orgF7Evt();
				break;
			case "localreissuebank":
				this.localReissueBankF7Evt(f7Evt);
				break;
		}
	}

	/**
	 * 当前机构不等于开函机构
	 */
	private void localReissueBankF7Evt(BeforeF7SelectEvent f7Evt) {
		boolean isreissue = (boolean) this.getModel().getValue("isreissue");
		if(isreissue) {
			DynamicObject finorginfo = (DynamicObject) this.getModel().getValue("finorginfo");
			if(EmptyUtil.isNoEmpty(finorginfo)) {
                ListShowParameter formShowParameter = (ListShowParameter) f7Evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","!=",finorginfo.getPkValue()));
			}
		}
	}

	/**
	 * 转开时清空申请企业
	 */
	private void orgF7Evt() {
		boolean isreissue = (boolean) this.getModel().getValue("isreissue");
		if(isreissue) {
			this.getModel().setValue("applyorg", null);
		}
	}

	/**
	 * 设置默认币种
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		this.applyDefCurrency();
	}

	/**
	 * On a reissue the picker shows every org. Otherwise it shows only the bank orgs the current
	 * user is authorized for in this app and entity, checked against the permission item code
	 * passed as is.
	 */
	public void applyOrgF7Evt(BeforeF7SelectEvent f7Evt) {
        boolean isreissue = (boolean) this.getModel().getValue("isreissue");
		ListShowParameter showParameter = (ListShowParameter) f7Evt.getFormShowParameter();
		List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
		// Removes any id filter already on the list, so the reissue case is unrestricted and the
		// other case keeps a single id filter.
		qFilters.removeIf(e -> "id".equals(e.getProperty()));
		if(!isreissue){
			String appId = this.getView().getFormShowParameter().getAppId();
			List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
					this.getModel().getDataEntityType().getName(), "47150e89000000ac");
			qFilters.add(new QFilter("id", "in", comIdList));
		}
	}

	/**
	 * Uses the field's display name as the picker caption and sets F7 style 2.
	 */
	private void guaranteeVarietyF7Evt(BeforeF7SelectEvent f7Evt) {
		IDataEntityProperty prop = this.getModel().getProperty("guaranteevariety");
		LocaleString curDisplayName = prop.getDisplayName();
		ListShowParameter listShowParam = (ListShowParameter)f7Evt.getFormShowParameter();
		listShowParam.setCaption(curDisplayName.toString());
		listShowParam.setF7Style(2);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the first change-set entry is read, and only the isreissue branch uses it.
		Object newVal = e.getChangeSet()[0].getNewValue();
		switch (key) {
			case "startdate":
				this.startDateChgEvt();
				break;
			case "expiredate":
				this.expireDateChgEvt();
				break;
			case "guaranteeterm":
				this.guaranteeTermChgEvt();
				break;
			case "org":
				this.applyDefCurrency();
				break;
			case "isreissue":
				this.reissueChgEvt((Boolean)newVal);
				break;
			case "finorginfo":
				// The reissue bank filter excludes the current finorginfo, so a bank picked
				// earlier is cleared whenever the institution changes.
				this.getModel().setValue("localreissuebank", null);
				break;
		}
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		Control source = (Control)e.getSource();
		String key = source.getKey();
		Object value = e.getValue();

		this.verifyInput(key, value, e);
	}

	/**
	 * Protected so that subclasses can check more keys. Every key except the two dates passes
	 * unchecked.
	 */
	protected void verifyInput(String key, Object value, BeforeFieldPostBackEvent e) {
		switch (key) {
			case "startdate":
				this.verifyStartdate(key, value, e);
				break;
			case "expiredate":
				this.verifyEnddate(key, value, e);
				break;
			default:
				break;
		}
	}

	/**
	 * The value is the raw posted string, parsed with the expiry control's format. Equal dates
	 * pass because Date.after is strict. A start one day past the stored expiry cancels the post,
	 * shows the tip and redraws the field from the model. The check is skipped while either date
	 * is empty.
	 */
	private void verifyStartdate(String key, Object value, BeforeFieldPostBackEvent e) {
		if(value == null) {
			return;
		}
		Date endDate = (Date)this.getModel().getValue("expiredate");
		// 到期日
		if(endDate == null) {
			return;
		}
		String fmtStr = ((DateEdit)this.getControl("expiredate")).getFormatString();
		Date startDate = DateUtils.stringToDate(value.toString(), fmtStr);
		if(startDate.after(endDate)) {
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("开函起始日不能晚于开函到期日。", "LetterOfGuaranteeEdit_01", "tmc-gm-formplugin", new Object[0]));
			this.getView().updateView(key);
		}
	}

	/**
	 * Mirrors verifyStartdate: the posted expiry is parsed, compared with the stored start, and a
	 * post that falls earlier is cancelled and redrawn.
	 */
	private void verifyEnddate(String key, Object value, BeforeFieldPostBackEvent e) {
		if(value == null) {
			return;
		}
		Date startDate = (Date)this.getModel().getValue("startdate");
		// 起始日
		if(startDate == null) {
			return;
		}
		String fmtStr = ((DateEdit)this.getControl("expiredate")).getFormatString();
		Date endDate = DateUtils.stringToDate(value.toString(), fmtStr);
		if(startDate.after(endDate)) {
			e.setCancel(true);
			this.getView().showTipNotification(ResManager.loadKDString("开函到期日不能早于开函起始日。", "LetterOfGuaranteeEdit_02", "tmc-gm-formplugin", new Object[0]));
			this.getView().updateView(key);
		}
	}

	/**
	 * Clearing the start date clears both the term and the expiry. A new start with a term already
	 * filled moves the expiry to the start plus that term.
	 */
	private void startDateChgEvt() {
		Date startDate = (Date)this.getModel().getValue("startdate");
		if(startDate == null) {
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteeterm", null);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", null);
		} else {
			// 已经填写保函期限时，触发到期日
			String term = (String)this.getModel().getValue("guaranteeterm");
			if(term != null) {
				Date endDate = TermHelper.getDateByBaseDate4ymd(term, startDate);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", endDate);
			}
		}
	}

	/**
	 * The expiry is derived only when both the term and the start are present. Otherwise it keeps
	 * its current value.
	 */
	private void guaranteeTermChgEvt() {
		String term = (String)this.getModel().getValue("guaranteeterm");
		Date startDate = (Date)this.getModel().getValue("startdate");
		if(term != null && startDate != null) {
			Date endDate = TermHelper.getDateByBaseDate4ymd(term, startDate);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "expiredate", endDate);
		}
	}

	/**
	 * The term is rebuilt as the year/month/day difference from start to expiry. If either date is
	 * missing, the term is emptied.
	 */
	private void expireDateChgEvt() {
		Date startDate = (Date)this.getModel().getValue("startdate");
		Date endDate = (Date)this.getModel().getValue("expiredate");
		if(startDate != null && endDate != null) {
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteeterm", DateUtils.getDiff_ymd(startDate, endDate));
		} else {
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "guaranteeterm", null);
		}
	}

	/**
	 * The currency becomes the base currency of the selected org. With no org, the currency is
	 * left as it is.
	 */
	private void applyDefCurrency() {
        DynamicObject orgDO = (DynamicObject) this.getModel().getValue("org");
		if(EmptyUtil.isEmpty(orgDO)) {
			return;
		}
		DynamicObject ccyDO = TmcBusinessBaseHelper.getBaseCurrency(orgDO.getLong("id"));
		this.getModel().setValue("currency", ccyDO);
	}

	private void reissueChgEvt(Boolean newVal) {
		// The boolean from the change decides whether the issuing and reissuing bank fee rates are
		// required.
		TmcViewInputHelper.registerMustInput(this.getView(), newVal, new String[]{"issuebankfeerate", "reissuebankfeerate"});
	}
}
