// Stand-in for the business platform (kd.bos), not the real one.
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * The current user and organisation of this process, set by the console's "user" and "org"
 * commands (user 1 and org 1 until then).
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long userId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return Lang.zh_CN;
    }

    public String getClientFullContextPath() {
        return "http://localhost/ierp/";
    }
}
