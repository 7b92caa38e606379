/*
 * Serves GET and POST alike. A cancel parameter stops the handler registered under that rdid and
 * ends with an empty body. Otherwise the parameters are split into common ones and numbered export
 * entries, a handler class is looked up in the server config by the handler parameter, and one new
 * instance runs per entry. A handler stays in the static running map only while process runs,
 * which lets a second request cancel it.
 */
package m2soft.ers.report.core;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import m2soft.ers.common.config.ConfigManager;
import m2soft.ers.report.core.handler.AbstractRequestHandler;
import m2soft.ers.report.core.handler.ExportHandler;

/**
 * Takes the report server's requests: runs the handler that the handler parameter names, or
 * cancels the running request that the cancel parameter names.
 */
@WebServlet("/rdserver")
public class RDServlet extends HttpServlet {
    // Running handlers by rdid, for cancel.
    private static Map<String, AbstractRequestHandler> running = Collections.synchronizedMap(new HashMap<String, AbstractRequestHandler>());

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String cancel = request.getParameter("cancel");
        if (cancel != null) {
            // An unknown or already finished rdid finds nothing and is ignored.
            AbstractRequestHandler handler = running.get(cancel);
            if (handler != null) {
                handler.cancel();
            }
            return;
        }

        RequestInfo info = new RequestInfo();
        List<HashMap<String, String>> exports = info.getExportHashMap();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            // dot > 0 keeps a name such as ".3" as a plain parameter.
            int dot = name.lastIndexOf('.');
            // <key>.<n> goes into export entry n.
            if (dot > 0 && name.substring(dot + 1).matches("[0-9]+")) {
                // For example export_type.2=pdf gives seq 2, adds empty entries 0 and 1 when they
                // are missing, and puts export_type=pdf into entry 2.
                int seq = Integer.parseInt(name.substring(dot + 1));
                while (exports.size() <= seq) {
                    exports.add(new HashMap<String, String>());
                }
                exports.get(seq).put(name.substring(0, dot), request.getParameter(name));
            } else {
                info.put(name, request.getParameter(name));
            }
        }
        if (info.get("rdid") == null) {
            // Every request gets an rdid, so it can be registered in running and cancelled.
            info.put("rdid", UUID.randomUUID().toString());
        }

        // A handler name with no config entry gives "", so Class.forName below fails and the
        // request ends in a ServletException.
        String className = ConfigManager.getConfig("server").getString("handler." + info.get("handler"));
        // A request with no numbered parameters still runs one handler.
        int count = Math.max(1, exports.size());
        try {
            // One handler for each export entry; the last one answers.
            for (int seq = 0; seq < count; seq++) {
                AbstractRequestHandler handler = (AbstractRequestHandler) Class.forName(className).newInstance();
                // The other handlers get a null response, so only one body is written; with three
                // entries, seq 2 answers.
                handler.init(info, seq == count - 1 ? response : null);
                if (handler instanceof ExportHandler) {
                    ((ExportHandler) handler).setSeq(seq);
                }
                // All handlers of one request share its rdid, so a cancel reaches whichever entry
                // is running.
                running.put(info.getRdid(), handler);
                try {
                    handler.process();
                } finally {
                    running.remove(info.getRdid());
                }
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
