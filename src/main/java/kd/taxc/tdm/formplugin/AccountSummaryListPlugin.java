/*
 * Tree list plugin for account summary data. The summarize operation calls
 * AccountSummaryService.insertAccount and refreshes the list, and viewsummary opens the
 * tdm_account_summary list in a new tab. Clicking a tree node narrows the bill list to that node
 * and all of its descendants. getChildrenDynamicObject collects the descendants by querying one
 * level of parent links at a time and recursing into each child.
 */
package kd.taxc.tdm.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.service.AccountSummaryService;

public class AccountSummaryListPlugin extends AbstractTreeListPlugin{
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // The success notification and refresh follow the insertAccount call directly, and the
        // operation result is not checked.
        if ("summarize".equals(key)) {
            AccountSummaryService.insertAccount();
            this.getView().showSuccessNotification(ResManager.loadKDString("汇总成功。", "AccountSummaryListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            this.getView().invokeOperation("refresh");
        } else if ("viewsummary".equals(key)) {
            ListShowParameter showParameter=new ListShowParameter();
            showParameter.setBillFormId("tdm_account_summary");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        //获取当前点击的节点id
        String parentNodeId = (String) e.getParentNodeId();
        String nodeId = (String) e.getNodeId();
        BillList billList = (BillList)this.getControl("billlistap");
        String entityType = billList.getEntityType().getName();
        // Narrowing happens only for the tdm_account_summary entity and when the click carries
        // both a parent id and a node id. A click with no parent id leaves the list filter
        // unchanged.
        if("tdm_account_summary".equals(entityType) && StringUtil.isNotEmpty(parentNodeId) && StringUtil.isNotEmpty(nodeId)){
            //获取基础资料实体类型
            BasedataEntityType baseEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityType);
            ORM orm = ORM.create();
            //查找当前节点和他的所有子节点
            Map<String, String> allIdS = getChildrenDynamicObject(nodeId,baseEntityType,orm);
            // When no ids are found, or the entity has no longnumber property and null comes back,
            // the current list filter is kept.
            if(allIdS != null && allIdS.size() > 0){
                List<String> ids = allIdS.keySet().stream().collect(Collectors.toList());
                QFilter qFilter = new QFilter("id","in",ids);
                // setFilter replaces the list's filter, so each click shows only the clicked
                // subtree instead of adding to the last one.
                billList.setFilter(qFilter);
                billList.refreshData();
            }
        }
    }

    /**
     * Returns null when the entity has no longnumber property. Otherwise it returns a map from
     * each id to itself for the node and all its descendants, using one query per node. For
     * example, if A has children B and C and B has child D, then A's query returns A, B and C, B's
     * returns B and D, and C's returns C, so the result is {A, B, C, D}.
     */
    private Map<String, String> getChildrenDynamicObject(String id, BasedataEntityType entityType, ORM orm) {
        if(entityType.getProperty("longnumber") != null) {
            Map<String, String> result = new HashMap<>(1024);
            String entityName = entityType.getName();
            String selectFields = "id,parent.id";
            QFilter filter = new QFilter("id", "=", id).or(new QFilter("parent", "=", id));
            DynamicObjectCollection collection = orm.query(entityName,selectFields,new QFilter[]{filter});
            for(int i = 0; i < collection.size(); i ++) {
                DynamicObject dynamicObject = collection.get(i);
                String itemId = dynamicObject.getString("id");
                result.put(itemId,itemId);
                // The node itself also comes back from its own query, so it is skipped here to
                // keep from recursing on the same id forever. The map keys merge the repeated ids.
                if(!id.equals(itemId)) {
                    result.putAll(getChildrenDynamicObject(itemId,entityType,orm));
                }
            }
            return result;
        }
        return null;
    }
}
