// Stand-in for the Kingdee platform's FormOperate: an operation invoked on a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private final boolean needSelectData;

    public FormOperate(String operateKey, OperateOption option, boolean needSelectData) {
        super(operateKey, option);
        this.needSelectData = needSelectData;
    }

    public boolean needSelectData() {
        return needSelectData;
    }
}
