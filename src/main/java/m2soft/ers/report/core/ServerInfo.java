package m2soft.ers.report.core;

import java.nio.charset.Charset;

public class ServerInfo {

    public static String getSystemCharset() {
        return Charset.defaultCharset().name();
    }

    // The system property ers.home, else the working directory.
    public static String getHomeDir() {
        return System.getProperty("ers.home", System.getProperty("user.dir"));
    }
}
