package kd.taxc.tdm.business.taxsource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.tdm.common.util.BigDecimalUtil;

/**
 * Houses (tdm_fcs_basic_info) and lands (tdm_tds_basic_info) of the tax sources, and the land
 * value (应摊入土地价值) a land passes to its houses: the land's unit price is its total price
 * (price, usage right amount, development cost) over its area, the latest change row's area
 * replacing the land area; its plot ratio is the houses' area over that area. Below a plot ratio
 * of 0.5 a house takes twice its area at the unit price, otherwise its area's share of the total
 * price, the last house taking what the others leave.
 */
public class FcsTdsTaxsourceServiceHelper {

    private static final String FCS = "tdm_fcs_basic_info";
    private static final String TDS = "tdm_tds_basic_info";
    private static final String HOUSES = "houseentryentity";
    private static final String CHANGES = "bgentryentity";
    private static final BigDecimal HALF = new BigDecimal("0.5");
    private static final BigDecimal TWO = new BigDecimal("2");

    public static DynamicObject[] findTdsTaxsource(Object[] pks) {
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(TDS));
    }

    public static DynamicObject findTdsTaxsource(long id) {
        DynamicObject[] lands = findTdsTaxsource(new Object[]{id});
        return lands.length == 0 ? null : lands[0];
    }

    public static DynamicObject[] findFcsTaxsource(Object[] pks) {
        return BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(FCS));
    }

    /** The houses of a land's house rows, by house id. */
    public static Map<Long, DynamicObject> findFcsTaxsource(DynamicObjectCollection houseRows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : houseRows) {
            if (row.getDynamicObject("housenumber") != null) {
                ids.add(row.getLong("housenumber.id"));
            }
        }
        Map<Long, DynamicObject> houses = new HashMap<>();
        for (DynamicObject house : findFcsTaxsource(ids.toArray())) {
            houses.put(house.getLong("id"), house);
        }
        return houses;
    }

    public static BigDecimal updateLandUnitPrice(DynamicObjectCollection changes, BigDecimal price, BigDecimal usagerightamount,
                                                 BigDecimal landdevcost, BigDecimal landarea) {
        return divide(add(add(price, usagerightamount), landdevcost), landArea(changes, landarea));
    }

    public static BigDecimal updateLandPlotRatio(DynamicObjectCollection houses, DynamicObjectCollection changes, BigDecimal landarea) {
        return divide(houseArea(houses), landArea(changes, landarea));
    }

    /** One house's land value. */
    public static BigDecimal updateValue(DynamicObjectCollection houses, BigDecimal plotratio, BigDecimal housearea,
                                         BigDecimal unitprice, BigDecimal sumPrice) {
        BigDecimal area = add(housearea, null);
        if (plotratio == null || plotratio.compareTo(HALF) < 0) {
            return area.multiply(TWO).multiply(add(unitprice, null)).setScale(2, RoundingMode.HALF_UP);
        }
        return divide(add(sumPrice, null).multiply(area), houseArea(houses));
    }

    /**
     * Recalculates a land's figures with a new area of one of its houses and pushes the land
     * value to its houses; what cannot be done is appended to errors.
     */
    public static void updateTdsFcsInfo(StringBuilder errors, Long landId, Long houseId, BigDecimal area) {
        DynamicObject land = findTdsTaxsource(landId);
        if (land == null) {
            errors.append(ResManager.loadKDString("土地税源信息已不存在。", "FcsTdsTaxsourceServiceHelper_0", "taxc-tdm-business", new Object[0]));
            return;
        }
        DynamicObjectCollection houses = land.getDynamicObjectCollection(HOUSES);
        DynamicObject own = null;
        for (DynamicObject row : houses) {
            if (row.getDynamicObject("housenumber") != null && row.getLong("housenumber.id") == houseId) {
                own = row;
            }
        }
        if (own == null) {
            errors.append(String.format(ResManager.loadKDString("土地编号%s的房产信息中没有当前房产。", "FcsTdsTaxsourceServiceHelper_1",
                    "taxc-tdm-business", new Object[0]), land.getString("number")));
            return;
        }
        own.set("housearea", area);
        DynamicObjectCollection changes = land.getDynamicObjectCollection(CHANGES);
        BigDecimal sumPrice = add(add(land.getBigDecimal("price"), land.getBigDecimal("usagerightamount")), land.getBigDecimal("landdevcost"));
        BigDecimal unitprice = updateLandUnitPrice(changes, land.getBigDecimal("price"), land.getBigDecimal("usagerightamount"),
                land.getBigDecimal("landdevcost"), land.getBigDecimal("landarea"));
        BigDecimal plotratio = updateLandPlotRatio(houses, changes, land.getBigDecimal("landarea"));
        land.set("landunitprice", unitprice);
        land.set("landplotratio", plotratio);
        BigDecimal others = BigDecimal.ZERO;
        for (int i = 0; i < houses.size(); i++) {
            DynamicObject row = houses.get(i);
            BigDecimal value = updateValue(houses, plotratio, row.getBigDecimal("housearea"), unitprice, sumPrice);
            if (i == houses.size() - 1 && plotratio.compareTo(HALF) >= 0) {
                value = sumPrice.subtract(others);
            }
            others = others.add(value);
            row.set("value", value);
        }
        SaveServiceHelper.save(new DynamicObject[]{land});
        Map<Long, DynamicObject> fcsMap = findFcsTaxsource(houses);
        List<DynamicObject> updates = new ArrayList<>();
        for (DynamicObject row : houses) {
            String message = convert(updates, fcsMap.get(row.getLong("housenumber.id")), row.getBigDecimal("value"), landId);
            if (!message.isEmpty()) {
                errors.append(message).append('\n');
            }
        }
        SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
    }

    /**
     * Gives the house its land value and links it to the land, to be saved with out; a house
     * linked to another land is left as it is and named in the message returned ("" when done).
     */
    public static String convert(List<DynamicObject> out, DynamicObject house, BigDecimal value, Long landId) {
        if (house == null) {
            return "";
        }
        DynamicObject linked = house.getDynamicObject("landtaxsource");
        if (linked != null && linked.getLong("id") != landId) {
            return String.format(ResManager.loadKDString("房产编号%1$s已关联土地编号%2$s，应摊入土地价值未推送。", "FcsTdsTaxsourceServiceHelper_2",
                    "taxc-tdm-business", new Object[0]), house.getString("number"), linked.getString("number"));
        }
        house.set("value", value);
        house.set("landtaxsource", landId);
        out.add(house);
        return "";
    }

    /** Releases the houses from their land: no land, no land value. */
    public static void updateLandtaxsource(List<Long> houseIds) {
        DynamicObject[] houses = findFcsTaxsource(houseIds.toArray());
        for (DynamicObject house : houses) {
            house.set("landtaxsource", null);
            house.set("value", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(houses);
    }

    /**
     * Copies each house's asset values: acquisition date (asset start date), original value (the
     * asset's initial value, else its current value; into the house value when the org keeps the
     * parts of the value, else into the whole value) and the end of the tax liability (end of the
     * month the asset was cleaned up).
     */
    public static void sycnAssetdata(List<Object> pkIds) {
        List<DynamicObject> updates = new ArrayList<>();
        for (DynamicObject house : findFcsTaxsource(pkIds.toArray())) {
            DynamicObject asset = house.getDynamicObject("assetdata");
            if (asset == null) {
                continue;
            }
            house.set("acquiredate", asset.getDate("startdate"));
            BigDecimal assetsvalue = asset.getBigDecimal("initval");
            if (assetsvalue == null || assetsvalue.signum() == 0) {
                assetsvalue = asset.getBigDecimal("assetsvalue");
            }
            DynamicObject org = house.getDynamicObject("org");
            Object assertvalueform = org == null ? null : SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
            house.set(Boolean.TRUE.equals(assertvalueform) ? "housevalue" : "assertvalue", assetsvalue);
            house.set("changedate", DateUtils.getLastDateOfMonth(asset.getDate("cleaningdate")));
            updates.add(house);
        }
        SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
    }

    /** The land's area: that of its latest change row with a date and an area, else its own. */
    private static BigDecimal landArea(DynamicObjectCollection changes, BigDecimal landarea) {
        DynamicObject latest = null;
        if (changes != null) {
            for (DynamicObject change : changes) {
                if (change.getDate("bgdate") != null && change.getBigDecimal("bglandarea") != null && change.getBigDecimal("bglandarea").signum() > 0
                        && (latest == null || !change.getDate("bgdate").before(latest.getDate("bgdate")))) {
                    latest = change;
                }
            }
        }
        return latest == null ? landarea : latest.getBigDecimal("bglandarea");
    }

    private static BigDecimal houseArea(DynamicObjectCollection houses) {
        BigDecimal area = BigDecimal.ZERO;
        for (DynamicObject house : houses) {
            area = add(area, house.getBigDecimal("housearea"));
        }
        return area;
    }

    private static BigDecimal add(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).add(b == null ? BigDecimal.ZERO : b);
    }

    /** a / b at 2 places; 0 for no or a zero divisor. */
    private static BigDecimal divide(BigDecimal a, BigDecimal b) {
        BigDecimal quotient = BigDecimalUtil.divideObject(add(a, null), b, 2);
        return quotient == null ? BigDecimal.ZERO : quotient;
    }
}
