/*
 * Emails a report: the report is exported first unless the request sets no_export.
 * postCustomProcess then sends the mail with DefaultMailSender and turns any failure into an
 * RDException with code 14001.
 */
package m2soft.ers.handler.delivery;

import m2soft.ers.common.log.Level;
import m2soft.ers.common.log.logger.Log;
import m2soft.ers.report.core.RDException;
import m2soft.ers.report.core.RequestInfo;
import m2soft.ers.report.core.handler.ExportHandler;
import m2soft.ers.report.core.scheduler.task.SchedulerExecuteStep;

public class MailHandler extends ExportHandler {

	@Override
	protected void export(RequestInfo info) throws RDException {
		// Any no_export value, such as "Y" or "repository", skips the export; the mail sender then
		// uses existing paths or downloads mrd_path.
		if(info.get("no_export")==null)
			super.export(info);
			
	}

	protected void postCustomProcess(RequestInfo info) throws RDException {
		try {
			// Records the scheduler step before sending, so a failure is reported under the
			// sending step.
			SchedulerExecuteStep.setStep(info, "E-Mail Sending");
			DefaultMailSender mailSender = new DefaultMailSender();
			mailSender.sendMail(info);
		} catch (Exception e) {
			Log.log("mail", "fail to send mail", e, Level.ERROR);
			throw new RDException("14001", e.getMessage(), e);
		}
	}
}
