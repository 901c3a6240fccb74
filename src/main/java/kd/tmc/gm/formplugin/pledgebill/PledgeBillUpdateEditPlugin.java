/*
 * Fills a new pledge-bill adjustment form from custom parameters passed by the opening view and
 * blocks the update confirm operation unless the current appraised value is above zero.
 * afterCreateNewData copies the current appraised value, total pledge value, id and currency into
 * the model, and beforeDoOperation checks the possibly edited value only when the operation key is
 * updateconfirm.
 */
package kd.tmc.gm.formplugin.pledgebill;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * 质押管理-质押账单调整，新增编辑页
 */
public class PledgeBillUpdateEditPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object currentValue = this.getView().getFormShowParameter().getCustomParam("currentappraisedvalue");
        Object totalValue = this.getView().getFormShowParameter().getCustomParam("totalpledgevalue");
        Object idObject = this.getView().getFormShowParameter().getCustomParam("id");
        Object currencyObject = this.getView().getFormShowParameter().getCustomParam("currencyid");
        this.getModel().setValue("currentappraisedvalue", currentValue);
        // The history appraised value starts equal to the incoming current value, while the
        // current value can then be edited.
        this.getModel().setValue("historyappraisedvalue", currentValue);
        this.getModel().setValue("totalpledgevalue", totalValue);
        this.getModel().setValue("id", idObject);
        this.getModel().setValue("currencyid", currencyObject);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        if ("updateconfirm".equals(op.getOperateKey())) {
            BigDecimal currentVal = (BigDecimal) this.getModel().getValue("currentappraisedvalue");
            // compareTo >= 0 rejects zero and negatives: 0 or -5 cancels the operation with a tip,
            // 0.01 passes.
            if(BigDecimal.ZERO.compareTo(currentVal) >= 0){
                this.getView().showTipNotification(ResManager.loadKDString("请输入大于0的评估价值。", "PledgeBillUpdateEditPlugin_0", "tmc-gm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
}
