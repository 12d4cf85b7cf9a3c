// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * Organisation filters of the tax pages.
 */
public class OrgUtils {

    /**
     * Limits an organisation picker to the tax organisations (a usable tax main) where the current
     * user holds the permission item (none: the entity as a whole) of the view's entity. A page that
     * is, or is opened from, one of the excluded forms keeps its picker as it is: such a page chooses
     * its organisations itself. The app defaults to the view's.
     */
    public static void addFilterByConditionBeforeF7Select(BeforeF7SelectEvent evt, IFormView view, String[] excludeForms, String appId, String permItemId) {
        if (excludeForms != null && (isForm(view, excludeForms) || isForm(view.getParentView(), excludeForms))) {
            return;
        }
        String app = appId == null ? PermissionUtils.appId(view) : appId;
        List<Long> orgIds = new ArrayList<>(PermissionUtils.getAllPermOrgsByUserId(app, view.getEntityId(), permItemId,
                RequestContext.get().getCurrUserId()).getHasPermOrgs());
        orgIds.retainAll(TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData());
        evt.addCustomQFilter(new QFilter("id", "in", orgIds));
    }

    private static boolean isForm(IFormView view, String[] formIds) {
        return view != null && Arrays.asList(formIds).contains(view.getFormId());
    }
}
