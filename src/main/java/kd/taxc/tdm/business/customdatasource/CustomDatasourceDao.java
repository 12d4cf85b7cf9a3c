package kd.taxc.tdm.business.customdatasource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the custom datasources (tctb_custom_datasource): an entity (entityname), maybe a sub
 * entity (subname, ischild), and its fields in the entry (fieldname, fieldsubname, bizsubname,
 * wherestate "1" for the fields a filter may use). A query of entry fields gives one row per
 * matching field.
 */
public class CustomDatasourceDao {

    private static final String DATASOURCE = "tctb_custom_datasource";

    public static DynamicObject queryOneDatasource(QFilter[] filters, String selectFields) {
        return QueryServiceHelper.queryOne(DATASOURCE, selectFields, filters);
    }

    public static DynamicObjectCollection queryDatasource(QFilter[] filters, String selectFields) {
        return QueryServiceHelper.query(DATASOURCE, selectFields, filters);
    }
}
