// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.host.Host;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Base of the plug-ins of a basedata list grouped by a tree of groups (the design's "tree"). The
 * tree's toolbar: btnnew opens a new group under the current node, btndel deletes the current
 * group unless it holds groups or rows.
 */
public class TemplateGroupBaseDataPlugin extends StandardTreeListPlugin {

    @Override
    public void treeToolbarClick(EventObject e) {
        String key = ((Control) e.getSource()).getKey();
        TreeListModel model = (TreeListModel) getTreeModel();
        String node = String.valueOf(model.getCurrentNodeId());
        if ("btnnew".equals(key)) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(model.getTreeEntityId());
            parameter.setStatus(OperationStatus.ADDNEW);
            FormView page = Host.showForm((FormView) getView(), parameter);
            if (!TreeListModel.ROOT_ID.equals(node)) {
                page.getModel().setValue("parent", Long.valueOf(node));
            }
        } else if ("btndel".equals(key) && !TreeListModel.ROOT_ID.equals(node)) {
            String groupField = ((ListView) getView()).getEntityType().getDesign().getJSONObject("tree").getString("field");
            if (QueryServiceHelper.exists(model.getTreeEntityId(), new QFilter[]{new QFilter("parent", "=", Long.valueOf(node))})
                    || QueryServiceHelper.exists(((ListView) getView()).getBillFormId(), new QFilter[]{new QFilter(groupField, "=", Long.valueOf(node))})) {
                getView().showErrorNotification("分组下存在下级分组或数据，不能删除。");
                return;
            }
            OperationResult result = OperationServiceHelper.executeOperate("delete", model.getTreeEntityId(), new Object[]{Long.valueOf(node)}, OperateOption.create());
            getView().showOperationResult(result);
            model.getRoot().setChildren(new ArrayList<>());
            model.setCurrentNodeId(TreeListModel.ROOT_ID);
            getTreeListView().refresh();
        }
    }
}
