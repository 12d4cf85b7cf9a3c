// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Applications and their menus, read from the store: bos_devportal_bizapp (number, name) and
 * bos_devportal_appmenu (number = the menu id, name, app, formid).
 */
public class AppMetadataCache {

    /** The application with this number, or null. */
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id, number, name",
                new QFilter[]{new QFilter("number", "=", appNumber)});
        return app == null ? null : new AppInfo(app.getString("id"), app.getString("number"), app.getString("name"));
    }

    /** The menu of the application (given by id or number), or null. */
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        QFilter appFilter = new QFilter("app.number", "=", appId);
        if (appId != null && appId.matches("\\d+")) {
            appFilter = appFilter.or(new QFilter("app.id", "=", Long.parseLong(appId)));
        }
        DynamicObject menu = QueryServiceHelper.queryOne("bos_devportal_appmenu", "number, name, formid",
                new QFilter[]{new QFilter("number", "=", menuId), appFilter});
        return menu == null ? null : new AppMenuInfo(menu.getString("number"), menu.getString("name"), menu.getString("formid"));
    }
}
