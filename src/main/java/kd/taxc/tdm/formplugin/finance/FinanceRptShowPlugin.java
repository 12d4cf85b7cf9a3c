/*
 * Shows and edits the filled-in amounts of one financial report declaration, identified by the
 * "sbbid" custom parameter. On new data it loads the main record, copies its header fields into
 * the model, and builds one entry row per template item, filling amounts from already-saved report
 * rows. It keeps the report type, book type and declaration id in the page cache for later steps.
 * After binding it checks permission and takes a data mutex on the declaration, and a save is
 * cancelled while another user holds that lock. Save writes a changed book type to the main record
 * and then inserts or updates report rows in one transaction; releasing the page frees the lock.
 */
package kd.taxc.tdm.formplugin.finance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.user.UserDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.common.util.DBUtils;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.constant.FinanceReportMappingEnum;
import kd.taxc.tdm.formplugin.utils.FinanceTemplateUtils;

/**
 * 填报明细 
 */
public class FinanceRptShowPlugin extends AbstractFormPlugin {
	private static final Log LOGGER = LogFactory.getLog(FinanceRptShowPlugin.class);

	private static final String SBBID = "sbbid";
	private static final String BAR_SAVE = "bar_save";
	private static final String TOOL_BARAP = "toolbarap";
	private static final String ENTRY_ENTITY = "entryentity";
	private static final String ITEM_TYPE = "itemtype";
	private static final String RPT_ITEM = "item.id";
	private static final String CACHE_SBBID = "cache_sbbid";
	private static final String CACHE_TYPE_KEY = "cache_type_key";
	/**
	 * Serves as the model field key, the main-record property and the page cache key; the cached
	 * value holds the book type as loaded or last saved, and saveMainDatas compares the model
	 * value against it.
	 */
	private static final String CACHE_ACCOUNTBOOKSTYPE = "accountbookstype";
	
	/**
	 * 申报主表entity
	 */
	private static final String TDM_FINANCE_MAIN = "tdm_finance_main";

	/**
	 * 报表模板entity
	 * tdm_finance_template
	 */
	private static final String TDM_FINANCE_TEMPLATE = "tdm_finance_template";
	
	/**
	 * 报表填报的entity
	 * tdm_finance_detail
	 */
	private static final String TDM_FINANCE_DETAIL="tdm_finance_detail";

	@Override
	public void registerListener(EventObject e) {
		// Routes item clicks from this toolbar to the plugin.
		addItemClickListeners(TOOL_BARAP);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		//处理汇总所有者权益变动表和所有者变动表精度问题，金额控件都默认隐藏
		getView().setVisible(false, "amount1","amount2","amount3","amount4","amount5");
		// Hides the hbsyzqybdb amount fields up front; showAmountField later makes visible only
		// those that apply to the loaded type.
		setFieldShow(FinanceReportMappingEnum.getAmountFieldByType("hbsyzqybdb"), Boolean.FALSE);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Without an sbbid parameter nothing is loaded and the cache keys stay unset, so the later
		// lock calls receive null and return early.
		if (StringUtils.isNotBlank(customParams.get(SBBID))) {
			Long id = Long.parseLong(String.valueOf(customParams.get(SBBID)));
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id, TDM_FINANCE_MAIN);
			getModel().setValue("org", object.get("org"));
			getModel().setValue("period", object.getDate("skssqq"));
			getModel().setValue("type", object.get("templatetype"));
			getModel().setValue("template", object.get("template"));
			getModel().setValue(CACHE_ACCOUNTBOOKSTYPE, object.get(CACHE_ACCOUNTBOOKSTYPE));
			getModel().setValue("isadjust", object.get("isadjust"));
			getModel().setValue("adjperi", object.get("adjperi"));
			String type = object.getString("templatetype.id");
			//报表填报已存在数据
			Map<String, DynamicObject> reportDatas = FinanceTemplateUtils.queryReportDatas(type, id);
			// With no template on the main record the grid stays empty, but the page cache is
			// still filled below.
			if(object.get("template") != null){
				buildReportItem(type, object.getLong("template.id"), reportDatas);
			}
			getPageCache().put(CACHE_TYPE_KEY, type);
			getPageCache().put(CACHE_ACCOUNTBOOKSTYPE, object.getString(CACHE_ACCOUNTBOOKSTYPE));
			getPageCache().put(CACHE_SBBID, String.valueOf(id));
			String datasource = object.getString("datasource");
			// Declarations whose datasource is "xttb" are read-only here: save, base info and the
			// entry grid are disabled.
			if("xttb".equals(datasource)) {
				getView().setEnable(false, BAR_SAVE, "fs_baseinfo", ENTRY_ENTITY);
			}
		}

