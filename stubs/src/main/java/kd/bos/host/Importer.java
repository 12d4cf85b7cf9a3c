// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * The import wizard: each source row (basedata given as {"number": ...}) goes through the form's
 * plug-ins' import events and the import plug-ins the design registers (IImportPlugin per row,
 * BatchImportPlugin per batch); the accepted rows are saved; the log is shown.
 */
public final class Importer {

    private Importer() {
    }

    public static ApiResult run(String formId, List<JSONObject> sourceRows, Map<String, Object> option) {
        MainEntityType design = EntityMetadataCache.getDataEntityType(formId);
        Map<String, Object> settings = option == null ? new HashMap<>() : new HashMap<>(option);
        ImportLogger logger = new ImportLogger();
        FormView view = new FormView(new FormShowParameter(), design, null);
        view.setModel(new BillModel(design));
        for (String pluginClass : design.getPlugins("plugins")) {
            view.addPlugin(Host.instantiate(pluginClass));
        }
        List<Map<String, Object>> sources = new ArrayList<>(sourceRows);
        view.fire(p -> p.initImportData(new InitImportDataEventArgs(sources)));
        BatchImportPlugin batchPlugin = null;
        List<IImportPlugin> rowPlugins = new ArrayList<>();
        for (String pluginClass : design.getPlugins("importPlugins")) {
            Object plugin = Host.instantiate(pluginClass);
            if (plugin instanceof BatchImportPlugin) {
                batchPlugin = (BatchImportPlugin) plugin;
            } else {
                rowPlugins.add((IImportPlugin) plugin);
            }
        }
        List<ImportBillData> accepted = new ArrayList<>();
        for (int i = 0; i < sourceRows.size(); i++) {
            JSONObject data = sourceRows.get(i);
            int row = i + 1;
            try {
                resolveIds(design, data);
                BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(data);
                view.fire(p -> p.beforeImportData(before));
                if (before.isCancel()) {
                    for (String message : before.getCancelMessages()) {
                        logger.log(row, message).fail();
                    }
                    continue;
                }
                if (acceptedByRowPlugins(rowPlugins, data, settings, logger, row)) {
                    accepted.add(new ImportBillData(row, data, ImportEntityMapping.of(formId)));
                }
            } catch (RuntimeException e) {
                // a plug-in's exception fails the row; the import goes on
                logger.log(row, String.valueOf(e.getMessage())).fail();
            }
        }
        BatchImportPlugin saver = batchPlugin == null ? new BatchImportPlugin() : batchPlugin;
        ApiResult result = saver.run(formId, accepted, logger, settings);
        for (ImportLogger.ImportLog log : logger.getLogs()) {
            Screen.show("[import] row " + log.getRow() + ": " + log.getMessage());
        }
        List<?> saved = result.getData() instanceof List ? (List<?>) result.getData() : new ArrayList<>();
        Screen.show("[import] " + formId + ": " + saved.size() + " saved, " + (sourceRows.size() - saved.size()) + " not saved"
                + (result.isSuccess() || result.getMessage() == null ? "" : " (" + result.getMessage() + ")"));
        return result;
    }

    private static boolean acceptedByRowPlugins(List<IImportPlugin> plugins, JSONObject data, Map<String, Object> option, ImportLogger logger, int row) {
        for (IImportPlugin plugin : plugins) {
            List<ImportLogger.ImportLog> logs = new ArrayList<>();
            boolean go = plugin.beforeImportData(data, option, logs);
            List<Object> result = go ? plugin.importData(data, option, logs) : new ArrayList<>();
            // A message the plug-in logged for the row fails it.
            boolean rejected = !go || result == null || result.isEmpty() || !logs.isEmpty();
            for (ImportLogger.ImportLog log : logs) {
                logger.add(row, rejected ? log.fail() : log);
            }
            if (rejected) {
                if (logs.isEmpty()) {
                    logger.log(row, "导入插件拒绝了这一行").fail();
                }
                return false;
            }
        }
        return true;
    }

    /** Gives each header basedata value given by number its id, as the import resolves it. */
    private static void resolveIds(MainEntityType design, JSONObject data) {
        for (IDataEntityProperty p : design.getProperties()) {
            Object value = data.get(p.getName());
            if (p instanceof BasedataProp && value instanceof Map && ((Map<?, ?>) value).get("id") == null && ((Map<?, ?>) value).get("number") != null) {
                String entity = ((BasedataProp) p).getBaseEntityId();
                if (!EntityMetadataCache.exists(entity)) {
                    continue;
                }
                DynamicObject ref = kd.bos.servicehelper.QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("number", "=", ((Map<?, ?>) value).get("number"))});
                if (ref != null) {
                    ((Map<String, Object>) value).put("id", ref.getLong("id"));
                }
            }
        }
    }

    /** Reads an import file: a JSON array of rows, or {"option": {...}, "rows": [...]}. */
    public static List<JSONObject> rows(Object json) {
        JSONArray array = json instanceof JSONArray ? (JSONArray) json : ((JSONObject) json).getJSONArray("rows");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            rows.add(array.getJSONObject(i));
        }
        return rows;
    }
}
