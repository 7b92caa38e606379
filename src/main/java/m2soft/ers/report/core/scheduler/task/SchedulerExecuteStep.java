package m2soft.ers.report.core.scheduler.task;

import m2soft.ers.common.log.Level;
import m2soft.ers.common.log.logger.Log;
import m2soft.ers.report.core.RequestInfo;

public class SchedulerExecuteStep {

    // Records on the request the step it is at.
    public static void setStep(RequestInfo info, String step) {
        info.put("execute_step", step);
        Log.log("scheduler", info.getRdid() + " step: " + step, Level.INFO);
    }
}
