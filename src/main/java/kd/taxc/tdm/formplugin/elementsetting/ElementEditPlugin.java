/*
 * Drives the edit form for a tax element, which either fetches data through rule cards (a "bottom"
 * element) or computes a value from a formula over other elements. For bottom elements, each rule
 * card's rule is held as JSON in the page cache under "datasouce_" plus the card's idcard.
 * Switching cards or datasource rows writes the outgoing state into that cache and rebuilds the
 * grid and filter from the incoming entry. The page cache also tracks the current card row, the
 * current datasource row, the highest idcard and the union of organisations chosen across cards.
 * On save, beforeDoOperation flushes the open card, validates every cached rule and writes them
 * all into json_tag; for formula elements it checks references, cycles, existence and arithmetic
 * before storing the formula.
 */
package kd.taxc.tdm.formplugin.elementsetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.Save;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.taxc.bdtaxr.common.constant.EntityV3Constant;
import kd.taxc.bdtaxr.common.refactor.formula.cal.eval.Parser;
import kd.taxc.tdm.business.customdatasource.CustomDatasourceBusiness;
import kd.taxc.tdm.business.customdatasource.CustomDatasourceDao;
import kd.taxc.tdm.business.element.ElementBusiness;
import kd.taxc.tdm.common.enums.BooleanEnum;
import kd.taxc.tdm.common.helper.FormulaModifyHelper;
import kd.taxc.tdm.common.helper.OrgServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.common.util.OrgUtils;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.constant.InvoiceTypeEnum;
import kd.taxc.tdm.formplugin.element.TimeDeviatedEnum;
import kd.taxc.tdm.formplugin.element.util.ElementUtil;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 元素编辑页面.
 *
 */
public class ElementEditPlugin extends AbstractFormPlugin implements SelectRowsEventListener, BeforeFilterF7SelectListener, RowClickEventListener {

    /**
     * 表格配置-过滤条件
     */
    private static final String  KEY_FILTER_GRID_AP          = "filtergridap";
    /**
     * 删除列按钮
     */
    private static final String  KEY_DEL_BTN                 = "delbtn";
    /**
     * 组织字段
     */
    private static final String  KEY_ORGS                    = "orgs";
    /**
     * 取数规则-数据源
     */
    private static final String  KEY_FETCH_RULE_FLEX         = "datasource";
    /**
     * 元素配置-数据源
     */
    private static final String  KEY_ELEMENT_CONFIG_FLEX     = "flexeleconfig";
    /**
     * 元素配置-元素类型
     */
    private static final String  KEY_TYPE_VALUE              = "typevalue";
    /**
     * 数据源分录-数据实体
     */
    private static final String  KEY_TABLE                   = "table";
    /**
     * 规则卡片分录
     */
    private static final String  KEY_CARD_ENTRY_ENTITY       = "entryentity";
    /**
     * 取数配置配置
     */
    private static final String  KEY_TABLE_CONFIG_ENTRY_ENTITY = "entryentity1";
    /**
     * 数据源-取数字段
     */
    private static final String KEY_AMOUNT_FIELD = "amountfield";
    /**
     * 数据源-基础数据类型
     */
    private static final String KEY_BASE_DATA_TYPE = "basedatatype";

    /**
     * Has the same value as KEY_ORGS, so the header organisation field and the organisation entry
     * inside each cached rule map use one key name.
     */
    private static final String SELECTED_ORG_LIST = "orgs";
    /**
     * 当前元素下所有组织
     */
    private static final String ORGS_BY_ALL = "orgsbyall";

    /**
     * 缓存key
     */
    private static final String CACHE_DATASOURCE_PREF = "datasouce_";

    /**
     * 缓存最大的索引号
     */
    private static final String CACHE_MAX_ID_CARD = "maxidcard";
    /**
     * 缓存切换前的索引号
     */
    private static final String CACHE_CURRENT_ROW_INDEX = "currentrowindex";
    /**
     * 缓存当前分录表格行值
     */
    private static final String CACHE_TABLE_ENTRY_ENTITY_CURRENT_ROW = "tableentryentitycurrentrow";


    /**
     * Element references in a formula take the form ${name|number}; closedCallBack builds them
     * this way and the verification methods take them apart by these markers and the "|"
     * delimiter.
     */
    private static final String EXPRESSION_ELEMENT_PREFIX = "${";
    private static final String EXPRESSION_ELEMENT_SUFFIX = "}";
    /**
     * 公式取数表达式中-取数字段分隔符
     */
    private static final String EXPRESSION_ELEMENT_NAME_CODE_DELIMITER = "|";
    /**
     * 公式验证时正则用分隔符
     */
    private static final String EXPRESSION_ELEMENT_NAME_CODE_DELIMITER_SPIT = "\\|";

    /**
     * Keys are the tokens a formula may contain besides numbers; values are their regex-escaped
     * forms, because splitFormulaByOperator passes them to String.split. The delimiters share no
     * characters, so the order in which the HashMap yields them does not change which non-empty
     * tokens come out.
     */
    private static final Map<String, String> OPERATOR = new HashMap<>(7);

    static {
        OPERATOR.put("+", "\\+");
        OPERATOR.put("-", "\\-");
        OPERATOR.put("*", "\\*");
        OPERATOR.put("/", "\\/");
        OPERATOR.put("(", "\\(");
        OPERATOR.put(")", "\\)");
        // "abs" is split away like an operator, so "abs(2)" leaves only "2" to be checked as a
        // numeric constant.
        OPERATOR.put("abs", "abs");
    }

    /**
     * Every ExpressionBtnEnum key must name a button on the form, because the control is used
     * without a null check; clicks on those buttons reach click and then calculationToolOperation.
     */
    @Override
    public void initialize() {
        // 绑定 表达式按钮事件
        for (ExpressionBtnEnum value : ExpressionBtnEnum.values()) {
            Button expressionButton = this.getControl(value.getButtonKey());
            expressionButton.addClickListener(this);
        }

        // 绑定表格取数
        BasedataEdit amountField = this.getControl(KEY_AMOUNT_FIELD);
        // Routes amount-field F7 opening to beforeAmountF7SelectEvent, which narrows the list to
        // the table chosen on the same datasource row.
        amountField.addBeforeF7SelectListener(this::beforeAmountF7SelectEvent);

        // 表格配置-条件配置
        FilterGrid filterGrid = this.getControl(KEY_FILTER_GRID_AP);
        // Filter-grid F7 pickers go through beforeF7Select, which can restrict invoice-type
        // references.
        filterGrid.addBeforeF7SelectListener(this);

        //规则卡片绑定选中行事件
        CardEntry cardEntry = this.getView().getControl(KEY_CARD_ENTRY_ENTITY);
        // Card selection changes reach selectRowsChange, where any entry key other than the
        // datasource grid is handled as a rule-card switch.
        cardEntry.addSelectRowsListener(this);

        //数据源绑定行单击事件
        EntryGrid entryGrid = this.getView().getControl(KEY_TABLE_CONFIG_ENTRY_ENTITY);

        // Row clicks and row selection on the datasource grid are only wired when the control
        // exists; selection changes drive the save-then-load of per-row filter JSON.
        if (null != entryGrid) {
            entryGrid.addRowClickListener(this);
            entryGrid.addSelectRowsListener(this);
        }
    }

    /**
     * Runs before the amount-field picker opens and works on the datasource row that currently has
     * focus.
     */
    private void beforeAmountF7SelectEvent(BeforeF7SelectEvent evt) {
        String fieldName = evt.getProperty().getName();
        // The listener can be called for other fields, so it returns unless the event is for the
        // amount field.
        if (!KEY_AMOUNT_FIELD.equals(fieldName)) {
            return;
        }

        int curRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_TABLE_CONFIG_ENTRY_ENTITY);
        DynamicObject tableObject = (DynamicObject) this.getModel().getValue(KEY_TABLE, curRowIndex);
        // Without a chosen table there is nothing to pick fields from, so the picker is cancelled
        // with a tip.
        if (tableObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateBusiness_0", "taxc-tctsa-business", new Object[0]));
            evt.setCancel(true);
            return;
        }

        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        String entityName = tableObject.getString("entityname");
        // Column-dimension entities (keys of ENTITY_V3) only get a different caption; the list is
        // not filtered by table for them.
        if (EntityV3Constant.ENTITY_V3.containsKey(entityName)) {
            formShowParameter.setCaption(ResManager.loadKDString("列维成员选择", "RuleTemplateBusiness_1", "taxc-tctsa-business", new Object[0]));
        } else {
            // Other tables limit the list to rows of this table whose state and isamount columns
            // are "1".
            QFilter filter = new QFilter("tableid", "=", tableObject.get("id"))
                    .and("state", "=", "1")
                    .and("isamount", "=", "1");
            formShowParameter.getListFilterParameter().setFilter(filter);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers clicks for the buttons listed here; click decides by exact key or by the
        // "selectorgbtn" and "viewselectorgbtn" prefixes, which cover the plain, flex and vp
        // variants.
        this.addClickListeners(new String[]{
                "buttonap", "flexnumber-12", "flexnumber-11", "flexnumber-10", "flexnumber-09",
                "flexnumber-08", "flexnumber-07", "flexnumber-06", "flexnumber-05",
                "flexnumber-04","flexnumber-03","flexnumber-02","flexnumber-01","flexnumber-00",
                "flexnumber+01","flexnumber+02","flexnumber+03","flexnumber+04",
                "flexnumber+05","flexnumber+06","flexnumber+07","flexnumber+08",
                "flexnumber+09","flexnumber+10","flexnumber+11","flexnumber+12",
                "radiofield", "radiofield1", "radiofield2", "radiofield3", "viewselectorgbtn", "viewselectorgbtnflex", "viewselectorgbtnvp",
                "selectorgbtn", "selectorgbtnflex", "selectorgbtnvp", "selectdatasource", "selectdatasourceflex", "selectdatasourcevp",
                "addrulebtn", "addrulebtnjiahao", KEY_DEL_BTN});
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Cast then unboxed below, so the bottom field must hold a value when data is bound.
        Boolean bottom = (Boolean) this.getModel().getValue("bottom");

        // Formula configuration and fetch-rule areas are mutually exclusive: bottom elements show
        // the rule area and autorefresh, the others the formula area and type value.
        this.getView().setVisible(!bottom, KEY_ELEMENT_CONFIG_FLEX, KEY_TYPE_VALUE);
        this.getView().setVisible(bottom, KEY_FETCH_RULE_FLEX,"autorefresh");

        this.setPageContentValue(bottom);

        // Clears the dirty flag so the values copied in by setPageContentValue do not count as
        // user edits.
        this.getModel().setDataChanged(false);
    }

