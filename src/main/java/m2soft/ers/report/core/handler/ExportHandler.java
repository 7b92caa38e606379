/*
 * Runs the export and then postCustomProcess, which does nothing here and is where subclasses can
 * add delivery. On any failure it records status 4 and the message before the finally block
 * answers, so the client sees "0|<message>" while the exception is still rethrown.
 */
package m2soft.ers.report.core.handler;

import m2soft.ers.common.log.Level;
import m2soft.ers.common.log.logger.Log;
import m2soft.ers.report.core.RDException;
import m2soft.ers.report.core.RequestInfo;
import m2soft.ers.report.core.viewer.MultiViewer;
import m2soft.ers.report.core.viewer.RDViewer;
import m2soft.ers.report.core.viewer.Viewer;

/**
 * Handles an export request: exports via a viewer, runs the subclass's delivery, and answers the
 * client.
 */
public class ExportHandler extends AbstractRequestHandler {
    protected Viewer viewer;
    // The export entry this handler serves.
    protected int seq;

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void process() throws RDException {
        try {
            export(info);
            postCustomProcess(info);
        } catch (Exception e) {
            RDException rdException = null;
            if (e instanceof RDException) {
                rdException = (RDException) e;
            } else {
                // Other exceptions get code 12006 and keep their own message, which can be null.
                rdException = new RDException("12006", e.getMessage(), e);
            }
            info.setStatus(4);
            info.setMessage(rdException.getMessage());
            throw rdException;
        } finally {
            if (response != null) {
                // Only the handler that holds the response answers; on failure this runs after the
                // catch has set the status and message.
                write(info);
            }
        }
    }

    protected void export(RequestInfo info) throws RDException {
        Log.debug("export start: " + info.get("mrd_path"), Level.DEBUG);
        // agent.use picks RDViewer, and otherwise MultiViewer is used; the viewer is kept so
        // cancel can reach it.
        if (useAgent) {
            viewer = new RDViewer();
        } else {
            viewer = new MultiViewer();
        }
        viewer.export(info);
        Log.debug("export success: " + info.get("file_a_path"), Level.DEBUG);
    }

    protected void postCustomProcess(RequestInfo info) throws RDException {

    }

    public void cancel() {
        // A cancel that comes before the viewer is made has nothing to cancel.
        if (viewer != null) {
            viewer.cancel();
        }
    }
}
