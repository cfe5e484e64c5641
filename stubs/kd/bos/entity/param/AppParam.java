package kd.bos.entity.param;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class AppParam {
    private final String appId;
    private final Long orgId;

    public AppParam(String appId, Long orgId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() { return appId; }

    public Long getOrgId() { return orgId; }
}