    private void setPageContentValue(Boolean isBottom) {
        // An id of 0 marks an element not yet saved; anything else is reloaded from
        // tdm_element_group.
        Long id = (Long) this.getModel().getValue("id");
        if (id == 0) {
            DynamicObject elementGroup = (DynamicObject) this.getModel().getValue("group");
            // A new element must be created under a selected group; without one the form shows an
            // error and leaves the rule cards unbuilt.
            if (elementGroup == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择某个元素分类(节点)后再新增元素", "ElementAddPlugin_2", "taxc-tdm-formplugin", new Object[0]));
                return;
            } else {
                // A new element starts with only the default card, built from an empty rule list.
                this.initFetchRuleCard(new ArrayList<>(0));
                this.selectFetchRuleCard();
            }
        } else {
            DynamicObject elementObject = BusinessDataServiceHelper.loadSingle(id, "tdm_element_group");
            this.getModel().setValue("id", id);
            this.getModel().setValue("number", elementObject.get("number"));
            this.getModel().setValue("describe", elementObject.get("describe"));
            this.getModel().setValue("bottom", elementObject.get("bottom"));
            this.getModel().setValue("typevalue", elementObject.get("typevalue"));
            this.getModel().setValue("timedeviationdirection", elementObject.get("timedeviationdirection"));
            this.getModel().setValue("timedeviationcount", elementObject.get("timedeviationcount"));
            this.getModel().setValue("timedeviationtype", elementObject.get("timedeviationtype"));


            // json_tag holds a list of rule maps for bottom elements and a one-entry map with key
            // "formula" for formula elements, as written in beforeDoOperation.
            String json = elementObject.getString("json_tag");

            if (isBottom) {
                // Each map describes one rule card; initFetchRuleCard caches them and builds one
                // card row per non-default rule after the default card.
                List<Map<String, String>> ruleCards = ElementUtil.parseJson(json);
                this.initFetchRuleCard(ruleCards);
                this.selectFetchRuleCard();
            } else {
                Map<String, String> map = SerializationUtils.fromJsonString(json, Map.class);
                this.getModel().setValue("formula", map.get("formula"));
            }
        }
    }



    /**
     * @Description 初始化卡片规则组.
     */
    private void initFetchRuleCard(List<Map<String, String>> ruleCards) {
        // Called first so the page cache holds each rule's JSON and the max idcard before any card
        // row exists to look them up.
        Map<String, String> defaultCardValue = getDefaultCardValue(ruleCards);

        this.getModel().beginInit();
        // Rebuilds the card entry from scratch; the first new row is always the default rule, and
        // it is given idcard 0 by initCardValue.
        this.getModel().deleteEntryData(KEY_CARD_ENTRY_ENTITY);
        int rowIndex = this.getModel().createNewEntryRow(KEY_CARD_ENTRY_ENTITY);
        //默认规则处理为第一行
        this.initCardValue(defaultCardValue, rowIndex);
        List<String> orgList = new ArrayList<>();
        CardEntry elementCard = this.getControl(KEY_CARD_ENTRY_ENTITY);
        // Each card's idcard is its row index, which matches the cache keys written by
        // getDefaultCardValue while the default rule is first in the list; setBottomElementJsonTag
        // saves cards in row order with the default card at row 0, so a reload keeps that
        // alignment.
        if (ruleCards != null) {
            for (Map<String, String> ruleCard : ruleCards) {
                // The default rule already occupies row 0, so it is skipped here whatever its
                // position in the list.
                if (BooleanEnum.YES.getCode().equals(ruleCard.get("isdefaultrule"))) {
                    continue;
                }
                rowIndex = this.getModel().createNewEntryRow(KEY_CARD_ENTRY_ENTITY);
                this.initCardValue(ruleCard, rowIndex);
                // Only the default card shows the vectordefault marker.
                elementCard.setChildVisible(false, rowIndex, "vectordefault");
                // Organisations of all non-default cards are gathered so the org picker can keep
                // them apart between cards.
                if(EmptyCheckUtils.isNotEmpty(ruleCard.get(SELECTED_ORG_LIST))){
                    orgList.addAll(Arrays.stream(ruleCard.get(SELECTED_ORG_LIST).split(",")).collect(Collectors.toList()));
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(KEY_CARD_ENTRY_ENTITY);
        //当前元素组织
        String orgsByAll = orgList.stream().collect(Collectors.joining(","));
        // When no card has organisations the ORGS_BY_ALL entry is not written, so any value
        // already cached stays.
        if(EmptyCheckUtils.isNotEmpty(orgsByAll)){
            this.getPageCache().put(ORGS_BY_ALL, orgsByAll);
        }

    }

    /**
     * Fills the page cache with each rule's JSON and returns the map that describes the default
     * card.
     */
    private Map<String, String> getDefaultCardValue(List<Map<String, String>> ruleCards) {
        //缓存最大的索引号,初始默认分录是0（因为是从0开始的）
        Integer maxIdCard = 0;
        //1.规则分录为空，则取初始默认规则
        if (CollectionUtils.isEmpty(ruleCards)) {
            // With no saved rules only the built-in default map is used; CACHE_MAX_ID_CARD becomes
            // "0", so the first added card gets idcard "1".
            this.getPageCache().put(CACHE_MAX_ID_CARD, String.valueOf(maxIdCard));
            return this.getInitDefaultCardValue();
        }

        //2.规则分录不为空
        Map<String, String> result = new HashMap<>(16);
        //2.1 规则分录只有一行（只有默认规则）
        if (1 == ruleCards.size()) {
            // A single saved rule is taken as the default one: its isdefaultrule, idcard and
            // rulename are overwritten with the built-in defaults before it is cached under key
            // "datasouce_0".
            result = ruleCards.get(0);
            result.putAll(this.getInitDefaultCardValue());
            this.getPageCache().put(this.getDataSourceRuleKey("0"), SerializationUtils.toJsonString(result));
        } else {
            //2.2规则分录有多行
            for (Map<String, String> ruleMap : ruleCards) {
                if (BooleanEnum.YES.getCode().equalsIgnoreCase(ruleMap.get("isdefaultrule")) || this.getDefaultRuleName().equalsIgnoreCase(ruleMap.get("rulename"))) {
                    result = ruleMap;
                }
                this.getPageCache().put(this.getDataSourceRuleKey(String.valueOf(maxIdCard)), SerializationUtils.toJsonString(ruleMap));
                maxIdCard++;
            }
        }
        this.getPageCache().put(CACHE_MAX_ID_CARD, String.valueOf(maxIdCard));
        return result;
    }


    /**
     * @Description 默认规则名称.
     */

    private String getDefaultRuleName() {
        // The localized default name is compared with card names in several places, so renaming
        // this resource changes how saved rules are recognised as default.
        return ResManager.loadKDString("默认规则", "ElementAddPlugin_0", "taxc-tdm-formplugin", new Object[0]);
    }

    /**
     * Built-in map for the default card: flagged as default, idcard "0", localized default name.
     */
    private Map<String, String> getInitDefaultCardValue() {
        Map<String, String> result = new HashMap<>(3);
        result.put("isdefaultrule", BooleanEnum.YES.getCode());
        result.put("idcard", "0");
        result.put("rulename", this.getDefaultRuleName());

        return result;
    }

    /**
     * Cache key of one card's rule JSON, keyed by the card's idcard rather than its row position.
     */
    private String getDataSourceRuleKey(String idCard) {
        return CACHE_DATASOURCE_PREF + idCard;
    }

    private void initCardValue(Map<String, String> cardValue, int rowIndex) {
        this.getModel().setValue("rulenamecard", cardValue.get("rulename"), rowIndex);
        // idcard is set to the row index here; rows added later get increasing values from
        // idCardAddOne instead.
        this.getModel().setValue("idcard", rowIndex, rowIndex);
    }


    /**
     * Selects the default card and fires the selection change by hand, so selectRowsChange loads
     * card 0's cached rule into the datasource grid.
     */
    private void selectFetchRuleCard() {
        CardEntry cardEntry = this.getControl(KEY_CARD_ENTRY_ENTITY);
        cardEntry.selectRows(0);
        // Old rows are passed as null, so selectRowsChange has nothing to flush and only loads the
        // new card.
        cardEntry.selectRowsChanged(Collections.singletonList(0), null);

        // The current card index must be cached before the card's rule name can be edited;
        // propertyChanged reads it.
        this.getPageCache().put(CACHE_CURRENT_ROW_INDEX, "0");

        // The default card cannot be deleted from its own button, and beforeDeleteRow also cancels
        // deletions of row 0.
        cardEntry.setChildVisible(false, 0, KEY_DEL_BTN);
        cardEntry.setChildVisible(true, 0, "vectordefault");
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        Object source = evt.getSource();
        // Events from controls that are not EntryGrid instances are ignored.
        if (!(source instanceof EntryGrid)) {
            return;
        }

        EntryGrid entryGrid = (EntryGrid) source;
        String entryGridKey = entryGrid.getEntryKey();

        List<Integer> oldRows = evt.getOldRows();
        List<Integer> newRows = evt.getNewRows();

        //如果是数据源的行切换
        if (KEY_TABLE_CONFIG_ENTRY_ENTITY.equalsIgnoreCase(entryGridKey)) {
            //切换前的规则index缓存
            if (EmptyCheckUtils.isNotEmpty(oldRows)) {
                this.saveDatasourceRowFilterValue(oldRows.get(0));
            }
            //如果是针对 取数明细表
            this.getPageCache().put(CACHE_TABLE_ENTRY_ENTITY_CURRENT_ROW, String.valueOf(newRows.get(0)));
            //切换后 设置部分字段的显示
            this.setDatasourceRowValue(newRows.get(0));
        } else {
            //切换前的缓存
            if(EmptyCheckUtils.isNotEmpty(oldRows)){
                // Card switch: the outgoing card's grid, organisations and name are written to the
                // page cache under its idcard before the grid is reloaded.
                this.saveFetchRuleRow(oldRows.get(0));
            }
            if(EmptyCheckUtils.isEmpty(newRows)){
                return;
            }
            int row = newRows.get(0);
            String ruleName = this.getModel().getEntryEntity(KEY_CARD_ENTRY_ENTITY).get(row).getString("rulenamecard");
            // Row 0 always uses the localized default name, whatever its card field holds.
            ruleName = row == 0 ? this.getDefaultRuleName() : ruleName;
            String idCard = this.getModel().getEntryEntity(KEY_CARD_ENTRY_ENTITY).get(row).getString("idcard");
            // A card added in this session has no cached JSON yet; initFetchRule then starts it
            // with one empty datasource row.
            String ruleJson = this.getPageCache().get(this.getDataSourceRuleKey(idCard));
            //取数明细重置
            this.getPageCache().put(CACHE_TABLE_ENTRY_ENTITY_CURRENT_ROW, "0");
            //初始化取数规则
            this.initFetchRule(ruleJson,ruleName);
            //切换后的缓存
            this.getPageCache().put(CACHE_CURRENT_ROW_INDEX, String.valueOf(row));
            //切换卡片时 给表头卡片字段赋值
            this.getModel().setValue("rulename", ruleName);
        }
    }


    /**
     * Stores the current filter grid state into the given datasource row as JSON, plus its text
     * description when the row has a field and table.
     */
    private void saveDatasourceRowFilterValue(int rowIndex) {
        DynamicObject[] dynamicObjects = ((EntryGrid) this.getView().getControl(KEY_TABLE_CONFIG_ENTRY_ENTITY)).getEntryData().getDataEntitys();
        // A row index beyond the grid (for example after rows were removed) is ignored instead of
        // writing to a missing row.
        if (EmptyCheckUtils.isEmpty(dynamicObjects) || rowIndex + 1 > dynamicObjects.length) {
            return;
        }

        // Filter JSON is always written, even when no field is chosen; the text description below
        // needs the field to resolve its entity.
        this.getModel().setValue("filterjsond", this.getTableFilterJson(), rowIndex);
        DynamicObject currentObject = dynamicObjects[rowIndex];
        //保存时 顺便保存数据源-取数字段的 过滤条件文字描述
        if (EmptyCheckUtils.isNotEmpty(currentObject.getString("fieldidd")) && currentObject.get(KEY_TABLE) != null) {
            DynamicObject tableObject = (DynamicObject) this.getModel().getValue(KEY_TABLE, rowIndex);
            String filterText = this.getFilterText(currentObject.getString("fieldidd"), tableObject.getString("entityname"));
            this.getModel().setValue("filtertextd", filterText, rowIndex);
        }
    }

    /**
     * @Description 获取数据源-取数配置分录中，选中行.
     */
    private int getTableCurrentSelectRow() {
        Object row = this.getPageCache().get(CACHE_TABLE_ENTRY_ENTITY_CURRENT_ROW);
        // Falls back to row 0 when no row has been recorded yet.
        return EmptyCheckUtils.isEmpty(row) ? 0 : Integer.parseInt(String.valueOf(row));
    }



    /**
     * Serializes the grid's FilterCondition to a map and then JSON; setDataFilter reverses this
     * with FilterCondition and SimpleFilterRow types registered.
     */
    private String getTableFilterJson() {
        FilterCondition filterCondition = this.getTableEntryEntityFilterCondition();
        DomainModelBinder binder = new DomainModelBinder(DomainModelType.getDomainModelType("DynamicFormModel", false));
        DcJsonSerializer ser = new DcJsonSerializer(binder);
        Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);

        String filterJson = SerializationUtils.toJsonString(filterConditionMap);
        return filterJson;
    }

    private FilterCondition getTableEntryEntityFilterCondition() {
        FilterGrid filterGrid = this.getControl(KEY_FILTER_GRID_AP);
        return filterGrid.getFilterGridState().getFilterCondition();
    }

    /**
     * @param fieldId 字段ID
     * @return java.lang.String
     * @Description 解析过滤过滤条件为描述.
     */
    private String getFilterText(String fieldId, String entityName) {
        // Column-dimension entities are described against the entity itself; others need the
        // entity that actually owns the chosen field.
        FilterCondition filterCondition = this.getTableEntryEntityFilterCondition();
        //如果实体名称存在于列维实体中，就走列维解析逻辑
        if (EntityV3Constant.ENTITY_V3.containsKey(entityName)) {
            return this.getFilterExpressionAfterParse(entityName, filterCondition);
        }
        // Without a field id, or when the field's entity cannot be resolved, no description is
        // produced and null is returned.
        if (StringUtils.isEmpty(fieldId)) {
            return null;
        }
        String entity = CustomDatasourceBusiness.getFieldActualEntityName(Long.parseLong(fieldId));
        if (StringUtils.isEmpty(entity)) {
            return null;
        }

        return this.getFilterExpressionAfterParse(entity, filterCondition);
    }

    /**
     * 解析过滤过滤条件为描述
     * @param entityName 字段所在实体名称
     * @param filterCondition 过滤条件
     * @return 过滤条件描述
     */
    private String getFilterExpressionAfterParse(String entityName, FilterCondition filterCondition) {
        // Builds the filter against the entity's metadata with user and time services supplied,
        // and returns its filter text as the description stored in filtertextd.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        return filterBuilder.getFilterObject().getFilter();
    }

    /**
     * @param rowIndex 行号
     * @Description 赋值数据源-取数配置分录当前行数据.
     */
    private void setDatasourceRowValue(int rowIndex) {
        // Shows the filter grid for one datasource row; an empty grid leaves everything unchanged.
        DynamicObject[] dynamicObjects = ((EntryGrid) this.getView().getControl(KEY_TABLE_CONFIG_ENTRY_ENTITY)).getEntryData().getDataEntitys();
        if(EmptyCheckUtils.isEmpty(dynamicObjects)){
            return;
        }
        //切换行先隐藏过滤条件，清空过滤条件列表数据
        this.clearFilterGrid();
        DynamicObject datasourceObject = dynamicObjects[rowIndex];

        String entityName = "";
        if (datasourceObject.get(KEY_TABLE) != null) {
            entityName = datasourceObject.getDynamicObject(KEY_TABLE).getString("entityname");
        }

        // Passes the row's stored ids, entity and saved filter JSON so the grid can be rebuilt for
        // that row.
        this.doSetDatasourceRowValue(datasourceObject.getLong("fieldidd"), datasourceObject.getLong("tableidd"), entityName, datasourceObject.getString("filterjsond"), rowIndex);

    }

    /**
     * Empties the grid's current condition in place, pushes it back, refreshes and hides the grid;
     * doSetDatasourceRowValue makes it visible again when a row has a table.
     */
    private void clearFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) this.getControl(KEY_FILTER_GRID_AP);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        filterCondition.getFilterRow().clear();
        filterGrid.SetValue(filterCondition);
        this.getView().updateView(KEY_FILTER_GRID_AP);
        this.getView().setVisible(Boolean.FALSE, KEY_FILTER_GRID_AP);
    }



