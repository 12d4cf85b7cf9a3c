/*
 * Drives the element list page, which has an element-category tree beside the billlistap grid.
 * Tree toolbar clicks and New are blocked on preset categories or the root. Toolbar operations
 * that succeed are then routed to reference lookup, disable, copy, delete or business check. Copy
 * and delete each run in two steps. copy() validates and opens a dialog, and closedCallBack builds
 * the copies. deleteRecord() checks formula references and asks for confirmation, and
 * confirmCallBack re-checks state and deletes. Every step re-reads the grid's current selection
 * instead of keeping it between calls.
 */
package kd.taxc.tdm.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.common.enums.BooleanEnum;
import kd.taxc.tdm.common.util.AppLogUtils;
import kd.taxc.tdm.common.util.BeanCopyUtils;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.element.TimeDeviatedEnum;

public class ElementListPlugin extends TemplateGroupBaseDataPlugin {

	/**
	 * Page-cache key under which beforeDoOperation stores the tree node that was current when New
	 * was started.
	 */
	private static final String CURRENT_NODE = "CURRENT_NODE";
	private static final String RISK_DEFINITION = "tctrc_risk_definition";
	private static final String TDM_ELEMENT_GROUP = "tdm_element_group";
	/**
	 * Callback id that links the delete confirmation box in deleteRecord to its handling in
	 * confirmCallBack.
	 */
	private static final String DELETE_REOCRD = "DELETE_REOCRD";
	private static final String TDM_ELEMENT_TYPE = "tdm_element_type";
	private static final String BTNDEL= "btndel";
	private static final String BTNNEW= "btnnew";

