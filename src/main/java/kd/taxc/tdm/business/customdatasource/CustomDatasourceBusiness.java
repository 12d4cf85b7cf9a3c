package kd.taxc.tdm.business.customdatasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * Rules of the custom datasources.
 */
public class CustomDatasourceBusiness {

    /**
     * The entity a datasource field lives in: the datasource's sub entity for a field of it when
     * the sub entity is a separate one (ischild "false"), else the datasource's entity (whose
     * entries hold the fields of a child sub entity); null for an unknown field.
     */
    public static String getFieldActualEntityName(long fieldId) {
        DynamicObject field = CustomDatasourceDao.queryOneDatasource(new QFilter[]{new QFilter("entryentity.id", "=", fieldId)},
                "entityname,subname,ischild,entryentity.fieldsubname");
        if (field == null) {
            return null;
        }
        String subName = field.getString("subname");
        boolean inSubEntity = Boolean.FALSE.toString().equals(field.getString("ischild")) && StringUtils.isNotEmpty(subName)
                && subName.equals(field.getString("entryentity.fieldsubname"));
        return inSubEntity ? subName : field.getString("entityname");
    }
}