		updateHeightLimit();
	}

	@Override
	public void afterBindData(EventObject e) {
		// Without this permission on the parent view the form switches to view status and save is
		// disabled; the lock is still requested below.
		boolean hasSpecificPerm = PermissionUtils.hasSpecificPerm(getView().getParentView(), "4715a0df000000ac");
		if (!hasSpecificPerm) {
			getView().setStatus(OperationStatus.VIEW);
			getView().setEnable(false, BAR_SAVE);
		}

		// Uses the id cached in afterCreateNewData; if another user holds the lock, the entry grid
		// and book type field are disabled.
		requireLock(getPageCache().get(CACHE_SBBID));

		EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
		entryGrid.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
	}

	private void updateHeightLimit() {
		Map<String, Object> updateParams = new HashMap<>();
		updateParams.put("heightLimit", false);
		// Turns off the entry grid's height limit through its control metadata.
		getView().updateControlMetadata(ENTRY_ENTITY, updateParams);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		final String itemKey = afterDoOperationEventArgs.getOperateKey();
		// Runs after the platform's save; beforeDoOperation has already cancelled it when another
		// user holds the lock.
		if ("save".equals(itemKey)) {
			// Both writes share one required transaction; any exception marks it for rollback so
			// neither part is kept, and the message is shown to the user.
			try (TXHandle tx = TX.required()) {
				try {
					String sbbid = getPageCache().get(CACHE_SBBID);
					saveMainDatas(sbbid);
					saveReportDatas(sbbid);
					// Refreshes the cached book type, so the next save compares against the value
					// just written.
					getPageCache().put(CACHE_ACCOUNTBOOKSTYPE, (String) getModel().getValue(CACHE_ACCOUNTBOOKSTYPE));
					getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FinanceRptShowPlugin_0", "taxc-tdm-formplugin", new Object[0]));
				} catch (Exception e) {
					LOGGER.error("FinanceRptShowPlugin itemClick", e.getMessage());
					tx.markRollback();
					getView().showErrorNotification(
							String.format(ResManager.loadKDString("保存失败:%s", "FinanceRptShowPlugin_1", "taxc-tdm-formplugin", new Object[0]), e.getMessage()));
				}
			}
		}
	}

	/**
	 * 保存报表
	 * @param sbbid
	 */
	private void saveReportDatas(String sbbid) {
		// Re-queries saved rows at save time, so rows inserted by an earlier save on this page are
		// updated rather than inserted again. An empty grid writes nothing.
		DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY_ENTITY);
		if (entry.size() > 0) {
			String type = getPageCache().get(CACHE_TYPE_KEY);
			String entityName = FinanceReportMappingEnum.getEntityNameByType(type);
			List<String> amountFields = FinanceReportMappingEnum.getAmountFieldByType(type);
			Map<String, DynamicObject> reportDatas = FinanceTemplateUtils.queryReportDatas(type, Long.parseLong(sbbid));
			List<DynamicObject> saveList = new ArrayList<>();
			List<DynamicObject> updateList = new ArrayList<>();
			for (DynamicObject row : entry) {
				String itemkey = row.getString(RPT_ITEM);
				DynamicObject itemObj = null;
				// An item id found among the saved rows updates that row; otherwise a new row gets
				// a fresh id, the sbbid and the item, and goes into a separate insert batch.
				if (reportDatas.size() > 0 && reportDatas.containsKey(itemkey)) {
					itemObj = reportDatas.get(itemkey);
					setAmountValue(type, amountFields, itemObj, row);
					updateList.add(itemObj);
				} else {
					itemObj = BusinessDataServiceHelper.newDynamicObject(entityName);
					Long id = DBUtils.getLongId(entityName);
					itemObj.set("id", id);
					itemObj.set("sbbid", sbbid);
					itemObj.set("ewblxh", row.get(RPT_ITEM)); //原始二维表序号
					itemObj.set("reportitem", row.get(RPT_ITEM));
					
					setAmountValue(type, amountFields, itemObj, row);
					saveList.add(itemObj);
				}
			}
			if (saveList.size() >0) {
				SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
			}
			if (updateList.size() >0) {
				SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * 赋值
	 * @param type
	 * @param amountFields
	 * @param itemObj
	 * @param row
	 */
	private void setAmountValue(String type, List<String> amountFields, DynamicObject itemObj, DynamicObject row) {
		// Grid columns map to entity fields by position: amount1 feeds the first field in the
		// type's list, amount2 the second, and so on; for syzqybdb and hbsyzqybdb the grid column
		// has the same key as the field. The first value failing the length check throws, which
		// rolls back the whole save.
		for(int i = 0; i < amountFields.size(); i++) {
			String field = amountFields.get(i);
			String key = "amount" + (i + 1);
			if ("syzqybdb".equals(type) || "hbsyzqybdb".equals(type)) {//处理汇总所有者权益变动表和所有者变动表精度问题
				key = field;
			}
			Object value = row.get(key);
			if (!checkAmountValue(value.toString())) {
				throw new KDBizException(ResManager.loadKDString(" 金额整数位长度不能超过13位。", "FinanceRptShowPlugin_2", "taxc-tdm-formplugin", new Object[0]));
			}
			itemObj.set(field, value);
		}
	}

	/**
	 * 校验金额整数位
	 * @param value
	 * @return
	 */
	private boolean checkAmountValue(String value) {
		// Counts the characters before the first dot, or the whole string if there is none.
		// Example: "12345678901234.5" has its dot at index 14, over 13, so it fails;
		// "1234567890123" has length 13 and passes. A leading minus sign counts toward the 13.
		int index = value.indexOf('.');
		if (index < 0) {
			index = value.length();
		}
		return index <= 13;
	}

	/**
	 * 保存主表
	 * @param sbbid
	 */
	private void saveMainDatas(String sbbid) {
		//1.主表保存
		String accountbookstype = (String)this.getModel().getValue(CACHE_ACCOUNTBOOKSTYPE);
		//判断现在主表的账簿类型是否发生变化
		if (!accountbookstype.equals(getPageCache().get(CACHE_ACCOUNTBOOKSTYPE))) {
			// The main record is written only when the book type differs from the cached one; only
			// id and accountbookstype are loaded, and a missing record is skipped.
			DynamicObject dynamicObject =
					BusinessDataServiceHelper.loadSingle(TDM_FINANCE_MAIN, "id,accountbookstype", new QFilter[]{new QFilter("id", "=", Long.parseLong(sbbid))});
			if (dynamicObject != null){
				dynamicObject.set(CACHE_ACCOUNTBOOKSTYPE,accountbookstype);
				SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
			}
		}
	}

	/**
	 * 根据模板生成报表项，并处理已存在表项数据内容
	 * @param type 报表类型
	 * @param reportDatas 已存在数据
	 */
	private void buildReportItem(String type, Long templateId, Map<String, DynamicObject> reportDatas) {
		
		// Makes the type's amount columns visible and sets their headers before rows are filled.
		showAmountField(type);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, TDM_FINANCE_TEMPLATE);
		DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
		if (entryColl.size() > 0) {
			IDataModel model = this.getModel();
			// Between beginInit and endInit the old rows are deleted and one row per template item
			// is created; updateView then redraws the grid once.
			model.beginInit();
			model.deleteEntryData(ENTRY_ENTITY);
			model.batchCreateNewEntryRow(ENTRY_ENTITY, entryColl.size());
			List<String> amountFields = FinanceReportMappingEnum.getAmountFieldByType(type);
			// Row i mirrors template row i. Amounts are copied only for items with saved data,
			// using the same positional or same-name mapping as setAmountValue; other rows stay
			// empty.
			for (int i = 0; i < entryColl.size(); i++) {
				DynamicObject itemObj = entryColl.get(i);
				this.getModel().setValue(ITEM_TYPE, itemObj.get(ITEM_TYPE), i);
				this.getModel().setValue("item", itemObj.get(RPT_ITEM), i);
				this.getModel().setValue("rownumber", itemObj.get("rownumber"), i);
				String itemkey = itemObj.getString(RPT_ITEM);
				if (reportDatas.containsKey(itemkey)) {
					DynamicObject reportData = reportDatas.get(itemkey);
					for (int y = 0; y < amountFields.size(); y++) {
						String field = amountFields.get(y);
						if ("syzqybdb".equals(type) || "hbsyzqybdb".equals(type)) {//处理汇总所有者权益变动表和所有者变动表精度问题
							this.getModel().setValue(field, reportData.getBigDecimal(field), i);
						} else {
							this.getModel().setValue("amount" + (y+1), reportData.getBigDecimal(field), i);
						}
					}
				}
			}
			model.endInit();
			getView().updateView(ENTRY_ENTITY);
		}
	}

	/**
	 * 显示指定类型下的金额字段名称，并处理多语言
	 * @param type 报表类型
	 */
	private void showAmountField(String type) {
		List<String> amountFields = FinanceReportMappingEnum.getAmountFieldByType(type);
		Map<String, LocaleString> nameMap = FinanceTemplateUtils.queryEntityFieldName(type);
		EntryGrid entry = this.getControl(ENTRY_ENTITY);
		// Only fields present in the entity's name map are shown. For ordinary types the
		// positional column gets that localized name as its header, e.g. the second field's name
		// becomes the header of amount2; for the two equity change types the field's own column is
		// shown as it is.
		for(int i = 0; i < amountFields.size(); i++) {
			String field = amountFields.get(i);
			if(nameMap.containsKey(field) ) {//多语言处理
				if ("syzqybdb".equals(type) || "hbsyzqybdb".equals(type)) {//处理汇总所有者权益变动表和所有者变动表精度问题
					getView().setVisible(true, field);
				} else {
					entry.setColumnProperty("amount" + (i + 1), "header", nameMap.get(field));
					getView().setVisible(true, "amount" + (i + 1));
				}
			}
		}
	}
	
	/**
	 * 批量设置控件显示或隐藏
	 * @param fileds        控件集合
	 * @param status        状态
	 */
	private void setFieldShow(List<String> fileds,Boolean status) {
		// A null or empty list changes nothing.
		if(fileds != null && fileds.size() > 0) {
			for(String field : fileds) {
				getView().setVisible(status, field);
			}
		}
	}

	@Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Cancels save only when checkLock finds the declaration locked by another user; checkLock
        // also shows the tip naming that user.
        if (StringUtil.equalsIgnoreCase("save", operateKey) && checkLock(getPageCache().get(CACHE_SBBID))) {
            args.setCancel(true);
        }
    }
    
    public void pageRelease(EventObject e) {
    	// Frees the lock this page took, when the page is released.
    	releaseLock();//界面释放后释放申报数据
    }


	/**
	 * 校验数据
	 * @param sbbId
	 * @return
	 */
	protected boolean checkLock(String sbbId) {
		// Returns true only when a lock exists for the id and its userid differs from the current
		// user; the holder's name stays empty if the lookup fails. A blank id is never treated as
		// locked.
		if (StringUtil.isEmpty(sbbId)) {
			return false;
		}
		DataMutexImpl dataMutex = new DataMutexImpl();
		Map<String, String> lockInfo = dataMutex.getLockInfo(sbbId, "default_netctrl", TDM_FINANCE_DETAIL);
		if (lockInfo != null && !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
			String username = "";
			TaxResult<String> result = UserDataServiceHelper.queryUserNameByIds(Long.valueOf(lockInfo.get("userid")));
			if (result != null && result.isSuccess()) {
				username = result.getData();
			}
			getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系管理员。", "FinanceRptShowPlugin_3", "taxc-tdm-formplugin", new Object[0]), username));
			return true;
		}
		return false;
	}

	/**
	 * 加锁
	 * @param sbbid
	 */
	protected void requireLock(String sbbid) {
		// Any lock already held by this page is released first. On success the id is cached under
		// id_lock, the key releaseLock reads, and the grid and book type field are enabled; on
		// failure they are disabled only when another user holds the lock.
		if (sbbid == null){
			return;
		}
		releaseLock();
		StringBuilder message = new StringBuilder();
		boolean newMutexLocked = MutexHelper.require(TDM_FINANCE_DETAIL, sbbid, "save", Boolean.FALSE, message);
		if (!newMutexLocked) {
			if (checkLock(sbbid)) {
				getView().setEnable(Boolean.FALSE, ENTRY_ENTITY, CACHE_ACCOUNTBOOKSTYPE);
			}
		}else {
			getPageCache().put("id_lock", sbbid);
			getView().setEnable(Boolean.TRUE, ENTRY_ENTITY, CACHE_ACCOUNTBOOKSTYPE);
		}
	}

	/**
	 * 释放
	 */
	protected void releaseLock() {
		// Releases only when id_lock is set, is not the text "null", and the lock's holder is the
		// current user, so this page never frees a lock taken by someone else.
		String lockId = getPageCache().get("id_lock");
		if (StringUtil.isEmpty(lockId) || "null".equalsIgnoreCase(lockId)) {
			return;
		}
		DataMutexImpl dataMutex = new DataMutexImpl();
		Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "default_netctrl", TDM_FINANCE_DETAIL);
		if (lockInfo != null && lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
			MutexHelper.release(TDM_FINANCE_DETAIL, "save", lockId);
		}
	}
}
