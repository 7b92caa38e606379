/*
 * Mails the output of one export step, identified by seq, in a report-server request. export finds
 * that step's files in the request's file_a_path by extension. When an export name is given it
 * copies them to renamed files in the same directory. It writes the resulting paths into the
 * step's export map. postCustomProcess then sends the mail from that map with
 * DefaultMailSenderForRptSrv.
 */
package m2soft.ers.handler.delivery;

import java.io.IOException;
import java.util.HashMap;

import m2soft.ers.common.log.Level;
import m2soft.ers.common.log.logger.Log;
import m2soft.ers.common.util.FileUtil;
import m2soft.ers.report.core.RDException;
import m2soft.ers.report.core.RequestInfo;

public class MailHandlerForRptSrv extends MailHandler {

	/**
	 * These fields collect ';'-joined path lists during one export call and begin empty for each
	 * handler instance.
	 */
	private String sourceFiles = "";
	private String targetAbsolutePaths = "";
	private String targetRelativePaths = "";

	@Override
	protected void export(RequestInfo info) throws RDException {
		HashMap<String,String> exportHashMap = info.getExportHashMap().get(seq);
		String exportType = exportHashMap.get("export_type");
		String exportName = exportHashMap.get("export_name");
		// An export type is required because it selects which of the request's files belong to
		// this step; a missing one throws with code 14001.
		if(exportType!=null&&!exportType.equals("")){
			
			String[] sourceFile = getSourceFile(exportType);
			if(sourceFiles.equals("")){
				throw new RDException("14001","Source File Not Found.");
			}      
			// Without an export name the matching files are recorded unchanged; with one, each
			// file gets a renamed copy.
			if(exportName!=null&&!exportName.equals("")){
				Log.debug("copy file start: "+sourceFiles, Level.DEBUG);
				for(int i=0;i<sourceFile.length;i++){
					String targetFilename = "";
					sourceFile[i] = sourceFile[i].replace('\\', '/');
					// The copy stays in the source file's own directory, e.g. "/out/R1.pdf" keeps
					// "/out/".
					String sourceFileDir = sourceFile[i].substring(0, sourceFile[i].lastIndexOf("/")+1);

					String fileName = exportName.lastIndexOf(".")<0?exportName:exportName.substring(0, exportName.lastIndexOf("."));
					if(sourceFile.length==1){
						targetFilename = exportName;
					}else{
						// For several files, the part after the last occurrence of the request id
						// becomes the suffix: for id "R1", "/out/R1_3.pdf" with name "monthly.pdf"
						// becomes "/out/monthly_3.pdf".
						String sourceFileExt = sourceFile[i].substring(sourceFile[i].lastIndexOf(info.getRdid())+info.getRdid().length());
						targetFilename = fileName+sourceFileExt; 
					}
					try{
						String targetFile = sourceFileDir+targetFilename;
						// No copy is made when the renamed path equals the source path.
						if(!sourceFile[i].equals(targetFile)){
							FileUtil.copyFile(sourceFile[i],targetFile);
						}
						targetRelativePaths = targetRelativePaths+targetFilename+(i+1<sourceFile.length?";":"");
						targetAbsolutePaths = targetAbsolutePaths+targetFile+(i+1<sourceFile.length?";":"");
					} catch(IOException e){
						Log.log("mail", "Fail to Copy File.", e, Level.ERROR);
						throw new RDException("14001",e);
					}
				}
				Log.debug("copy file success: "+targetAbsolutePaths, Level.DEBUG);
				exportHashMap.put("file_r_path",targetRelativePaths);
				exportHashMap.put("file_a_path",targetAbsolutePaths);
				info.setExportHashMap(seq, exportHashMap);
			} else {
				// The matched paths are recorded as they are, still ';'-joined.
				exportHashMap.put("file_a_path",sourceFiles);
				info.setExportHashMap(seq, exportHashMap);
			}
		} else {
			throw new RDException("14001","ExportType is null.");
		}
		return;
	}

	@Override
	protected void postCustomProcess(RequestInfo info) throws RDException {
		try {
			DefaultMailSenderForRptSrv mailSender = new DefaultMailSenderForRptSrv();
			mailSender.sendMail(info,seq);
		} catch (Exception e) {
			Log.log("mail", "fail to send mail", e, Level.ERROR);
			throw new RDException("14001", e.getMessage(), e);
		}
	}

	private String[] getSourceFile(String exportType) {
		// Reads the handler's info field and matches the text after the last '.' against
		// exportType exactly; the trailing ';' is dropped on the last pass, and no match leaves
		// sourceFiles empty.
		String[] exportFiles = info.get("file_a_path").split(";");

		for(int i=0;i<exportFiles.length;i++){
			if(exportFiles[i].substring(exportFiles[i].lastIndexOf(".")+1).equals(exportType)){
				sourceFiles = sourceFiles+exportFiles[i]+";";
			}
			if(i==exportFiles.length-1&&!sourceFiles.equals("")){
				sourceFiles = sourceFiles.substring(0, sourceFiles.length()-1);
			}
		}
		return sourceFiles.split(";");
	}
}
