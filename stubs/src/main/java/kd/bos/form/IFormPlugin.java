// Stand-in for the Kingdee platform's IFormPlugin: a form plug-in that callbacks come back to.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {
    void closedCallBack(ClosedCallBackEvent e);

    void confirmCallBack(MessageBoxClosedEvent e);
}
