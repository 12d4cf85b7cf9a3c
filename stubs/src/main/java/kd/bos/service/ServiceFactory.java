// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.service;

import kd.bos.coderule.api.CodeRuleServiceImpl;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.exception.KDException;

/** Gives the platform services by their interface. */
public class ServiceFactory {

    private static final ICodeRuleService CODE_RULE_SERVICE = new CodeRuleServiceImpl();

    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == ICodeRuleService.class) {
            return serviceClass.cast(CODE_RULE_SERVICE);
        }
        throw new KDException("service not found: " + serviceClass.getName());
    }
}
