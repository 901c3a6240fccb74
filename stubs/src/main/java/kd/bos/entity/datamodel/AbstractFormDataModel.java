// Stand-in for the Kingdee platform's AbstractFormDataModel: the model class that plug-ins cast to for batch work.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract int[] batchCreateNewEntryRow(String entry, TableValueSetter vs);

    public abstract void forceClearNoDataRow();
}
