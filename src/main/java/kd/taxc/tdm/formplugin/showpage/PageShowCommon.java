package kd.taxc.tdm.formplugin.showpage;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Opens pages of the application.
 */
public class PageShowCommon {

    /** Opens the list of the bill or basedata in the way given, handing it the custom parameters. */
    public static void showBillList(ShowType showType, String billFormId, IFormView view, Map<String, Object> customParams) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParams);
        view.showForm(parameter);
    }
}
