// Replacement of the shared tax base module (kd.taxc.bdtaxr), not the real one.
package kd.taxc.bdtaxr.common.helper.bos.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Users of the platform (bos_user).
 */
public class UserDataServiceHelper {

    /** The name of the user; fails when there is no such user. */
    public static TaxResult<String> queryUserNameByIds(Long userId) {
        DynamicObject user = userId == null ? null
                : QueryServiceHelper.queryOne("bos_user", "name", new QFilter[]{new QFilter("id", "=", userId)});
        if (user == null) {
            return TaxResult.fail(String.format(ResManager.loadKDString("用户%s不存在。", "UserDataServiceHelper_0",
                    "taxc-bdtaxr-common", new Object[0]), userId), null);
        }
        return TaxResult.success(user.getString("name"));
    }
}
