package kd.taxc.tdm.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries of the elements (tdm_element_group).
 */
public class ElementSqlServiceHelper {

    private static final String ELEMENT = "tdm_element_group";

    /** The enabled elements by code, each with id, number, name, bottom, timedeviationtype and json_tag. */
    public static Map<String, DynamicObject> queryAllEnableEleInfoMap() {
        Map<String, DynamicObject> elements = new LinkedHashMap<>();
        for (DynamicObject element : QueryServiceHelper.query(ELEMENT, "id,number,name,bottom,timedeviationtype,json_tag",
                new QFilter[]{new QFilter("enable", "=", "1")})) {
            elements.put(element.getString("number"), element);
        }
        return elements;
    }
}