    /**
     * Rebuilds filter columns for one row's field and table, restores the row's saved filter when
     * it applies, and writes the label and ids back into the row.
     */
    private void doSetDatasourceRowValue(Long fieldId, Long tableId, String entityName, String filterJson, int rowIndex) {
        //取数字段为空时直接返回
        if ( fieldId == 0) {
            return;
        }
        if( tableId != 0){
            this.getView().setVisible(true, KEY_FILTER_GRID_AP);
        }
        // Column-dimension entities take their filter columns from ElementBusiness by entity and
        // table id; the label is the table's bizname plus the field's localized name.
        if (StringUtils.isNotEmpty(entityName) && EntityV3Constant.ENTITY_V3.containsKey(entityName)) {
            DynamicObject tableObject = (DynamicObject)this.getModel().getValue(KEY_TABLE, rowIndex);
            DynamicObject fieldObject = (DynamicObject)this.getModel().getValue(KEY_AMOUNT_FIELD, rowIndex);
            if (EmptyCheckUtils.isNotEmpty(tableObject) && EmptyCheckUtils.isNotEmpty(fieldObject)) {
                this.getModel().setValue("datasourced", tableObject.getString("bizname") + "." + fieldObject.getLocaleString("name").getLocaleValue(), rowIndex);
            }

            this.initDeclareModelDatasourceFilterCondition(entityName, tableId);
            if (StringUtils.isNotEmpty(filterJson)) {
                this.setDataFilter(filterJson);
            }
            this.getModel().setValue("tableidd", tableId, rowIndex);
            this.getModel().setValue("fieldidd", fieldId, rowIndex);
        } else {
            // Other datasources are looked up by the entry id of the field, yielding the
            // datasource header that owns it.
            QFilter filter = new QFilter("entryentity.id", "=", fieldId);
            DynamicObject datasourceObject = CustomDatasourceDao.queryOneDatasource(new QFilter[]{filter},
                        "id,bizname,entityname,name,subname,ischild,entryentity.id,entryentity.bizsubname");
            if (null == datasourceObject) {
                return;
            }
            // Label shown in the row: datasource bizname, a dot, then the field's bizsubname.
            this.getModel().setValue("datasourced", datasourceObject.getString("bizname") + "." + datasourceObject.getString("entryentity.bizsubname"), rowIndex);
            String name = datasourceObject.getString("entityname");
            // Cached for beforeF7Select, which limits invoice-type pickers in the filter grid to
            // the types mapped from this entity.
            this.getPageCache().put("invoicetype", InvoiceTypeEnum.getEnumByEntityId(name));
            long id = datasourceObject.getLong("id");
            this.initDatasourceFilterCondition(id, datasourceObject.getString("ischild"), name, datasourceObject.getString("subname"));
            // The saved filter is only reapplied when the row's table id equals the datasource
            // owning the field, so a filter saved for another table is not put onto the new
            // columns.
            if( id == tableId && StringUtils.isNotEmpty(filterJson)){
                this.setDataFilter(filterJson);
            }
            // tableidd is overwritten with the datasource id derived from the field, keeping the
            // two ids consistent.
            this.getModel().setValue("tableidd", id, rowIndex);
            this.getModel().setValue("fieldidd", fieldId, rowIndex);
        }
    }

    private void initDeclareModelDatasourceFilterCondition(String entityName, Long tableId) {
        List<Map<String, Object>> filterColumns = ElementBusiness.getDeclareModelDatasourceFilterColumns(entityName, tableId);

        this.setFilterGripValue(filterColumns, entityName);
    }

