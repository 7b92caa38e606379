/*
 * Produces the fax image for a request by forcing a tif export. It picks RDViewer when useAgent is
 * set and MultiViewer otherwise, redirects output to fax.save.dir when that setting is non-empty,
 * and then runs the export. The resulting path is read back from the request's file_a_path.
 */
package m2soft.ers.handler.delivery;

import m2soft.ers.common.config.ConfigManager;
import m2soft.ers.common.log.Level;
import m2soft.ers.common.log.logger.Log;
import m2soft.ers.report.core.RDException;
import m2soft.ers.report.core.RequestInfo;
import m2soft.ers.report.core.handler.ExportHandler;
import m2soft.ers.report.core.viewer.MultiViewer;
import m2soft.ers.report.core.viewer.RDViewer;

public class FaxHandler extends ExportHandler {

	@Override
	protected void export(RequestInfo info) throws RDException {
		// The format is overwritten to tif whatever the request asked for.
		info.put("export_type", "tif");
		Log.debug("export start: "+info.get("mrd_path"), Level.DEBUG);
		if(useAgent){
			this.viewer = new RDViewer();	
		} else{
			this.viewer = new MultiViewer();
		}
		
		//서버 설정에 정의된 export dir 사용
		String exportFaxFileDir = ConfigManager.getConfig("server").getString("fax.save.dir");  
		if(exportFaxFileDir!=null&&!exportFaxFileDir.equals("")){
			this.viewer.setExportDir(exportFaxFileDir);
		}
		
		this.viewer.export(info);
		
		Log.debug("export success: "+info.get("file_a_path"), Level.DEBUG);
		return;
	}
}
