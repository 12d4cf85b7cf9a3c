package kd.taxc.tdm.business.integration.supplier.dzka.helper;

import kd.taxc.tdm.business.integration.helper.SupplierSettingHelper;

/**
 * The settings of the electronic port (南方电子口岸, DZKA): where it authorises and its collect
 * and collect-query pages.
 */
public class DzkaHelper {

    public static final String URL_AUTH = "DZKA_URL_AUTH";
    public static final String URL_CJ = "DZKA_URL_CJ";
    public static final String URL_CJQUERY = "DZKA_URL_CJQUERY";

    /** True when the electronic port is set up: its authorisation address and both pages are set. */
    public static boolean supportDzka() {
        return SupplierSettingHelper.getSetting(URL_AUTH) != null && SupplierSettingHelper.getSetting(URL_CJ) != null
                && SupplierSettingHelper.getSetting(URL_CJQUERY) != null;
    }
}
