/*
 * Tree list plugin for tdm_account rows that keeps the tree and the list restricted to one
 * organization and deletes rows through a background job. At startup, initializeTree and setFilter
 * take the org from the parent view or the show parameters. On a search,
 * filterContainerSearchClick takes it from the filter panel through getQFilter and getOrgFilter.
 * The chosen id is often stored under CACHE_DEFAULT_ORG in the page cache, which
 * buildTreeListFilter and deleteData read back. Child nodes stay cached on the tree root, so the
 * refresh paths empty the root's children before they reload. Delete, and disable of rows that
 * have children, wait for a confirmation; closedCallBack then reports the job result.
 */
package kd.taxc.tdm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.tdm.business.account.TaxcAccountBusiness;
import kd.taxc.tdm.common.util.PermissionUtils;

import org.apache.commons.collections.CollectionUtils;

public class AccountListPlugin extends AbstractTreeListPlugin {
    private static Log logger = LogFactory.getLog(AccountListPlugin.class);
    /**
     * View id parsed to a long and matched against the view field of bos_org_structure when the
     * filter panel gives an org by name.
     */
    private static final String VIEWID = "10";

    /**
     * Applies the org chosen in the filter panel to the tree as well as the list. When no org
     * condition is found, the tree filter and the tree are left as they are.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        QFilter org = getQFilter(filterValues);

        ITreeModel treeModel = getTreeModel();
        if (treeModel != null && org != null) {
            List<QFilter> filter = treeModel.getTreeFilter();
            // Replaces any earlier org restriction in the tree model's own filter list, so the new
            // org restriction applies to every later node query.
            filter.removeIf(f -> "org".equals(f.getProperty()) || String.valueOf(f.getProperty()).startsWith("org.id"));
            filter.add(org);
            // The root gets focus before its cached children are dropped, so the refreshTreeView
            // call below reloads from the root under the new filter.
            this.getTreeListView().focusRootNode();

            //清除缓存结构
            this.getTreeModel().getRoot().setChildren(new ArrayList(1));
            refreshTreeView();
        }
    }

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        e.setView((TreeListView) new TreeListView() {
            @Override
            public void refresh() {
                TreeNode root = this.getTreeModel().getRoot();
                root.setChildren(new ArrayList(1));
                super.refresh();
            }
        });
    }

    /**
     * Reloads the focused node from the model and clicks it again, so the list rows follow the
     * reloaded node. When no node id is current, or the model returns no node, nothing happens.
     */
    private void refreshTreeView() {
        String nodeId = (String) getTreeModel().getCurrentNodeId();
        if (!StringUtils.isEmpty(nodeId)) {
            TreeNode node = getTreeModel().refreshNode(nodeId);
            if (node != null) {
                getTreeListView().getTreeView().updateNode(node);
                getTreeListView().getTreeView().focusNode(node);
                getTreeListView().getTreeView().treeNodeClick(node.getParentid(), nodeId);
            }
        }
    }

    /**
     * A custom filter takes priority. The scheme filter is read only when the customfilter key is
     * absent, not when it is present but empty. Returns null when neither list holds an org
     * condition.
     */
    private QFilter getQFilter(Map<String, List<Map<String, List<Object>>>> filterValues) {
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        List<Map<String, List<Object>>> schemeFilterList = filterValues.get("schemefilter");
        QFilter org = null;
        if (customFiterList != null) {
            org = getOrgFilter(customFiterList);
        } else if (schemeFilterList != null) {
            org = getOrgFilter(schemeFilterList);
        }
        return org;
    }

    /**
     * Scans the filter entries in order, and the first entry that yields an org wins. As a side
     * effect it stores the org id in the page cache for buildTreeListFilter and deleteData. For
     * example, FieldName ["org.id"] with Value ["100"] gives the filter org.id = 100 and caches
     * "100".
     */
    private QFilter getOrgFilter(List<Map<String, List<Object>>> filterList) {
        QFilter org = null;
        for (Map<String, List<Object>> filter : filterList) {
            List<Object> fieldNames = filter.get("FieldName");
            if (fieldNames.get(0).toString().startsWith("org.id")) {
                List<Object> orgIds = filter.get("Value");
                // Only the first value is used, and it must parse as a long; a non-numeric value
                // throws NumberFormatException.
                org = new QFilter(fieldNames.get(0).toString(), "=", Long.parseLong(orgIds.get(0).toString()));
                getPageCache().put("CACHE_DEFAULT_ORG", String.valueOf(orgIds.get(0)));
                break;
            }
            if (fieldNames.get(0).toString().startsWith("org.name")) {
                List<Object> orgNames = filter.get("Value");
                String orgName = orgNames.get(0).toString();
                // An org name is turned into an id through the org structure rows of the fixed
                // view. When no row matches, the loop moves on to the next filter entry instead of
                // returning.
                QFilter orgQuery = new QFilter("org.name", "=", orgName);
                QFilter viewFilter = new QFilter("view", "=", Long.parseLong(VIEWID));
                DynamicObjectCollection orgIds = QueryServiceHelper.query("bos_org_structure", "id,org", new QFilter[] {orgQuery,viewFilter});
                if (orgIds.isEmpty()) {
                    continue;
                }
                // When several structure rows match the name, the first returned row decides the
                // org.
                DynamicObject orgObj = orgIds.get(0);
                String orgId = orgObj.getString("org");
                org = new QFilter("org.id", "=", Long.parseLong(orgId));
                getPageCache().put("CACHE_DEFAULT_ORG", orgId);
                break;
            }
        }
        return org;
    }

