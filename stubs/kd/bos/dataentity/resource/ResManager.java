package kd.bos.dataentity.resource;

/** Stand-in for the host platform class of the same name: only the members this project calls. */
public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
