package m2soft.ers.report.core.cache;

import m2soft.ers.report.core.RequestInfo;

public class CacheUtil {

    // The same report with the same parameters gives the same key.
    public static String makeKey(RequestInfo info) {
        return info.get("mrd_path") + "|" + info.get("param");
    }
}
