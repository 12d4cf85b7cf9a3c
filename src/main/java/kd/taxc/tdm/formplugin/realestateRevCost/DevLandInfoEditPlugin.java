/*
 * Drives the edit form for a real-estate project's basic land information: org, project and stage
 * header fields plus an entryentity of dated change-application rows with amount columns. On a new
 * record it picks a default taxpayer org, preferring the single org filtered in the parent list,
 * and then fills in the first project of that org. Changing org, project or stage clears what
 * depends on it further down that chain, together with the entries. Row amount edits recompute a
 * row total and copy the latest-dated row's amounts into the header fields. F7 pickers are
 * narrowed to permitted orgs, the chosen org or the chosen project, and the tbjrmj operation loads
 * a stage's area sum.
 */
package kd.taxc.tdm.formplugin.realestateRevCost;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tdm.business.realestateRevCost.DevLandInfoBusiness;

/**
 * @Description: 房产开发成本台账-房地产项目基本情况列表新增、编辑插件
 */
public class DevLandInfoEditPlugin extends AbstractLicenseCheckBasePlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The org, project and stage pickers all route through beforeF7Select in this plugin.
        BasedataEdit base = this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);
        BasedataEdit project = this.getView().getControl("project");
        project.addBeforeF7SelectListener(this);
        BasedataEdit stage = this.getView().getControl("stage");
        stage.addBeforeF7SelectListener(this);

        // Toolbar operations from tbmain reach afterDoOperation, which handles tbjrmj.
        addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Defaulting is skipped when the model's isChangingMainOrg context variable is "true".
        if(!"true".equals(this.getModel().getContextVariable("isChangingMainOrg"))){
            Long defaultorg = getListViewOrg();
            // 引入有权限的全部组织
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(this.getView()), true);
            // 列表按单一组织过滤时取该组织，否则取当前组织
            Long org = defaultorg != null?defaultorg:RequestContext.get().getOrgId();
            // 获取默认组织
            Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);
            // If no default org is found, org stays empty and no project is filled in.
            if (orgid == null) {
                return;
            }
            // 判断组织是否为纳税主体
            Boolean approve = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid).getData();
            if (!approve) {
                // An org that is not a taxpayer is cleared instead of set, and no project default
                // follows.
                this.getModel().setValue("org", null);
                return;
            }
            this.getModel().setValue("org", orgid);
            setDefaultInfoByOrg(orgid);
        }
    }

    /**
     * Returns an org id only when the parent list's org.id filter holds exactly one non-empty
     * value: ["100"] gives 100, while ["100","200"] or [] gives null. Any exception, such as a
     * non-numeric id, also yields null.
     */
    private Long getListViewOrg() {
        try {
            IFormView parentView = this.getView().getParentView();
            if (!(parentView instanceof IListView)){
                return null;
            }
            ControlFilters controlFilters = ((IListView) parentView).getControlFilters();
            List<Object> filter = controlFilters.getFilter("org.id");
            if (filter == null){
                return null;
            }
            List<String> orgs = filter.stream()
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .filter(s -> s.length() > 0)
                    .collect(Collectors.toList());

            if (orgs.size() != 1){
               return null;
            }
            return Long.parseLong(orgs.get(0));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 操作之后事件
     *
     * @param afterDoOperationEventArgs
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // tbjrmj needs a stage; without one it shows a tip and leaves dsjrzksmjtb unchanged.
        if ("tbjrmj".equals(operateKey)) {
            Long stage = getStage();
            if (stage == null || stage == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择工程项目分期。", "DevLandInfoEditPlugin_6", "taxc-tdm-formplugin"));
                return;
            }
            BigDecimal areaSum = DevLandInfoBusiness.queryRoomsByStage(stage);
            this.getModel().setValue("dsjrzksmjtb", areaSum);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "DevLandInfoEditPlugin_5", "taxc-tdm-formplugin"));
        }
    }

    /**
     * Sets project to whatever queryFirstProjectByOrg returns for the org, which replaces any
     * earlier project.
     */
    private void setDefaultInfoByOrg(Long orgid) {
        Long project = DevLandInfoBusiness.queryFirstProjectByOrg(orgid);
        this.getModel().setValue("project", project);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // 获取当前变化的行索引
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        // 组织字段发生变化，重置项目字段，清空分期字段及分录
        if ("org".equals(name)) {
            // beginInit/endInit wrap the cascading resets so they do not re-enter this handler for
            // project and stage; updateView then repaints the form.
            model.beginInit();
            Long orgid = getOrgid();
            // A null or 0 org clears project instead of looking up a default.
            if (orgid == null || orgid == 0) {
                model.setValue("project", null);
            } else {
                setDefaultInfoByOrg(orgid);
            }
            model.setValue("stage", null);
            this.getModel().deleteEntryData("entryentity");
            model.endInit();
            this.getView().updateView();
            // 项目字段发生变化，清空分期字段
        } else if ("project".equals(name)) {
            model.beginInit();
            // A project change keeps org but drops stage and the entries that depended on it.
            model.setValue("stage", null);
            this.getModel().deleteEntryData("entryentity");
            model.endInit();
            this.getView().updateView();
            // 分期字段发生变化，清空表头变更申请主表栏金额字段，查询表头当期动拆迁开工面积（同分期动拆迁开工面积合计）数据
        } else if ("stage".equals(name)) {
            model.beginInit();
            this.getModel().deleteEntryData("entryentity");
            // The header amounts are zeroed because the entries they were copied from have just
            // been deleted.
            model.setValue("yxpjtdcrj", BigDecimal.ZERO);
            model.setValue("yxpjqqkffy", BigDecimal.ZERO);
            model.setValue("cqbck", BigDecimal.ZERO);
            model.setValue("qtzctz", BigDecimal.ZERO);
            model.setValue("yxdjtdjkhj", BigDecimal.ZERO);
            model.setValue("dsjrzksmj", BigDecimal.ZERO);
            model.endInit();
            this.getView().updateView();
            // The stage area is loaded after endInit, so dsjrzksmjtb is set as an ordinary change.
            Long stage = getStage();
            if (stage == null || stage == 0) {
                return;
            }
            BigDecimal areaSum = DevLandInfoBusiness.queryRoomsByStage(getStage());
            this.getModel().setValue("dsjrzksmjtb", areaSum);
        } else if (Arrays.asList("yxpjtdcrj1", "yxpjqqkffy1", "cqbck1", "qtzctz1", "dsjrzksmj1").contains(name)) {
            // dsjrzksmj1 is not part of the row total; the four other columns sum into
            // yxdjtdjkhj1, e.g. 100 + 20 + 5 + 0 = 125.
            if (!"dsjrzksmj1".equals(name)) {
                BigDecimal yxpjtdcrj1 = (BigDecimal) this.getModel().getValue("yxpjtdcrj1", rowIndex);
                BigDecimal yxpjqqkffy1 = (BigDecimal) this.getModel().getValue("yxpjqqkffy1", rowIndex);
                BigDecimal cqbck1 = (BigDecimal) this.getModel().getValue("cqbck1", rowIndex);
                BigDecimal qtzctz1 = (BigDecimal) this.getModel().getValue("qtzctz1", rowIndex);
                BigDecimal yxdjtdjkhj1 = yxpjtdcrj1.add(yxpjqqkffy1).add(cqbck1).add(qtzctz1);
                this.getModel().setValue("yxdjtdjkhj1", yxdjtdjkhj1, rowIndex);
            }
            // 最大时间同步金额
            syncMaxDateAmount(rowIndex);
            // 变更登记申请日期变化
        } else if ("bgdjsq".equals(name)) {
            // 最大时间同步金额
            syncMaxDateAmount(rowIndex);
            // 校验申报期限，日期不可重复
            Date bgdjsq = (Date) this.getModel().getValue("bgdjsq", rowIndex);
            // The header sync above already ran with the new date before the date is validated.
            if (bgdjsq != null) {
                // Per the tip text, this fails for an org that files quarterly when the month is
                // not January, April, July or October.
                boolean validSeason = DevLandInfoBusiness.validPeriod(getOrgid(), bgdjsq);
                if (!validSeason) {
                    this.getView().showTipNotification(ResManager.loadKDString("该组织增值税缴纳期限为“按季申报”，请选择1月、4月、7月、10月。", "DevLandInfoEditPlugin_4", "taxc-tdm-formplugin"));
                    clearBgdjsq(rowIndex, model);
                    return;
                }
                // Each change-application date may appear only once among the rows.
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                for (int i = 0; i < entryentity.size(); i++) {
                    DynamicObject rowitem = entryentity.get(i);
                    Date date = rowitem.getDate("bgdjsq");
                    // A duplicate date in another row clears this row's date without any
                    // notification.
                    if (i != rowIndex && bgdjsq.equals(date)) {
                        clearBgdjsq(rowIndex, model);
                        return;
                    }
                }
            }

        }
    }

    /**
     * Clears only the date of the given row.
     */
    private void clearBgdjsq(int rowIndex, IDataModel model) {
        this.getModel().setValue("bgdjsq", null, rowIndex);
    }

    /**
     * 同步最大日期的金额
     *
     * @param rowIndex
     */
    private void syncMaxDateAmount(int rowIndex) {
        // Finds the latest non-null bgdjsq among all rows; rows without a date are ignored, and if
        // no row has a date the header is left unchanged.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        Optional<Date> maxDate = entryentity.stream()
                .map(row -> (row).getDate("bgdjsq"))
                .filter(date -> date != null)
                .reduce(BinaryOperator.maxBy(Date::compareTo));
        if (maxDate.isPresent()) {
            Date date = maxDate.get();
            // If several rows share the latest date, the last of them in entry order supplies the
            // final header values.
            for (DynamicObject dynamicObject : entryentity) {
                Date bgdjsq = dynamicObject.getDate("bgdjsq");
                if (bgdjsq != null && date.equals(bgdjsq)) {
                    this.getModel().setValue("yxpjtdcrj", dynamicObject.get("yxpjtdcrj1"), rowIndex);
                    this.getModel().setValue("yxpjqqkffy", dynamicObject.get("yxpjqqkffy1"), rowIndex);
                    this.getModel().setValue("cqbck", dynamicObject.get("cqbck1"), rowIndex);
                    this.getModel().setValue("qtzctz", dynamicObject.get("qtzctz1"), rowIndex);
                    this.getModel().setValue("yxdjtdjkhj", dynamicObject.get("yxdjtdjkhj1"), rowIndex);
                    this.getModel().setValue("dsjrzksmj", dynamicObject.get("dsjrzksmj1"), rowIndex);
                }
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only deletions from entryentity are checked; rows with no id or an id of 0 or less skip
        // the declared check.
        if (e.getEntryProp().getName().equals("entryentity")) {
            int[] rowIndexs = e.getRowIndexs();
            Long orgid = getOrgid();
            for (int rowIndex : rowIndexs) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                Date bgdjsq = rowEntity.getDate("bgdjsq");
                Long id = (Long) rowEntity.getLong("id");
                if (id != null && id > 0) {
                    // 判断是否已申报
                    boolean declared = DevLandInfoBusiness.isDeclared(bgdjsq, orgid, false);
                    // A single declared row cancels the whole deletion, and an error is shown for
                    // each declared row.
                    if (declared) {
                        this.getView().showErrorNotification(ResManager.loadKDString("该期数据已申报，无法删除。", "DevLandInfoEditPlugin_0", "taxc-tdm-formplugin"));
                        e.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Property names are matched by prefix, so any field whose name starts with org, stage or
        // project gets the same filter.
        if (name.startsWith("org")) {
            // 引入所有含有权限的组织
            List<Long> permOrgs = DevLandInfoBusiness.getPermOrgs(getView());
            // Limits the org picker to the ids the user has permission for.
            QFilter qFilter2 = new QFilter("id", "in", permOrgs);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter2);
        } else if (name.startsWith("stage")) {
            Long projectId = getProjectId();
            // A stage can only be picked after a project is chosen, since stages are filtered by
            // taxproject.
            if (projectId == null || projectId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务项目。", "DevLandInfoEditPlugin_1", "taxc-tdm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter qFilter3 = new QFilter("taxproject", "=", projectId);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter3);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setCaption(ResManager.loadKDString("工程项目分期", "DevLandInfoEditPlugin_2", "taxc-tdm-formplugin"));
            listShowParameter.setShowApproved(false);
        } else if (name.startsWith("project")) {
            // A project can only be picked after an org is chosen, since projects are filtered by
            // taxorg.
            Long orgid = getOrgid();
            if (orgid == null || orgid == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "DevLandInfoEditPlugin_3", "taxc-tdm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter qFilter3 = new QFilter("taxorg", "=", orgid);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter3);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Narrows the picker's tree and list to the group numbered "001" and presets the node
            // it focuses.
            listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "in", "001"));
            listShowParameter.getListFilterParameter().setFilter(new QFilter("group.number", "=", "001"));
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("focusNodeId", "1888314377338207232");
        }
    }

    /**
     * Returns null when org is empty; otherwise returns the org's id as a Long.
     */
    private Long getOrgid() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        return org == null ? null : Long.valueOf(org.getLong("id"));
    }

    private Long getProjectId() {
        DynamicObject houseproject = (DynamicObject) this.getModel().getValue("project");
        return houseproject == null ? null : Long.valueOf(houseproject.getLong("id"));
    }

    private Long getStage() {
        DynamicObject houseproject = (DynamicObject) this.getModel().getValue("stage");
        return houseproject == null ? null : Long.valueOf(houseproject.getLong("id"));
    }
}
