/*
 * Drives the clearing-unit bill form: it narrows the lookup lists of related fields, fills and
 * clears dependent fields as header values change, and checks the data before saving. Choosing an
 * accounting organization defaults the tax organization from the org relation table, and a tax
 * project pulls number, name, tax authority and addresses from the project and tax-main records.
 * Replacing an existing tax project first lets the new value through and fills it, then asks for
 * confirmation; the confirm callback either clears the detail area or puts the old values back
 * from a JSON snapshot. The page-cache key "cancelFlag" is shared by beforePropertyChanged,
 * propertyChanged and confirmCallBack, so that resets made by the code do not raise a new
 * confirmation. The two query helpers read the current model values, so getToorgs needs org set
 * and getTaxProject needs both org and taxorg, otherwise they return empty collections.
 */
package kd.taxc.tdm.formplugin.landAppreciation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tdm.common.constant.ClearingUnitConstant;
import kd.taxc.tdm.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;

/**
 *  @Description: 清算单元单据的插件类
 */
public class ClearingUnitBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, ClearingUnitConstant {

    /**
     * 控件集合（添加过滤条件）
     */
    List<String> pops = Lists.newArrayList("org", "taxorg", "taxproject", "subbuildingtype");

    /**
     * 重写注册监听事件的方法，实现过滤
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Each key in pops must name a base-data field, because the control is used as a
        // BasedataEdit; every lookup of these fields is routed to beforeF7Select.
        super.registerListener(e);
        pops.forEach(s -> {
            BasedataEdit type = this.getControl(s);
            type.addBeforeF7SelectListener(this);
        });
    }

    /**
     * 绑定数据前，校验税务组织的许可授权
     *
     * @param e 事件
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The app id of the open form is passed to the license check so the check applies to this
        // application.
        String appId = this.getView().getFormShowParameter().getAppId();
        DynamicObject org = (DynamicObject) this.getModel().getValue("taxorg");
        if (org != null) {
            Long orgid = org.getLong("id");
            // A true result clears the tax organization, so a bill whose tax organization is not
            // licensed opens with that field empty.
            boolean notAuthorize = LicenseCheckServiceHelper.check(orgid, this.getView(), appId);
            // 没有授权
            if (notAuthorize) {
                // 清空
                this.getModel().setValue("taxorg", null);
                return;
            }
        }
    }


    /**
     * 重写打开基础资料界面时的筛选方法
     *
     * @param evt 事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The field whose lookup is opening picks the branch; "org" adds no filter here, so only
        // three of the four listened fields are narrowed.
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if ("taxorg".equals(name)) {
            // 核算组织
            Object org = this.getModel().getValue("org");
            if (null == org) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ClearingUnitBillPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                //将操作取消
                evt.setCancel(Boolean.TRUE);
                return;
            }
            // 核算组织的所有上级组织（税务组织）
            DynamicObjectCollection toorgs = this.getToorgs();
            // A set is used so that the taxpayer org found below is not added twice when it is
            // also a relation target.
            Set<Long> toorgList = toorgs.stream().map(e -> e.getLong("toorg")).collect(Collectors.toSet());
            DynamicObject orgId = (DynamicObject) this.getModel().getValue("org");
            QFilter[] taxOrgFilter = new QFilter[1];
            // Finds the tax-org record linked directly to the accounting org with istaxpayer "1";
            // queryOne gives null when none matches, and then only the related orgs are offered.
            taxOrgFilter[0] = new QFilter("org", "=", orgId.getLong("id")).and("istaxpayer", "=", "1");
            DynamicObject taxOrg = QueryServiceHelper.queryOne("bastax_taxorg", "id", taxOrgFilter);
            if (null != taxOrg) {
                toorgList.add(taxOrg.getLong("id"));
            }

            //过滤开启纳税主体的组织
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            // The two "in" filters are both applied, so the list shows only ids that are related
            // to the accounting org and are also in the tax main-data org id list.
            qFilters.add(new QFilter("id", "in", toorgList));
            qFilters.add(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
        } else if ("taxproject".equals(name)) {
            // 核算组织下状态为可用、且税务组织一致的纳税项目
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
            if (null == org || null == taxorg) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织和税务组织。", "ClearingUnitBillPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                //将操作取消
                evt.setCancel(Boolean.TRUE);
                return;
            }
            // 核算组织下状态为可用、关联税务组织一致的纳税项目
            DynamicObjectCollection taxProjects = this.getTaxProject();
            // Only ids of projects with status "C" under the same org and tax org are kept; the
            // lookup is then limited to exactly these ids.
            List<Long> toorgList = taxProjects.stream().map(e -> e.getLong("id")).collect(Collectors.toList());

            //只显示符合条件的纳税项目
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "in", toorgList));

        } else if ("subbuildingtype".equals(name)) {
            //根据建筑类型与主管税务机关过滤
            DynamicObject buildingType = (DynamicObject) this.getModel().getValue("buildingtype");
            DynamicObject taxAuthority = (DynamicObject) this.getModel().getValue("taxauthority");
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();

            // Unlike the other branches, a missing building type or tax authority does not cancel
            // the lookup or show a tip.
            if (null == buildingType || null == taxAuthority) {
                // A filter on id equal to null, which no saved record meets, so the list opens
                // empty instead of unfiltered.
                qFilters.add(new QFilter("id", "=", null));
                return;
            }
            // Sub building types are matched on fclxmc against the chosen building type id and on
            // group against the tax authority id.
            qFilters.add(new QFilter("fclxmc", "=", buildingType.getLong("id")));
            qFilters.add(new QFilter("group", "=", taxAuthority.getLong("id")));
        }
    }

    /**
     * 纳税主体的保存校验
     *
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Save is checked; a bill with no tax organization passes this check.
        if (args.getSource() instanceof Save) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("taxorg");
            // When the main-data service does not report success for the tax org id, an error is
            // shown and the save is cancelled.
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "ClearingUnitBillPlugin_2", "taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 重写创建新单据数据后事件，默认带出税务组织
     *
     * @param e 事件
     */
    public void afterCreateNewData(EventObject e) {
        // Uses the first related tax org when the new bill already has an accounting org; with
        // several relations the query's row order decides which one is chosen.
        DynamicObjectCollection toorgs = this.getToorgs();
        if (toorgs.size() > 0) {
            //默认选中
            this.getModel().setValue("taxorg", toorgs.get(0).getLong("toorg"));
        }
    }