    /**
     * Runs only when the list is opened from another view; a top-level list keeps an unrestricted
     * tree. An org given by the parent filters the tree on "org" but is not cached. Without one,
     * the default accounting org is both cached and added as an org.id filter.
     */
    public void initializeTree(EventObject e) {
        ListView listView = (ListView) this.getView();
        if (getView().getParentView() == null) {
            return;
        }

        Object orgid = getOrgId();
        if (orgid != null) {
            QFilter qFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
            TreeListModel treeModle = (TreeListModel) listView.getTreeListView().getTreeModel();
            if (null != treeModle) {
                treeModle.getTreeFilter().add(qFilter);
            }
        } else {
            //取账簿的缺省组织
            Long orgId = PermissionUtils.getAccountingDefaultOrgId(getView());
            getPageCache().put("CACHE_DEFAULT_ORG", String.valueOf(orgId));
            getTreeModel().getTreeFilter().add(new QFilter("org.id", "=", orgId));
        }
    }

    /**
     * Callers have already checked that a parent view exists. A trial balance report parent
     * supplies its own org.id, and any other report parent gives the root org. Otherwise the orgid
     * custom parameter of the parent's show parameters is used, then this view's own show
     * parameter, and the result can be null.
     */
    private Object getOrgId() {
        Object orgid;
        if (getView().getParentView() instanceof ReportView) {
            ReportView reportView = (ReportView) getView().getParentView();
            if ("tdm_trial_balance_report".equalsIgnoreCase(reportView.getFormId())) {
                orgid = getView().getParentView().getModel().getDataEntity().getLong("org.id");
            } else {
                orgid = OrgUnitServiceHelper.getRootOrgId();
            }
        } else {
            Map<String, Object> cusmap = getView().getParentView().getFormShowParameter().getCustomParams();
            if (cusmap.containsKey("orgid")) {
                orgid = cusmap.get("orgid");
            } else {
                cusmap = getView().getFormShowParameter().getCustomParams();
                orgid = cusmap.get("orgid");
            }
        }
        return orgid;
    }

