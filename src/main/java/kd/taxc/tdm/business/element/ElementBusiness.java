package kd.taxc.tdm.business.element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.business.customdatasource.CustomDatasourceDao;

/**
 * Rules of the element settings: the columns the filter grid of a datasource row offers, each a
 * map of "fieldName" (the field's path in the grid's entity) and "caption".
 */
public class ElementBusiness {

    /** The field of a version 3 datasource that holds the column member, not a filter column. */
    private static final String COLUMN_FIELD = "column";

    /** The filter columns of a datasource on a version 3 declaration model entity: its filter fields but the column member. */
    public static List<Map<String, Object>> getDeclareModelDatasourceFilterColumns(String entityName, Long tableId) {
        QFilter filter = new QFilter("id", "=", tableId).and("entryentity.wherestate", "=", "1").and("entryentity.fieldname", "!=", COLUMN_FIELD);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (DynamicObject field : CustomDatasourceDao.queryDatasource(new QFilter[]{filter}, "entryentity.fieldname,entryentity.bizsubname")) {
            columns.add(column(field.getString("entryentity.fieldname"), field.getString("entryentity.bizsubname")));
        }
        return columns;
    }

    /**
     * The filter columns of a custom datasource's filter fields (rows of entryentity.fieldsubname,
     * fieldname and bizsubname). The grid's entity is the sub entity when it is a separate one
     * (isChild "false"); only its fields are columns then. Otherwise it is the entity, where a
     * field of a child sub entity is reached through it ("entry.field").
     */
    public static List<Map<String, Object>> getDatasourceFilterColumns(DynamicObjectCollection fields, String isChild, String entityName, String subEntityName) {
        boolean separateSubEntity = Boolean.FALSE.toString().equals(isChild) && StringUtils.isNotEmpty(subEntityName);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (DynamicObject field : fields) {
            String subName = field.getString("entryentity.fieldsubname");
            String name = field.getString("entryentity.fieldname");
            String caption = field.getString("entryentity.bizsubname");
            if (separateSubEntity) {
                if (subEntityName.equals(subName)) {
                    columns.add(column(name, caption));
                }
            } else {
                boolean inEntity = StringUtils.isEmpty(subName) || subName.equals(entityName);
                columns.add(column(inEntity ? name : subName + "." + name, caption));
            }
        }
        return columns;
    }

    private static Map<String, Object> column(String fieldName, String caption) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        return column;
    }
}
