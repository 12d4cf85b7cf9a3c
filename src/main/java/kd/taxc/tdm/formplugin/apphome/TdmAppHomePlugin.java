/*
 * Drives the home console's filter area: an organization multi-select plus a start and end month.
 * On creation it defaults to the user's default accounting organization, with both dates set to
 * the first day of the current month. It then writes these values to its page cache as a JSON id
 * list and formatted dates. Each valid change to the fields rewrites the cache and then asks the
 * client grid container to refresh, so cards such as InvoiceTaxTrendCardPlugin can read the new
 * values.
 */
package kd.taxc.tdm.formplugin.apphome;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.PermissionUtils;

/**
 * @description 应用控制台插件
 */
public class TdmAppHomePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /** 公司 */
    private static final String ORGS = "orgs";

    /** 起始日期 */
    private static final String START_DATE = "startdate";

    /** 结束日期 */
    private static final String END_DATE = "enddate";

    /**
     * Field inside each multi-basedata row that holds the referenced organization object.
     */
    private static final String BASEDATA_ID = "fbasedataid";

    @Override
    public void registerListener(EventObject e) {
        MulBasedataEdit orgMulBaseEdit = this.getView().getControl(ORGS);
        orgMulBaseEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        // Matches the org field by name prefix; the picker list is limited to the ids from
        // PermissionUtils.getAccountingOrgIds.
        if (key.startsWith(ORGS)) {
            List<Long> orgs = PermissionUtils.getAccountingOrgIds(this.getView());
            QFilter filters = new QFilter("id","in",orgs);
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(filters);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long orgId = PermissionUtils.getAccountingDefaultOrgId(this.getView());

        List<Long> orgs = new ArrayList<>();
        orgs.add(orgId);
        // The multi-basedata field is set from an array of ids; refreshPageCache later reads the
        // resulting rows back.
        this.getModel().setValue(ORGS,orgs.toArray());

        // Start and end both default to the first day of the current month, giving a one-month
        // range.
        Date nowDate = DateUtils.getFirstDateOfMonth(new Date());
        this.getModel().setValue(START_DATE,nowDate);
        this.getModel().setValue(END_DATE,nowDate);

        // Fills the cache at creation so cards shown with the form find filter values before any
        // user change.
        refreshPageCache();
    }

    private void refreshPageCache() {
        DynamicObjectCollection orgCol = (DynamicObjectCollection) this.getModel().getValue(ORGS);
        List<Long> orgs = new ArrayList<>();
        // Each row wraps the org under fbasedataid, and only its id is stored.
        for (DynamicObject object: orgCol) {
            DynamicObject org = object.getDynamicObject(BASEDATA_ID);
            orgs.add(org.getLong("id"));
        }

        Date startDate = (Date) this.getModel().getValue(START_DATE);
        Date endDate = (Date) this.getModel().getValue(END_DATE);

        // Stored as a JSON array of ids plus formatted date strings; InvoiceTaxTrendCardPlugin
        // reads these back with SerializationUtils.fromJsonString and DateUtils.stringToDate.
        this.getPageCache().put(ORGS,SerializationUtils.toJsonString(orgs));
        this.getPageCache().put(START_DATE,DateUtils.format(startDate));
        this.getPageCache().put(END_DATE,DateUtils.format(endDate));

    }


    private void refreshPageView() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Calls the client-side trigger method of the gridcontainerap control with an empty
        // argument map.
        proxy.invokeControlMethod("gridcontainerap","trigger",new Object[]{new HashMap<>()});
    }


    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        // A refreshFromGridContainer event only refreshes the view; the page cache is not
        // rewritten.
        if ("refreshFromGridContainer".equals(key)) {
            refreshPageView();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key= e.getProperty().getName();
        // The cache is refreshed before the view so that anything reading it during the refresh
        // sees the new filter; invalid input leaves both untouched.
        if (verifyProperty(key)) {
            refreshPageCache();
            refreshPageView();
        }
    }

    private boolean verifyProperty(String key) {
        // Only the three filter fields are checked, and any other property returns false and
        // triggers nothing. Checks run in order and stop with a tip at the first failure: no
        // organizations, then a missing date or a start after the end, then a span where
        // DateUtils.getMonthDiff exceeds 6.
        if (ORGS.equals(key) || START_DATE.equals(key) || END_DATE.equals(key)) {
            DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORGS);
            if (orgs.size()==0) {
                this.getView().showTipNotification(ResManager.loadKDString("“核算组织”不能为空。",
                        "TdmAppHomePlugin_0", "taxc-tdm-formplugin", new Object[0]));
                return false;
            }

            Date startDate = (Date) this.getModel().getValue(START_DATE);
            Date endDate = (Date) this.getModel().getValue(END_DATE);
            if (startDate==null || (endDate==null || startDate.compareTo(endDate)>0)) {
                this.getView().showTipNotification(ResManager.loadKDString("“统计年月”不能为空，且初始日期小于或等于结束日期。",
                        "TdmAppHomePlugin_1", "taxc-tdm-formplugin", new Object[0]));
                return false;
            }

            int months = DateUtils.getMonthDiff(startDate,endDate);
            // A month difference of exactly 6 is accepted; 7 or more is rejected.
            if (months>6) {
                this.getView().showTipNotification(ResManager.loadKDString("只支持查询6个月的数据，请重新选择。",
                        "TdmAppHomePlugin_2", "taxc-tdm-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
        return false;
    }


}
