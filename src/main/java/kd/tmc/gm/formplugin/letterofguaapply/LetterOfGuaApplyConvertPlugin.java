/*
 * BOTP conversion plugin that completes target bills after field mapping when they are generated
 * from a guarantee-letter application. Each target gets a fresh global id and the source
 * application's organization. If the target carries a credit limit, guarantee-contract rows are
 * built from the guarantee-use records attached to that credit limit. At the end, the guarantee
 * use of all targets is saved in one call.
 */
package kd.tmc.gm.formplugin.letterofguaapply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LetterOfGuaApplyConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		String descEntity = this.getTgtMainType().getName();
        //目标单
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
		for(ExtendedDataEntity dataEntity : billDataEntitys) {
			DynamicObject destDO = dataEntity.getDataEntity();
			//重新生成ID;
			destDO.set("id", DBServiceHelper.genGlobalLongId());
			// 获取上游ID
			List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
			// Only the first source row's id is used, even if several sources were merged into one
			// target.
			Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
			DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, "gm_letterofguaapply", "org");
			destDO.set("org", sourceBill.getDynamicObject("org"));
			DynamicObject creditLimit = destDO.getDynamicObject("creditlimit");
			if (EmptyUtil.isNoEmpty(creditLimit)) {
				
				// This may find no credit-use record, in which case createNewEntryRow leaves the
				// guarantee ratio unscaled.
				DynamicObject creditUseBill = CreditLimitServiceHelper.getCreditUseBill((Long)pkValue, "gm_letterofguaapply");	// 授信额度使用记录
				// Every guarantee-use record whose gsrcbillid is the credit limit's id becomes one
				// contract row, in id order.
				DynamicObject[] guaranteeUseBills = BusinessDataServiceHelper.load("gm_guaranteeuse",
						String.join(",", new String[] {
								"gcomment",
								"gcontract",
								"gamount",
								"gcontract.amount",
								"gcontract.currency",
								"gratio",
								"gexchrate" }),
						new QFilter[] {
								new QFilter("gsrcbillid", "=", creditLimit.getPkValue()) }, "id");
				if (EmptyUtil.isNoEmpty(guaranteeUseBills)) {
					for (DynamicObject guaranteeUseBill : guaranteeUseBills) {
						createNewEntryRow(guaranteeUseBill, destDO, creditUseBill);
					}
				}
			}
			
		}
		// 保存
		GuaranteeUseHelper.saveGuaranteeUse(Arrays.stream(billDataEntitys).map(o -> o.getDataEntity()).toArray(DynamicObject[]::new), new String[0]);
	}

	/**
	 * 根据授信关联的担保使用记录生成担保合同分录
	 * @param guaranteeUseBill
	 * @param destDO
	 * @param creditUseBill
	 */
	private void createNewEntryRow(DynamicObject guaranteeUseBill, DynamicObject destDO, DynamicObject creditUseBill) {
		// 单据体
		DynamicObject guaranteeRow = destDO.getDynamicObjectCollection("entry_gcontract").addNew();
		guaranteeRow.set("gcontract", guaranteeUseBill.get("gcontract"));
		BigDecimal amount = destDO.getBigDecimal("amount");
		// 担保比例
		BigDecimal gRatio = guaranteeUseBill.getBigDecimal("gratio");
		if (EmptyUtil.isNoEmpty(creditUseBill)) {
			// The guarantee ratio is scaled by the credit ratio, both in percent: 50 × 80 / 100
			// gives 40.
			gRatio = gRatio.multiply(creditUseBill.getBigDecimal("creditratio")).divide(Constants.ONE_HUNDRED);
		}
		guaranteeRow.set("gratio", gRatio);
		// The row amount is the target amount times the ratio percent: 1000 × 40 / 100 gives 400.
		guaranteeRow.set("gamount", amount.multiply(gRatio).divide(Constants.ONE_HUNDRED));
		guaranteeRow.set("gcontractamount", guaranteeUseBill.get("gcontract.amount"));
		guaranteeRow.set("gcontractcurrency", guaranteeUseBill.getDynamicObject("gcontract.currency").getLong("id"));
		DynamicObject currency = destDO.getDynamicObject("currency");
		BigDecimal rate;
		// When the letter currency differs from the contract currency, the rate is fetched for the
		// organization at the current date. Otherwise, including when the letter has no currency,
		// the rate is 1.
		if (currency != null && guaranteeUseBill.getDynamicObject("gcontract.currency").getLong("id") != currency.getLong("id")) {
			DynamicObject company = destDO.getDynamicObject("org");
			rate = TmcBusinessBaseHelper.getExchangeRate(
					currency.getLong("id"),	// 保函币种
					guaranteeUseBill.getDynamicObject("gcontract.currency").getLong("id"),
					company.getLong("id"),
					DateUtils.getCurrentDate());
		} else {
			rate = BigDecimal.ONE;
		}
		guaranteeRow.set("gexchrate", rate);
		guaranteeRow.set("gcomment", guaranteeUseBill.get("gcomment"));
	}

}
