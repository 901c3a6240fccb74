// Stand-in for the Kingdee platform's QingData: the rows of a Qing analysis with their column index.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QingData {
    private Map<String, Integer> dataindex;
    private final List<Object[]> rows = new ArrayList<>();

    public Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
