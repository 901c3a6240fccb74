// Stand-in for the platform's part in the start: the host opens the received-letter bill and a user works in it.
package kd.bos.stub;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        DynamicObject cny = Store.newObject("bd_currency");
        cny.set("number", "CNY");
        cny.set("name", "人民币");
        Store.save("bd_currency", cny);
        DynamicObject org = Store.newObject("bos_org");
        org.set("name", "华东公司");
        org.set("basecurrency", cny);
        Store.save("bos_org", org);
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(org.getLong("id"));

        StubView bill = Host.newBill("gm_receiveletter");
        System.out.println("默认币别: " + ((DynamicObject) bill.getModel().getValue("currency")).getString("name"));
        bill.type("startdate", "2026-01-10");
        bill.type("guaranteeterm", "1y2m");
        System.out.println("开函到期日: " + String.format("%tF", bill.getModel().getValue("expiredate")));
        bill.type("expiredate", "2025-12-31");
        System.out.println("提示: " + bill.lastMessage());
        System.out.println("开函到期日: " + String.format("%tF", bill.getModel().getValue("expiredate")));
    }
}
