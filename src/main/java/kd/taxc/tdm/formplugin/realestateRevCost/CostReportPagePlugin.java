/*
 * Backs an editing page for a real-estate cost report that has one header and up to ten period
 * tabs. Each tab owns its own entry grid, "entryentity1" to "entryentity10", whose fields carry
 * the same number as a suffix. Choosing a report template fills every visible tab with the
 * template's cost-item rows. The template's parent/child row links are cached in the page cache as
 * JSON keyed by template id, and any amount edit uses those links to re-sum every ancestor row. On
 * save, all tabs are flattened into one stored entry collection tagged with the period number. A
 * data mutex held by the opening user guards the report while it is edited.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcproject.TaxcProjectDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.user.UserDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.perm.TaxcPermBusiness;
import kd.taxc.tdm.business.realestateRevCost.CostReportTplBussiness;
import kd.taxc.tdm.business.realestateRevCost.CostRptBusiness;
import kd.taxc.tdm.common.util.AppLogUtils;

/**
 * Form plugin that also serves as the F7 listener for the organization, tax project and template
 * fields. Every grid field name is built as a base name plus a tab number from 1 to the period
 * count.
 */
public class CostReportPagePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only to record parse failures and a missing row-relation cache; none of these messages
     * reach the user.
     */
    private static final Log logger = LogFactory.getLog(CostReportPagePlugin.class);

    // F7
    private static final String F7_COSTREPORTTPL = "costreporttpl";
    /**
     * The F7_, ENTRY_ and ENUM_ constants hold the same base names that the methods below write
     * out as literals.
     */
    private static final String F7_CREATEORG = "createorg";
    private static final String F7_TAXPROJECT = "taxproject";
    private static final String F7_VERSION = "version";

    // 下拉
    private static final String ENUM_COSTPERIOD = "costperiod";

    // 分录
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Base name of the per-tab cost item field; the column for tab 3 is "costitem3".
     */
    private static final String ENTRY_COSTITEM = "costitem";
    /**
     * Holds the display name indented by level (see getTabCostItemName), not the cost item's id.
     */
    private static final String ENTRY_TXT_COSTITEMNAME = "txt_costitemname";
    /**
     * Tree depth of the row; getTabCostItemName adds one tab character per level.
     */
    private static final String ENTRY_LEVEL = "level";
    /**
     * Cost item id of the parent row as given by the template. Roll-up does not read this field;
     * it uses the cached row-index maps.
     */
    private static final String ENTRY_PARENT = "parent";
    private static final String ENTRY_TAXAMOUNT = "taxamount";
    private static final String ENTRY_AMOUNT = "amount";
    private static final String ENTRY_TAX = "tax";
    private static final String ENTRY_ISLEAF = "isleaf";
    /**
     * Period number stored on each saved entry; loading parses it to pick which tab a row belongs
     * to.
     */
    private static final String ENTRY_PERIODNUM = "periodnum";
    /**
     * Per-tab hidden column holding the stored entry id, so a save can reuse existing entry ids
     * instead of creating new ones.
     */
    private static final String ENTRY_ENTRYID = "entryid";

    // 成本上下级关系缓存
    private static final String CHILDRENROW_CACHE = "_childrenRowCache";
    /**
     * Cache key suffixes: the full key is the template id followed by the suffix, for example
     * "1001_rowToParentRowCache". Each template therefore keeps its own maps within one page.
     */
    private static final String ROWTOPARENTROW_CHACHE = "_rowToParentRowCache";
    /**
     * No method reads or writes this suffix; only the children and parent maps are cached.
     */
    private static final String LEAFTOROOTROW_CHACHE = "_leafToRootRowCache";

    // Tab
    private static final String TAB = "tab";
    // 分期数（Tab）最大数量
    private static final int MAX_PERIODCOUNT = 10;

    /**
     * Line break that checkRequired uses to join several messages in one tip; the method writes
     * "\r\n" as a literal.
     */
    private static final String NEXTLINE = "\r\n";

    /**
     * Left empty; setup happens in registerListener and afterCreateNewData.
     */
    public void initialize() {
    }

    /**
     * Routes toolbar clicks to itemClick and routes the three F7 pickers to beforeF7Select, so
     * list filters apply before each picker opens.
     */
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"toolbarap"});
        // The organization field is an OrgEdit while the other two are BasedataEdit, so each is
        // cast to its own control type.
        OrgEdit createorgF7 = (OrgEdit)this.getView().getControl("createorg");
        createorgF7.addBeforeF7SelectListener(this);
        BasedataEdit taxProjectF7 = (BasedataEdit)this.getView().getControl("taxproject");
        taxProjectF7.addBeforeF7SelectListener(this);
        BasedataEdit costReportTPLF7 = (BasedataEdit)this.getView().getControl("costreporttpl");
        costReportTPLF7.addBeforeF7SelectListener(this);
    }

    /**
     * Runs once the model is created, so loadFormData can read the show parameters and fill either
     * an empty form or a stored report.
     */
    public void afterCreateNewData(EventObject e) {
        this.loadFormData();
    }



    // F7过滤
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The property name decides which filter is applied; organization matching ignores case,
        // while the other two names must match exactly.
        String name = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        // Only organizations where the current user holds the given permission item on
        // "tdm_costrpt" are listed. checkPermission uses the same item for new reports.
        if ("createorg".equalsIgnoreCase(name)) {
            List<Long> hasPermOrgs = TaxcPermBusiness.getAllPermOrgs(RequestContext.get().getCurrUserId(), "tdm", "tdm_costrpt", "47156aff000000ac");
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", hasPermOrgs));
        } else if ("taxproject".equals(name)) {
            // The project list depends on the chosen organization, so the picker is cancelled with
            // a tip until one is set.
            if (this.getModel().getValue("createorg") == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择编制组织。", "CostReportPagePlugin_0", "taxc-tdm-formplugin", new Object[0]));
                return;
            }

            DynamicObject org = (DynamicObject)this.getModel().getValue("createorg");
            // Only projects of this tax organization whose status is "C" are offered.
            QFilter orgFilter = new QFilter("taxorg.id", "=", org.getLong("id"));
            QFilter statusFilter = new QFilter("status", "=", "C");
            showParameter.getListFilterParameter().setFilter(orgFilter.and(statusFilter));
        } else if ("costreporttpl".equals(name)) {
            // Templates depend on both organization and project, and each is checked in turn so
            // the tip names the first missing one.
            if (this.getModel().getValue("createorg") == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择编制组织。", "CostReportPagePlugin_0", "taxc-tdm-formplugin", new Object[0]));
                return;
            }

            if (this.getModel().getValue("taxproject") == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务项目。", "CostReportPagePlugin_1", "taxc-tdm-formplugin", new Object[0]));
                return;
            }

            DynamicObject org = (DynamicObject)this.getModel().getValue("createorg");
            // Base-data filter for the templates the organization may use, combined below with
            // enabled templates only.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("tdm_costtpl", getDynamicObjectID(org));
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObject taxproject = (DynamicObject)this.getModel().getValue("taxproject");
            // 过滤税务项目，包括为空的
            QFilter taxProjectFilter1 = new QFilter("taxproject", "=", getDynamicObjectID(taxproject));
            // Project id 0 marks a template not bound to any project. Such templates are offered
            // together with those bound to the chosen project.
            QFilter taxProjectFilter2 = new QFilter("taxproject", "=", 0L).or(taxProjectFilter1);
            showParameter.getListFilterParameter().setFilter(orgFilter.and(enableFilter).and(taxProjectFilter2));
        }

    }

    // 加载表单数据
    protected void loadFormData() {
        // The caller passes an existing report id as a custom parameter; without it the page opens
        // as a new report.
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        if (!customParams.containsKey("id")) {
            // A new report has no period count yet, so the whole tab container is hidden.
            this.setEntriesVisible(0);
        } else {
            // The parameter is cast straight to Long, so it must arrive as a Long value.
            Long id = (Long)customParams.get("id");
            // 保存id到页面缓存中
            this.getPageCache().put("id", String.valueOf(id));
            // 加锁
            requireLock(this.getPageCache().get("id"));

            // The id is wrapped in a list because the query helper takes many ids; only the first
            // result is used.
            List<Long> idList = new ArrayList();
            idList.add(id);
            DynamicObject[] costReportData = CostRptBusiness.queryCostReportDataCollection(idList);

            if (costReportData != null && costReportData.length > 0) {
                // Header values are set before the tabs are shown, because getPeriodCount and
                // fillEntriesByCostReport read "costperiod" back from the model.
                IDataModel model = this.getModel();
                DynamicObject costReport = costReportData[0];
                model.setValue("createorg", costReport.getDynamicObject("createorg"));
                model.setValue("taxproject", costReport.getDynamicObject("taxproject"));
                model.setValue("costreporttpl", costReport.getDynamicObject("costreporttpl"));
                model.setValue("costperiod", costReport.getString("costperiod"));
                model.setValue("version", costReport.getDynamicObject("version"));
                // Tabs 1 to the stored period count are shown before their grids are filled from
                // the saved entries.
                this.setEntriesVisible(this.getPeriodCount());
                this.fillEntriesByCostReport(costReport);
                // Model initialization is closed and the whole view refreshed once after all
                // values are written.
                model.endInit();
                this.getView().updateView();
            }
        }
    }

    // 属性变更（属性包含相关分录）
    // 税金、分期数（Tab）、报表模板
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatch on the changed field name. "taxproject" is tested before the prefix checks
        // because it also starts with "tax"; moving it later would send project changes to the
        // money roll-up.
        String propertyName = e.getProperty().getName();
        if ("costreporttpl".equals(propertyName)) {
            // 报表模板
            this.costReportTplChanged(e);
        } else if ("taxproject".equals(propertyName)) {
            // 税务项目
            this.taxprojectChanged(e);
        } else if ("costperiod".equals(propertyName)) {
            // 分期数
            this.periodCountChanged(e);
        } else if ("createorg".equals(propertyName)) {
            // 编制组织
            this.createOrgChanged(e);
        } else if (propertyName.startsWith("amount") || propertyName.startsWith("tax") || propertyName.startsWith("taxamount")) {
            // 金额栏位、税金
            this.moneyFieldsChanged(e);
        }
    }

    // 报表模板变更
    // 根据模板名称填充分录明细
    public void costReportTplChanged(PropertyChangedArgs e) {
        // Only the first change is used; the template is a header field, so one change per event
        // is expected.
        ChangeData[] changeData = e.getChangeSet();
        DynamicObject newCostReportTPL = (DynamicObject)changeData[0].getNewValue();
        this.fillEntriesByCostReportTPL(newCostReportTPL);
    }

    // 根据模板名称填充分录明细
    public void fillEntriesByCostReportTPL(DynamicObject costReportTPL) {
        // With no period count there are no visible grids, so the template is not applied;
        // periodCountChanged calls this again once a count is chosen.
        int periodCount = this.getPeriodCount();
        if (periodCount <= 0) {
            return;
        }

        // Clearing the template empties all ten grids, including any hidden ones.
        if (costReportTPL == null) {
            for(int i = 1; i <= 10; ++i) {
                this.getModel().deleteEntryData("entryentity" + i);
            }
        } else {
            // The relation cache is built at the moment a template is chosen, so later amount
            // edits can find it.
            this.setRowRelationCache(costReportTPL);
            // getDynamicObjectCollection is called directly here, so the F7 value must already
            // carry its "entryentity" rows; setRowRelationCache handles the case where they are
            // missing.
            DynamicObjectCollection costReportTplEntries = costReportTPL.getDynamicObjectCollection("entryentity");
            if (costReportTplEntries != null && !costReportTplEntries.isEmpty()) {
                // Every visible tab gets the same rows in template order. Row index equals
                // template entry index, which is what the cached row maps rely on.
                for(int i = 1; i <= periodCount; ++i) {
                    IDataModel model = this.getModel();
                    // Writes are done inside beginInit/endInit, the model's initialization mode,
                    // and each grid is refreshed separately once its rows are set.
                    model.beginInit();
                    model.deleteEntryData("entryentity" + i);
                    model.batchCreateNewEntryRow("entryentity" + i, costReportTplEntries.size());
                    int index = 0;

                    for (DynamicObject costReportTplEntry : costReportTplEntries) {
                        model.setValue("costitem" + i, this.getDynamicObjectID(costReportTplEntry.getDynamicObject("costitem")), index);
                        model.setValue("txt_costitemname" + i, this.getTabCostItemName(costReportTplEntry), index);
                        model.setValue("level" + i, costReportTplEntry.getInt("level"), index);
                        model.setValue("parent" + i, this.getDynamicObjectID(costReportTplEntry.getDynamicObject("parent")), index);
                        // Fresh rows start at zero in all three amount columns, so later roll-ups
                        // never add a null.
                        model.setValue("taxamount" + i, 0, index);
                        model.setValue("amount" + i, 0, index);
                        model.setValue("tax" + i, 0, index);
                        model.setValue("isleaf" + i, costReportTplEntry.getBoolean("isleaf"), index);
                        ++index;
                    }

                    model.endInit();
                    this.getView().updateView("entryentity" + i);
                }
            }
        }

    }

    // 获取基础资料动态对象ID
    public Long getDynamicObjectID(DynamicObject object) {
        // A null reference yields a null id, which clears the id field it is written into.
        if (object == null) {
            return null;
        } else {
            return object.getLong("id");
        }
    }

    // 根据业务成本报表填充分录明细
    public void fillEntriesByCostReport(DynamicObject costReport) {
        // Rebuilds the grids from a stored report and reuses each entry's stored position.
        if (costReport == null) {
            return;
        }

        int periodCount = this.getPeriodCount();
        DynamicObjectCollection entryCollection = costReport.getDynamicObjectCollection("entryentity");
        if (entryCollection != null && !entryCollection.isEmpty() && periodCount > 0) {
            // Rows per tab are derived by dividing the stored entries evenly across periods. For
            // example, 30 entries over 3 periods gives 10 rows in each tab; integer division drops
            // any remainder.
            int tabRowCount = entryCollection.size() / periodCount;
            IDataModel model = this.getModel();

            int i;
            // All tabs are cleared and sized first, because the following loop writes rows by
            // index in whatever order the entries come.
            for(i = 1; i <= periodCount; ++i) {
                model.deleteEntryData("entryentity" + i);
                model.batchCreateNewEntryRow("entryentity" + i, tabRowCount);
            }

            for (DynamicObject entry : entryCollection) {
                // "periodnum" picks the tab and "seq", which starts at 1, gives the row, so entry
                // periodnum 2, seq 4 lands in row 3 of tab 2. This relies on seq running from 1 to
                // tabRowCount within each period.
                int tabIndex = Integer.parseInt(entry.getString("periodnum"));
                int seq = entry.getInt("seq") - 1;
                model.setValue("costitem" + tabIndex, this.getDynamicObjectID(entry.getDynamicObject("costitem")), seq);
                model.setValue("txt_costitemname" + tabIndex, this.getTabCostItemName(entry), seq);
                model.setValue("level" + tabIndex, entry.getInt("level"), seq);
                model.setValue("parent" + tabIndex, this.getDynamicObjectID(entry.getDynamicObject("parent")), seq);
                model.setValue("taxamount" + tabIndex, entry.getBigDecimal("taxamount"), seq);
                model.setValue("amount" + tabIndex, entry.getBigDecimal("amount"), seq);
                model.setValue("tax" + tabIndex, entry.getBigDecimal("tax"), seq);
                model.setValue("isleaf" + tabIndex, entry.getBoolean("isleaf"), seq);
                // Keeps the stored entry id on the row so saveData can write it back onto the
                // rebuilt entry.
                model.setValue("entryid" + tabIndex, entry.getLong("id"), seq);
            }
        }

    }

    // 当金额栏位发生变更时同步修改上级科目
    // 根据级次是单向遍历
    // 当前行的上级（关联关系根据缓存中的mapping分析）->上上级->...->上上上级
    public void moneyFieldsChanged(PropertyChangedArgs e) {
        // The parent of the changed property is the grid it lives in, for example "entryentity2",
        // so the roll-up stays within that tab.
        String entryName = e.getProperty().getParent().getName();
        ChangeData changeData = e.getChangeSet()[0];
        // The template, not the report, defines the hierarchy; its id is the cache key prefix.
        DynamicObject costReport = (DynamicObject)this.getModel().getValue("costreporttpl");
        // Builds the cache if it is missing, for example after a stored report was opened. Only
        // then does the check below test whether both maps exist.
        this.setRowRelationCache(costReport);
        if (costReport != null && StringUtils.isNotEmpty(this.getPageCache().get(costReport.getString("id") + "_childrenRowCache")) && StringUtils.isNotEmpty(this.getPageCache().get(costReport.getString("id") + "_rowToParentRowCache"))) {
            // Row index of the edited cell; the upward walk starts from here.
            int currentRowIndex = changeData.getRowIndex();
            DynamicObjectCollection entryDataCollection = this.getModel().getEntryEntity(entryName);
            // The full field name including the tab suffix, such as "amount2", is passed so the
            // same column is summed in the parent rows.
            this.updateParentRowData(e.getProperty().getName(), currentRowIndex, entryDataCollection, costReport.getString("id"), entryName);
        } else {
            // 项目上下级关系为空
            logger.error("未获取到成本项目上下级关系");
        }
    }

    // 分期数变更
    // 调整分期数（tab）隐藏/显示
    public void periodCountChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        // "costperiod" holds a string, and its number becomes the count of visible tabs.
        String newValue = (String)changeSet[0].getNewValue();
        int count = 0;
        if (StringUtils.isNotEmpty(newValue)) {
            try {
                // An unparsable value leaves count at 0, which hides the tab container.
                count = Integer.parseInt(newValue);
            } catch (Exception ex) {
                logger.error("cast costperiod to Integer error");
            }
        } else {
            // An empty value is normalized to null so later checks treat the field as unset.
            this.getModel().setValue("costperiod", (Object)null);
        }

        // Tab visibility changes first, then the grids are refilled with zeros from the current
        // template; filling returns early when the count is 0.
        this.setEntriesVisible(count);
        this.fillEntriesByCostReportTPL((DynamicObject)this.getModel().getValue("costreporttpl"));
    }

    // 编制组织变更
    // 清空税务项目、报表模板、明细
    public void createOrgChanged(PropertyChangedArgs e) {
        // Clearing the project first and then the template fires their own change handlers; the
        // template change in turn empties the grids.
        this.getModel().setValue("taxproject", (Object)null);
        this.getModel().setValue("costreporttpl", (Object)null);
    }

    // 税务项目变更
    // 清空报表模板、明细
    public void taxprojectChanged(PropertyChangedArgs e) {
        // A template may be bound to a project, so a new project invalidates the chosen template
        // and its rows.
        this.getModel().setValue("costreporttpl", (Object)null);
    }

    // 获取分期数
    public int getPeriodCount() {
        // Returns 0 when the field is empty or not a number, and every caller treats 0 as having
        // no tabs.
        String value = (String)this.getModel().getValue("costperiod");
        int count = 0;
        if (StringUtils.isNotEmpty(value)) {
            try {
                count = Integer.parseInt(value);
            } catch (Exception e) {
                logger.error("cast periodCount to Integer error");
            }
        }
        return count;
    }

    // 显示科目名称
    public String getTabCostItemName(DynamicObject costReportTplEntry) {
        // Builds the grid display name: level 2 with name "Land" yields two tab characters
        // followed by "Land"; level 0 or below gives the plain name.
        if (costReportTplEntry == null) {
            return null;
        } else {
            // Template entries and stored report entries both have "costitem" and "level", so this
            // serves both fill methods.
            DynamicObject costItem = costReportTplEntry.getDynamicObject("costitem");
            if (costItem == null) {
                return null;
            } else {
                int level = costReportTplEntry.getInt("level");
                String name = costItem.getString("name");
                if (level > 0) {
                    StringBuilder sb = new StringBuilder();

                    for(int i = 0; i < level; ++i) {
                        sb.append("\t");
                    }

                    sb.append(name);
                    return sb.toString();
                } else {
                    return name;
                }
            }
        }
    }

    // 缓存上下级关系
    public void setRowRelationCache(DynamicObject costReportTpl) {
        // Builds the two row-index maps once per template id. The template's own entries decide
        // which row is whose parent.
        if (costReportTpl == null) {
            return;
        }
        // 如果上下行关系已有缓存，则不再重新缓存
        if (StringUtils.isEmpty(this.getPageCache().get(costReportTpl.getString("id") + "_childrenRowCache")) || StringUtils.isEmpty(this.getPageCache().get(costReportTpl.getString("id") + "_rowToParentRowCache"))) {
            DynamicObjectCollection costReportTplEntries = null;

            // A template object loaded without its entry property throws ORMDesignException on
            // access. In that case the full template is queried by id and its entries are used
            // instead.
            try {
                costReportTplEntries = costReportTpl.getDynamicObjectCollection("entryentity");
            } catch (ORMDesignException e) {
                List<Long> costReportIdList = new ArrayList();
                costReportIdList.add(costReportTpl.getLong("id"));
                // Only the first query result is used, so the id must match a stored template.
                DynamicObject[] costReportTplDataCollection = CostReportTplBussiness.queryCostReportTplDataCollection(costReportIdList);
                costReportTpl = costReportTplDataCollection[0];
                costReportTplEntries = costReportTpl.getDynamicObjectCollection("entryentity");
            }

            if (costReportTplEntries != null && !costReportTplEntries.isEmpty()) {
                // A final copy is needed because the lambda below cannot capture the reassigned
                // local variable.
                DynamicObjectCollection finalCostReportTplEntries = costReportTplEntries;
                // Maps each cost item id to its row index. Collectors.toMap throws if two rows
                // share a cost item, so each cost item must appear at most once, and every row
                // must have a cost item.
                Map<Long, Integer> costItemId_index = (Map)costReportTplEntries.stream().collect(Collectors.toMap((x) -> {
                    return x.getDynamicObject("costitem").getLong("id");
                }, (costReport) -> {
                    return finalCostReportTplEntries.indexOf(costReport);
                }));
                // 上级到下级的mapping
                Map<Integer, List<Integer>> childrenRowRelation = new HashMap();
                // 下级到上级的mapping
                Map<Integer, Integer> parentRowRelation = new HashMap();

                // A row whose parent is not itself a row of the template is left out of both maps,
                // so the roll-up treats it as a top row.
                for (DynamicObject costReportTplEntry : costReportTplEntries) {
                    if (costReportTplEntry.getDynamicObject("parent") != null) {
                        DynamicObject parentCostItem = costReportTplEntry.getDynamicObject("parent");
                        Long parentCostItemId = parentCostItem.getLong("id");
                        if (costItemId_index.containsKey(parentCostItemId)) {
                            int parentRowIndex = costItemId_index.get(parentCostItemId);
                            parentRowRelation.put(costItemId_index.get(costReportTplEntry.getDynamicObject("costitem").getLong("id")), parentRowIndex);
                            if (childrenRowRelation.containsKey(parentRowIndex)) {
                                ((List)childrenRowRelation.get(parentRowIndex)).add(costItemId_index.get(costReportTplEntry.getDynamicObject("costitem").getLong("id")));
                            } else {
                                List<Integer> childrenRowIndex = new ArrayList();
                                childrenRowIndex.add(costItemId_index.get(costReportTplEntry.getDynamicObject("costitem").getLong("id")));
                                childrenRowRelation.put(parentRowIndex, childrenRowIndex);
                            }
                        }
                    }
                }

                // Both maps are stored as JSON, so their integer keys come back as strings;
                // updateParentRowData converts them.
                this.getPageCache().put(costReportTpl.getString("id") + "_childrenRowCache", SerializationUtils.toJsonString(childrenRowRelation));
                this.getPageCache().put(costReportTpl.getString("id") + "_rowToParentRowCache", SerializationUtils.toJsonString(parentRowRelation));
            }
        }

    }

    // 根据科目上下级关系更新所有上级科目行数据
    // 当前行的上级（关联关系根据缓存中的mapping分析）->上上级->...->上上上级
    private void updateParentRowData(String fieldName, int currntRowIndex, DynamicObjectCollection entryCollection, String costReportTplId, String entryentityName) {
        // Collects each ancestor row that was recomputed, nearest first, so only those rows are
        // copied back to the model.
        List<Integer> updateIndexList = new ArrayList(10);
        // 上级到下级的mapping；根据上级 请求下级
        Map childrenRow = JSONObject.parseObject(this.getPageCache().get(costReportTplId + "_childrenRowCache"), Map.class);
        // 下级到上级的mapping；根据下级 请求上级
        Map<String, Integer> tempParentRow = JSONObject.parseObject(this.getPageCache().get(costReportTplId + "_rowToParentRowCache"), Map.class);
        // Restores integer keys from the JSON string keys. Each row has a single parent, so the
        // merge rule that keeps the first value never has a duplicate to resolve.
        Map<Integer, Integer> parentRow = (Map)tempParentRow.entrySet().stream().collect(Collectors.toMap((entry) -> {
            return Integer.valueOf(entry.getKey());
        }, Map.Entry::getValue, (oldValue, newValue) -> {
            return oldValue;
        }, LinkedHashMap::new));

        // Walks up one parent at a time until a row with no parent is reached. The walk ends only
        // if the cached hierarchy has no cycles.
        while(parentRow.containsKey(currntRowIndex)) {
            // 获取上级行index
            int parentRowIndex = parentRow.get(currntRowIndex);
            updateIndexList.add(parentRowIndex);
            // 根据上级行找到下级行
            if (childrenRow.containsKey(parentRowIndex + "")) {
                JSONArray childrenJSONObjects = (JSONArray)childrenRow.get(parentRowIndex + "");
                if (childrenJSONObjects == null) {
                    // 下级行为空，则从上级行继续
                    currntRowIndex = parentRowIndex;
                } else {
                    // Child indices come back from the JSON as Integer elements and are cast one
                    // by one.
                    List<Integer> childrenRowIndex = (List)childrenJSONObjects.stream().map((jsonObject) -> {
                        return (Integer)jsonObject;
                    }).collect(Collectors.toList());
                    // The parent is re-summed from all its children, not adjusted by a difference.
                    // For example, children 100 and 250 set the parent to 350 whichever child
                    // changed. The next loop pass then re-sums the grandparent from the updated
                    // parent.
                    BigDecimal money = BigDecimal.ZERO;
                    for (Integer childIndex : childrenRowIndex) {
                        int i = childIndex;
                        // Template-filled rows start at 0, so each child holds a value to add.
                        money = money.add(entryCollection.get(i).getBigDecimal(fieldName));
                    }
                    entryCollection.get(parentRowIndex).set(fieldName, money);
                    currntRowIndex = parentRowIndex;
                }
            } else {
                // A parent with no children entry is still recorded, and the walk continues above
                // it.
                currntRowIndex = parentRowIndex;
            }
        }

        // 将变更同步到页面
        if (!updateIndexList.isEmpty()) {
            // The recomputed rows are copied into the model's grid inside an init block, and that
            // grid is then refreshed once.
            this.getModel().beginInit();

            for (Integer updateIndex : updateIndexList) {
                int i = updateIndex;
                this.getModel().getEntryEntity(entryentityName).set(i, entryCollection.get(i));
            }

            this.getModel().endInit();
            this.getView().updateView(entryentityName);
        }
    }

    // 设置分期数可见性
    public void setEntriesVisible(int count) {
        // A count of 0 or below hides the whole tab container and leaves the individual tab
        // settings as they were.
        if (count <= 0) {
            this.getView().setVisible(false, new String[]{"advconap"});
        } else {
            this.getView().setVisible(true, new String[]{"advconap"});

            int i;
            // Tabs 1 to count are shown and count+1 to 10 are hidden, so a count of 3 shows "tab1"
            // to "tab3".
            for(i = 1; i <= count; ++i) {
                this.getView().setVisible(true, new String[]{"tab" + i});
            }

            for(i = count + 1; i <= 10; ++i) {
                this.getView().setVisible(false, new String[]{"tab" + i});
            }
        }

    }

    // 点击保存按钮，保存数据
    public void itemClick(ItemClickEvent evt) {
        // Only the "save" item of the registered toolbar is handled; other items are ignored here.
        String itemKey = evt.getItemKey();
        if ("save".equals(itemKey)) {
            this.saveData();
        }

    }

    // 保存成本报表
    public void saveData() {
        // checkLock returns true when another user holds the report's lock; in that case it has
        // already shown a tip and the save stops.
        if (this.checkLock(this.getPageCache().get("id"))) {
            // 数据加锁
            return;
        }
        boolean isPassCheck = this.checkBeforeSaveData();
        if (!isPassCheck) {
            return;
        } else {
            IDataModel model = this.getModel();
            // Checked again because the period count may have changed since the checks ran.
            int periodCount = this.getPeriodCount();
            if (periodCount <= 0) {
                return;
            } else {
                boolean isAddnew = true;
                DynamicObject finalData = null;
                // A cached id means an edit: the stored report is reloaded and its entries
                // cleared, and all rows are then added again from the grids.
                if (this.getPageCache().get("id") != null) {
                    isAddnew = false;
                    // 修改
                    Long id = Long.valueOf(this.getPageCache().get("id"));
                    List<Long> idList = new ArrayList();
                    idList.add(id);
                    DynamicObject[] costReportData = CostRptBusiness.queryCostReportDataCollection(idList);
                    if (costReportData != null && costReportData.length > 0) {
                        finalData = costReportData[0];
                        // Clearing the entries and rebuilding them from the grids means rows
                        // removed from the form are not kept.
                        finalData.getDynamicObjectCollection("entryentity").clear();
                    }
                } else {
                    // 新增
                    finalData = BusinessDataServiceHelper.newDynamicObject("tdm_costrpt");
                    finalData.set("status", "C");
                    finalData.set("enable", "1");
                    finalData.set("creator", UserServiceHelper.getCurrentUserId());
                    finalData.set("createtime", new Date());
                }

                // If the cached id no longer matches a stored report, finalData stays null and
                // nothing is saved.
                if (finalData != null) {
                    finalData.set("createorg", model.getValue("createorg"));
                    finalData.set("taxproject", model.getValue("taxproject"));
                    finalData.set("costreporttpl", model.getValue("costreporttpl"));
                    finalData.set("costperiod", model.getValue("costperiod"));
                    finalData.set("version", model.getValue("version"));
                    DynamicObjectCollection entryCollection = finalData.getDynamicObjectCollection("entryentity");

                    // Tabs are flattened into one collection, and "periodnum" records the tab each
                    // row came from so fillEntriesByCostReport can split them again.
                    for(int i = 1; i <= periodCount; ++i) {
                        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity" + i);
                        int rowCount = entryEntity.getRowCount();

                        for(int j = 0; j < rowCount; ++j) {
                            DynamicObject newEntry = entryCollection.addNew();
                            newEntry.set("periodnum", i);
                            // seq is taken from the tab row, so it counts from 1 within each
                            // period, which is what loading expects.
                            newEntry.set("seq", entryEntity.get(j).get("seq"));
                            newEntry.set("costitem", entryEntity.get(j).getDynamicObject("costitem" + i));
                            newEntry.set("taxamount", this.dealBigDecimal(entryEntity.get(j).getBigDecimal("taxamount" + i)));
                            newEntry.set("amount", this.dealBigDecimal(entryEntity.get(j).getBigDecimal("amount" + i)));
                            newEntry.set("tax", this.dealBigDecimal(entryEntity.get(j).getBigDecimal("tax" + i)));
                            newEntry.set("level", entryEntity.get(j).getInt("level" + i));
                            newEntry.set("parent", entryEntity.get(j).getDynamicObject("parent" + i));
                            newEntry.set("isleaf", entryEntity.get(j).getBoolean("isleaf" + i));
                            // Rows that were loaded keep their stored entry id; rows created from
                            // a template have none and get a new one.
                            if (entryEntity.get(j).get("entryid" + i) != null) {
                                newEntry.set("id", entryEntity.get(j).getLong("entryid" + i));
                            }
                        }
                    }

                    // After a save the returned id is cached, so a second save on the same page
                    // takes the edit path.
                    DynamicObject[] savedData = (DynamicObject[])SaveServiceHelper.save(new DynamicObject[]{finalData});
                    // 保存id到页面缓存中
                    this.getPageCache().put("id", String.valueOf(savedData[0].getLong("id")));
                    this.getView().showSuccessNotification(ResManager.loadKDString("成本报表保存成功。", "CostReportPagePlugin_2", "taxc-tdm-formplugin", new Object[0]));
                    // 成功
                    String success = ResManager.loadKDString("成功", "CostReportPagePlugin_13", "taxc-tdm-formplugin", new Object[0]);
                    // The operation log records "new" or "modify" according to which path was
                    // taken.
                    if (isAddnew) {
                        String addNew = ResManager.loadKDString("新增", "CostReportPagePlugin_11", "taxc-tdm-formplugin", new Object[0]);
                        AppLogUtils.addLog("tdm_costrpt", addNew, success);
                    } else {
                        String modify = ResManager.loadKDString("修改", "CostReportPagePlugin_12", "taxc-tdm-formplugin", new Object[0]);
                        AppLogUtils.addLog("tdm_costrpt", modify, success);
                    }
                }

            }
        }
    }

    // null 0 转换
    private BigDecimal dealBigDecimal(BigDecimal value) {
        // Null becomes BigDecimal.ZERO, and any zero of a different scale such as 0.00 is also
        // replaced by BigDecimal.ZERO. Non-zero values pass through unchanged.
        return value != null && BigDecimal.ZERO.compareTo(value) != 0 ? value : BigDecimal.ZERO;
    }

    // 保存数据前的检查
    public boolean checkBeforeSaveData() {
        // The checks short-circuit in this order, so only the first failing check shows its
        // message. checkPermission and checkPeriodNum need createorg (and taxproject), which
        // checkRequired has confirmed before they run.
        return this.checkRequired() && this.checkPermission() && this.checkPeriodNum() && this.checkUnique() ? true : false;
    }

    // 保存前的权限检查（新增或修改）
    public boolean checkPermission() {
        // The edit permission item is used when an id is cached; otherwise the new-report item is
        // checked, the same one beforeF7Select uses to list organizations.
        String permIemId = "4715a0df000000ac";
        if (this.getPageCache().get("id") != null) {
            // 修改权限
            if (!this.checkPermission(permIemId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“成本报表”的“修改”权限，请联系管理员。", "CostReportPagePlugin_15", "taxc-tdm-formplugin", new Object[0]));
                return false;
            }
        } else {
            // 新增权限
            permIemId = "47156aff000000ac";
            if (!this.checkPermission(permIemId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“成本报表”的“新增”权限，请联系管理员。", "CostReportPagePlugin_16", "taxc-tdm-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }

    // 权限检查
    public boolean checkPermission(String permItemId) {
        // Checks the permission for the chosen organization, so createorg must be set;
        // checkRequired runs first to ensure this.
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject createOrg = (DynamicObject)this.getModel().getValue("createorg");
        long orgid = createOrg.getLong("id");
        if (StringUtils.isNotEmpty(permItemId)) {
            // The helper's result 1 means granted; any other value is treated as denied. An empty
            // item id skips the check.
            int hasSpecificPerm = PermissionServiceHelper.checkPermission(userId, orgid, "tdm", "tdm_costrpt", permItemId);
            return hasSpecificPerm == 1;
        } else {
            return true;
        }
    }

    // 字段值非空校验
    public boolean checkRequired() {
        IDataModel model = this.getModel();
        // All missing fields are gathered and shown together in one tip, one message per line.
        StringBuilder sb = new StringBuilder();
        if (model.getValue("createorg") == null) {
            sb.append(ResManager.loadKDString("“编制组织”不能为空。", "CostReportPagePlugin_3", "taxc-tdm-formplugin", new Object[0])).append("\r\n");
        }

        if (model.getValue("taxproject") == null) {
            sb.append(ResManager.loadKDString("“税务项目”不能为空。", "CostReportPagePlugin_4", "taxc-tdm-formplugin", new Object[0])).append("\r\n");
        }

        if (model.getValue("costreporttpl") == null) {
            sb.append(ResManager.loadKDString("“报表模板”不能为空。", "CostReportPagePlugin_5", "taxc-tdm-formplugin", new Object[0])).append("\r\n");
        }

        // The period count is checked as a string because "costperiod" holds text.
        if (StringUtils.isEmpty((String)model.getValue("costperiod"))) {
            sb.append(ResManager.loadKDString("“成本分期”不能为空，请前往“基础服务云>基础资料>税务数据>公共数据>税务项目信息”的“土地增值税”页签中进行维护。", "CostReportPagePlugin_6", "taxc-tdm-formplugin", new Object[0])).append("\r\n");
        }

        if (sb.length() > 0) {
            this.getView().showTipNotification(sb.toString());
            return false;
        } else {
            return true;
        }
    }

    // 分期数校验
    public boolean checkPeriodNum() {
        IDataModel model = this.getModel();
        // Compares the form's period count with the value in the stored tax project's "cbfq"
        // field.
        int periodCount = this.getPeriodCount();
        DynamicObject createOrg = (DynamicObject)model.getValue("createorg");
        List<Long> taxOrgIDList = new ArrayList();
        taxOrgIDList.add(createOrg.getLong("id"));
        DynamicObject taxProject = (DynamicObject)model.getValue("taxproject");
        List<String> taxProjectNumList = new ArrayList();
        taxProjectNumList.add(taxProject.getString("number"));
        TaxcProjectDataServiceHelper helper = new TaxcProjectDataServiceHelper();
        // The project is looked up by tax organization id and project number.
        TaxResult<List<DynamicObject>> listTaxResult = helper.queryTaxcProjectByTaxOrgIdsAndNumbers(taxOrgIDList, taxProjectNumList);
        if (listTaxResult.isSuccess()) {
            List<DynamicObject> data = (List)listTaxResult.getData();
            if (data != null && !data.isEmpty()) {
                DynamicObject systemTaxProject = data.get(0);
                String cbfq = systemTaxProject.getString("cbfq");
                // On a mismatch the save stops and a confirm box opens. The project's value
                // travels as the custom value, and confirmCallBack applies it.
                if (!String.valueOf(periodCount).equals(cbfq)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("periodNumDiff", this);
                    Map<Integer, String> btnNameMaps = new HashMap();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "CostReportPagePlugin_7", "taxc-tdm-formplugin", new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "CostReportPagePlugin_8", "taxc-tdm-formplugin", new Object[0]));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    String msg = ResManager.loadKDString("当前报表的成本分期与税务项目成本分期值不一致，将清空报表明细数据，是否确认？", "CostReportPagePlugin_9", "taxc-tdm-formplugin", new Object[0]);
                    // Returning false here means a confirmed change does not save; the user must
                    // press save again.
                    this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, cbfq);
                    return false;
                }
            }

            // A failed query or no matching project lets the save go on.
            return true;
        } else {
            return true;
        }
    }

    // 判断是否存在相同维度的数据（税务项目、税务组织、版本）
    public boolean checkUnique() {
        IDataModel model = this.getModel();
        DynamicObject costReport = null;
        // A report is unique by organization, project and version, and a missing version is
        // matched as 0.
        QFilter filter = new QFilter("createorg", "=", this.getDynamicObjectID((DynamicObject)model.getValue("createorg")));
        filter.and(new QFilter("taxproject", "=", this.getDynamicObjectID((DynamicObject)model.getValue("taxproject"))));
        Long versionId = this.getDynamicObjectID((DynamicObject)model.getValue("version"));
        if (versionId == null) {
            filter.and(new QFilter("version", "=", 0L));
        } else {
            filter.and(new QFilter("version", "=", versionId));
        }

        // When editing, the report itself is excluded so it does not match itself.
        if (this.getPageCache().get("id") != null) {
            filter.and(new QFilter("id", "!=", Long.valueOf(this.getPageCache().get("id"))));
        }

        costReport = CostRptBusiness.querySingleCostReport(filter);
        if (costReport != null) {
            this.getView().showErrorNotification(ResManager.loadKDString("已存在相同维度的数据（税务组织、税务项目、版本都相同）。", "CostReportPagePlugin_10", "taxc-tdm-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        // Only a "Yes" on the period mismatch box acts; cancelling leaves the form as it was.
        if ("periodNumDiff".equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            // 向页面赋值
            String cbfq = event.getCustomVaule();
            // Takes the project's period value; the grids are then refilled from the template,
            // which resets all amounts to zero.
            this.getModel().setValue("costperiod", cbfq);
            // 设置页面的分期数后清空模板的科目并重新填充
            this.fillEntriesByCostReportTPL((DynamicObject)this.getModel().getValue("costreporttpl"));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Adds nothing beyond the base behavior.
        super.afterBindData(e);
    }

    public void pageRelease(EventObject e) {
        // Releases the lock when the page closes, so the report can be edited elsewhere.
        releaseLock();
    }

    /**
     * 加锁
     */
    protected void requireLock(String reportId) {
        // Takes the edit lock for the report so two users cannot edit it at once.
        if (reportId == null) {
            return;
        }

        // 先释放当前锁
        releaseLock();
        // Requests the "modify" mutex on the report id in "tdm_costrpt".
        boolean newMutexLocked = MutexHelper.require("tdm_costrpt", reportId, "modify", Boolean.FALSE, new StringBuilder());
        // If the lock is refused, checkLock shows a tip naming the user who holds it. The page
        // still opens, but saveData will refuse to save.
        if (!newMutexLocked) {
            if (checkLock(reportId)) {

            }
        } else {
            // Remembers which id this page locked so releaseLock can free it later.
            getPageCache().put("id_lock", reportId);
        }
    }

    /**
     * 页面数据解锁
     */
    protected void releaseLock() {
        // 释放锁
        String lockId = this.getPageCache().get("id_lock");
        // Skips the string "null", which String.valueOf writes for a null id.
        if (StringUtil.isNotEmpty(lockId) && !"null".equalsIgnoreCase(lockId)) {
            DataMutexImpl dataMutex = new DataMutexImpl();
            Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "default_netctrl", "tdm_costrpt");
            // A lock is released only when its recorded owner is the current user, so a lock held
            // by someone else is never freed here.
            if (lockInfo == null || !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
                return;
            }
            MutexHelper.release("tdm_costrpt", "modify", lockId);
        }
    }

    /**
     * 检查表单锁
     */
    protected boolean checkLock(String reportId) {
        // With no cached id, as for an unsaved new report, there is nothing to check.
        if (StringUtil.isEmpty(reportId)) {
            return false;
        }
        DataMutexImpl dataMutex = new DataMutexImpl();
        Map<String, String> lockInfo = dataMutex.getLockInfo(reportId, "default_netctrl", "tdm_costrpt");
        // A lock held by the current user does not block; only a lock recorded under another user
        // id returns true.
        if (lockInfo != null && !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
            // 获取正在编辑的用户名
            String username = "";
            // The holder's name is shown if it can be found; otherwise the message starts with an
            // empty name.
            TaxResult<String> result = UserDataServiceHelper.queryUserNameByIds(Long.valueOf(lockInfo.get("userid")));
            if (result != null && result.isSuccess()) {
                username = result.getData();
            }
            this.getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系管理员。", "CostReportPagePlugin_14", "taxc-tdm-formplugin", new Object[0]), username));
            return true;
        }
        return false;
    }
}