    /**
     * Restricts the list rows to the same org that initializeTree gives the tree. There is no
     * restriction when there is no parent view or no org is found.
     */
    public void setFilter(SetFilterEvent e) {
        if (getView().getParentView() == null) {
            return;
        }
        Object orgid = getOrgId();

        if (orgid != null) {
            QFilter qFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
            e.getQFilters().add(qFilter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The follow-up steps run only when the operation returned a successful result. Failed
        // operations, and those without a result, do nothing more here.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            //删除按实时任务
            if ("donothingdelete".equals(args.getOperateKey())) {
                BillList billlist = this.getControl("billlistap");
                if (billlist != null) {
                    // The confirm message gets the selected row count through %d. Its callback id
                    // "delete" is what confirmCallBack checks before it starts the delete job.
                    if (billlist.getSelectedRows() != null && billlist.getSelectedRows().size() > 0) {
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("delete", this);
                        getView().showConfirm(String.format(ResManager.loadKDString("删除选中的“%d”条数据，将一并删除其下级数据，确认要删除吗？",
                                "AccountListPlugin_0", "taxc-tdm-formplugin", new Object[0]), billlist.getSelectedRows().size()), MessageBoxOptions.YesNo, confirmCallBackListener);
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。。",
                                "AccountListPlugin_10", "taxc-tdm-formplugin", new Object[0]));
                    }
                }
            } else if ("donothingdisable".equals(args.getOperateKey())) {
                BillList billlist = this.getControl("billlistap");
                ListSelectedRowCollection collection = billlist.getSelectedRows();
                List<Object> pks = new ArrayList<>();
                for (ListSelectedRow rowObj : collection) {
                    pks.add(rowObj.getPrimaryKeyValue());
                }
                // Only selected rows whose isleaf is "0", meaning rows with child accounts,
                // trigger a warning. For example, selecting 1001 (which has children) and 1002 (a
                // leaf) lists only "1001" in the prompt.
                QFilter qFilter = new QFilter("id", "in", pks).and(new QFilter("isleaf", "=", "0"));
                DynamicObjectCollection objs = QueryServiceHelper.query("tdm_account", "id,number,isleaf", new QFilter[]{qFilter});
                if (CollectionUtils.isNotEmpty(objs)) {
                    String numbers = objs.stream().map(o -> o.getString("number")).collect(Collectors.joining(","));
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("disable", this);
                    String format = String.format(ResManager.loadKDString("科目“%s”有下级科目，此次禁用将禁用基础资料所有下级基础资料，是否继续？",
                            "AccountListPlugin_2", "taxc-tdm-formplugin", new Object[0]), numbers);
                    getView().showConfirm(format, MessageBoxOptions.YesNo, confirmCallBackListener);
                } else {
                    // When no selected row has children, disable runs at once without asking.
                    getView().invokeOperation("disable");
                }
            }
        }
    }

    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Only the refresh toolbar item is handled, and it uses this plugin's refresh so the cached
     * tree is cleared first.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("refresh".equals(itemKey)) {
            this.refresh();
        }

    }

    /**
     * Empties the cached children so refreshTreeNode on the root loads fresh nodes, then reloads
     * and clicks the focused node so the list matches the tree.
     */
    public void refresh() {
        TreeNode root = getTreeModel().getRoot();
        root.setChildren(new ArrayList(1));
        getTreeListView().refreshTreeNode(root.getId());
        this.refreshTreeView();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // The ids "delete" and "disable" match the ConfirmCallBackListener ids set in
        // afterDoOperation. Only a Yes answer goes on. The time the job dispatch takes, in
        // milliseconds, is logged at error level.
        if (org.apache.commons.lang.StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            Long time1 = System.currentTimeMillis();
            deleteData();
            Long time2 = System.currentTimeMillis();
            logger.error("deleteData 耗费:" + (time2 - time1));
        }
        if (StringUtils.equals("disable", messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            getView().invokeOperation("disable");
        }

    }

    private void deleteData() {
        // The deletion runs as a realtime job on the current user id and language, so the task
        // runs under the requesting user. It runs the AccountDeleteTask class.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName("tdm_account_delete");
        jobInfo.setNumber("tdm_account_delete");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.taxc.tdm.formplugin.task.AccountDeleteTask");
        jobInfo.setRunByLang(RequestContext.get().getLang());

        Map<String, Object> params = new HashMap<>();
        BillList billlist = this.getControl("billlistap");
        // The task receives the selected account numbers, their primary keys and the cached org
        // id. The org id can be null if no org was ever cached.
        params.put("selectedNumbers", getSelectedRows().stream().map(o -> o.getNumber()).collect(Collectors.toList()));
        params.put("pkIds", billlist.getSelectedRows().getPrimaryKeyValues());
        params.put("orgId", getPageCache().get("CACHE_DEFAULT_ORG"));
        jobInfo.setParams(params);

        // The "taskcloseback" action id sends the job form's close event to closedCallBack, which
        // reports the outcome.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("科目删除任务",
                "AccountListPlugin_9", "taxc-tdm-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The job can move to the background but cannot be stopped once dispatched.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName("kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick");
        JobForm.dispatch(jobFormInfo, getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Expects a Map whose "taskinfo" entry holds a serialized TaskInfo. A null or non-Map
        // return, a blank taskinfo, or a task that has not ended is ignored without a message.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map) returnData;
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        Map map = SerializationUtils.fromJsonString(data, Map.class);
                        // Only the string "false" under "success" counts as failure and shows the
                        // task's message. Any other value, including a missing key, is reported as
                        // success and triggers a refresh.
                        if ("false".equals(map.get("success"))) {
                            getView().showErrorNotification(String.valueOf(map.get("message")));
                        } else {
                            getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                                    "AccountListPlugin_5", "taxc-tdm-formplugin", new Object[0]));
                            refresh();
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the cached org to the tree's query filters. When nothing was cached, the tree is not
     * restricted here.
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String orgId = this.getPageCache().get("CACHE_DEFAULT_ORG");
        if (StringUtils.isNotBlank(orgId)) {
            e.getFilters().add(new QFilter("org", "=", Long.valueOf(Long.parseLong(orgId))));
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode root = this.getTreeModel().getRoot();  //获取树结果
        String currNodeId = (String) e.getNodeId();
        TreeNode currNode = root.getTreeNode(currNodeId, 10); //获取当前节点
        if (currNode.getChildren() != null && !currNode.getChildren().isEmpty()) {
            e.setChildNodes(currNode.getChildren()); //构建下级科目树
        } else {
            List<QFilter> treeFilter = this.getTreeModel().getTreeFilter();
            e.setChildNodes(TaxcAccountBusiness.queryChildNode(currNodeId, treeFilter, null));
        }
    }
}
