// Stand-in for the Kingdee platform's AbstractBillPlugIn: the base of bill-form plug-ins.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
    public void afterCopyData(EventObject e) {
    }
}
