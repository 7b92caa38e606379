// Stand-in for the renderer agent, which is not part of this project: it renders as MultiViewer does.
package m2soft.ers.report.core.viewer;

public class RDViewer extends MultiViewer {
}
