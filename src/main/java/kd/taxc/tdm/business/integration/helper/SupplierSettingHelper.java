package kd.taxc.tdm.business.integration.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The settings of the outside suppliers the application works with (tdm_supplier_setting): one
 * enabled record per setting, its number the setting's key (e.g. DZKA_URL_CJ, the collect page of
 * the electronic port) and its value the setting.
 */
public class SupplierSettingHelper {

    private static final String SETTING = "tdm_supplier_setting";

    /** The value of the enabled setting with the key; null when it is not set. */
    public static String getSetting(String key) {
        DynamicObject setting = QueryServiceHelper.queryOne(SETTING, "value",
                new QFilter[]{new QFilter("number", "=", key), new QFilter("enable", "=", "1")});
        String value = setting == null ? null : setting.getString("value");
        return StringUtils.isBlank(value) ? null : value.trim();
    }
}
