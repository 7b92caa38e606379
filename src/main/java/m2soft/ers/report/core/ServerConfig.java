package m2soft.ers.report.core;

import m2soft.ers.common.config.ConfigManager;

public class ServerConfig {

    // Where exports land; file_r_path is relative to it.
    public static String getReportDir() {
        String reportDir = ConfigManager.getConfig("server").getString("report.dir").trim();
        if (reportDir.equals("")) {
            reportDir = ServerInfo.getHomeDir() + "/report";
        }
        return reportDir;
    }

    // The protocol of a request that names none.
    public static String getProtocolType() {
        return ConfigManager.getConfig("server").getString("server.protocol", "sync");
    }
}
