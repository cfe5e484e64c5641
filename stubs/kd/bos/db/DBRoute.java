package kd.bos.db;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() { return routeKey; }
}
