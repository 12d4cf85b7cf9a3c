/*
 * Form plugin for the export declaration bill, a header plus an entry grid of rows. On a new bill
 * it fills the "mylajcurrency" field from a currency looked up by a constant id. The "hscode"
 * picker is limited to entries whose date range covers the declaration date. Save, submit and
 * audit are cancelled when the org is not a tax org, and new rows are refused until a declaration
 * date is set. When the declaration date changes, rows whose hscode period no longer covers it are
 * listed in a confirm box, and confirmCallBack then deletes them or restores the old date. Most
 * property changes and row deletions are passed to ExportDeclarationAlgorithmForForm for
 * recalculation.
 */
package kd.taxc.tdm.formplugin.declaration;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bd.currency.CurrencyDataServiceHelper;
import kd.taxc.tdm.business.declaration.algorithm.ExportDeclarationAlgorithmForForm;
import kd.taxc.tdm.common.constant.ExportDeclarationConstant;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * @description 报关单基本信息
 */
public class ExportDeclarationFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	// 保存
	private final static String SAVE = "save";
	// 提交
	private final static String SUBMIT = "submit";
	// 审核
	private final static String AUDIT = "audit";

	/**
	 * Header field recording where the bill came from: import writes "2" and copy writes "1".
	 */
	private final static String DATASOURCE = "datasource";
	/**
	 * Key of the entry grid whose rows hold the hscode, item number and quantities handled below.
	 */
	private final static String ENTRYENTITY = "entryentity";
	// 报关分录列表-核销数量
	private final static String ENTRY_WRITEOFFQTY = "writeoffqty";
	// 报关分录列表-未核销数量
	private final static String ENTRY_UNWRITEOFFQTY = "unwriteoffqty";
	/**
	 * Traded quantity of a row; after a copy it becomes the row's unwritten-off quantity.
	 */
	private final static String ENTRY_TRADEQTY = "tradeqty";

	@Override
	public void afterCreateNewData(EventObject e) {
		// If the lookup fails, getCurrency returns null and the field is set to null.
		DynamicObject currency = getCurrency(ExportDeclarationConstant.USD_CURRENCY_ID);
		getModel().setValue("mylajcurrency", currency);
	}

	/**
	 * 查询并返回货币.
	 *
	 * @param id the id
	 * @return the currency
	 */
	private DynamicObject getCurrency(Long id) {
		// Data is returned only when the result exists and reports success; any other case yields
		// null, so callers must accept null.
		TaxResult<DynamicObject> taxResult = CurrencyDataServiceHelper.querySingleCurrencyById(id);
		if (taxResult != null && taxResult.isSuccess()) {
			DynamicObject data = taxResult.getData();
			return data;
		}
		return null;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only the hscode picker is registered, so beforeF7Select receives only that key from this
		// plugin.
		addF7SelectListener("hscode");
	}

	private void addF7SelectListener(String... f7Keys) {
		for (String f7Key : f7Keys) {
			// A key with no matching control on the form is skipped rather than failing.
			BasedataEdit periodCol = getControl(f7Key);
			if (periodCol != null) {
				periodCol.addBeforeF7SelectListener(this);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		ListShowParameter f7List = (ListShowParameter) e.getFormShowParameter();
		if ("hscode".equals(key)) {
			Date declarationdate = getModel().getDataEntity().getDate("declarationdate");
			// With no declaration date the picker opens without any date filter.
			if (declarationdate == null) {
				return;
			}
			List<QFilter> filters = new ArrayList<>();
			// Both bounds are inclusive, so an entry whose start or end date equals the
			// declaration date is still listed.
			filters.add(new QFilter("startdate", "<=", declarationdate));
			filters.add(new QFilter("enddate", ">=", declarationdate));
			// The list's filters are replaced with these two conditions.
			f7List.getListFilterParameter().setQFilters(filters);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String key = source.getOperateKey();
		// All three operations get the extra "extendParam" option and the tax org check.
		if (SAVE.equals(key) || SUBMIT.equals(key) || AUDIT.equals(key)) {
			source.getOption().setVariableValue("extendParam", "1");
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			// The check runs only when an org is chosen; if the org is not found as a tax org, an
			// error is shown and the operation is cancelled.
			if (org != null && !TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgId(Long.valueOf(org.getLong("id"))).getData()) {
				getView().showErrorNotification(
						ResManager.loadKDString("当前税务组织不可用，无法执行当前操作。", "ExportDeclarationFormPlugin_0", "taxc-tdm-formplugin", new Object[0]));
				args.setCancel(true);
			}
		} else if ("newentry".equals(key)) {
			// Rows cannot be added before a date is set, because the hscode picker filter and the
			// date-change row check both depend on it.
			Date declarationdate = getModel().getDataEntity().getDate("declarationdate");
			if (declarationdate == null) {
				getView().showErrorNotification(ResManager.loadKDString("请先选择申报日期", "ExportDeclarationFormPlugin_1", "taxc-tdm-formplugin", new Object[0]));
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		new ExportDeclarationAlgorithmForForm(getView(), getModel()).calByDeleteRow();
	}

	@Override
	public void afterBindData(EventObject e) {
		BillView billView = (BillView) e.getSource();
		OperationStatus status = billView.getFormShowParameter().getStatus();
		// In view mode the entry toolbar buttons are disabled, so rows cannot be added, deleted or
		// moved.
		if (OperationStatus.VIEW.equals(status)) {
			getView().setEnable(false, new String[]{"tb_new", "tb_del", "tb_up", "tb_down"});
		}
		super.afterBindData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Only the first change in the set is read, so this handler looks at one row per event.
		ChangeData changeData = e.getChangeSet()[0];
		if ("itemno".equals(propertyName)) {
			String itemNo = (String) changeData.getNewValue();
			int rowIndex = changeData.getRowIndex();
			if (StringUtil.isNotBlank(itemNo)) {
				// Only digit strings are accepted, and the value is padded to two digits: "7"
				// becomes "07". Values "0", "100", "-1" and "7a" all reach the tip, and the field
				// is cleared.
				if (itemNo.matches("^[0-9]+$")) {
					int itemNum = Integer.parseInt(itemNo);
					if (itemNum > 0 && itemNum <= 99) {
						getModel().setValue("itemno", String.format("%02d", itemNum), rowIndex);
						// Returning here also skips the recalculation at the end of this method
						// for this event.
						return;
					}
				}
				getView().showTipNotification(
						ResManager.loadKDString("请输入[01...99]中的整数。", "ExportDeclarationFormPlugin_2", "taxc-tdm-formplugin", new Object[0]));
				getModel().setValue("itemno", null, rowIndex);
			}
		} else if ("declarationdate".equals(propertyName)) {
			// 修改申报日期，判断报关申报所填写的海关商品是否满足申报日期，不满足的话删除 ，并提示用户
			if (changeData.getNewValue() == null) {
				// A cleared date skips both the row check and the recalculation.
				return;
			}
			Date declarationdate = (Date) changeData.getNewValue();
			// Passing true loads the full entity so the entry rows and their hscode data can be
			// read.
			DynamicObjectCollection entries = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
			DynamicObject entry = null;
			DynamicObject hscode = null;
			List<Integer> errorRows = new ArrayList<>(10);
			List<Integer> errorSn = new ArrayList<>(10);
			int size = entries.size();
			for (int i = 0; i < size; i++) {
				entry = entries.get(i);
				hscode = entry.getDynamicObject("hscode");
				if (hscode != null) {
					// 判断申报日期是否在海关商品周期内
					if (declarationdate.before(hscode.getDate("startdate"))
							|| declarationdate.after(hscode.getDate("enddate"))) {
						errorRows.add(i);
						// Zero-based indexes are kept for deleteEntryRows and one-based numbers
						// for the message: the third row is stored as index 2 and shown as number
						// 3.
						errorSn.add(i + 1);
					}
				}
			}
			if (errorRows.size() > 0) {
				// 弹出删除行的提示
				Map<String, Object> customValueMap = new HashMap<>(2);
				customValueMap.put("errorRows", errorRows);
				// The old date travels in the dialog's JSON payload so that a cancel can restore
				// it.
				customValueMap.put("oldValue", changeData.getOldValue());
				String msg = String.format(
						ResManager.loadKDString("修改申报日期会导致存在失效海关商品的分录行被删除，确认要修改吗？", "ExportDeclarationFormPlugin_3",
								"taxc-tdm-formplugin", new Object[0]));
				StringBuilder detailMsg = new StringBuilder();
				String entryMsg = null;
				int errorCount = errorSn.size();
				for (int i = 0; i < errorCount; i++) {
					entryMsg = String.format(ResManager.loadKDString("分录行%s", "ExportDeclarationFormPlugin_4", "taxc-tdm-formplugin", new Object[0]),
							errorSn.get(i));
					detailMsg.append(entryMsg).append("\n");
				}
				// 自定义下确认和取消
				Map<Integer, String> btnNameMaps = new HashMap<>(2);
				btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "ExportDeclarationFormPlugin_5", "taxc-tdm-formplugin", new Object[0]));
				btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "ExportDeclarationFormPlugin_6", "taxc-tdm-formplugin", new Object[0]));
				// The new date is already in the model while the box is open. The callback id and
				// the JSON payload of rows and old date link this call to confirmCallBack.
				getView().showConfirm(msg, detailMsg.toString(), MessageBoxOptions.OKCancel, ConfirmTypes.Save,
						new ConfirmCallBackListener("DELETE_ENTRYROW_COMFIRM", this), btnNameMaps, SerializationUtils.toJsonString(customValueMap));
			}
		}
		// Also runs for a declaration date change that is still waiting for confirmation.
		new ExportDeclarationAlgorithmForForm(getView(), getModel()).calByChange(e);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if ("DELETE_ENTRYROW_COMFIRM".equals(callBackId)) {
			// Only Yes deletes rows; any other result restores the previous date.
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				@SuppressWarnings("unchecked")
				Map<String, Object> customValueMap = SerializationUtils.fromJsonString(e.getCustomVaule(), Map.class);
				@SuppressWarnings("unchecked")
				List<Integer> errorRows = (List<Integer>) customValueMap.get("errorRows");
				// These indexes were taken when the date changed, so they refer to the rows as
				// they were at that moment.
				int[] rows = errorRows.stream().mapToInt(Integer::intValue).toArray();
				getModel().deleteEntryRows(ENTRYENTITY, rows);
			} else {
				// 当选择取消的时候，将值还原回去
				@SuppressWarnings("unchecked")
				Map<String, Object> customValueMap = SerializationUtils.fromJsonString(e.getCustomVaule(), Map.class);
				String oldValue = (String) customValueMap.get("oldValue");
				// An empty or absent old value restores an empty date; otherwise the string from
				// the JSON payload is parsed back into a Date.
				Date declarationdate = StringUtil.isEmpty(oldValue) ? null : DateUtils.stringToDate(oldValue);
				// Between beginInit and endInit the value is set without firing propertyChanged,
				// so the restore does not run the row check again. updateView then shows the
				// restored value on screen.
				getModel().beginInit();
				getModel().setValue("declarationdate", declarationdate);
				getModel().endInit();
				getView().updateView("declarationdate");
			}
		}
	}

	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);
		Map<String, Object> sourceData = e.getSourceData();
		// Every imported record is tagged as source "2" before it is saved.
		sourceData.put(DATASOURCE, "2");
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// A copy is tagged as source "1" and each row restarts with nothing written off: write-off
		// quantity 0 and unwritten-off quantity equal to the traded quantity.
		getModel().setValue(DATASOURCE, "1");
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
		for (DynamicObject entry : entryEntity) {
			entry.set(ENTRY_WRITEOFFQTY, 0);
			entry.set(ENTRY_UNWRITEOFFQTY, entry.get(ENTRY_TRADEQTY));
		}
	}

}
