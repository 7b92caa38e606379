// Stand-in for the report renderer, which is not part of this project: see MultiViewer.
package m2soft.ers.report.core.viewer;

import m2soft.ers.report.core.RDException;
import m2soft.ers.report.core.RequestInfo;

public interface Viewer {
    void print(RequestInfo info) throws RDException;

    void export(RequestInfo info) throws RDException;

    void setExportDir(String exportDir);

    void cancel();
}
