package kd.taxc.tdm.business.account;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.ReferenceServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The chart of accounts (tdm_account) and its summary (tdm_account_summary, whose rows carry the
 * ids of the accounts they summarise): tree nodes, subtrees, reference checks and deletes.
 */
public class TaxcAccountBusiness {

    private static final String ACCOUNT = "tdm_account";
    private static final String ACCOUNT_SUMMARY = "tdm_account_summary";
    private static final String ROOT_ID = "0";

    /**
     * The tree nodes of the accounts directly under a node ("0" is the root), in number order,
     * within the tree filters and, when given, the org. A non-leaf node gets an empty child list,
     * so it can be opened and its children read then.
     */
    public static List<TreeNode> queryChildNode(String parentNodeId, List<QFilter> treeFilter, Long orgId) {
        List<QFilter> filters = treeFilter == null ? new ArrayList<>() : new ArrayList<>(treeFilter);
        filters.add(ROOT_ID.equals(parentNodeId) ? new QFilter("parent", "is null", null)
                : new QFilter("parent", "=", Long.valueOf(parentNodeId)));
        if (orgId != null) {
            filters.add(new QFilter("org", "=", orgId));
        }
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ACCOUNT, "id,number,name,isleaf", filters.toArray(new QFilter[0]), "number")) {
            TreeNode node = new TreeNode(parentNodeId, row.getString("id"), row.getString("number") + " " + row.getString("name"));
            if (!row.getBoolean("isleaf")) {
                node.setChildren(new ArrayList<>());
            }
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * The accounts with these ids and all their descendants (id, number, name), level by level;
     * with an org, only the accounts of that org.
     */
    public static DynamicObjectCollection getChildrenDynamicObject(List<Object> pkIds, Long orgId) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        if (pkIds == null || pkIds.isEmpty()) {
            return result;
        }
        QFilter orgFilter = orgId == null ? null : new QFilter("org", "=", orgId);
        Set<Object> seen = new HashSet<>();
        QFilter levelFilter = new QFilter("id", "in", pkIds);
        while (true) {
            List<Object> levelIds = new ArrayList<>();
            QFilter[] filters = orgFilter == null ? new QFilter[]{levelFilter} : new QFilter[]{levelFilter, orgFilter};
            for (DynamicObject row : QueryServiceHelper.query(ACCOUNT, "id,number,name", filters, "number")) {
                if (seen.add(row.getLong("id"))) {
                    result.add(row);
                    levelIds.add(row.getLong("id"));
                }
            }
            if (levelIds.isEmpty()) {
                return result;
            }
            levelFilter = new QFilter("parent", "in", levelIds);
        }
    }

    /**
     * The numbers of the rows of the entity (accounts, or the summary rows of these accounts)
     * that other data refers to, in the order of objs.
     */
    public static List<String> checkRefrenceResult(String entityNumber, DynamicObjectCollection objs) {
        List<Object> ids = new ArrayList<>();
        objs.forEach(row -> ids.add(row.get("id")));
        Set<Long> referenced = ReferenceServiceHelper.getReferencedIds(entityNumber, ids);
        List<String> numbers = new ArrayList<>();
        if (referenced.isEmpty()) {
            return numbers;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id,number", new QFilter[]{new QFilter("id", "in", referenced)});
        for (Object id : ids) {
            for (DynamicObject row : rows) {
                if (row.getLong("id") == ((Number) id).longValue()) {
                    numbers.add(row.getString("number"));
                }
            }
        }
        return numbers;
    }

    /** Deletes the summary rows of these accounts. */
    public static void deleteAccountSummaryByIds(List<Object> ids) {
        DeleteServiceHelper.delete(ACCOUNT_SUMMARY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** Deletes the accounts. */
    public static void deleteAccountByIds(List<Object> ids) {
        DeleteServiceHelper.delete(ACCOUNT, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
