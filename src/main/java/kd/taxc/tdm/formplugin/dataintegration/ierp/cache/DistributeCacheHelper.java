package kd.taxc.tdm.formplugin.dataintegration.ierp.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * The shared cache of the data sync: the depreciation use last chosen per form, org and user.
 */
public class DistributeCacheHelper {

    private static final String REGION = "taxc-tdm-datasync";

    public static DistributeSessionlessCache getDistributeSessionlessCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
