package kd.taxc.tdm.business.realestateRevCost;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Cost items (tdm_costitem): each org's tree of the costs of real estate development.
 */
public class CostItemBusiness {

    private static final String COST_ITEM = "tdm_costitem";

    /** The standard cost items of real estate development: number, name, parent number. */
    private static final String[][] PRESET_ITEMS = {
        {"01", "土地征用及拆迁补偿费", null}, {"0101", "土地出让金", "01"}, {"0102", "拆迁补偿费", "01"},
        {"02", "前期工程费", null}, {"03", "建筑安装工程费", null}, {"04", "基础设施费", null},
        {"05", "公共配套设施费", null}, {"06", "开发间接费用", null}};

    /** Gives the current org the standard cost items when it has no cost item yet. */
    public static void presetCostItemData() {
        long orgId = RequestContext.get().getOrgId();
        if (orgId == 0L || QueryServiceHelper.exists(COST_ITEM, new QFilter[]{new QFilter("org", "=", orgId)})) {
            return;
        }
        Map<String, DynamicObject> byNumber = new HashMap<>();
        for (String[] item : PRESET_ITEMS) {
            byNumber.put(item[0], newCostItem(orgId, item[0], item[1], byNumber.get(item[2])));
        }
    }

    /** The cost items that pass the filters, whole records in number order. */
    public static DynamicObject[] queryCostItemsByFilter(List<QFilter> filters, String selectFields) {
        return BusinessDataServiceHelper.load(COST_ITEM, selectFields, filters.toArray(new QFilter[0]), "number");
    }

    /** The cost items with those ids, whole records. */
    public static DynamicObject[] queryCostItemDataCollection(List<Long> ids) {
        return BusinessDataServiceHelper.load(COST_ITEM, "id,number,name,level,parent", new QFilter[]{new QFilter("id", "in", ids)}, "number");
    }

    /**
     * Copies the source org's cost items to each other org, under the copies of their parents; an
     * item whose number the org has already is kept as it is.
     */
    public static void copyCostItems(Long srcOrgId, List<Long> destOrgIds) {
        DynamicObject[] items = BusinessDataServiceHelper.load(COST_ITEM, "", new QFilter[]{new QFilter("org", "=", srcOrgId)}, "level, number");
        for (Long destOrgId : destOrgIds) {
            if (destOrgId.equals(srcOrgId)) {
                continue;
            }
            Map<String, DynamicObject> existing = new HashMap<>();
            for (DynamicObject item : BusinessDataServiceHelper.load(COST_ITEM, "", new QFilter[]{new QFilter("org", "=", destOrgId)})) {
                existing.put(item.getString("number"), item);
            }
            // Parents come first (level order), so each copy finds its parent's copy by number.
            for (DynamicObject item : items) {
                if (!existing.containsKey(item.getString("number"))) {
                    DynamicObject parent = item.getDynamicObject("parent");
                    existing.put(item.getString("number"), newCostItem(destOrgId, item.getString("number"), item.getString("name"),
                            parent == null ? null : existing.get(parent.getString("number"))));
                }
            }
        }
    }

    private static DynamicObject newCostItem(Long orgId, String number, String name, DynamicObject parent) {
        DynamicObject costItem = BusinessDataServiceHelper.newDynamicObject(COST_ITEM);
        costItem.set("number", number);
        costItem.set("name", name);
        costItem.set("org", orgId);
        costItem.set("parent", parent);
        costItem.set("status", "C");
        costItem.set("enable", "1");
        SaveServiceHelper.save(new DynamicObject[]{costItem});
        return costItem;
    }
}
