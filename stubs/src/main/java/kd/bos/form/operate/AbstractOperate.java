// Stand-in for the Kingdee platform's AbstractOperate: an operation invoked on a form.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey;
    private final OperateOption option;
    private final Map<String, Object> parameter = new HashMap<>();

    protected AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
