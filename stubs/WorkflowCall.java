/*
 * Stand-in for the workflow engine's call of a Java method: takes a WorkflowHelper method name
 * and its arguments in parameter order, calls it and prints what comes back on one line.
 */
import com.ibm.ism.pmzhb.tpm.WorkflowHelper;

import java.util.Arrays;

public class WorkflowCall {

	public static void main(String[] args) throws Exception {
		switch (args[0]) {
		case "getTicketUid":
			System.out.println(WorkflowHelper.getTicketUid(args[1]));
			break;
		case "getActivityInstanceId":
			System.out.println(WorkflowHelper.getActivityInstanceId(Long.parseLong(args[1])));
			break;
		case "getTopLevelDeploymentRequestId":
			System.out.println(WorkflowHelper.getTopLevelDeploymentRequestId(Long.parseLong(args[1])));
			break;
		case "getTicketUidForDeploymentRequestId":
			System.out.println(WorkflowHelper.getTicketUidForDeploymentRequestId(Long.parseLong(args[1])));
			break;
		case "addSRWorkLogEntry":
			String[] p = Arrays.copyOfRange(args, 6, 16);
			WorkflowHelper.addSRWorkLogEntry(Integer.parseInt(args[1]), Boolean.parseBoolean(args[2]), args[3],
					args[4], Integer.parseInt(args[5]), p[0], p[1], p[2], p[3], p[4], p[5], p[6], p[7], p[8], p[9]);
			break;
		default:
			throw new IllegalArgumentException("unknown method " + args[0]);
		}
	}
}
