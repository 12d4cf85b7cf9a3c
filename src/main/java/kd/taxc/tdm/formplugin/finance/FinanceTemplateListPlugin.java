/*
 * Adds list-side rules for finance templates. Filters on template type columns and filter-panel
 * lookups are limited to types whose maintable is tdm_finance_main. Before an enable operation,
 * each selected row is checked against existing enabled templates and against the other rows in
 * the selection. Any conflict cancels the whole operation, and a success entry is logged per
 * number only when nothing cancelled it.
 */
package kd.taxc.tdm.formplugin.finance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.finance.TaxcFinanceBusiness;
import kd.taxc.tdm.common.util.AppLogUtils;

public class FinanceTemplateListPlugin extends AbstractListPlugin {

    private static final String TYPE_PRE = "templatetype.";
    private static final String TDM_FINANCE_MAIN = "tdm_finance_main";

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Fields reached through the templatetype reference, such as templatetype.name, get the
        // extra condition.
        if (args.getFieldName().startsWith(TYPE_PRE)) {
            args.getQFilters().add(getFilter());
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if (args.getFieldName().startsWith(TYPE_PRE)) {
            args.getQfilters().add(getFilter());
        }
    }

    private QFilter getFilter() {
        QFilter qFilter = new QFilter("maintable", "=", TDM_FINANCE_MAIN);
        return qFilter;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 启用时校验确保只能存在一个
        if (args.getSource() instanceof StatusConvert && StringUtil.equalsIgnoreCase("enable", ((StatusConvert) args.getSource()).getOperateKey())) {
            Set<String> combInSel = new HashSet<>();
            List<String> enabledNumbers = new ArrayList<>();
            for (ListSelectedRow row : args.getListSelectedData()) {
                DynamicObject selected = TaxcFinanceBusiness.getSelectedDyn(row.getPrimaryKeyValue());
                // A row that conflicts with an already-enabled template cancels the operation,
                // shows a tip naming the type and logs it. It then skips the token check, so it is
                // never counted as a candidate.
                if (TaxcFinanceBusiness.isDuplicate(row)) {
                    args.setCancel(true);
                    getView().showTipNotification(String.format(ResManager.loadKDString("当前组织已存在一个可用的【%s】模板。",
                            "FinanceTemplateListPlugin_0", "taxc-tdm-formplugin"), selected.getString("templatetype" + ".name")));

                    AppLogUtils.addLog("tdm_finance_template",
                            ResManager.loadKDString("启用", "FinanceTemplateListPlugin_1", "taxc-tdm-formplugin"),
                            String.format(ResManager.loadKDString("当前组织已存在一个可用的【%s】模板。",
                                    "FinanceTemplateListPlugin_0", "taxc-tdm-formplugin"), selected.getString("templatetype" + ".name")));
                    continue;
                }

                // Org id and type id are joined with a separator, e.g. org "12" and type "34" give "12|34";
                // two selected rows with the same org and type give the same token.
                String token = selected.getString("createorg.id") + "|" + selected.getString("templatetype.id");
                if (combInSel.contains(token)) {
                    // Cancelling does not stop the loop; later rows are still checked and may add
                    // their own tips and logs.
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("选中的数据中存在重复的数据（“组织”、“模板类型”都相同）。",
                            "FinanceTemplateListPlugin_3", "taxc-tdm-formplugin"));
                    AppLogUtils.addLog("tdm_finance_template",
                            ResManager.loadKDString("启用", "FinanceTemplateListPlugin_1", "taxc-tdm-formplugin"),
                            ResManager.loadKDString("选中的数据中存在重复的数据（“组织”、“模板类型”都相同）。",
                                    "FinanceTemplateListPlugin_3", "taxc-tdm-formplugin"));
                } else {
                    combInSel.add(token);
                    enabledNumbers.add(row.getNumber());
                }
            }
            // Success is logged only when no row cancelled the operation; one conflict suppresses
            // these entries for every selected row, even those that passed.
            if (!args.isCancel()) {
                for (String number : enabledNumbers) {
                    AppLogUtils.addLog("tdm_finance_template",
                            ResManager.loadKDString("启用", "FinanceTemplateListPlugin_1", "taxc-tdm-formplugin"),
                            String.format(ResManager.loadKDString("编号%s，启用成功。",
                                    "FinanceTemplateListPlugin_4", "taxc-tdm-formplugin"), number));
                }
            }
        }
    }
}