    /**
     * Keeps the grid's existing condition object while replacing its columns and entity, then
     * refreshes the control.
     */
    private void setFilterGripValue(List<Map<String, Object>> filterColumns, String entityName) {
        FilterGrid filterGrid = this.getControl(KEY_FILTER_GRID_AP);
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityName);
        filterGrid.SetValue(filterCondition);
        this.getView().updateView(KEY_FILTER_GRID_AP);
    }

    /**
     * Turns stored filter JSON back into a FilterCondition; both FilterCondition and
     * SimpleFilterRow types are given so the nested rows deserialize.
     */
    private void setDataFilter(String dataFilter) {
        Map<String, Object> filterConditionMap = SerializationUtils.fromJsonString(dataFilter, Map.class);
        List<IDataEntityType> dataEntityTypes = new ArrayList<>();
        dataEntityTypes.add(OrmUtils.getDataEntityType(FilterCondition.class));
        dataEntityTypes.add(OrmUtils.getDataEntityType(SimpleFilterRow.class));
        DcJsonSerializer ser = new DcJsonSerializer(dataEntityTypes);

        FilterCondition filterCondition = (FilterCondition) ser.deserializeFromMap(filterConditionMap, null);
        FilterGrid filterGrid = this.getControl(KEY_FILTER_GRID_AP);
        filterGrid.SetValue(filterCondition);
    }

    private void initDatasourceFilterCondition(Long id, String isChild, String entityName, String subEntityName) {
            // Only datasource entries whose wherestate is "1" become filter columns.
            QFilter filter = new QFilter("id", "=", id).and("entryentity.wherestate", "=", "1");
            DynamicObjectCollection collection = CustomDatasourceDao.queryDatasource(new QFilter[]{filter},
                    "entryentity.id,entryentity.fieldsubname,entryentity.fieldname,entryentity.bizsubname");
            List<Map<String, Object>> filterColumns = ElementBusiness.getDatasourceFilterColumns(collection, isChild, entityName, subEntityName);
            // The grid's entity is the sub entity when isChild is "false" and a sub entity name
            // exists; otherwise the main entity. For isChild "false" with subname "x" the grid
            // uses "x"; for isChild "true" it uses entityName.
            String actualEntityName = Boolean.FALSE.toString().equals(isChild) && StringUtils.isNotEmpty(subEntityName) ? subEntityName : entityName;
            this.setFilterGripValue(filterColumns, actualEntityName);
    }

    /**
     * @param rowIndex 当前切换前的规则卡片行号
     * @Description 保存当前规则信息
     */
    private void saveFetchRuleRow(Integer rowIndex) {
        // A null or negative index is ignored. Otherwise the open datasource row's filter is
        // written first, so the datasource JSON built in doSaveFetchRuleRow includes it.
        if(rowIndex== null ||  rowIndex < 0){
            return;
        }

        int tableCurrentSelectRowIndex = this.getTableCurrentSelectRow();
        this.saveDatasourceRowFilterValue(tableCurrentSelectRowIndex);
        this.doSaveFetchRuleRow(rowIndex);
    }

    private void doSaveFetchRuleRow(Integer rowIndex) {
        // The card's idcard, not its row index, selects the cache key.
        String cardIndex = this.getModel().getEntryEntity(KEY_CARD_ENTRY_ENTITY).get(rowIndex).getString("idcard");
        String ruleJson = this.getPageCache().get(this.getDataSourceRuleKey(String.valueOf(cardIndex)));
        List<String> oldOrgs = null;
        if(EmptyCheckUtils.isNotEmpty(ruleJson)){
            Map<String, String> oldMap = SerializationUtils.fromJsonString(ruleJson, Map.class);
            oldOrgs = this.strToListByDelimiter(oldMap.get(SELECTED_ORG_LIST), ",");
        }
        //所有已选组织
        List<String> oldAllOrgs = this.strToListByDelimiter(this.getPageCache().get(ORGS_BY_ALL), ",");
        //移除当前规则组织，再包装重新塞入缓存
        if(EmptyCheckUtils.isNotEmpty(oldAllOrgs) && EmptyCheckUtils.isNotEmpty(oldOrgs)){
            List<String> finalOldOrgs = oldOrgs;
            oldAllOrgs.removeIf(v -> finalOldOrgs.contains(v));
        }
        // The orgs field is stored as a comma-joined id string; null becomes an empty string.
        String orgs =  this.getModel().getValue(KEY_ORGS) == null ? "" : String.valueOf(this.getModel().getValue(KEY_ORGS));
        //重新赋值到缓存中
        //新增最新规则组织
        String lastOrgsByAll = EmptyCheckUtils.isNotEmpty(oldAllOrgs) ? Stream.concat(oldAllOrgs.stream(), this.strToListByDelimiter(orgs, ",").stream()).distinct().collect(Collectors.joining(",")) : orgs;
        this.getPageCache().put(ORGS_BY_ALL, lastOrgsByAll);
        //保存当前规则信息
        Map<String, String> ruleMap = new HashMap<>(4);
        String datasourceJson = this.getCurrentDatasourceJson();
        // The key spelling "datasoucejson" must match initFetchRule and
        // verifyBottomElementBeforeSaveElement, which read it back.
        ruleMap.put("datasoucejson", datasourceJson);
        ruleMap.put("rulename", String.valueOf(this.getModel().getValue("rulename")));
        // Default status is derived from the header rule name, so a card named like the default
        // rule is stored as default.
        ruleMap.put("isdefaultrule", this.getDefaultRuleName().equalsIgnoreCase(String.valueOf(this.getModel().getValue("rulename"))) ? BooleanEnum.YES.getCode() : BooleanEnum.NO.getCode());
        ruleMap.put(SELECTED_ORG_LIST, orgs);
        this.getPageCache().put(this.getDataSourceRuleKey(String.valueOf(cardIndex)), SerializationUtils.toJsonString(ruleMap));
    }

    /**
     * @Description 获取取数配置分录json信息.
     */
    private String getCurrentDatasourceJson() {
        // Builds the JSON list for all datasource rows; an empty grid yields null, which the save
        // validation reports as a missing datasource.
        DynamicObject[] datasourceObjects = ((EntryGrid)this.getView().getControl(KEY_TABLE_CONFIG_ENTRY_ENTITY)).getEntryData().getDataEntitys();
        if(EmptyCheckUtils.isEmpty(datasourceObjects)){
            return null;
        }

        List<Map<String, String>> dataSourceMapList = new ArrayList<>(datasourceObjects.length);
        for (DynamicObject datasourceObject : datasourceObjects) {
            Map<String, String> map = new HashMap<>(16);

            map.put("datasourced", datasourceObject.getString("datasourced"));
            // Dates are stored widened to whole months: start to the first day of its month, end
            // to the last day of its month.
            map.put("startdated", DateUtils.format(DateUtils.getFirstDateOfMonth(datasourceObject.getDate("startdated"))));
            map.put("enddated", DateUtils.format(DateUtils.getLastDateOfMonth(datasourceObject.getDate("enddated"))));
            map.put("tableidd", datasourceObject.getString("tableidd"));
            map.put("fieldidd", datasourceObject.getString("fieldidd"));
            map.put("filtertextd", datasourceObject.getString("filtertextd"));
            map.put("filterjsond", datasourceObject.getString("filterjsond"));
            // entityname is kept per row so the row's base data type and filter columns can be
            // restored without looking the table up again.
            map.put("entityname", datasourceObject.getDynamicObject(KEY_TABLE) == null ? null : datasourceObject.getDynamicObject(KEY_TABLE).getString("entityname"));

            dataSourceMapList.add(map);
        }

        return SerializationUtils.toJsonString(dataSourceMapList);
    }

    private List<String> strToListByDelimiter(String str, String delimiter) {
        // The delimiter is a regex because String.split is used; empty input returns
        // Collections.EMPTY_LIST, which is immutable and must not be modified by callers.
        return EmptyCheckUtils.isEmpty(str) ? Collections.EMPTY_LIST
                : Arrays.stream(str.split(delimiter)).collect(Collectors.toList());
    }

    /**
     * @param ruleJson 规则json
     * @Description  初始化取数规则
     */
    private void initFetchRule(String ruleJson, String ruleName) {
        // Loads one card's cached rule into the form; the default card hides the organisation
        // buttons and locks its name.
        Boolean isDefaultRule = this.getDefaultRuleName().equalsIgnoreCase(ruleName);
        //设置组织显示和切换
        this.getView().setVisible(!isDefaultRule, "selectorgbtnflex", "viewselectorgbtnflex");
        this.getView().setEnable(!isDefaultRule, "rulename");

        if (EmptyCheckUtils.isNotEmpty(ruleJson)) {
            Map<String, String> map = SerializationUtils.fromJsonString(ruleJson, Map.class);
            //获取数据源，将数据源按照格式设置到数据源分录中
            String datasourceJson = map.get("datasoucejson");
            // A rule with no datasource JSON only gets a cleared filter grid.
            if(EmptyCheckUtils.isEmpty(datasourceJson)){
                this.clearFilterGrid();
            }else{
                List<Map<String, String>> datasourceMapList = SerializationUtils.fromJsonStringToList(datasourceJson, Map.class);
                if(EmptyCheckUtils.isNotEmpty(datasourceMapList)){
                    this.initDataSourceEntry(datasourceMapList);
                }
            }
            // Restoring orgs here lets the org picker preselect this card's organisations.
            this.getModel().setValue("orgs",  map.get(SELECTED_ORG_LIST));
        } else {
            //清空规则组织
            EntryGrid entryGrid = this.getControl(KEY_TABLE_CONFIG_ENTRY_ENTITY);
            // Cards without cached JSON start with a single empty datasource row and no
            // organisations.
            this.clearFilterGrid();
            entryGrid.getModel().deleteEntryData(KEY_TABLE_CONFIG_ENTRY_ENTITY);
            entryGrid.getModel().createNewEntryRow(KEY_TABLE_CONFIG_ENTRY_ENTITY);
            this.getModel().setValue(KEY_ORGS, null);
        }
    }

    /**
     * @param datasourceMapList 数据源解析来源的map
     * @Description  将数据源值填充到页面中
     */
    private void initDataSourceEntry( List<Map<String, String>> datasourceMapList) {
        //将数据源按照格式设置到数据源分录中
        EntryGrid entryGrid = this.getControl(KEY_TABLE_CONFIG_ENTRY_ENTITY);
        // Rebuilds all datasource rows from the cached list; only row 0 has its filter grid
        // restored, matching the current-row reset to "0" done by callers.
        entryGrid.getModel().beginInit();
        entryGrid.getModel().deleteEntryData(KEY_TABLE_CONFIG_ENTRY_ENTITY);
        for (Map<String, String> datasourceMap : datasourceMapList) {
            int newEntryRow = entryGrid.getModel().createNewEntryRow(KEY_TABLE_CONFIG_ENTRY_ENTITY);
            // Row 0 with a table also needs fieldidd present, since both ids are parsed as longs.
            if( 0 == newEntryRow && StringUtils.isNotEmpty(datasourceMap.get("tableidd"))){
               this.doSetDatasourceRowValue(Long.parseLong(datasourceMap.get("fieldidd")), Long.parseLong(datasourceMap.get("tableidd")), datasourceMap.get("entityname"), datasourceMap.get("filterjsond"), newEntryRow);
                this.getView().setVisible(Boolean.TRUE, KEY_FILTER_GRID_AP);
            }
            entryGrid.getModel().setValue("datasourced", datasourceMap.get("datasourced"), newEntryRow);
            entryGrid.getModel().setValue("startdated", DateUtils.stringToDate(datasourceMap.get("startdated")), newEntryRow);
            entryGrid.getModel().setValue("enddated", DateUtils.stringToDate(datasourceMap.get("enddated")), newEntryRow);
            entryGrid.getModel().setValue("tableidd", datasourceMap.get("tableidd"), newEntryRow);
            entryGrid.getModel().setValue("fieldidd", datasourceMap.get("fieldidd"), newEntryRow);
            entryGrid.getModel().setValue("filtertextd", datasourceMap.get("filtertextd"), newEntryRow);
            entryGrid.getModel().setValue("filterjsond", datasourceMap.get("filterjsond"), newEntryRow);

            // The table reference is set from tableidd, then the base data type, then the amount
            // field, following the same order as a table change in propertyChanged.
            entryGrid.getModel().setValue(KEY_TABLE, datasourceMap.get("tableidd"), newEntryRow);
            this.setBaseDataTypeValue(datasourceMap.get("entityname"), newEntryRow);
            entryGrid.getModel().setValue(KEY_AMOUNT_FIELD, datasourceMap.get("fieldidd"), newEntryRow);
        }

        entryGrid.getModel().endInit();
        entryGrid.getView().updateView(KEY_TABLE_CONFIG_ENTRY_ENTITY);
    }

    private void setBaseDataTypeValue(String entityName, int rowIndex) {
        // Column-dimension entities use tpo_col_member as the amount field's base data type; every
        // other entity uses tctb_datasource_entry.
        if (EntityV3Constant.ENTITY_V3.containsKey(entityName)) {
            this.getModel().setValue(KEY_BASE_DATA_TYPE, "tpo_col_member", rowIndex);
        } else {
            this.getModel().setValue(KEY_BASE_DATA_TYPE, "tctb_datasource_entry", rowIndex);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // 是否底层元素
        if ("bottom".equals(propertyName)) {
            // Same visibility rule as afterBindData, applied when the user toggles bottom.
            Boolean bottom = (Boolean) this.getModel().getValue("bottom");
            this.getView().setVisible(bottom, KEY_FETCH_RULE_FLEX,"autorefresh");
            this.getView().setVisible(!bottom, KEY_ELEMENT_CONFIG_FLEX, KEY_TYPE_VALUE);
        } else if ("rulename".equals(propertyName)) {
            String newRuleName = String.valueOf(e.getChangeSet()[0].getNewValue());
            String oldRuleName = String.valueOf(e.getChangeSet()[0].getOldValue());
            // An empty name is rejected by restoring the previous value.
            if (EmptyCheckUtils.isEmpty(newRuleName)) {
                this.getModel().setValue("rulename", oldRuleName);
                this.getView().showErrorNotification(ResManager.loadKDString("规则名称不能为空。", "ElementAddPlugin_3", "taxc-tdm-formplugin", new Object[0]));
                return;
            }
            String index = this.getPageCache().get(CACHE_CURRENT_ROW_INDEX);
            // The default card (row 0) always keeps the default name, so any edit there is reset.
            if("0".equals(index)){
                this.getModel().setValue("rulename", this.getDefaultRuleName());
                return;
            }


            // Other cards may not take the default name, since that name marks a rule as default
            // in doSaveFetchRuleRow.
            if(this.getDefaultRuleName().equals(newRuleName) && !"0".equals(index)){
                this.getModel().setValue("rulename", oldRuleName);
                this.getView().showErrorNotification(ResManager.loadKDString("“规则名称”不能与默认规则的名称重复。", "ElementAddPlugin_4", "taxc-tdm-formplugin", new Object[0]));
                return;
            }
            if (EmptyCheckUtils.isNotEmpty(index)) {
                // Copies the accepted name onto the card that is currently selected, using the
                // index cached by selectRowsChange.
                this.getModel().setValue("rulenamecard", newRuleName, Integer.parseInt(index));
            }

        } else if (KEY_TABLE.equals(propertyName)) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_TABLE_CONFIG_ENTRY_ENTITY);
            // A new table invalidates the chosen amount field, so it is cleared and the filter
            // grid emptied.
            this.getModel().setValue(KEY_AMOUNT_FIELD, null, rowIndex);

            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                String entityName = newValue.getString("entityname");
                this.setBaseDataTypeValue(entityName, rowIndex);
            }
            this.clearFilterGrid();
        } else if (KEY_AMOUNT_FIELD.equals(propertyName)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (ObjectUtils.isEmpty(newValue)) {
                return;
            }
            // A new amount field rebuilds the filter columns for the row; a cleared field leaves
            // the grid as it is.
            this.changeDatasourceFilter(newValue.getString("id"));
        }
    }

    /**
     * 取数字段改变时，刷新过滤条件信息
     * @param fieldId 字段ID
     */
    private void changeDatasourceFilter(String fieldId) {
        // The focus row gives the table id while the current-row index gives the entity and target
        // row.
        EntryGrid datasourceEntry = this.getControl(KEY_TABLE_CONFIG_ENTRY_ENTITY);
        int focusRow = datasourceEntry.getEntryState().getFocusRow();
        // With no id passed in, the row's stored fieldidd is used instead.
        if (StringUtils.isEmpty(fieldId)) {
            fieldId = this.getModel().getValue("fieldidd", focusRow).toString();
        }
        if (StringUtils.isEmpty(fieldId)) {
            return;
        }
        DynamicObject obj = (DynamicObject) this.getModel().getValue(KEY_TABLE, focusRow);

        int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_TABLE_CONFIG_ENTRY_ENTITY);
        DynamicObject tableObj = (DynamicObject) this.getModel().getValue(KEY_TABLE, rowIndex);
        // The current grid state is passed as filter JSON so existing conditions carry over when
        // the columns are rebuilt.
        this.doSetDatasourceRowValue(Long.parseLong(fieldId), obj.getLong("id"), tableObj.getString("entityname"), this.getTableFilterJson(), rowIndex);
        this.getView().setVisible(Boolean.TRUE, KEY_FILTER_GRID_AP);
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the Save operation is validated and prepared here.
        if (!(args.getSource() instanceof Save)) {
            return;
        }

        //处理名称前后空格
        this.removeElementNameWhitespace();

        String elementName = String.valueOf(this.getModel().getValue("name"));
        if (!this.verifyElementCodeBeforeSaveElement(elementName, args)) {
            return;
        }

        this.getModel().setValue("modifier", RequestContext.get().getCurrUserId());
        Boolean isBottom = (Boolean) this.getModel().getValue("bottom");
        // For bottom elements the open card is flushed first so its latest edits are part of the
        // validation and of json_tag.
        if (isBottom) {
            //将当前表格行数据存入 pagecache缓存中
            this.saveFetchRuleRow(EmptyCheckUtils.isEmpty(this.getPageCache().get(CACHE_CURRENT_ROW_INDEX))  ? null :  Integer.parseInt(this.getPageCache().get(CACHE_CURRENT_ROW_INDEX)));
            //保存底层元素前校验 并设置存储json
            this.verifyBottomElementBeforeSaveElement();
            this.setBottomElementJsonTag();
            //保存元素前的默认值设置
            this.setNewElementDefaultValue();
            setTimeDeviationDesc();
        } else {
            String formula = (String) this.getModel().getValue("formula");
            if (StringUtils.isEmpty(formula)) {
                this.getView().showErrorNotification(ResManager.loadKDString("元素配置里的表达式不能为空。", "ElementAddPlugin_9", "taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //验证是否循环引用当前元素
            String cycleReferenceCurElementName = this.getCycleReferenceCurElementName(formula, (String) this.getModel().getValue("number"), elementName);
            if (StringUtils.isNotEmpty(cycleReferenceCurElementName)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("表达式内的元素“%s”引用了当前正在配置的元素，不可以循环调用，请重新选择元素。", "ElementAddPlugin_11", "taxc-tdm-formplugin", new Object[0]), cycleReferenceCurElementName));
                args.setCancel(true);
                return;
            }
            //验证元素公式
            String verifyFormulaElementResult = this.verifyFormulaElement(formula);
            if (StringUtils.isNotEmpty(verifyFormulaElementResult)) {
                this.getView().showErrorNotification(verifyFormulaElementResult);
                args.setCancel(true);
                return;
            }
            // Arithmetic validity is checked on a copy where each reference is replaced by a
            // sample number.
            try {
                if (!this.verifyFormula(formula)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("请检查表达式。", "ElementAddPlugin_30", "taxc-tdm-formplugin", new Object[0])));
                    args.setCancel(true);
                    return;
                }
            } catch (Exception e) {
                // A "/ by zero" failure is accepted because the sample numbers can make a divisor
                // zero. For "${A|a}/(${B|b}-${B|b})" every occurrence of ${B|b} becomes 2, giving
                // "1/(2-2)", which the check tolerates.
                if (!"/ by zero".equals(e.getMessage())) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("请检查表达式。", "ElementAddPlugin_30", "taxc-tdm-formplugin", new Object[0])));
                    args.setCancel(true);
                    return;
                }
            }

            // Formula elements store their json_tag as a one-entry map with key "formula", the
            // shape setPageContentValue reads back.
            Map<String, String> map = new HashMap<>(1);
            map.put("formula", formula);

            this.getModel().setValue("json_tag", SerializationUtils.toJsonString(map));
            //保存元素前的默认值设置
            this.setNewElementDefaultValue();
            setTimeDeviationDesc();
        }
    }

    private void removeElementNameWhitespace() {
        // Trims the zh_CN, en_US and zh_TW variants of the localized name; a missing variant stays
        // null.
        OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
        name.setItem("zh_CN", name.get("zh_CN") == null ? null : StringUtils.trim(String.valueOf(name.get("zh_CN"))));
        name.setItem("en_US", name.get("en_US") == null ? null : StringUtils.trim(String.valueOf(name.get("en_US"))));
        name.setItem("zh_TW", name.get("zh_TW") == null ? null : StringUtils.trim(String.valueOf(name.get("zh_TW"))));
        this.getModel().setValue("name", name );
    }

    private Boolean verifyElementCodeBeforeSaveElement(String elementName, BeforeDoOperationEventArgs args) {
        // Names may not contain $, {, | or }, because those characters build the ${name|number}
        // references in formulas.
        if (elementName.indexOf("$") > -1 || elementName.indexOf("{") > -1 || elementName.indexOf("|") > -1 || elementName.indexOf("}") > -1) {
            this.getView().showErrorNotification(ResManager.loadKDString("元素名称不能包含“_”、“{”、“}”、“$”等特殊符号。", "ElementAddPlugin_8", "taxc-tdm-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }

        return true;
    }


    /**
     * @Description 底层元素的保存校验场景。
     */
    private void verifyBottomElementBeforeSaveElement() {
        // Nothing is checked when the datasource grid is empty.
        DynamicObjectCollection tableObjectCollection = this.getModel().getEntryEntity(KEY_TABLE_CONFIG_ENTRY_ENTITY);
        if(CollectionUtils.isEmpty(tableObjectCollection)){
            return;
        }
        List<String> entityNameList = new ArrayList<>(16);
        // Entity names of the grid rows stand for the card currently open; other cards contribute
        // theirs from cached JSON below.
        tableObjectCollection.stream().filter(p -> p.get("table") != null).collect(Collectors.toList())
        .forEach(tableObject -> entityNameList.add(tableObject.getDynamicObject("table").getString("entityname")));

        //规则的适用时间 校验
        int cardRowIndex = this.getModel().getEntryCurrentRowIndex(KEY_CARD_ENTRY_ENTITY);
        DynamicObjectCollection cardObjectCollection = this.getModel().getEntryEntity(KEY_CARD_ENTRY_ENTITY);
        List<String> ruleNameList = new ArrayList<>(cardObjectCollection.size());
        //校验每一个规则的信息
        for (int i = 0; i < cardObjectCollection.size(); i++) {
            DynamicObject cardObject = cardObjectCollection.get(i);
            String ruleName = cardObject.getString("rulenamecard");
            if (StringUtils.isEmpty(ruleName)) {
                // The row number in this message is 1-based (i+1).
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行规则名称为空。", "ElementAddPlugin_16", "taxc-tdm-formplugin", new Object[0]), i+1));
            }
            if (ruleNameList.contains(ruleName)) {
                throw new KDBizException(String.format(ResManager.loadKDString("规则名称“%s”不能重复。", "ElementAddPlugin_26", "taxc-tdm-formplugin", new Object[0]), ruleName));
            }
            ruleNameList.add(ruleName);

            String ruleIndex = cardObject.getString("idcard");
            if(EmptyCheckUtils.isEmpty(ruleIndex)){
                throw new KDBizException(String.format(ResManager.loadKDString("卡片唯一索引为空%s", "ElementAddPlugin_12", "taxc-tdm-formplugin", new Object[0]), i));
            }
            String ruleJson = this.getPageCache().get(this.getDataSourceRuleKey(ruleIndex));
            if( StringUtils.isEmpty(ruleJson)){
                throw new KDBizException(String.format(ResManager.loadKDString("规则名称“%s”的规则信息为空，请补充规则信息。", "ElementAddPlugin_18", "taxc-tdm-formplugin", new Object[0]), ruleName));
            }
            Map<String, String> map = SerializationUtils.fromJsonString(ruleJson, Map.class);
            if(MapUtils.isEmpty(map)){
                throw new KDBizException(String.format(ResManager.loadKDString("规则名称“%s”的规则信息为空，请补充规则信息。", "ElementAddPlugin_18", "taxc-tdm-formplugin", new Object[0]), ruleName));
            }
            String datasourceJson = map.get("datasoucejson");
            if (StringUtils.isEmpty(datasourceJson)) {
                throw new KDBizException(String.format(ResManager.loadKDString("规则名称“%s”数据源不能为空。", "ElementAddPlugin_19", "taxc-tdm-formplugin", new Object[0]), ruleName));
            }

            List<Map<String, String>> datasourceMapList = SerializationUtils.fromJsonStringToList(datasourceJson, Map.class);

            this.verifyFetchRuleDatasource(datasourceMapList, ruleName);

            if(!ruleName.equals(ResManager.loadKDString("默认规则", "ElementAddPlugin_0", "taxc-tdm-formplugin", new Object[0]))&&StringUtils.isEmpty(map.get(SELECTED_ORG_LIST))){
                throw new KDBizException(String.format(ResManager.loadKDString("规则名称“%s”组织不能为空。", "ElementAddPlugin_25", "taxc-tdm-formplugin", new Object[0]), ruleName));
            }

            //收集所有的实体名称
            if(i != cardRowIndex){
                datasourceMapList.forEach(p -> entityNameList.add(p.get("entityname")));
            }
        }
        //如果实体中包含列维实体，那么需要判断 元素的税种和底稿用途必须存在
        if (entityNameList.stream().anyMatch(p -> EntityV3Constant.ENTITY_V3.containsKey(p))) {
            DynamicObject taxType = (DynamicObject) this.getModel().getValue("taxtype");
            String draftPurpose = (String) this.getModel().getValue("draftpurpose");
            if (taxType == null || draftPurpose == null) {
                throw new KDBizException(ResManager.loadKDString("当前元素设置税种和底稿用途不能为空。", "ElementAddPlugin_29", "taxc-tdm-formplugin", new Object[0]));
            }
        }
    }

    private void verifyFetchRuleDatasource(List<Map<String, String>> datasourceMapList, String ruleName) {
        // Checks each datasource row of one rule in order; index is the 1-based row number used in
        // messages.
        int index = 1;
        List<List<Date>> rangeDateListList = new ArrayList<>(datasourceMapList.size());
        for (Map<String, String> datasourceMap : datasourceMapList){
            if(EmptyCheckUtils.isEmpty(datasourceMap.get("tableidd"))){
                throw new KDBizException(String.format(ResManager.loadKDString("规则名称“%1$s”第%2$s行数据源不能为空。", "ElementAddPlugin_20", "taxc-tdm-formplugin", new Object[0]), ruleName, index));
            }
            if(EmptyCheckUtils.isEmpty(datasourceMap.get("startdated"))){
                throw new KDBizException(String.format(ResManager.loadKDString("规则名称“%1$s”第%2$s行适用时间起不能为空。", "ElementAddPlugin_21", "taxc-tdm-formplugin", new Object[0]), ruleName, index));
            }

            // Start is widened to its month's first day and end to its month's last day; an empty
            // end becomes the last day of the 2100-12 month, so open-ended rows run to that bound.
            Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(String.valueOf(datasourceMap.get("startdated"))));
            Date endDate = EmptyCheckUtils.isNotEmpty(datasourceMap.get("enddated")) ? DateUtils.getLastDateOfMonth(DateUtils.stringToDate(String.valueOf(datasourceMap.get("enddated")))) : DateUtils.getLastDateOfMonth(DateUtils.stringToDate("2100-12-31"));
            // Because both ends are widened to whole months, a range inside a single month passes;
            // a start in a later month than the end fails.
            if (startDate.compareTo(endDate) >= 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("规则名称“%1$s”第%2$s行适用时间止不能早于适用时间起，请重新设置时间范围。", "ElementAddPlugin_22", "taxc-tdm-formplugin", new Object[0]), ruleName, index));
            }

            // Each row is compared with every earlier row; a false result from checkTimeRepeat is
            // treated as overlapping ranges and reported with both row numbers.
            for (int i = 0; i < rangeDateListList.size(); i++) {
                List<Date> existDateRange = rangeDateListList.get(i);
                if(!DateUtils.checkTimeRepeat(startDate, endDate, existDateRange.get(0), existDateRange.get(1))){
                    throw new KDBizException(String.format(ResManager.loadKDString("规则名称“%1$s”第%2$s行和第%3$s行的时间范围不能重叠，请重新设置时间范围。", "ElementAddPlugin_23", "taxc-tdm-formplugin", new Object[0]), ruleName, index, i + 1));
                }
            }
            List<Date> dateList = new ArrayList<>();
            dateList.add(startDate);
            dateList.add(endDate);
            rangeDateListList.add(dateList);

            String filterJson = datasourceMap.get("filterjsond");
            // The filter JSON must be present and contain the text "FilterRow"; a row with no
            // saved filter is rejected.
            if (StringUtils.isEmpty(filterJson) || !filterJson.contains("FilterRow")) {
                throw new KDBizException(String.format(ResManager.loadKDString("规则名称“%1$s”，第%2$s行数据源筛选条件不能为空。", "ElementAddPlugin_24", "taxc-tdm-formplugin", new Object[0]), ruleName, index));
            }

            index += 1;
        }
    }

    /**
     * @Description 底层元素保存前，将规则卡片缓存进行保存操作.
     */
    private void setBottomElementJsonTag() {
        // Writes the cached rule of every card, in card row order, as a JSON list; row 0 is the
        // default card, which keeps the default rule first on reload.
        CardEntry elementCard = this.getControl(KEY_CARD_ENTRY_ENTITY);
        DynamicObject[] dynamicObjects = elementCard.getEntryData().getDataEntitys();
        List<Map<String, String>> ruleList = new ArrayList<>(dynamicObjects.length);
        for (int i = 0; i < dynamicObjects.length; i++) {
            String ruleIndex = dynamicObjects[i].getString("idcard");
            String ruleJson = this.getPageCache().get(this.getDataSourceRuleKey(ruleIndex));

            Map<String, String> map = SerializationUtils.fromJsonString(ruleJson, Map.class);
            ruleList.add(map);
        }

        this.getModel().setValue("json_tag", SerializationUtils.toJsonString(ruleList));
    }


    /**
     * @Description 获取循环引用的元素名称
     */

    private String getCycleReferenceCurElementName(String formula, String elementCode, String elementName) {
        // Keeps only references that contain "|" and split into more than one part; the part after
        // "|" is the element number.
        List<String> elementList = FormulaModifyHelper.getFormulaElementInfo(formula).stream().filter(p -> StringUtils.isNotEmpty(p) && p.contains(EXPRESSION_ELEMENT_NAME_CODE_DELIMITER) && p.split(EXPRESSION_ELEMENT_NAME_CODE_DELIMITER_SPIT).length > 1).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(elementList)) {
            return "";
        }

        // A direct reference to the element's own number reports the name passed in for this call,
        // which is the current element at the top level.
        if (elementList.stream().anyMatch(p -> p.split(EXPRESSION_ELEMENT_NAME_CODE_DELIMITER_SPIT)[1].equals(elementCode))) {
            return elementName;
        }

        List<String> elementCodeList = elementList.stream().map(p -> p.split(EXPRESSION_ELEMENT_NAME_CODE_DELIMITER_SPIT)[1]).collect(Collectors.toList());
        QFilter qFilter = new QFilter("number", "in", elementCodeList);
        // Referenced elements are loaded and their formulas searched recursively for the same
        // number. Editing C with formula "${A|a}" where A's formula is "${C|c}": the recursive
        // call on A's formula finds "c" and returns "A".
        DynamicObjectCollection elementObjects = QueryServiceHelper.query("tdm_element_group", "bottom,formula,name", new QFilter[]{qFilter});
        for (DynamicObject elementObject : elementObjects) {
            String cycleReferenceElementName = this.getCycleReferenceCurElementName(elementObject.getString("formula"), elementCode, elementObject.getString("name"));
            if (StringUtils.isNotEmpty(cycleReferenceElementName)) {
                return cycleReferenceElementName;
            }
        }

        return "";
    }


    /**
     * @param formula 一般元素的公式
     * @Description 一般元素的表达式验证
     */
    private String verifyFormulaElement(String formula) {
        // Collects references that do not split into exactly name and number, then checks that
        // every referenced number exists.
        List<String> formulaElements =  FormulaModifyHelper.getFormulaElementInfo(formula);

        List<String> errorElements = new ArrayList<>(16);
        Set<String> elementCodeList = new HashSet<>(formulaElements.size());
        for (String formulaElement : formulaElements) {
            String[] splits = formulaElement.split(EXPRESSION_ELEMENT_NAME_CODE_DELIMITER_SPIT);
            // Malformed references are reported in their ${…} form, joined with "、".
            if (splits.length != 2) {
                StringBuilder builder = new StringBuilder(EXPRESSION_ELEMENT_PREFIX);
                builder.append(formulaElement);
                builder.append(EXPRESSION_ELEMENT_SUFFIX);
                errorElements.add(builder.toString());
            } else {
                // Numbers are trimmed and gathered in a set, so a number referenced twice is
                // counted once.
                elementCodeList.add(splits[1].trim());
            }
        }

        if (errorElements.size() > 0) {
            return String.format(ResManager.loadKDString("表达式配置错误，【%1$s】格式有误。", "ElementEditPlugin_0", "taxc-tdm-formplugin", new Object[0]),String.join("、", errorElements)) ;
        }

        if (elementCodeList.size() > 0) {
            QFilter filter = new QFilter("number", "in", elementCodeList);
            List<String> dbElementNumberList = QueryServiceHelper.query("tdm_element_group", "number", new QFilter[]{filter}).stream().map(p -> p.getString("number")).collect(Collectors.toList());

            // Equal counts mean every number was found; otherwise the numbers missing from the
            // query result are listed. For numbers {a, b} with only a found, the message names b.
            if (elementCodeList.size() != dbElementNumberList.size()) {
                elementCodeList.removeAll(dbElementNumberList);
                return String.format(ResManager.loadKDString("表达式配置错误，【%1$s】编号对应元素不存在。", "ElementEditPlugin_1", "taxc-tdm-formplugin", new Object[0]), String.join("、", elementCodeList));
            }
        }
        return "";
    }


    /**
     * @param formula 公式表达式
     * @Description 将元素替换为数字后校验公式能否解析计算
     */
    private Boolean verifyFormula(String formula) throws Exception {
        // Replaces each reference with a running integer, so "${A|a}+abs(${B|b})" becomes
        // "1+abs(2)".
        int index = 1;
        while (formula.indexOf(EXPRESSION_ELEMENT_PREFIX) >= 0) {
            int prefixIndex = formula.indexOf(EXPRESSION_ELEMENT_PREFIX);
            int suffixIndex = formula.substring(prefixIndex).indexOf(EXPRESSION_ELEMENT_SUFFIX) + prefixIndex + EXPRESSION_ELEMENT_SUFFIX.length();

            String replaceValue = formula.substring(prefixIndex, suffixIndex);
            // String.replace swaps every occurrence of the same reference, so repeated references
            // share one sample number.
            formula = formula.replace(replaceValue, String.valueOf(index));
            index += 1;
        }

        // After splitting on all operators, every non-blank token must be a plain number;
        // "1+abs(2)" leaves "1" and "2", while a stray letter would fail the regex.
        List<String> formulaConstants = this.splitFormulaByOperator(formula, 0);

        String regex = "[+-]?\\d+(\\.\\d+)?";
        if (formulaConstants.stream().anyMatch(p -> StringUtils.isNotEmpty(p.trim()) && !p.trim().matches(regex))) {
            return false;
        }

        // Parsing and evaluating may throw; beforeDoOperation decides which exceptions reject the
        // formula.
        Parser.parse(formula).evaluate();
        return true;
    }

    private List<String> splitFormulaByOperator(String formula, int operatorIndex) {
        // Picks the operator at this depth from the map's key order; each level splits by one
        // operator and recurses on the pieces.
        String operator = OPERATOR.keySet().stream().collect(Collectors.toList()).get(operatorIndex);
        List<String> result = new ArrayList<>(16);
        List<String> values = this.strToListByDelimiter(formula, OPERATOR.get(operator));
        // At the last operator the pieces are returned as they are, ending the recursion after all
        // seven delimiters.
        if (operatorIndex == OPERATOR.size() - 1) {
            return values;
        }

        for (String value : values) {
            result.addAll(this.splitFormulaByOperator(value, operatorIndex + 1));
        }

        return result;
    }


    /**
     * These defaults are applied only to new records, whose id is still 0.
     */
    public void setNewElementDefaultValue() {
        // A null id is handled the same as 0.
        Object id = this.getModel().getValue("id");
        if (id == null || Long.valueOf(0L).equals(id)) {
            this.getModel().setValue("preset", "0");
            this.getModel().setValue("enable", "2");
            this.getModel().setValue("creator", RequestContext.get().getCurrUserId());
            this.getModel().setValue("createtime", new Date());
            this.getModel().setValue("status", "C");
        }
    }

    public void setTimeDeviationDesc(){
        String timeDeviationType = (String)this.getModel().getValue("timedeviationtype");
        String timeDeviationDirection = (String)this.getModel().getValue("timedeviationdirection");
        String timeDeviationCount = (String)this.getModel().getValue("timedeviationcount");
        // A count that is not numeric is treated as 0 when building the description.
        Integer deviationCount = 0;
        if(StringUtils.isNumeric(timeDeviationCount)){
            deviationCount = Integer.valueOf(timeDeviationCount);
        }
        this.getModel().setValue("timedeviation", TimeDeviatedEnum.getDeviatedDesc(timeDeviationDirection,deviationCount,timeDeviationType));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // "viewselectorgbtn…" keys do not start with "selectorgbtn", so the edit and view branches
        // never overlap.
        if (key.startsWith("selectorgbtn")) {
            showOrgTreeList(OperationStatus.EDIT, ResManager.loadKDString("选择组织", "ElementAddPlugin_13", "taxc-tdm-formplugin", new Object[0]));
        } else if (key.startsWith("viewselectorgbtn")){
            showOrgTreeList(OperationStatus.VIEW, ResManager.loadKDString("已选组织", "ElementAddPlugin_14", "taxc-tdm-formplugin", new Object[0]));
        } else if ("elementpond".equals(key)) {
            showSelectElement();
        } else if ("addrulebtn".equals(key) || "addrulebtnjiahao".equals(key)) {
            //当前缓存值
            this.saveFetchRuleRow(EmptyCheckUtils.isEmpty(this.getPageCache().get(CACHE_CURRENT_ROW_INDEX)) ? null : Integer.parseInt(this.getPageCache().get(CACHE_CURRENT_ROW_INDEX)));

            //新增行
            this.addRule();
            //取数明细重置
            this.getPageCache().put(CACHE_TABLE_ENTRY_ENTITY_CURRENT_ROW, "0");
        } else if (ExpressionBtnEnum.getEnumByButtonKey(control.getKey()) != null) {
            //规则编辑功能
            calculationToolOperation(control.getKey());
        }
    }

    /**
     * @param status 展示状态
     * @param title 标题
     * @Description 展示选择组织
     */
    private void showOrgTreeList(OperationStatus status, String title) {
        // Opens the organisation list as a modal multi-select lookup; EDIT lets the user choose,
        // VIEW only shows this card's organisations.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(RISK_ASSIGN_ORG, true, 2);
        showParameter.setCustomParam("title", title);
        showParameter.setFormId(RISK_ASSIGN_ORG);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss sc = new StyleCss();
        sc.setHeight("660px");
        sc.setWidth("1200px");
        showParameter.getOpenStyle().setInlineStyleCss(sc);
        showParameter.setStatus(status);
        // 当前已选组织
        String orgs = this.getModel().getValue("orgs") == null ? "" : String.valueOf(this.getModel().getValue("orgs"));
        // 默认选中
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        if (EmptyCheckUtils.isNotEmpty(orgs)) {
            // Preselection uses structure record ids, derived from the stored organisation ids.
            List<String> structIds = OrgUtils.getStructurePkidsByOrgId(Arrays.stream(orgs.split(",")).collect(Collectors.toList()));
            for (String orgid : structIds) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(orgid);
                listSelectedRowCollection.add(row);
            }
        }
        // In EDIT mode organisations held by other cards are filtered out, so one organisation is
        // offered to only one card. With all "1,2,3" and this card "2", ids 1 and 3 are excluded.
        if (OperationStatus.EDIT == status) {
            if(EmptyCheckUtils.isNotEmpty(this.getPageCache().get(ORGS_BY_ALL))){
                String[] selectedorgs = this.getPageCache().get(ORGS_BY_ALL).split(",");
                String[] currentCardSelectedOrgs = orgs.split(",");
                List<String> currentCardSelectedOrgList = Arrays.stream(currentCardSelectedOrgs).collect(Collectors.toList());
                List<String> notInIds = Arrays.stream(selectedorgs).filter(v -> !currentCardSelectedOrgList.contains(v)).collect(Collectors.toList());
                //将所有选择组织过虑掉当前已选择组织，防止重复选择
                if(EmptyCheckUtils.isNotEmpty(notInIds)){
                    QFilter qFilter = new QFilter("org.id", "not in", notInIds.stream().map(v-> Long.parseLong(v)).collect(Collectors.toList()));
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
            }
            // Only enabled organisations are listed, limited to those the user has permission on
            // unless the user has permission on all of them.
            QFilter enableFilter = new QFilter("org.enable", "=", "1");
            showParameter.getListFilterParameter().getQFilters().add(enableFilter);
            HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            // 但如果有全部权限，则无需过虑组织
            if (!hasPermOrgResult.hasAllOrgPerm()) {
                QFilter qFilter = new QFilter("org.id", "in", hasPermOrgs);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        } else {
            // VIEW mode lists exactly the card's organisations; an empty field gives an "in"
            // filter over an empty list.
            QFilter qFilter = new QFilter("org.id", "in", EmptyCheckUtils.isEmpty(orgs) ? new ArrayList<>() : Arrays.stream(orgs.split(",")).map(v -> Long.parseLong(v)).collect(Collectors.toList()));
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }

        // Both filters restrict rows to the default view schema and to the view whose number is
        // "40".
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("view.treetype", "=", String.valueOf(OrgServiceHelper.getDefaultViewSchemaInfoId())));
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("view.number", "=", "40"));

        // The callback action id equals RISK_ASSIGN_ORG, which closedCallBack uses to store the
        // selection.
        CloseCallBack closeCallBack = new CloseCallBack(this, RISK_ASSIGN_ORG);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setLookUp(true);
        showParameter.setListSelectedRowCollection(listSelectedRowCollection);
        this.getView().showForm(showParameter);

    }


    /**
     * Opens a single-select tree list of enabled elements for inserting a reference into the
     * formula.
     */
    private void showSelectElement() {
        ListShowParameter listForm = new ListShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("580px");
        styleCss.setWidth("960px");

        listForm.setFormId("bos_treelistf7");
        listForm.setBillFormId("tdm_element_group");
        listForm.setMultiSelect(false);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.getQFilters().add(new QFilter("enable", "=", "1"));
        Object qushutype = this.getModel().getValue("timedeviationtype");
        //当前计算元素选中来源元素时，需要针对自己进行过滤
        Long id = (Long)this.getModel().getValue("id");
        // A saved element is excluded from its own list so it cannot reference itself directly.
        if(null != id && !id.equals(0L)){
            listFilterParameter.getQFilters().add(new QFilter("id", "!=", id));
        }
        // Only elements whose timedeviationtype is at least this element's value are listed.
        listFilterParameter.getQFilters().add(new QFilter("timedeviationtype",">=",qushutype));
        listForm.setListFilterParameter(listFilterParameter);
        listForm.getOpenStyle().setInlineStyleCss(styleCss);
        listForm.getOpenStyle().setShowType(ShowType.Modal);
        listForm.setShowTitle(false);

        listForm.setLookUp(true);
        // The "selectelement" action id is matched in closedCallBack, which inserts the chosen
        // element as ${name|number}.
        listForm.setCloseCallBack(new CloseCallBack(this, "selectelement"));
        this.getView().showForm(listForm);
    }

    private void addRule() {
        // Appends a card with a localized new-rule name and an idcard that is unique for this page
        // session.
        int row = this.getModel().createNewEntryRow(KEY_CARD_ENTRY_ENTITY);
        this.getModel().setValue("rulenamecard", ResManager.loadKDString("新增规则", "ElementAddPlugin_27", "taxc-tdm-formplugin", new Object[0]), row);
        String idCard = this.idCardAddOne();

        this.getModel().setValue("idcard", idCard, row);
        CardEntry elementCard = this.getControl(KEY_CARD_ENTRY_ENTITY);
        elementCard.selectCard(row);
        elementCard.setChildVisible(false, row, "vectordefault");
        elementCard.getEntryData().getDataEntitys();
        //主动调用事件,防止不触发
        elementCard.selectRowsChanged(Collections.singletonList(row), null);
    }

    private String idCardAddOne() {
        // Requires CACHE_MAX_ID_CARD to have been set by getDefaultCardValue; a stored "3" yields
        // "4" and the cache then holds "4".
        String maxIdCard = this.getPageCache().get(CACHE_MAX_ID_CARD);
        Integer idCard = Integer.parseInt(maxIdCard);
        String res = String.valueOf(++idCard);
        this.getPageCache().put(CACHE_MAX_ID_CARD, res);
        return res;
    }



    /**
     * Applies a calculator button to the formula field; an unknown key does nothing.
     */
    public void calculationToolOperation(String operateKey) {
        ExpressionBtnEnum buttonEnum = ExpressionBtnEnum.getEnumByButtonKey(operateKey);
        if (buttonEnum == null) {
            return;
        } else if (operateKey.equals(ExpressionBtnEnum.CLR.getButtonKey())) {
            // 清空
            this.getModel().setValue("formula", "");
            // Clearing also moves the editing cursor back to position 0.
            FormulaEditHelper.setCursorIndex(this.getView(), "formula", 0);
        } else if (operateKey.equalsIgnoreCase(ExpressionBtnEnum.BACKSPACE.getButtonKey())) {
            // 退格.
            FormulaModifyHelper.backspaceFormula(this.getView(), operateKey, "formula");
        } else if (operateKey.equalsIgnoreCase(ExpressionBtnEnum.CONSTANT.getButtonKey())) {
            // The constant button opens a small dialog; its result is inserted in closedCallBack
            // under the EXPRESS_CONSTANT action.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("tdm_exp_constant");
            showParameter.setParentPageId(this.getView().getPageId());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            StyleCss css =new StyleCss();
            css.setWidth("400px");
            css.setHeight("200px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            CloseCallBack closeCallBack = new CloseCallBack(this, EXPRESS_CONSTANT);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            // Remaining buttons insert their content at the cursor, for example ABS inserts
            // "abs(".
            FormulaEditHelper.insertExpression(this.getView(),
                    operateKey,
                    "formula",
                    buttonEnum.getContent());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A non-empty constant from the dialog is inserted at the cursor; an empty one is ignored.
        if(StringUtils.equals(closedCallBackEvent.getActionId(),EXPRESS_CONSTANT)){
            String constant = (String)closedCallBackEvent.getReturnData();
            if(StringUtils.isNotEmpty(constant)){
                FormulaEditHelper.insertExpression(this.getView(),
                        "constant",
                        "formula",
                        constant);
            }

            return;
        }
        if ("selectelement".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null == listSelectedRows || listSelectedRows.isEmpty()) {
                return;
            }

            String number = listSelectedRows.get(0).getNumber();
            String eleName = listSelectedRows.get(0).getName();
            // Builds ${name|number}, the exact shape that verifyFormulaElement and
            // getCycleReferenceCurElementName parse.
            StringBuilder builder = new StringBuilder(EXPRESSION_ELEMENT_PREFIX);
            builder .append(eleName )
                    .append(EXPRESSION_ELEMENT_NAME_CODE_DELIMITER)
                    .append(number)
                    .append(EXPRESSION_ELEMENT_SUFFIX);

            FormulaEditHelper.insertExpression(this.getView(),
                    ExpressionBtnEnum.ELEMENT_POND.getButtonKey(),
                    "formula",
                    builder.toString());
        } else if (RISK_ASSIGN_ORG.equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null == listSelectedRows || listSelectedRows.isEmpty()) {
                return;
            }
            List<String> orgList = new ArrayList<>();
            for (ListSelectedRow listSelectedRow : listSelectedRows) {
                orgList.add(String.valueOf(listSelectedRow.getPrimaryKeyValue()));
            }
            // 结构性组织id
            List<String> orgs = OrgUtils.getOrgIdByStructurePkids(orgList);
            this.getModel().setValue(KEY_ORGS, orgs.stream().distinct().collect(Collectors.joining(",")));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        //新增明细数据源行时，应该保存上一行的数据 再重新设置选中行的某些字段值
        if (e.getEntryProp().getName().equals(KEY_TABLE_CONFIG_ENTRY_ENTITY)) {
            // When the page cache holds a non-empty "isinitdatasouce" value, the handler does
            // nothing.
            if (EmptyCheckUtils.isNotEmpty(this.getPageCache().get("isinitdatasouce"))) {
                return;
            }
            //将新增前的数据 进行缓存
            this.saveDatasourceRowFilterValue(this.getTableCurrentSelectRow());
            int insertRow = e.getInsertRow();
            if (insertRow < 0) {
                return;
            }
            //将新增行的状态 存入缓存
            this.getPageCache().put(CACHE_TABLE_ENTRY_ENTITY_CURRENT_ROW, String.valueOf(insertRow));
            //将table表数据赋值进去
            this.setDatasourceRowValue(insertRow);

            super.afterAddRow(e);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        //删除数据源明细行或者规则卡片行后 重新选中行
        int[] delIndexes = e.getRowIndexs();
        // After deleting a datasource row the previous row is selected, so deleting row 2 selects
        // row 1; deleting row 0 selects the new row 0.
        if (e.getEntryProp().getName().equals(KEY_TABLE_CONFIG_ENTRY_ENTITY) ) {
            int delIndex = delIndexes[0];
            if( delIndex > 0) {
                this.getPageCache().put(CACHE_TABLE_ENTRY_ENTITY_CURRENT_ROW, String.valueOf(--delIndex));
                this.setDatasourceRowValue(delIndex);
            } else if (delIndex == 0){
                this.getPageCache().put(CACHE_TABLE_ENTRY_ENTITY_CURRENT_ROW, "0");
                this.setDatasourceRowValue(0);
            }
        } else {
            if (EmptyCheckUtils.isEmpty(delIndexes)) {
                return;
            }

            //选中最后一行数据
            CardEntry elementCard = this.getControl(KEY_CARD_ENTRY_ENTITY);
            // After a card is deleted the last remaining card is selected and loaded; old rows are
            // null because beforeDeleteRow already flushed the current card.
            DynamicObject[] dynamicObjects = elementCard.getEntryData().getDataEntitys();
            CardEntry cardEntry = this.getControl(KEY_CARD_ENTRY_ENTITY);
            cardEntry.selectRows(dynamicObjects.length - 1);
            cardEntry.selectCard(dynamicObjects.length - 1);
            //主动调用事件,防止不触发
            cardEntry.selectRowsChanged(Collections.singletonList(dynamicObjects.length - 1), null);
        }

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // The last datasource row of a rule cannot be deleted.
        if (e.getEntryProp().getName().equals(KEY_TABLE_CONFIG_ENTRY_ENTITY)) {
            int[] delIndexes = e.getRowIndexs();
            if (EmptyCheckUtils.isEmpty(delIndexes)) {
                return;
            }

            EntryGrid entryGrid = this.getControl(KEY_TABLE_CONFIG_ENTRY_ENTITY);
            DynamicObject[] exists = entryGrid.getEntryData().getDataEntitys();
            if(exists.length == 1){
                getView().showTipNotification(ResManager.loadKDString("规则至少需要一条数据源", "ElementAddPlugin_28", "taxc-tdm-formplugin", new Object[0]));
                e.setCancel(true);
            }
            super.beforeDeleteRow(e);
        } else {
            //规则删除时，当前规则数据会失效 要进行缓存 再删除
            this.saveFetchRuleRow(Integer.parseInt(this.getPageCache().get(CACHE_CURRENT_ROW_INDEX)));
            int[] delIndexes = e.getRowIndexs();
            if (EmptyCheckUtils.isEmpty(delIndexes)) {
                return;
            }

            int delIndex = delIndexes[0];
            // The default card at row 0 cannot be deleted.
            if(0 == delIndex){
                e.setCancel(true);
                return;
            }

            String idCard = this.getModel().getEntryEntity(KEY_CARD_ENTRY_ENTITY).get(delIndex).getString("idcard");
            String cacheKey  = this.getDataSourceRuleKey(idCard);
            String ruleJson = this.getPageCache().get(cacheKey);
            // The deleted card's cached rule is dropped, and its organisations are removed from
            // ORGS_BY_ALL so other cards can pick them.
            this.getPageCache().remove(cacheKey);
            if(EmptyCheckUtils.isEmpty(ruleJson)){
                return;
            }
            Map<String, String> map = SerializationUtils.fromJsonString(ruleJson, Map.class);
            if(EmptyCheckUtils.isEmpty(map)){
                return;
            }
            //删除组织字段
            if(EmptyCheckUtils.isNotEmpty(map.get(SELECTED_ORG_LIST))){
                String[] orgs = map.get(SELECTED_ORG_LIST).split(",");
                //去除所有已选组织中当前规则组织
                this.updateOrgsByDel(Arrays.stream(orgs).collect(Collectors.toList()));
            }
        }

    }

    /**
     * Removes the given ids from the comma-joined union; all "1,2,3" minus ["2"] leaves "1,3".
     */
    private void updateOrgsByDel(List<String> orgs) {
        if(EmptyCheckUtils.isNotEmpty(this.getPageCache().get(ORGS_BY_ALL))){
            String lastOrgs = Arrays.stream(this.getPageCache().get(ORGS_BY_ALL).split(",")).filter(v -> !orgs.contains(v)).collect(Collectors.joining(","));
            this.getPageCache().put(ORGS_BY_ALL, lastOrgs);
        }
    }

    /**
     * Used as the form id of the organisation list and as its callback action id.
     */
    private static final String RISK_ASSIGN_ORG = "tctrc_risk_assign_org"; //组织选择

    /**
     * Same text as the "selectelement" action id passed in showSelectElement and matched in
     * closedCallBack.
     */
    private static final String ELEMENT_SELECT = "selectelement"; //指标池

    /**
     * Serves both as the constant dialog's form id and as its callback action id.
     */
    private static final String EXPRESS_CONSTANT ="tdm_exp_constant"; //常量
    /**
     * Only bd_invoicetype references are filtered, to the comma-separated numbers held in the page cache.
     * An empty value leaves the picker unrestricted.
     */
    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        // The value is written in doSetDatasourceRowValue from the invoice-type mapping of the
        // row's datasource entity.
        String invoiceType = this.getPageCache().get("invoicetype");
        if( "bd_invoicetype".equals(evt.getRefEntityId()) && kd.bos.util.StringUtils.isNotEmpty(invoiceType)){
            QFilter q = new QFilter("number","in",Arrays.asList(invoiceType.split(",")));
            evt.addCustomQFilter(q);
    }

    }

    /**
     * Maps calculator button keys to the text inserted into the formula; CLR, BACKSPACE and
     * CONSTANT are handled specially in calculationToolOperation.
     */
    enum ExpressionBtnEnum {
        // 运算符号
        PLUS("plus", "+"),
        SUBTRACT("subtract", "-"),
        MULTIPLE("multiple", "*"),
        DIVIDE("divide", "/"),
        // 括号
        LEFT_PARENT_THESES("leftparentheses", "("),
        RIGHT_PARENT_THESES("rightparentheses", ")"),
        // 元素
        ABS("abs", "abs("),
        ELEMENT_POND("elementpond", "elementpond"),
        // 删除
        CLR("clr", "CLR"),
        BACKSPACE("backspace", "Backspace"),
        CONSTANT("constant", "constant");

        ExpressionBtnEnum(String buttonKey, String content) {
            this.buttonKey = buttonKey;
            this.content = content;
        }

        private String buttonKey;
        private String content;

        public String getButtonKey() {
            return buttonKey;
        }

        public String getContent() {
            return content;
        }

        /**
         * Linear, case-sensitive search over all constants; an unknown key returns null, which
         * click and calculationToolOperation treat as not a calculator button.
         */
        public static ExpressionBtnEnum getEnumByButtonKey(String buttonKey) {
            for (ExpressionBtnEnum value : ExpressionBtnEnum.values()) {
                if (value.getButtonKey().equals(buttonKey)) {
                    return value;
                }
            }
            return null;
        }
    }
}
