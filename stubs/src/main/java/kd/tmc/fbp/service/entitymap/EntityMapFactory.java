// Stand-in for the treasury framework's EntityMapFactory: the extension-field mapping service of a business range.
package kd.tmc.fbp.service.entitymap;

public class EntityMapFactory {

    public static EntityMapDealService getDealService(String bizRangeType) {
        return new EntityMapDealService();
    }
}
