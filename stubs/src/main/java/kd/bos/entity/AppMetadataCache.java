// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * Applications and their menus, read from the application's design metadata/<number>.json
 * ("kind": "app", "name", "menus": {menu id: {"name", "formid"}}); an application's id is its number.
 */
public class AppMetadataCache {

    /** The application with this number, or null. */
    public static AppInfo getAppInfo(String appNumber) {
        JSONObject app = design(appNumber);
        return app == null ? null : new AppInfo(appNumber, appNumber, app.getString("name"));
    }

    /** The menu of the application, or null. */
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        JSONObject app = design(appId);
        JSONObject menus = app == null ? null : app.getJSONObject("menus");
        JSONObject menu = menus == null || menuId == null ? null : menus.getJSONObject(menuId);
        return menu == null ? null : new AppMenuInfo(menuId, menu.getString("name"), menu.getString("formid"));
    }

    private static JSONObject design(String appNumber) {
        if (appNumber == null || !EntityMetadataCache.exists(appNumber)) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(appNumber);
        return "app".equals(type.getKind()) ? type.getDesign() : null;
    }
}
