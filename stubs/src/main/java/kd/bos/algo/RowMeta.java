// Stand-in for the Kingdee platform's RowMeta: the field names of a DataSet.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final String[] fieldNames;

    RowMeta(String[] fieldNames) {
        this.fieldNames = fieldNames.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    /** The index of a field (case-insensitive), or -1. */
    int getFieldIndex(String name) {
        String n = name.trim();
        for (int i = 0; i < fieldNames.length; i++) {
            if (fieldNames[i].equalsIgnoreCase(n)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of a field that must be there. */
    int index(String field) {
        int i = getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("No field '" + field + "' in " + Arrays.toString(fieldNames));
        }
        return i;
    }
}