    /**
     * 获取核算组织的上级组织
     *
     * @return 动态对象的集合
     */
    private DynamicObjectCollection getToorgs() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (null != org) {
            QFilter[] relationFilter = new QFilter[1];
            // The relation type is found by its number "orgunit2tax" and used without a null
            // check, so that record must exist or getLong fails.
            relationFilter[0] = new QFilter("number", "=", "orgunit2tax");
            DynamicObject relationtype = QueryServiceHelper.queryOne("bos_org_typerelation", "id,number", relationFilter);
            QFilter[] toorgFilter = new QFilter[1];
            toorgFilter[0] = new QFilter("typerelation", "=", relationtype.getLong("id")).and("fromorg", "=", org.getLong("id"));
            // Each returned row carries the target org id in field "toorg", which callers read by
            // that name.
            DynamicObjectCollection toorgs = QueryServiceHelper.query("bos_org_orgrelation", "toorg", toorgFilter);
            return toorgs;
        }
        // An empty collection instead of null lets callers test size() without a null check.
        return new DynamicObjectCollection();
    }

    /**
     * 获取状态为可用的纳税项目
     *
     * @return 可用纳税项目的集合
     */
    private DynamicObjectCollection getTaxProject() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        if (null != org && null != taxorg) {
            QFilter[] qFilters = new QFilter[1];
            // Rows must match the accounting org, the tax org and status "C"; all three conditions
            // are joined with and.
            qFilters[0] = new QFilter("org", "=", org.getLong("id")).and("taxorg", "=", taxorg.getLong("id")).and("status", "=", "C");
            DynamicObjectCollection taxprojects = QueryServiceHelper.query("bastax_taxproject", "id", qFilters);
            return taxprojects;
        }
        return new DynamicObjectCollection();
    }

    /**
     * 重写属性改变进入该方法，取消纳税项目时候的操作
     *
     * @param e 事件
     */
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if ("taxproject".equals(fieldKey)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change entry is read, which covers a single header-field change.
            Object oldProject = changeSet[0].getOldValue();
            Object newProject = changeSet[0].getNewValue();

            // Clearing a project asks no question; it just empties the tax address, and the early
            // return also skips the cancelFlag check.
            if (null != oldProject && null == newProject) {
                this.getModel().setValue("taxaddress", null);
                return;
            }

            //避免当存在首次取消弹框，用户点击取消后无限弹框，当cancelFlag标记为取消时，不弹框
            String cancelFlag = this.getPageCache().get("cancelFlag");
            // Confirmation is wanted only when an earlier project existed and the flag set by the
            // code's own resets is not "Boolean.TRUE".
            boolean modifyExistBill = !"Boolean.TRUE".equals(cancelFlag) && oldProject != null;
            // newProject cannot be null here: a null new value with an old value returned above,
            // and a null old value makes modifyExistBill false.
            if (modifyExistBill && !newProject.equals(oldProject)) {
                Map<String, Object> map = new HashMap<>();
                // The old project id and the current number, name and address are stored as JSON
                // in the dialog's custom value so the cancel path can restore them.
                map.put("taxproject", ((DynamicObject) oldProject).getString("id"));
                map.put("number", this.getModel().getValue("number"));
                map.put("name", String.valueOf(this.getModel().getValue("name")));
                map.put("address", this.getModel().getValue("address"));
                String jsonString = JSON.toJSONString(map);
                String msg = ResManager.loadKDString("下方区域所有内容会被清空，是否继续操作？", "ClearingUnitBillPlugin_3", "taxc-tdm-formplugin", new Object[0]);
                // The callback id is the field key "taxproject", which is the id confirmCallBack
                // tests for; the change itself is not cancelled, so propertyChanged fills the new
                // project while the dialog is open.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener,
                        new HashMap(), jsonString);
            }
        }
    }

    /**
     * 重写属性改变事件，处理各种情况下的事件
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if ("org".equals(fieldKey)) {
            // 核算组织更改，默认带出所有的上级组织
            DynamicObjectCollection toorgs = this.getToorgs();
            // The tax org is set to the first related org, or null when there is none, and the
            // project is cleared because it depends on both orgs.
            this.getModel().setValue("taxorg", toorgs.size() > 0 ? toorgs.get(0).getLong("toorg") : null);
            this.getModel().setValue("taxproject", null);
        } else if ("taxorg".equals(fieldKey)) {
            //取消时标记状态
            this.getPageCache().put("cancelFlag", "Boolean.TRUE");
            //当核算组织/税务组织改变时，清空纳税项目，关联房地产开发项目
            this.getModel().setValue("taxproject", null);
            this.getPageCache().put("cancelFlag", "Boolean.FALSE");
        } else if (("startdate".equals(fieldKey) || "enddate".equals(fieldKey)) && null != this.getModel().getValue("enddate")) {
            Date startDate = (Date) this.getModel().getValue("startdate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            // An end date without a start date is not kept: a tip is shown and the end date is
            // cleared.
            if (null == startDate) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“项目建设开始时间”字段。", "ClearingUnitBillPlugin_4", "taxc-tdm-formplugin", new Object[0]));
                clearValue("enddate");
                return;
            }
            // The lower bound passed is one day before the start date, with no upper bound;
            // failing the check means the end date is taken as earlier than the start date.
            if (!DateUtils.isEffectiveDate(endDate, DateUtils.addDay(startDate, -1), null)) {
                this.getView().showErrorNotification(ResManager.loadKDString("项目建设结束时间不得早于开始时间。", "ClearingUnitBillPlugin_5", "taxc-tdm-formplugin", new Object[0]));
                // On failure a changed start date goes back to its old value from the change set,
                // while a changed end date is cleared.
                if ("startdate".equals(fieldKey)) {
                    ChangeData[] changeSet = e.getChangeSet();
                    Date oldDate = (Date) changeSet[0].getOldValue();
                    this.getModel().setValue("startdate", oldDate);
                } else {
                    clearValue("enddate");
                }
                return;
            }
        } else if ("taxproject".equals(fieldKey)) {
            //选择完纳税项目后，带出项目名称、编码等信息
            if (null != this.getModel().getValue("taxproject")) {
                setProjectInfo();
            }
        } else if ("levymethod".equals(fieldKey)) {
            //征收方式， 改变适用税率，发生简单计算（免）时，允许扣除房地产开发费用字段不显示
            String method = (String) this.getModel().getValue("levymethod");
            // "general" sets the rate "nine" and "simple" sets "five"; any other method leaves
            // applyrate as it is.
            if ("general".equals(method)) {
                //一般计算，默认为9，简单计算，默认为5
                this.getModel().setValue("applyrate", "nine");
            } else if ("simple".equals(method)) {
                this.getModel().setValue("applyrate", "five");
            }
            Boolean isSimple = (Boolean) this.getModel().getValue("issimplecalculation");
            // Visible only for "general" with issimplecalculation exactly FALSE; a null flag fails
            // Boolean.FALSE.equals and hides the field.
            if ("general".equals(method) && Boolean.FALSE.equals(isSimple)) {
                visibleSwitch(true, "isallowdeductprice");
            } else {
                visibleSwitch(false, "isallowdeductprice");
                // The hidden field is also forced to FALSE so that no earlier true value is kept
                // while it cannot be seen.
                this.getModel().setValue("isallowdeductprice", Boolean.FALSE);
            }
        } else if ("issimplecalculation".equals(fieldKey)) {
            //是否简单计算（免），发生简单计算（免）时，允许扣除房地产开发费用字段不显示
            String method = (String) this.getModel().getValue("levymethod");
            Boolean isSimple = (Boolean) this.getModel().getValue("issimplecalculation");
            if ("general".equals(method) && Boolean.FALSE.equals(isSimple)) {
                visibleSwitch(true, "isallowdeductprice");
            } else {
                visibleSwitch(false, "isallowdeductprice");
                this.getModel().setValue("isallowdeductprice", Boolean.FALSE);
            }
        } else if ("taxauthority".equals(fieldKey)) {
            //主管税务机关变动时，同步修改子建筑类型
            this.getModel().getEntryEntity("prepaymentinfo").stream().forEach(o -> {
                o.set("subbuildingtype", null);
                o.set("prelevyrate", null);
            });
            // The rows were changed directly on their data objects, so the entry grid is refreshed
            // afterwards.
            this.getView().updateView("prepaymentinfo");
        } else if ("buildingtype".equals(fieldKey)) {
            //建筑类型
            this.getModel().setValue("subbuildingtype", null);
            // The rate comes from the sub building type, so it is cleared together with it.
            this.getModel().setValue("prelevyrate", null);
        } else if ("subbuildingtype".equals(fieldKey)) {
            //子建筑类型
            DynamicObject subBuilding = (DynamicObject) this.getModel().getValue("subbuildingtype");
            // Clearing the sub building type leaves the current rate in place, because of the
            // early return.
            if (null == subBuilding) {
                return;
            }
            // The prepayment rate is copied from the sub building type's "yzl" value.
            this.getModel().setValue("prelevyrate", subBuilding.getBigDecimal("yzl"));
        }
    }


    /**
     * 确认点击的回调方法
     *
     * @param evt 事件
     */
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        if ("taxproject".equals(callBackId)) {
            // Confirming deletes the three entries, then adds one empty prepayment row, which the
            // save check needs to find a row; the header fields are cleared before setProjectInfo
            // refills number, name, authority and addresses from the new project.
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                this.getModel().deleteEntryData("landinfo");
                this.getModel().deleteEntryData("transferinfo");
                this.getModel().deleteEntryData("prepaymentinfo");
                this.getModel().createNewEntryRow("prepaymentinfo");
                clearValue("address", "taxauthority",
                        "location", "startdate", "enddate", "phase", "totalbudget", "unitbudget",
                        "remark", "totallandarea", "totalbuildingarea", "transfercontractname",
                        "paymentdeadline", "levymethod", "applyrate", "issimplecalculation", "isallowdeductprice");
                setProjectInfo();
            } else {
                //取消时标记状态
                this.getPageCache().put("cancelFlag", "Boolean.TRUE");
                // The custom value is the JSON written in beforePropertyChanged; the project is
                // restored from its stored id string.
                JSONObject jsonObject = JSONObject.parseObject(evt.getCustomVaule());
                Map<String, Object> map = (Map) jsonObject;
                this.getModel().setValue("taxproject", map.get("taxproject"));
                this.getModel().setValue("number", map.get("number"));
                this.getModel().setValue("name", map.get("name"));
                this.getModel().setValue("address", map.get("address"));
                this.getPageCache().put("cancelFlag", "Boolean.FALSE");
            }
        }
    }


    /**
     * 设置项目信息
     */
    private void setProjectInfo() {
        DynamicObject taxproject = (DynamicObject) this.getModel().getValue("taxproject");
        // A missing project clears number, name, tax authority and both addresses.
        if (null == taxproject) {
            this.getModel().setValue("number", null);
            this.getModel().setValue("name", null);
            this.getModel().setValue("taxauthority", null);
            this.getModel().setValue("address", null);
            this.getModel().setValue("taxaddress", null);
        } else {
            DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
            // Without a tax org an error is shown and the fields keep their current values.
            if (taxOrg == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "ClearingUnitBillPlugin_6", "taxc-tdm-formplugin", new Object[0]));
                return;
            }
            QFilter[] taxMainFilter = new QFilter[1];
            taxMainFilter[0] = new QFilter("orgid", "=", taxOrg.get("id"));
            //查询纳税主体信息
            DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "taxoffice", taxMainFilter);
            // With no tax-main record the project is cleared again, which through
            // beforePropertyChanged also empties the tax address.
            if (taxMain == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请前往“基础资料>税务组织管理”中完善纳税主体信息。", "ClearingUnitBillPlugin_7", "taxc-tdm-formplugin", new Object[0]));
                this.getModel().setValue("taxproject", null);
                return;
            }
            this.getModel().setValue("number", taxproject.getString("number"));
            this.getModel().setValue("name", taxproject.get("name"));
            this.getModel().setValue("taxauthority", taxMain.get("taxoffice"));
            DynamicObject baseproject = taxproject.getDynamicObject("baseproject");
            if (null != baseproject) {
                QFilter[] projectFilter = new QFilter[1];
                projectFilter[0] = new QFilter("id", "=", baseproject.getLong("id"));
                // The project address is used for both address and taxaddress; the bd_project row
                // is used without a null check, so it must exist for a linked base project.
                DynamicObject project = QueryServiceHelper.queryOne("bd_project", "proaddress", projectFilter);
                this.getModel().setValue("address", project.getString("proaddress"));
                this.getModel().setValue("taxaddress", project.getString("proaddress"));
            } else {
                this.getModel().setValue("address", null);
                this.getModel().setValue("taxaddress", null);
            }

        }
    }

    /**
     * 重写保存按钮事件，处理预征率的信息
     *
     * @param evt 事件
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the toolbar save button is checked here; the tax-org check for the Save operation
        // runs separately in beforeDoOperation.
        if ("bar_save".equals(itemKey)) {
            DynamicObjectCollection infos = this.getModel().getEntryEntity("prepaymentinfo");
            //检验预征率
            if (infos.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请维护房产类型、预征率等信息。", "ClearingUnitBillPlugin_8", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Each row needs a building type and a rate; the return inside the lambda skips only
            // complete rows, so every incomplete row shows the error again and sets cancel.
            infos.stream().forEach(e -> {
                if (null != e.get("buildingtype")
                        && null != e.get("prelevyrate")) {
                    return;
                }
                this.getView().showErrorNotification(ResManager.loadKDString("请完善预缴信息。", "ClearingUnitBillPlugin_9", "taxc-tdm-formplugin", new Object[0]));
                evt.setCancel(true);
            });
        }
    }

    /**
     * 批量清空字段的值
     *
     * @param keys 字段的key值
     */
    private void clearValue(String... keys) {
        // Each key is set to null through the model, one after another in the order given.
        for (String key : keys) {
            this.getModel().setValue(key, null);
        }
    }


    /**
     * 设置控件是否可见
     *
     * @param onOff 开关
     * @param keys  控件key值
     */
    private void visibleSwitch(boolean onOff, String... keys) {
        // Shows or hides each listed control with the same flag.
        for (String key : keys) {
            this.getView().setVisible(onOff, key);
        }
    }
}
