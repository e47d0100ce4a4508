// Stand-in for the host platform: the current user and org, set by the runner from the seed data.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setUser(long userId) {
        this.userId = userId;
    }

    public void setOrg(long orgId) {
        this.orgId = orgId;
    }
}
