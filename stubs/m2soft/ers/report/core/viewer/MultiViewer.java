// Stand-in for the in-process report renderer, which is not part of this project: it renders
// nothing, but writes the report's own bytes as the output, and the print to the report dir.
package m2soft.ers.report.core.viewer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import m2soft.ers.common.config.ConfigManager;
import m2soft.ers.common.util.FileUtil;
import m2soft.ers.report.core.RDException;
import m2soft.ers.report.core.RequestInfo;
import m2soft.ers.report.core.ServerConfig;
import m2soft.ers.report.core.ServerInfo;

public class MultiViewer implements Viewer {
    private String exportDir;
    private volatile boolean cancelled;

    public void print(RequestInfo info) throws RDException {
        render(info, ServerConfig.getReportDir(), "prn");
    }

    public void export(RequestInfo info) throws RDException {
        render(info, exportDir != null ? exportDir : ServerConfig.getReportDir(), info.get("export_type"));
    }

    public void setExportDir(String exportDir) {
        this.exportDir = exportDir;
    }

    public void cancel() {
        cancelled = true;
    }

    // Copies the report at mrd_path (a URL, else a path under the mrd dir) to <dir>/<rdid>.<type>.
    private void render(RequestInfo info, String dir, String type) throws RDException {
        String mrdPath = info.get("mrd_path");
        File target = new File(dir, info.getRdid() + "." + type);
        try {
            URL url;
            try {
                url = new URL(mrdPath);
            } catch (MalformedURLException e) {
                String mrdDir = ConfigManager.getConfig("server").getString("report.mrd.dir").trim();
                if (mrdDir.equals("")) {
                    mrdDir = ServerInfo.getHomeDir() + "/mrd";
                }
                url = new File(mrdDir, mrdPath).toURI().toURL();
            }
            FileUtil.checkAndMakeDir(dir);
            InputStream in = url.openStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled) {
                        throw new RDException("12007", "Request cancelled.");
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            throw new RDException("12008", "Report not found: " + mrdPath, e);
        }
        info.put("file_a_path", target.getAbsolutePath());
        info.put("file_r_path", target.getName());
    }
}
