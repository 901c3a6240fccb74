/*
 * For each pledge, searches guarantee contracts that reference it through any of the four pledge
 * entries and collects their bill numbers. The result has one localized line per referenced
 * pledge, sorted, followed by a question asking whether to continue the cancellation.
 */
package kd.tmc.gm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.gm.common.bean.BillIdAndBillNo;

/**
 * 押品（gm_pledgebill）
 */
public class PledgeBillHelper {

    // 担保合同上引用押品的分录及字段：抵押、质押、反担保抵押、反担保质押
    private static final String[] PLEDGE_REFS = {"morentity.m_pleg", "pletgageentity.p_pleg",
            "cmorentity.cm_pleg", "cpletgageentity.cp_pleg"};

    /**
     * 押品被非暂存的担保合同引用时，返回注销前的确认提示；都未被引用时返回 null
     */
    public static String checkGcByPledgeBill(Set<BillIdAndBillNo> bills) {
        List<String> lines = new ArrayList<>();
        for (BillIdAndBillNo bill : bills) {
            // A TreeSet drops a contract found through several entries and keeps the numbers
            // sorted for the message.
            Set<String> contractNos = new TreeSet<>();
            for (String ref : PLEDGE_REFS) {
                // One query runs per entry per pledge, so n pledges cost 4n queries.
                QFilter filter = new QFilter(ref + ".id", "=", bill.getId());
                filter.and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
                DynamicObjectCollection contracts = QueryServiceHelper.query("gm_guaranteecontract", "billno", filter.toArray());
                for (DynamicObject contract : contracts) {
                    contractNos.add(contract.getString("billno"));
                }
            }
            if (!contractNos.isEmpty()) {
                lines.add(ResManager.loadKDString("押品%s已被担保合同%s引用。", "PledgeBillHelper_0",
                        "tmc-gm-formplugin", new Object[]{bill.getBillNo(), String.join(",", contractNos)}));
            }
        }
        if (lines.isEmpty()) {
            return null;
        }
        // Lines are sorted as text, so their order follows the message content, not the Set's
        // iteration order.
        lines.sort(null);
        return String.join("\n", lines) + "\n" + ResManager.loadKDString("是否继续注销？", "PledgeBillHelper_1",
                "tmc-gm-formplugin", new Object[0]);
    }
}
