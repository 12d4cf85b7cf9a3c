package kd.taxc.tdm.formplugin.datacompare.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.taxc.tdm.business.datacompare.DataCompareDataBusiness;

/**
 * Shared set-up of the data comparison pages.
 */
public class DataComparePluginHelper {

    /** Offers every book type in the combo: the name as caption, the property (e.g. "id") as value. */
    public static void initBookTypeControl(IFormView view, String comboKey, String valueProp) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject bookType : DataCompareDataBusiness.getAccountbookstypes(null).values()) {
            items.add(new ComboItem(new LocaleString(bookType.getString("name")), bookType.getString(valueProp)));
        }
        ComboEdit combo = view.getControl(comboKey);
        combo.setComboItems(items);
    }
}
