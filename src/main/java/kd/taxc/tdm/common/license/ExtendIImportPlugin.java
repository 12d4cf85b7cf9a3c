package kd.taxc.tdm.common.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.helper.LicenseCheckServiceHelper;

/**
 * Base of the import plug-ins of tax source data: a row whose organisation holds no licence of
 * the tax cloud app fails with "%s组织未激活税务云许可", as the solid-waste import does.
 */
public class ExtendIImportPlugin implements IImportPlugin {

    /** The app whose licence the organisations need. */
    protected static final String LICENSE_APP = "tcret";

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        return licensed(data, importlogs);
    }

    /** The row itself, unless its organisation is not licensed (for subclasses that skip the check before). */
    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
        List<Object> rows = new ArrayList<>();
        if (licensed(data, importlogs)) {
            rows.add(data);
        }
        return rows;
    }

    /**
     * Checks the row's org, given as {"number": ...} or {"id": ...} (or with "importprop"). A row
     * without a known org is left to the import's own checks of the field.
     */
    private static boolean licensed(Map<String, Object> data, List<ImportLogger.ImportLog> importlogs) {
        Object value = data.get("org");
        if (!(value instanceof Map)) {
            return true;
        }
        Map<?, ?> org = (Map<?, ?>) value;
        QFilter filter;
        if (StringUtils.isNumeric(String.valueOf(org.get("id")))) {
            filter = new QFilter("id", "=", Long.valueOf(String.valueOf(org.get("id"))));
        } else if (org.get("number") != null) {
            filter = new QFilter("number", "=", String.valueOf(org.get("number")));
        } else {
            return true;
        }
        DynamicObject orgRow = QueryServiceHelper.queryOne("bos_org", "id, number", new QFilter[]{filter});
        if (orgRow == null) {
            return true;
        }
        if (LicenseCheckServiceHelper.check(orgRow.getLong("id"), null, LICENSE_APP)) {
            importlogs.add(new ImportLogger.ImportLog(String.format(ResManager.loadKDString("%s组织未激活税务云许可",
                    "ExtendIImportPlugin_0", "taxc-tdm-common", new Object[0]), orgRow.getString("number"))));
            return false;
        }
        return true;
    }
}
