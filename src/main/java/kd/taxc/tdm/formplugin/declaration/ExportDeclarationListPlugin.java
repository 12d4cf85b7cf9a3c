/*
 * List plugin for export declarations. It marks submit and audit with an extra option and reacts
 * after list operations. It refreshes the list after a successful "calmylaj" and opens a
 * collection page in a new tab when DzkaHelper.supportDzka() allows it. Otherwise it opens a modal
 * download form, whose date range and org defaults come from buildDownloadParams, or it opens a
 * monitor list of declare records.
 */
package kd.taxc.tdm.formplugin.declaration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.integration.supplier.dzka.helper.DzkaHelper;
import kd.taxc.tdm.common.util.DateUtils;

public class ExportDeclarationListPlugin extends AbstractListPlugin {

	/**
	 * Operation key handled after it runs, whether or not it succeeded.
	 */
	private static final String COLLECT = "collect";
	private static final String SUBMIT = "submit";
	private static final String AUDIT = "audit";
	private static final String BTN_COLLECTDATA = "collectdata";
	private static final String BTN_COLLECT_CONFIG = "collect_config";
	private static final String BTN_COLLECT_MONITOR = "collect_monitor";
	private static final String OP_COLLECT = "op_collectdata";
	private static final String OP_COLLECTMONITOR = "op_collectmonitor";
 
	
	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String key = source.getOperateKey();
        // Only submit and audit get the option here; the bill form plugin also sets it for save.
        if (SUBMIT.equals(key) || AUDIT.equals(key)) {
        	source.getOption().setVariableValue("extendParam", "1");
        }

    }
    
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String key = args.getOperateKey();
		// Compared without regard to case; the list is refreshed only when the operation
		// succeeded.
		if (StringUtil.equalsIgnoreCase("calmylaj", key)) {
			if (args.getOperationResult().isSuccess()) {
				this.getView().invokeOperation("refresh");
			}
		} 
		 else if(COLLECT.equals(key)) {
			// When collection is not supported, a tip is shown and nothing opens.
			if(!DzkaHelper.supportDzka()) {
				this.getView().showTipNotification(ResManager.loadKDString("未配置南方电子口岸信息，暂不支持采集功能", "ExportDeclarationListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
				return;
			}
			openDzka();
		}
		 else if(OP_COLLECT.equals(key)) {
			// Unlike "collect", this key needs a successful result and falls back to the download
			// form instead of showing a tip.
			if (args.getOperationResult().isSuccess()) {
				if(!DzkaHelper.supportDzka()) {
					openDownload();
				}else {
					openDzka();
				}
			}
		}else if(OP_COLLECTMONITOR.equals(key)) {
			openMonitor();
		}
	}

    private void openDzka() {
        FormShowParameter params = new FormShowParameter();
        params.setCaption(ResManager.loadKDString("南方电子口岸", "ExportDeclarationListPlugin_1", "taxc-tdm-formplugin", new Object[0]));
        // 指定页面id
        params.setFormId("tdm_dzka_window");
        // The page opens as a new tab of the main window, not as a dialog.
        params.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(params);
    }

	private void openDownload() {
		Map<String, Object> customParams = buildDownloadParams();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("tsate_export_form_cms");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCustomParams(customParams);
		this.getView().showForm(parameter);
	}

	/**
	 * Builds the parameters for the download form: a date range and the user's permitted org ids,
	 * plus a default org only when at least one org is permitted.
	 */
	public Map<String, Object> buildDownloadParams() {
		Map<String, Object> customParams = new HashMap<>(8);
		Date nowDate = new Date();
		// 往前推6天
		Date oneWeekAgo = DateUtils.addDay(nowDate, -6);
		customParams.put("startUpdateDate", oneWeekAgo);
		customParams.put("endUpdateDate", nowDate);
		
		Long userId = RequestContext.get().getCurrUserId();
		Long currentOrgId = RequestContext.get().getOrgId();
		@SuppressWarnings("unchecked")
		List<Long> hasPermOrgIds = PermDataServiceHelper.getAllPermOrgs(userId, "tdm", "tdm_export_declaration", "47156aff000000ac", "40").getData();
		customParams.put("hasPremOrgIds", hasPermOrgIds);
		// With no permitted org, "defaultOrgId" is not put at all.
		if(hasPermOrgIds.isEmpty()) {
			return customParams;
		}
		Long defaultOrgId = currentOrgId;
		List<Object> orgFilter = ((IListView) this.getView()).getControlFilters().getFilter("org.id");
		// The org filter counts as set unless it is empty or holds a single blank string.
		if(orgFilter != null && !orgFilter.isEmpty() && (orgFilter.size() != 1 || !StringUtils.isEmpty((String)orgFilter.get(0)))) {
			defaultOrgId = null;
			List<Long> selectedOrgList = new ArrayList<>(orgFilter.size());
			// The current org wins when it is both selected and permitted; otherwise the first
			// permitted org in filter order is used. With filter [5, 8], permitted {5, 8} and
			// current 8, the result is 8; with current 3 it is 5; with filter [9] and permitted
			// {5} it stays null.
			for(Object selectOrgStr : orgFilter) {
				Long selectOrgId = Long.parseLong(String.valueOf(selectOrgStr));
				if(currentOrgId.equals(selectOrgId) && hasPermOrgIds.contains(selectOrgId)) {
					defaultOrgId = currentOrgId;
					break;
				}
				selectedOrgList.add(selectOrgId);
			}
			if(defaultOrgId == null) {
				for(Long permOrgId : selectedOrgList) {
					if(hasPermOrgIds.contains(permOrgId)) {
						defaultOrgId = permOrgId;
						break;
					}
				}
			}
		}else if(hasPermOrgIds.contains(currentOrgId)) {
			defaultOrgId = currentOrgId;
		}else {
			defaultOrgId = hasPermOrgIds.get(0);
		}
		customParams.put("defaultOrgId", defaultOrgId);
		return customParams;
	}

	private void openMonitor() {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("tsate_declare_record");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String,Object> customeParams = new HashMap<>(4);
        // Preset value for the monitor list's "tasktype.number" parameter.
        customeParams.put("tasktype.number", "CKBGDXZ");
        param.setCustomParams(customeParams);
        this.getView().showForm(param);
	}
	
}
