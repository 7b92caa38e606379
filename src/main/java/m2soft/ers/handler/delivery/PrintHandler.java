/*
 * Handles a report print request. It rejects the file protocol, runs the pre and post hooks, and
 * prints through a viewer chosen by useAgent. When caching applies, a cached request and its MRR
 * file are restored before printing. After a print that misses the cache, an MRR export is made so
 * putCacheData can store it. Any failure becomes an RDException with status 4, and the response,
 * when present, is written whether the request succeeds or fails.
 */
package m2soft.ers.handler.delivery;

import java.io.File;

import m2soft.ers.common.config.ConfigManager;
import m2soft.ers.common.log.Level;
import m2soft.ers.common.log.logger.Log;
import m2soft.ers.common.util.FileUtil;
import m2soft.ers.report.core.RDException;
import m2soft.ers.report.core.RequestInfo;
import m2soft.ers.report.core.ServerConfig;
import m2soft.ers.report.core.ServerInfo;
import m2soft.ers.report.core.cache.CacheManager;
import m2soft.ers.report.core.cache.CacheObject;
import m2soft.ers.report.core.cache.CacheUtil;
import m2soft.ers.report.core.handler.AbstractRequestHandler;
import m2soft.ers.report.core.viewer.MultiViewer;
import m2soft.ers.report.core.viewer.RDViewer;
import m2soft.ers.report.core.viewer.Viewer;

public class PrintHandler extends AbstractRequestHandler {
    /**
     * Set by print for each request and null before that, which cancel checks.
     */
    private Viewer viewer;

    public void process() throws RDException {
        try {
            if ("file".equalsIgnoreCase(info.get("protocol"))) {
                throw new RDException("12005", "'File' protocols cannot be used for printing request.");
            }
            preCustomProcess(info);
            if (cacheManager.useCache(info)) {
                getCachedData(info);
            }
            print(info);
            putCacheData(info);
            postCustomProcess(info);
        } catch (Exception e) {
            // Failures that are not RDException are wrapped with code 12006, keeping the original
            // exception as the cause.
            RDException rdException = null;
            if (e instanceof RDException) {
                rdException = (RDException) e;
            } else {
                rdException = new RDException("12006", e.getMessage(), e);
            }
            // Status 4 marks the request as failed, the same value putCacheData treats as not
            // cacheable.
            info.setStatus(4);
            info.setMessage(rdException.getMessage());
            throw rdException;
        } finally {
            // Done in finally so the client gets the status and message on success and on failure
            // alike.
            if (response != null) {
                write(info);
            }
        }
    }

    protected void print(RequestInfo info) throws RDException {
        Log.debug("print start: " + info.get("mrd_path"), Level.DEBUG);
        // A new viewer is made on every call and replaces any earlier one, so cancel acts on the
        // latest print.
        if (useAgent) {
            viewer = new RDViewer();
        } else {
            viewer = new MultiViewer();
        }
        viewer.print(info);
        cacheMRR(info);
        Log.debug("print finished: " + info.get("mrd_path"), Level.DEBUG);
    }

    // Exports the printed report as MRR so it can be cached, then restores the print opcode
    protected void cacheMRR(RequestInfo info) throws RDException {
        // Exports only when this key is not yet held, so a cache hit is not exported again.
        if (CacheManager.getInstance().useCache(info) && !CacheManager.getInstance().hitTest(cacheKey)) {
            info.put("export_type", "mrr");
            info.put("opcode", "500");
            viewer.export(info);
            info.put("opcode", "510");
        }
    }

    protected boolean getCachedData(RequestInfo info) throws Exception {
        // Kept in the field so cacheMRR and putCacheData test the same entry.
        cacheKey = CacheUtil.makeKey(info);
        if (cacheManager.isCached(info, cacheKey)) {
            CacheObject obj = (CacheObject) cacheManager.get(cacheKey);
            // Swaps in the cached request, so the later print in process works on it; its MRR is
            // restored under its rdid, where putCacheData removes it.
            this.info = obj.getRequestInfo();
            String mrdDir = getMrdPath();
            FileUtil.saveBytes(new File(mrdDir, this.info.getRdid() + ".mrr"), obj.getFileContent(), false);
            this.info.put("mrd_path", this.info.getRdid() + ".mrr");
            return true;
        }
        return false;
    }

    private String getMrdPath() {
        String mrdDir = ConfigManager.getConfig("server").getString("report.mrd.dir");
        if (mrdDir != null) {
            mrdDir = mrdDir.trim();
        }
        // A missing or blank setting falls back to the mrd folder under the server home directory.
        if (mrdDir == null || mrdDir.equals("")) {
            mrdDir = ServerInfo.getHomeDir() + "/mrd";
        }
        return mrdDir;
    }

    @Override
    protected void putCacheData(RequestInfo info) {
        if (CacheManager.getInstance().useCache(info)) {
            String mrdDir = getMrdPath();
            // On failure, or when the entry already exists, only the temporary MRR file under the
            // rdid is removed and nothing new is stored.
            if (info.getStatus() == 4 || cacheManager.isCached(info, cacheKey)) {
                if (new File(mrdDir, info.getRdid() + ".mrr").exists()) {
                    FileUtil.delete(new File(mrdDir, info.getRdid() + ".mrr").getAbsolutePath());
                }
                return;
            }
            super.putCacheData(info);
            // After super.putCacheData, the file under the report directory is deleted and both
            // path keys are blanked, so the request no longer points at it.
            if (new File(ServerConfig.getReportDir(), info.get("file_r_path")).exists()) {
                FileUtil.delete(new File(ServerConfig.getReportDir(), info.get("file_r_path")).getAbsolutePath());
            }
            info.put("file_a_path", "");
            info.put("file_r_path", "");
        }
    }

    /**
     * Subclass hook that runs before the cache lookup; an RDException thrown here stops the
     * request before printing.
     */
    protected void preCustomProcess(RequestInfo info) throws RDException {

    }

    /**
     * Subclass hook that runs only after printing and caching have both succeeded.
     */
    protected void postCustomProcess(RequestInfo info) throws RDException {

    }

    public void cancel() {
        // A cancel that comes before the viewer is made has nothing to cancel.
        if (viewer != null) {
            viewer.cancel();
        }
    }
}
