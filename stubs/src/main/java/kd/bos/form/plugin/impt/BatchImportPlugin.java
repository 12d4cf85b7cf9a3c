// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Base of the batch import plug-ins. The import hands it the source rows in batches: beforeSave,
 * then save, which by default saves each row not yet failed as a new or updated record of the
 * imported entity. Import types: "new" adds, "override" updates the record with the same key
 * fields, "overridenew" updates it or adds one.
 */
public class BatchImportPlugin {

    protected ImportContext ctx = new ImportContext(null);
    private String billFormId;

    /**
     * Runs the import of the rows into the entity (the host's entry point). One batch holds all
     * rows when the plug-in forces batches, else one row. The result's data is the saved ids.
     */
    public ApiResult run(String billFormId, List<ImportBillData> rows, ImportLogger logger, Map<String, Object> option) {
        this.billFormId = billFormId;
        Map<String, Object> settings = option == null ? new HashMap<>() : new HashMap<>(option);
        if (settings.get("importtype") == null) {
            settings.put("importtype", getDefaultImportType());
        }
        if (settings.get("KeyFields") == null && getDefaultKeyFields() != null) {
            settings.put("KeyFields", getDefaultKeyFields());
        }
        ctx = new ImportContext(settings);
        List<List<ImportBillData>> batches = new ArrayList<>();
        if (isForceBatch()) {
            batches.add(new ArrayList<>(rows));
        } else {
            for (ImportBillData row : rows) {
                List<ImportBillData> batch = new ArrayList<>();
                batch.add(row);
                batches.add(batch);
            }
        }
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        List<Object> savedIds = new ArrayList<>();
        for (List<ImportBillData> batch : batches) {
            ApiResult batchResult;
            try {
                beforeSave(batch, logger);
                if (batch.isEmpty()) {
                    continue;
                }
                batchResult = save(batch, logger);
            } catch (RuntimeException e) {
                // a plug-in's exception fails the rows of its batch; the import goes on
                for (ImportBillData row : batch) {
                    logger.log(row.getStartIndex(), String.valueOf(e.getMessage())).fail();
                }
                continue;
            }
            // A plug-in returns null when no row of the batch passed its checks.
            if (batchResult == null) {
                continue;
            }
            if (!batchResult.isSuccess()) {
                result.setSuccess(false);
                result.setMessage(batchResult.getMessage());
            }
            if (batchResult.getData() instanceof Collection) {
                savedIds.addAll((Collection<?>) batchResult.getData());
            }
        }
        result.setData(savedIds);
        return result;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Saves the rows; a row that fails is logged as failed and the others are still saved. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        String entityId = getBillFormId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        String importType = String.valueOf(ctx.getOption().getOrDefault("importtype", getDefaultImportType()));
        List<String> keyFields = splitKeys(ctx.getOption().get("KeyFields"));
        List<Object> savedIds = new ArrayList<>();
        for (ImportBillData row : rowdatas) {
            if (logger.isFailed(row.getStartIndex())) {
                continue;
            }
            try {
                DynamicObject target = "new".equals(importType) ? null : findExisting(type, row.getData(), keyFields);
                if (target == null) {
                    if ("override".equals(importType)) {
                        throw new KDBizException(String.format("没有与“%s”相同的已有数据可更新。", String.join(",", keyFields)));
                    }
                    target = BusinessDataServiceHelper.newDynamicObject(entityId);
                }
                fill(target, type, row.getData());
                // the entity's save operation, with its plug-ins and validators
                OperationResult saved = OperationServiceHelper.executeOperate("save", entityId, new DynamicObject[]{target}, OperateOption.create());
                for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
                    logger.log(row.getStartIndex(), info.getMessage()).fail();
                }
                if (saved.isSuccess()) {
                    savedIds.add(target.getPkValue());
                }
            } catch (RuntimeException e) {
                logger.log(row.getStartIndex(), e.getMessage()).fail();
            }
        }
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setData(savedIds);
        return result;
    }

    protected boolean isForceBatch() {
        return false;
    }

    /** The fields that identify an existing record: number for basedata, billno for bills. */
    public String getDefaultKeyFields() {
        if (billFormId == null) {
            return null;
        }
        String kind = EntityMetadataCache.getDataEntityType(billFormId).getKind();
        return "bill".equals(kind) ? "billno" : "number";
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getDefaultImportType() {
        return "new";
    }

    /** The stored record the row updates: the one with the row's id, else the one with its key values. */
    private DynamicObject findExisting(MainEntityType type, Map<String, Object> data, List<String> keyFields) {
        Object id = data.get("id");
        if (id != null && !"".equals(id)) {
            DynamicObject record = BusinessDataServiceHelper.loadSingle(toLong(id), type.getName());
            if (record != null) {
                return record;
            }
        }
        List<QFilter> filters = new ArrayList<>();
        for (String key : keyFields) {
            DynamicProperty property = type.getProperty(key);
            if (property == null) {
                continue;
            }
            Object value = keyValue(property, data.get(key));
            filters.add(value == null ? new QFilter(key, "is null", null) : new QFilter(key, "=", value));
        }
        if (filters.isEmpty()) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(type.getName(), "id", filters.toArray(new QFilter[0]));
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.getLong("id"), type.getName());
    }

    private Object keyValue(DynamicProperty property, Object value) {
        if (property instanceof BasedataProp) {
            return resolveBasedata(((BasedataProp) property).getBaseEntityId(), caption(property), value);
        }
        if (value == null || "".equals(value)) {
            return null;
        }
        if (property instanceof FieldProp && "localetext".equals(((FieldProp) property).getKind())) {
            return String.valueOf(value);
        }
        return property.convert(value);
    }

    /** Copies the row's values onto the record: fields by key, entries from arrays of row objects. */
    private void fill(DynamicObject target, DynamicObjectType type, Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            DynamicProperty property = type.getProperty(key);
            // Keys that are no field (row numbers, import hints, the id) are not copied.
            if ("id".equals(key) || property == null || property instanceof AttachmentProp) {
                continue;
            }
            Object value = entry.getValue();
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                if (value instanceof List) {
                    for (Object item : (List<?>) value) {
                        if (item instanceof Map) {
                            fill(rows.addNew(), ((EntryProp) property).getItemType(), castMap(item));
                        }
                    }
                }
            } else if (property instanceof MulBasedataProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                for (Object item : items(value)) {
                    Object id = resolveBasedata(((MulBasedataProp) property).getBaseEntityId(), caption(property), item);
                    if (id != null) {
                        rows.addNew().set("fbasedataid", id);
                    }
                }
            } else if (property instanceof BasedataProp) {
                target.set(key, resolveBasedata(((BasedataProp) property).getBaseEntityId(), caption(property), value));
            } else {
                try {
                    target.set(key, value);
                } catch (RuntimeException e) {
                    throw new KDBizException(String.format("“%s”的值有误：%s", caption(property), e.getMessage()));
                }
            }
        }
    }

    /**
     * The id of the referenced row. The import gives a reference as {"number": ...}, {"id": ...},
     * {"importprop": "<field>", "<field>": ...}, a plain number (an id) or a plain text (a number).
     */
    private Object resolveBasedata(String baseEntityId, String field, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        String property;
        Object key;
        if (value instanceof Map) {
            Map<?, ?> reference = (Map<?, ?>) value;
            Object importProp = reference.get("importprop");
            if (importProp != null && reference.get(importProp) != null) {
                property = String.valueOf(importProp);
            } else if (reference.get("id") != null) {
                property = "id";
            } else if (reference.get("number") != null) {
                property = "number";
            } else if (reference.get("name") != null) {
                property = "name";
            } else {
                return null;
            }
            key = reference.get(property);
        } else if (value instanceof Number) {
            property = "id";
            key = value;
        } else {
            String text = String.valueOf(value).trim();
            if (text.isEmpty()) {
                return null;
            }
            property = "number";
            key = text;
        }
        if ("id".equals(property)) {
            key = toLong(key);
        }
        DynamicObject row = QueryServiceHelper.queryOne(baseEntityId, "id", new QFilter[]{new QFilter(property, "=", key)});
        if (row == null) {
            throw new KDBizException(String.format("“%s”的值“%s”不存在。", field, key));
        }
        return row.getLong("id");
    }

    private static String caption(DynamicProperty property) {
        String caption = property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue();
        return caption == null || caption.isEmpty() ? property.getName() : caption;
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof List) {
            items.addAll((List<?>) value);
        } else if (value instanceof String) {
            for (String part : ((String) value).split(",")) {
                if (!part.trim().isEmpty()) {
                    items.add(part.trim());
                }
            }
        } else if (value != null) {
            items.add(value);
        }
        return items;
    }

    private static List<String> splitKeys(Object keyFields) {
        List<String> keys = new ArrayList<>();
        if (keyFields instanceof Collection) {
            for (Object key : (Collection<?>) keyFields) {
                keys.add(String.valueOf(key).trim());
            }
        } else if (keyFields != null) {
            for (String key : String.valueOf(keyFields).split(",")) {
                if (!key.trim().isEmpty()) {
                    keys.add(key.trim());
                }
            }
        }
        return keys;
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new KDBizException("id “" + value + "” 不是数字。");
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object value) {
        return (Map<String, Object>) value;
    }
}
