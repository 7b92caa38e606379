/*
 * Prepares fax files for one export step of a report-server request, identified by seq. It
 * collects the tif files from the request's file_a_path. It then either records them unchanged or
 * copies them under a new name or directory, writing the final paths into that step's export map.
 * Later steps read that map.
 */
package m2soft.ers.handler.delivery;

import java.io.IOException;
import java.util.HashMap;

import m2soft.ers.common.config.ConfigManager;
import m2soft.ers.common.log.Level;
import m2soft.ers.common.log.logger.Log;
import m2soft.ers.common.util.FileUtil;
import m2soft.ers.report.core.RDException;
import m2soft.ers.report.core.RequestInfo;

public class FaxHandlerForRptSrv extends FaxHandler {

	/**
	 * The three fields build up across the loop and hold ';'-joined path lists; they start empty
	 * for each handler instance.
	 */
	private String sourceFiles = "";
	private String targetAbsolutePaths = "";
	private String targetRelativePaths = "";

	@Override
	protected void export(RequestInfo info) throws RDException {
		HashMap<String,String> exportHashMap = info.getExportHashMap().get(seq);
		String exportName = exportHashMap.get("export_name");
		// Sets sourceFiles as a side effect, and the empty check below relies on it rather than on
		// the returned array.
		String[] sourceFile = getSourceFile("tif");
		if(sourceFiles.equals("")){
			throw new RDException("15001","Source File Not Found.");
		}
		
		//서버 설정에 정의된 export dir 사용
		String exportFaxFileDir = ConfigManager.getConfig("server").getString("fax.save.dir");
		
		// Files are copied only when an export name or a fax directory is configured; otherwise
		// the tif paths are recorded as they are.
		if((exportName!=null&&!exportName.equals(""))||(exportFaxFileDir!=null&&!exportFaxFileDir.equals(""))){

			// Without an export name, the first source file's base name is reused, so only the
			// directory changes.
			if(exportName==null||exportName.equals("")){
				String sourceFilePath = sourceFile[0].replace('\\', '/');
				exportName = sourceFilePath.substring(sourceFilePath.lastIndexOf("/")+1);  	
			}
			
			Log.debug("copy file start: "+sourceFiles, Level.DEBUG);  	      	
			for(int i=0;i<sourceFile.length;i++){
				String targetFilename = "";
				sourceFile[i] = sourceFile[i].replace('\\', '/');
				String sourceFileDir = sourceFile[i].substring(0, sourceFile[i].lastIndexOf("/")+1);  	
				// The export name without its extension, e.g. "fax.tif" gives "fax"; it is only
				// used when there are several files.
				String fileName = exportName.lastIndexOf(".")<0?exportName:exportName.substring(0, exportName.lastIndexOf("."));
				// A configured fax directory replaces the source file's own directory, and a
				// trailing '/' is added when missing.
				if(exportFaxFileDir!=null&&!exportFaxFileDir.equals("")){
					if(exportFaxFileDir.endsWith("/")){
						sourceFileDir = exportFaxFileDir;
					} else {
						sourceFileDir = exportFaxFileDir+"/";
					}					
				}
				if(!FileUtil.checkAndMakeDir(sourceFileDir)){
					throw new RDException("15001","Directory Not Found.");
				}  	    
				if(sourceFile.length==1){
					targetFilename = exportName;
				}else{
					// With several pages, the text after the last occurrence of the request id is
					// kept as a suffix: for id "R1", "/out/R1_2.tif" gives "_2.tif", and with
					// "fax.tif" the target is "fax_2.tif".
					String sourceFileExt = sourceFile[i].substring(sourceFile[i].lastIndexOf(info.getRdid())+info.getRdid().length());
					targetFilename = fileName+sourceFileExt; 
				}
				try{
					String targetFile = sourceFileDir+targetFilename;
					// The copy is skipped when the target is the source file itself.
					if(!sourceFile[i].equals(targetFile)){
						FileUtil.copyFile(sourceFile[i],targetFile);
					}
					// A ';' is appended after every entry except the last, giving e.g.
					// "fax_1.tif;fax_2.tif".
					targetRelativePaths = targetRelativePaths+targetFilename+(i+1<sourceFile.length?";":"");
					targetAbsolutePaths = targetAbsolutePaths+targetFile+(i+1<sourceFile.length?";":"");
				} catch(IOException e){
					Log.log("fax", "Fail to Copy File.", e, Level.ERROR);
					throw new RDException("15001",e);
				}  	      	
			}
			Log.debug("copy file success: "+targetAbsolutePaths, Level.DEBUG);
			exportHashMap.put("file_r_path",targetRelativePaths);
			exportHashMap.put("file_a_path",targetAbsolutePaths);
			info.setExportHashMap(seq, exportHashMap);
		} else {
			exportHashMap.put("file_a_path",sourceFiles);
			info.setExportHashMap(seq, exportHashMap);
		}  	  	
  		return;
	}

	private String[] getSourceFile(String exportType) {
		// Reads the handler's own info field, not a parameter, and keeps only the paths whose text
		// after the last '.' equals exportType exactly, so "a.TIF" does not match "tif".
		String[] exportFiles = info.get("file_a_path").split(";");

		for(int i=0;i<exportFiles.length;i++){
			if(exportFiles[i].substring(exportFiles[i].lastIndexOf(".")+1).equals(exportType)){
				sourceFiles = sourceFiles+exportFiles[i]+";";
			}
			// On the last iteration the trailing ';' is removed; if nothing matched, sourceFiles
			// stays "" and the split returns a single empty string.
			if(i==exportFiles.length-1&&!sourceFiles.equals("")){
				sourceFiles = sourceFiles.substring(0, sourceFiles.length()-1);
			}
		}
		return sourceFiles.split(";");
	}
}
