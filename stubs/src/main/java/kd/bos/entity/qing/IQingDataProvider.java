// Stand-in for the Kingdee platform's IQingDataProvider: what a Qing analysis asks a form plug-in for.
package kd.bos.entity.qing;

public interface IQingDataProvider {
    QingMeta getMeta(String entityName);

    QingData getData(String entityName, int start, int limit);
}
