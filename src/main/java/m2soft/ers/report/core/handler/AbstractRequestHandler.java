/*
 * Base for request handlers. init stores the request and the response before process runs, and
 * cancel may be called from another request's thread meanwhile. write answers the client with
 * "1|<file_r_path>" on success or "0|<message>" on failure. putCacheData stores the finished
 * output in the shared cache. Whether the agent is used is read from the server config when the
 * handler is created.
 */
package m2soft.ers.report.core.handler;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.http.HttpServletResponse;

import m2soft.ers.common.config.ConfigManager;
import m2soft.ers.common.log.Level;
import m2soft.ers.common.log.logger.Log;
import m2soft.ers.common.util.StringUtil;
import m2soft.ers.report.core.RDException;
import m2soft.ers.report.core.RequestInfo;
import m2soft.ers.report.core.ServerConfig;
import m2soft.ers.report.core.ServerInfo;
import m2soft.ers.report.core.cache.CacheManager;
import m2soft.ers.report.core.cache.CacheObject;

/**
 * Base of every request handler: holds the request and the response, and answers the client.
 */
public abstract class AbstractRequestHandler {
    protected RequestInfo info;
    protected HttpServletResponse response;
    protected CacheManager cacheManager = CacheManager.getInstance();
    protected String cacheKey;
    protected boolean useAgent = ConfigManager.getConfig("server").getBoolean("agent.use");

    // The response is null for a handler that does not answer.
    public void init(RequestInfo info, HttpServletResponse response) {
        this.info = info;
        this.response = response;
    }

    public abstract void process() throws RDException;

    public abstract void cancel();

    // Caches the request with the MRR file at file_a_path under cacheKey.
    protected void putCacheData(RequestInfo info) {
        try {
            // A read failure is only logged, and the request goes on uncached.
            byte[] content = Files.readAllBytes(Paths.get(info.get("file_a_path")));
            cacheManager.put(cacheKey, new CacheObject(info, content));
        } catch (IOException e) {
            Log.log("cache", "fail to cache: " + info.get("file_a_path"), e, Level.ERROR);
        }
    }

    protected void write(RequestInfo info) throws RDException {
        // The request's protocol wins when it is set and not empty; otherwise the server.protocol
        // setting applies, which defaults to sync.
        String type = StringUtil.takeValid(new String[]{info.get("protocol"), ServerConfig.getProtocolType()});
        String responseCharset = ConfigManager.getConfig("server").getString("server.response.charset",
                ServerInfo.getSystemCharset());
        // Only these protocols get a response body; others write nothing.
        if ("sync".equalsIgnoreCase(type) || "file".equalsIgnoreCase(type)) {
            OutputStreamWriter writer = null;
            try {
                writer = new OutputStreamWriter(response.getOutputStream(), responseCharset);
                // Any status other than 4, including the initial 0, counts as success. With
                // file_r_path p1.prn the body is "1|p1.prn", and with none it is "1|".
                if (info.getStatus() != 4) {
                    writer.append("1");
                    writer.append("|");
                    writer.append(info.get("file_r_path", ""));
                } else {
                    writer.append("0");
                    writer.append("|");
                    // Writer.append writes a null message as the text null.
                    writer.append(info.getMessage());
                }
                writer.flush();
            } catch (Throwable e) {
                // The exception's class name becomes the message.
                throw new RDException("11102", e.getClass().getName(), e);
            } finally {
                if (writer != null) {
                    try {
                        // Closing the writer also closes the servlet output stream; close errors
                        // are dropped because the body is already flushed.
                        writer.close();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }
}