	/**
	 * Tree toolbar button keys (delete and new) that are checked against preset categories in
	 * treeToolbarClick; the list is unmodifiable, so it cannot be changed at runtime.
	 */
	public static final List<String> BTN_KEY;
	static {
		List<String> tempList = Arrays.asList(BTNDEL, BTNNEW);
		BTN_KEY = Collections.unmodifiableList(tempList);
	}
	@Override
	public void treeToolbarClick(EventObject e) {
		ITreeModel treeModel = this.getTreeModel();
	    String rootid = treeModel.getRoot().getId();
	    String nodeid = treeModel.getCurrentNodeId().toString();
	    Control ctl = (Control)e.getSource();
	    String key = ctl.getKey();
	    // The root node is never checked, so delete and new on the root always go straight to the
	    // default handling.
	    if (BTN_KEY.contains(key) && !nodeid.equals(rootid)) {
	    	QFilter filter = new QFilter("id", "=", Long.parseLong(nodeid));
        	// Reads only the preset flag of the selected category. A missing row counts as not
        	// preset and falls through to the default handling.
        	DynamicObject object = QueryServiceHelper.queryOne(TDM_ELEMENT_TYPE, "id,preset", new QFilter[] {filter});
        	if (object != null && object.getBoolean("preset")) {
        		
        		if ("btndel".equalsIgnoreCase(key)) {
        			this.getView().showErrorNotification(ResManager.loadKDString("系统预设的元素分类不允许删除。",
	    					"ElementListPlugin_0", "taxc-tdm-formplugin"));
        		} else if("btnnew".equalsIgnoreCase(key)) {
        			this.getView().showErrorNotification(ResManager.loadKDString("系统预设的元素分类暂不支持新增子节点。",
    						"ElementListPlugin_1", "taxc-tdm-formplugin"));
        		}
        		// Returning here skips super.treeToolbarClick, so the default delete or new action
        		// never runs for a preset category.
        		return;
        	}
	    }
	    super.treeToolbarClick(e);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof New) {
			// The node id is cached before the root check, so it is stored even when the operation
			// is then cancelled.
			String nodeId = (String)this.getTreeModel().getCurrentNodeId();
			IPageCache pageCache = this.getPageCache();
			pageCache.put(CURRENT_NODE, nodeId);
			TreeNode root = this.getTreeModel().getRoot();
			TreeNode treeNode = root.getTreeNode(nodeId, 20);
			// Identity comparison: the lookup returns the root object itself only when the root is
			// the current node, and in that case New is cancelled.
			if (root == treeNode) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择某个元素分类(节点)后再新增元素。",
						"ElementListPlugin_2", "taxc-tdm-formplugin"));
				args.setCancel(true);

				return;
			}

		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration the toolbar's item clicks would not reach this plugin, so the
		// operations handled in afterDoOperation would not fire from it.
		addItemClickListeners("toolbarap");
	}

	/**
	 * 
	 * @Description: 删除元素提示
	 */
	private void deleteRecord() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
		// An empty selection stops the flow before the reference query, which depends on at least
		// one selected number to build its filter.
		if (listSelectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
					"ElementListPlugin_3", "taxc-tdm-formplugin"));
			return;
		}
		
		//删除元素校验是否被其他元素引用
		String msg = verifyElementReferenceBeforeDelete(listSelectedRows);
		if(StringUtils.isNotEmpty(msg)){
			this.getView().showTipNotification(msg);
			return;
		}
		ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_REOCRD, this);
		this.getView().showConfirm(ResManager.loadKDString("删除选中的记录后将无法恢复确定要删除该记录吗？",
				"ElementListPlugin_4", "taxc-tdm-formplugin"), MessageBoxOptions.OKCancel, confirmCallBacks);
	}
	
	/**
	 * @Description: 删除元素前判断元素是否被其他元素引用
	 * @param listSelectedRows
	 * @return
	 */
	private String verifyElementReferenceBeforeDelete(ListSelectedRowCollection listSelectedRows) {
		// Maps each selected element number to its name. Collectors.toMap throws
		// IllegalStateException if two selected rows share a number.
		Map<String, String> elementNumberNameMap = listSelectedRows.stream().collect(Collectors.toMap(k -> k.getNumber(), v -> v.getName()));
		QFilter filter = null;
		for(String number: elementNumberNameMap.keySet()) {
			// The like filters match any formula that contains the number as a substring, so the
			// result can include formulas that only contain a longer number with this one inside
			// it.
			String likeNumber = "%"+number+"%";
			if (filter == null) {
				filter = new QFilter("formula", "like", likeNumber);
				continue;
			}
			filter = filter.or(new QFilter("formula", "like", likeNumber));
		}
		DynamicObjectCollection elementObjectCollection = QueryServiceHelper.query(TDM_ELEMENT_GROUP, "name,number,formula", new QFilter[] {filter});
		if (CollectionUtils.isEmpty(elementObjectCollection)) {
			return "";
		}
		StringJoiner msg = new StringJoiner("、");
		for (DynamicObject element: elementObjectCollection) {
			String number = element.getString("number");
			// Elements that are themselves in the selection are being deleted too, so their
			// references don't block the delete.
			if (elementNumberNameMap.containsKey(number)) {
				continue;
			}
			String formula = element.getString("formula");
			// Finds which selected numbers this formula contains. For example, deleting E01 (named
			// "Rate") when element "Total" has formula "E01*2" yields the entry 【Rate】<--【Total】.
			List<Map.Entry<String, String>>  elementMapEntryList = elementNumberNameMap.entrySet().stream().filter(p -> formula.contains(p.getKey())).collect(Collectors.toList());
			//【被引用元素】<--【引用元素】
			String tipMsg = String.format("【%s】<--【%s】", String.join(",", elementMapEntryList.stream().map(p -> p.getValue()).collect(Collectors.toList())), element.getString("name") );
			msg.add(tipMsg);
		}
		String result = msg.toString();
		if (StringUtils.isNotEmpty(result)) {
			return String.format(ResManager.loadKDString("要删除的元素存在被其他元素引用，引用关系为：%1$s",
					"ElementListPlugin_22", "taxc-tdm-formplugin"), result);
		}
		// Reached only when every matching formula belonged to a selected element, so the result
		// is empty and the delete goes ahead.
		return result;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		/*
		 * 元素引用、禁用、复制、删除、业务检查
		 */
		if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
			if ("donothingbaritemap1".equals(args.getOperateKey())) {
				showElementIndex();
			} else if ("donothingtbldisable".equals(args.getOperateKey())) {
				disable();
				// The grid is refreshed right after disable() returns, including when it returned
				// early on an empty selection or an already-disabled element.
				refreshBillList();
			} else if ("donothingcopy".equals(args.getOperateKey())) {
				copy();
				// copy() only opens the dialog, so this refresh happens before any copies exist.
				// closedCallBack refreshes again after saving.
				refreshBillList();
			} else if ("donothingtbldel".equals(args.getOperateKey())) {
				// Deletion is not done here. deleteRecord shows a confirmation, and the actual
				// delete happens in confirmCallBack.
				deleteRecord();
			} else if ("elebizcheck".equals(args.getOperateKey())) {
				openBizCheckDialog();
			}
		}
		super.afterDoOperation(args);
	}

	private void openBizCheckDialog() {
		BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
		if (listSelectedRows.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
					"ElementListPlugin_3", "taxc-tdm-formplugin"));
			return;
		}
		// 判断是否启用
		for (ListSelectedRow listSelectedRow : listSelectedRows) {
			// Loads each selected element one at a time by primary key. An "enable" value other
			// than "1" stops the whole check at the first such element.
			DynamicObject dynamicObject = BusinessDataServiceHelper
					.loadSingle(listSelectedRow.getPrimaryKeyValue(), TDM_ELEMENT_GROUP);
			if (!"1".equalsIgnoreCase(dynamicObject.getString("enable"))) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("元素【%s】未启用。",
						"ElementListPlugin_5", "taxc-tdm-formplugin"), dynamicObject.getString("name")));
				return;
			}

		}
		FormShowParameter showParameter = new FormShowParameter();
		Map<String, Object> customParams = new HashMap<>(8);
		// The business-check form receives the primary keys of all selected rows under the "ids"
		// parameter.
		customParams.put("ids", listSelectedRows.getPrimaryKeyValues());
		showParameter.setCustomParams(customParams);
		showParameter.setFormId("tdm_ele_biz_check");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	private void refreshBillList() {
		BillList billlist = this.getControl("billlistap");
		billlist.refresh();

	}

	/**
	 * 
	 * @Description: 复制
	 */
	private void copy() {
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list == null || list.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择数据。",
					"ElementListPlugin_6", "taxc-tdm-formplugin"));
			return;
		}

		// Throws KDBizException on the first selected element that is not a bottom-level element.
		// This aborts copy() before the dialog opens and also skips the refresh in
		// afterDoOperation.
		copyCheck();

		// 复制设置时间偏离弹框
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("tdm_ele_copy_dailog");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The "copydailog" action id is how closedCallBack recognises this dialog's return data.
		parameter.setCloseCallBack(new CloseCallBack(this, "copydailog"));
		this.getView().showForm(parameter);
	}

	/**
	 * 
	 * @Description: 复制校验
	 */
	private void copyCheck() {
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		for (ListSelectedRow lsr : list) {
			DynamicObject element = queryEleById(String.valueOf(lsr.getPrimaryKeyValue()));

			// An element whose bottom value is null passes the check. Only an explicit false
			// rejects it.
			if (null != element.get("bottom") && !element.getBoolean("bottom")) {
				throw new KDBizException(String.format(ResManager.loadKDString("元素编码【%s】不是底层元素。",
						"ElementListPlugin_7", "taxc-tdm-formplugin"), element.getString("number")));
			}
		}
	}
	/**
	 * 
	 * @Description: 设置不重复的名称
	 * @param copyElement
	 */
	private void setUkName(DynamicObject copyElement) {
		String copyName = copyElement.getString("name");
		String selectFields = "id,name,number";
		// The prefix match returns the source element's own name and any earlier copies built from
		// it, for example "A", "A-copy suffix" and so on.
		QFilter codeFilter = new QFilter("name", "like", copyName + "%");
		DynamicObjectCollection sameNames = QueryServiceHelper.query(TDM_ELEMENT_GROUP, selectFields,
				new QFilter[] { codeFilter });
		if (EmptyCheckUtils.isEmpty(sameNames)) {
			// Used only when no existing name starts with the source name, for example when the
			// stored name no longer matches the one read for the copy.
			copyElement.set("name", String.format(ResManager.loadKDString("%s-复制", "ElementListPlugin_8", "taxc-tdm-formplugin"),copyName));
		}
		else {
			List<String> sameNameList = sameNames.stream().map(v -> v.getString("name")).collect(Collectors.toList());
			StringBuilder ukNameStr = new StringBuilder();
			ukNameStr.append(copyName);
			// Appends the localized copy suffix until the name is unused. With existing names "A"
			// and "A" plus one suffix, the loop runs twice and produces "A" followed by two
			// suffixes.
			while(sameNameList.contains(ukNameStr.toString())) {
				ukNameStr.append(ResManager.loadKDString("-复制", "ElementListPlugin_9", "taxc-tdm-formplugin"));
			}
			copyElement.set("name", ukNameStr.toString());	
		}
	}
	
	
	/** 
	 * 
	 * @Description: 禁用
	 */
	private void disable() {
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list == null || list.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择数据。",
					"ElementListPlugin_6", "taxc-tdm-formplugin"));
			return;
		}
		List<Object> ids = new ArrayList<>();
		for (ListSelectedRow lsr : list) {
			// doDisable returns true when the element is referenced. The first referenced element
			// throws, so nothing in the selection gets disabled.
			if (doDisable(lsr)) {
				throw new KDBizException(String.format(ResManager.loadKDString(
						"元素编码【%s】已被引用，不可被禁用，请核实后再进行操作。", "ElementListPlugin_10", "taxc-tdm-formplugin"),
						lsr.getNumber()));
			} else {
				ids.add(lsr.getPrimaryKeyValue());
			}
		}
		QFilter codeFilter = new QFilter("id", "in", ids);
		DynamicObject[] elements = BusinessDataServiceHelper.load(TDM_ELEMENT_GROUP, "id,enable,number",
				new QFilter[] { codeFilter });
		if (EmptyCheckUtils.isEmpty(elements)) {
			return;
		}
		for (DynamicObject element : elements) {
			String ableflag = element.getString("enable");
			// If any loaded element already carries the NO code, the method shows an error and
			// returns before saving. None of the selected elements is then updated, even those
			// that were still enabled.
			if (BooleanEnum.NO.getCode().equalsIgnoreCase(ableflag)) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("元素编码\"%s\"已禁用。",
						"ElementListPlugin_21", "taxc-tdm-formplugin"), element.getString("number")));
				return;
			}
			// "0" is written as the disabled value. confirmCallBack and openBizCheckDialog treat
			// "1" as enabled.
			element.set("enable", "0");
		}
		SaveServiceHelper.update(elements);
		this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。",
				"ElementListPlugin_12", "taxc-tdm-formplugin"));

	}

	/**
	 * 
	 * @Description: 按主键查询元素
	 * @param elementid
	 * @return
	 */
	public DynamicObject queryEleById(String elementid) {
		// The field list covers everything closedCallBack copies into the new element, including
		// the time-deviation fields that are recomputed there.
		String selectFields = "name,number, status, enable,group, bottom, preset, json, json_tag, describe, timedeviationcount, timedeviationtype, timedeviationdirection, timedeviation, typevalue, autorefresh, isvariable, formulaname,risktimedeviationtype, "
				+ " formula, gathercount, datatype, taxtype,draftpurpose,taxareagroup";
		// Long.parseLong requires a numeric id string. Callers pass String.valueOf of the row's
		// primary key.
		QFilter codeFilter = new QFilter("id", "=", Long.parseLong(elementid));
		DynamicObject element = QueryServiceHelper.queryOne(TDM_ELEMENT_GROUP, selectFields,
				new QFilter[] { codeFilter });
		return element;
	}

	/**
	 * 
	 * @Description: 禁用校验引用
	 * @param lsr
	 * @return
	 */
	private boolean doDisable(ListSelectedRow lsr) {

		DynamicObject element = queryEleById(String.valueOf(lsr.getPrimaryKeyValue()));

		// Finds non-bottom elements whose json_tag contains this element's number as a substring.
		// Any hit means the element is referenced.
		QFilter filter = new QFilter("json_tag", "like", "%" + element.get("number") + "%");
		QFilter filter2 = new QFilter("bottom", "=", "0");
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(TDM_ELEMENT_GROUP,
				"id,number,name,bottom", new QFilter[] { filter, filter2 });
		if (EmptyCheckUtils.isEmpty(dynamicObjects)) {
			// Only when no composite element refers to it does the check go on to the risk
			// definitions and risk results.
			return doDisableByRisk(element);
		}
		return true;

	}
	
	/**
	 * 
	 * @Description: 是否有风险引用标签为真
	 * @param element
	 */		
	private boolean doDisableByRisk(DynamicObject element) {
		// Risk definitions reference an element either by number in their json or by a "${"
		// placeholder followed by its name in an entry's explain text.
		QFilter qFilter = new QFilter("json", "like", "%" + element.getString("number") + "%");
		QFilter qFilter2 = new QFilter("entryentity.explain", "like", "%${" + element.getString("name") + "%");
		qFilter.or(qFilter2);

		// 元素验证定义
		QFilter qFilter3 = new QFilter("entryentity.text", "like", "%" + element.getString("number") + "%");
		// Element-verify definitions whose entry text contains the number add their ids as a
		// further condition on the risk-definition query.
		DynamicObjectCollection bds = QueryServiceHelper.query("tctrc_element_verify", "id", new QFilter[] { qFilter3 });
		if (EmptyCheckUtils.isNotEmpty(bds)) {
			List<Long> bdids = bds.stream().map(v -> v.getLong("id")).distinct().collect(Collectors.toList());
			QFilter qFilter4 = new QFilter("id", "in", bdids);
			qFilter.or(qFilter4);
		}

		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(RISK_DEFINITION, "id", new QFilter[] { qFilter });
		if (EmptyCheckUtils.isNotEmpty(dynamicObjects)) {
			return true;
		}

		// 风险检测结果
		QFilter qFilter4 = new QFilter("json", "like", "%" + element.getString("number") + "%");
		DynamicObjectCollection dynamicObjects2 = QueryServiceHelper.query("tctrc_risk_run_result", "id",
				new QFilter[] { qFilter4 });
		return EmptyCheckUtils.isNotEmpty(dynamicObjects2);
	}

	/**
	 * 显示元素引用
	 * 
	 * @Description:
	 */
	private void showElementIndex() {
		BillList billlist = this.getControl("billlistap");
		ListSelectedRowCollection list = billlist.getSelectedRows();
		if (list == null || list.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择数据。",
					"ElementListPlugin_6", "taxc-tdm-formplugin"));
			return;
		}
		// The reference-detail dialog accepts at most 20 selected elements. 21 or more are
		// rejected before anything is built.
		if (list != null && list.size() > 20) {
			this.getView().showErrorNotification(ResManager.loadKDString("选择数据不能超过20条。",
					"ElementListPlugin_13", "taxc-tdm-formplugin"));
			return;
		}
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (ListSelectedRow lsr : list) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("number", lsr.getNumber());
			map.put("name", lsr.getName());
			map.put("id", String.valueOf(lsr.getPrimaryKeyValue()));
			result.add(map);
		}
		// 元素引用详情弹框
		FormShowParameter param = new FormShowParameter();
		param.setFormId("tdm_element_index_info");
		Map<String, Object> customParams = new HashMap<>(8);
		// Each selected row is passed as a map of number, name and id strings, serialized together
		// as a JSON array under "elementindex".
		customParams.put("elementindex", SerializationUtils.toJsonString(result));
		param.setCustomParams(customParams);

		StyleCss sc = new StyleCss();
		param.setCaption(ResManager.loadKDString("元素引用详情", "ElementListPlugin_14", "taxc-tdm-formplugin"));
		param.getOpenStyle().setInlineStyleCss(sc);
		param.getOpenStyle().setShowType(ShowType.Modal);

		this.getView().showForm(param);
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		ColumnDesc source = (ColumnDesc) e.getSource();
		// For non-bottom rows these two columns are shown blank, while the stored values are kept.
		// Other columns keep their default formatting.
		if("timedeviationcount".equals(source.getKey()) || "datatype".equals(source.getKey())){
			DynamicObject rowData = e.getRowData();
			boolean bottom = rowData.getBoolean("bottom");
			if (!bottom) {
				e.setFormatValue("");
			}
		}
	}

	/**
	 * 
	 * @Description: 删除回调事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Only the Yes answer to the delete box gets here. Cancel and other callbacks go straight
		// to super.confirmCallBack.
		if (DELETE_REOCRD.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
			BillList billList = this.getControl("billlistap");
			// The selection is read again at confirmation time, so rows changed after deleteRecord
			// ran are the ones that get checked and deleted.
			ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
			List<Object> pkids = new ArrayList<Object>();
			for (ListSelectedRow selectedRow : listSelectedRows) {
				pkids.add(selectedRow.getPrimaryKeyValue());
			}
			QFilter qFilter = new QFilter("id", "in", pkids);
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(TDM_ELEMENT_GROUP, "number,enable,preset",
					new QFilter[] { qFilter });

			// Rows are checked in query order, and the first enabled or preset row stops the whole
			// delete. No row is deleted in that case.
			for (DynamicObject dynamicObject : dynamicObjects) {
				if ("1".equalsIgnoreCase(dynamicObject.getString("enable"))) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("编码“%s”：状态为启用，不允许被删除。",
									"ElementListPlugin_15", "taxc-tdm-formplugin"), dynamicObject.get("number")));
					return;
				}
				if ("1".equalsIgnoreCase(dynamicObject.getString("preset"))) {
					this.getView().showTipNotification(
							String.format(ResManager.loadKDString("编码为“%s”预设数据不可删除。",
									"ElementListPlugin_16", "taxc-tdm-formplugin"), dynamicObject.get("number")));
					return;
				}
			}
			// All selected ids are removed by one filter-based delete, and then one log entry is
			// written for the whole batch.
			DeleteServiceHelper.delete(TDM_ELEMENT_GROUP, new QFilter[] { qFilter });
			String opName = ResManager.loadKDString("删除","ElementListPlugin_20", "taxc-tdm-formplugin");
			String opDesc = ResManager.loadKDString("删除成功。",
					"ElementListPlugin_17", "taxc-tdm-formplugin");
			AppLogUtils.addLog(TDM_ELEMENT_GROUP, opName, opDesc);
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
					"ElementListPlugin_17", "taxc-tdm-formplugin"));
			this.getView().invokeOperation("refresh");

		}

		super.confirmCallBack(event);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// 处理复制数据
		if ("copydailog".equals(closedCallBackEvent.getActionId())
				&& null != closedCallBackEvent.getReturnData()) {
			// The dialog's return data is taken as the new time-deviation type for every copy. A
			// null return skips copying entirely.
			String timedeviationtype = String.valueOf(closedCallBackEvent.getReturnData());
			BillList billlist = this.getControl("billlistap");
			ListSelectedRowCollection list = billlist.getSelectedRows();
			List<DynamicObject> saveList = new ArrayList<>(list.size());
			for (ListSelectedRow lsr : list) {
				DynamicObject element = queryEleById(String.valueOf(lsr.getPrimaryKeyValue()));

				DynamicObject copyElement = BusinessDataServiceHelper.newDynamicObject(TDM_ELEMENT_GROUP);
				// The source row is copied field by field. The id is cleared so the save creates a
				// new record instead of overwriting the original.
				BeanCopyUtils.copyDynamicObject(element, copyElement);
				copyElement.set("id", null);
				copyElement.set("timedeviationtype", timedeviationtype);

				// 重新获取时间偏离类型
				String timeDeviationType = copyElement.getString("timedeviationtype");
				String timeDeviationDirection = copyElement.getString("timedeviationdirection");
				String timeDeviationCount = copyElement.getString("timedeviationcount");
				Integer deviationCount = 0;
				// The count is parsed only if it is numeric. Otherwise 0 is used, for example an
				// empty count gives 0 when building the deviation description.
				if (StringUtils.isNumeric(timeDeviationCount)) {
					deviationCount = Integer.valueOf(timeDeviationCount);
				}

				// The description is rebuilt from direction, count and the new type, so it stays
				// consistent with the type chosen in the dialog.
				copyElement.set("timedeviation",
						TimeDeviatedEnum.getDeviatedDesc(timeDeviationDirection, deviationCount, timeDeviationType));
				copyElement.set("number", null);
				// Copies are never preset, so the delete and tree checks on preset data don't
				// apply to them.
				copyElement.set("preset", "0");

				// The number is generated while the copy's number is still null and is written
				// back only after the name has been made unique.
				String number = getUKNubmer(copyElement);
				setUkName(copyElement);
				copyElement.set("number", number);

				saveList.add(copyElement);
			}
			if (!saveList.isEmpty()) {
				// All copies are saved in a single call. An empty selection saves nothing but
				// still refreshes the list.
				SaveServiceHelper.save(saveList.toArray(new DynamicObject[]{}));
			}
			billlist.refresh();
		}

		super.closedCallBack(closedCallBackEvent);
	}

	/**
	 * 
	 * @Description: 获取唯一编号
	 * @param copyElement
	 * @return
	 */
	private String getUKNubmer(DynamicObject copyElement) {
		ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
		// The first getNumber result is not used. readNumber then supplies the candidate that is
		// checked.
		codeRuleService.getNumber(TDM_ELEMENT_GROUP, copyElement, null);
		String number1 = codeRuleService.readNumber(TDM_ELEMENT_GROUP, copyElement, null);
		if (EmptyCheckUtils.isEmpty(number1)) {
			throw new KDBizException(ResManager.loadKDString("请先去配置编码规则。",
					"ElementListPlugin_18", "taxc-tdm-formplugin"));
		}
		// If the previewed number contains the localized random-code marker, a real number is
		// taken from getNumber instead.
		if (StringUtil.contains(number1, ResManager.loadKDString("随机码",
				"ElementListPlugin_19", "taxc-tdm-formplugin"))) {
			number1 = codeRuleService.getNumber("tdm_element_group", copyElement, null);
		}
		QFilter qFilter = new QFilter("number", "=", number1);
		if (QueryServiceHelper.exists(TDM_ELEMENT_GROUP, new QFilter[] { qFilter })) {
			// Retries with a new code-rule number until no stored element has it. There is no
			// limit on the number of retries.
			return getUKNubmer(copyElement);
		} else {
			return number1;
		}
	}

}
