/*
 * An interactive console client for a workflow engine reached through a web-service endpoint on
 * localhost. main builds the tester, whose constructor obtains a control API and a query API from
 * the engine. open then reads lines from standard input and passes each one to execute, which
 * splits it into tokens and dispatches on the first token to definition, instance, variable and
 * task operations. The optional actorId field is set and cleared by commands; it switches the task
 * operations to their by-actor variants and feeds the "my." queries. Two helpers read XML files
 * from a local directory to map a user to the processes they evaluate or to a department.
 */
package mytest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.eclipse.ebpm.workflow.api.IControlAPI;
import org.eclipse.ebpm.workflow.api.IProcessEngine;
import org.eclipse.ebpm.workflow.api.IQueryAPI;
import org.eclipse.ebpm.workflow.api.Process;
import org.eclipse.ebpm.workflow.api.ProcessInstance;
import org.eclipse.ebpm.workflow.api.Task;
import org.eclipse.ebpm.workflow.api.TaskInstance;
import org.eclipse.ebpm.workflow.api.Variable;
import org.slf4j.LoggerFactory;
import org.spagic.workflow.api.ws.client.WSProcessEngine;
import org.xml.sax.SAXException;

public class APITester  {
	protected IProcessEngine engine = null;

	protected IControlAPI controlAPI = null;

	protected IQueryAPI queryAPI = null;

	/**
	 * Null means no actor is selected. help then lists only actor.set, and ti.accept, ti.complete
	 * and ti.reject call the variants without an actor. The my.* and tasks.byprocess commands pass
	 * this value even while it is null.
	 */
	protected String actorId = null;

	Map<Long, String> startedInstances = null;
	

	/**
	 * The endpoint is fixed. Both APIs are fetched once here and reused by every command.
	 */
	public APITester() {
		this.engine =  new WSProcessEngine("http://localhost:9090/wfengine/");
		
		this.controlAPI = engine.getControlAPI();
		this.queryAPI = engine.getQueryAPI();

	}



	public void open() throws Exception {
		LoggerFactory.getLogger(getClass());
		try {
			String cmd = null;
			// The Scanner wraps standard input and is never closed. When input ends, nextLine
			// throws NoSuchElementException; it is not caught inside the loop, so it leaves open,
			// and the finally block still stops the engine.
			Scanner in = new Scanner(System.in);
			while (true) {

				System.out.print(" -> ");
				cmd = in.nextLine();
				// The whole line is compared without regard to case, so "EXIT" ends the loop. "
				// exit" with a leading space does not; it reaches execute and is reported as
				// unrecognized.
				if (cmd.equalsIgnoreCase("stop")
						|| cmd.equalsIgnoreCase("close")
						|| cmd.equalsIgnoreCase("exit")) {
					break;
				} else {
					// Catching Throwable keeps the loop alive after a bad command, such as a
					// missing argument (NoSuchElementException from nextToken) or a non-numeric id
					// (NumberFormatException).
					try {
						execute(cmd);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			this.engine.stop();
		}
	}

	/**
	 * Splits on whitespace and dispatches on the first token. A blank line produces no tokens and
	 * does nothing. Only help is matched with a case-sensitive startsWith, so "helpme" also prints
	 * the list. Every other command is matched in full, ignoring case.
	 */
	public void execute(String executeCmd) {
		StringTokenizer st = new StringTokenizer(executeCmd);
		if (st.hasMoreTokens()) {
			String cmd = st.nextToken().trim();
			if (cmd.startsWith("help")) {
				System.out.println(" ======================================= Command List ============================================ ");
				System.out.println(" def.list ");
				System.out.println(" def.tasks  !>");
				System.out.println(" new <definition_name!> ");
				System.out.println(" pi.list");
				System.out.println(" pi.list <definition_name?> ");
				System.out.println(" pi.abort <instanceID!> ");
				System.out
						.println(" pi.set <instanceID!> <varName!> <varValue!> ");
				System.out.println(" pi.state <instanceID!>  ");
				System.out
						.println(" ti <instancesId!>  ");
				System.out
						.println(" ti.accept <instanceID!> <taskInstanceId!> ");
				System.out
						.println(" ti.complete <instanceID!> <taskInstanceId!>  ");
				System.out
						.println(" ti.reject <instanceID!> <taskInstanceId!> ");
				
				
				// The actor-specific commands are listed only while an actor is set. execute still
				// accepts them without one.
				if (actorId != null) {
					System.out.println(" my.tasklist  ( Accepted + Acceptable )");
					System.out.println(" my.department  ");
					System.out.println(" my.accepted ");
					System.out.println(" my.acceptable ");
					System.out.println(" my.valutatore");
					System.out.println("tasks.byprocess  <instanceID!>");
					System.out.println(" actor.unset");
				} else {
					System.out.println(" actor.set <actorId!> ");
				}
				System.out.println(" stop");
				

			} else if (cmd.equalsIgnoreCase("def.list")) {
				Process[] defs = queryAPI.getProcesses();
				showProcessList(defs);
			} else if (cmd.equalsIgnoreCase("def.tasks")) {
				// The process name is required. Without it nextToken throws, and open prints the
				// trace.
				String processName = st.nextToken().trim();
				Task[] taskDefs = queryAPI.getHumanTask(processName);
				showTaskDefList(taskDefs);
			} else if (cmd.equalsIgnoreCase("new")) {
				String processName = st.nextToken().trim();
				long instanceId = controlAPI.startByProcessName(processName);
				System.out.println(instanceId + " Created ");
			} else if (cmd.equalsIgnoreCase("pi.list")) {
				String processName = null;
				ProcessInstance[] ins = null;
				// The name is optional. Without it, instances of every process are listed.
				if (st.hasMoreTokens()) {
					processName = st.nextToken();
				}
				if (processName == null) {
					ins = queryAPI.getProcessInstances();
				} else {
					ins = queryAPI.getProcessInstances(processName);
				}
				showProcessInstances(ins);
			} else if (cmd.equalsIgnoreCase("pi.abort")) {
				String instanceID = st.nextToken();
				this.controlAPI.abort(Long.valueOf(instanceID).longValue());
			} else if (cmd.equalsIgnoreCase("pi.set")) {
				// countTokens counts only what remains after the command word, so "pi.set 5 x"
				// gives 2 and prints the usage text. Tokens beyond the third are ignored, so a
				// value cannot contain spaces: "pi.set 5 note hello world" stores "hello".
				if (st.countTokens() < 3) {
					System.out
							.println(" The pi.set command must be in the form pi.set <INSTANCE_ID> <VAR_NAME> <VAR_VALUE>");
					return;
				}
				String instanceID = st.nextToken();
				String varName = st.nextToken();
				String varValue = st.nextToken();

				this.controlAPI.setGlobalVariable(Long.valueOf(instanceID)
						.longValue(), varName, varValue);
			} else if (cmd.equalsIgnoreCase("pi.state")) {
				if (st.countTokens() < 1) {
					System.out
							.println(" The pi.state command must be in the form pi.state <INSTANCE_ID> ");
					return;
				}
				String instanceID = st.nextToken();
				Variable[] vars = controlAPI.getGlobalVariables(Long
						.valueOf(instanceID).longValue());
				showVariables(vars);
			} else if (cmd.equalsIgnoreCase("ti")) {
				if (st.countTokens() < 1) {
					System.out
							.println(" The ti command must be in the form ti <INSTANCE_ID> ");
					return;
				}
				String instanceID = st.nextToken();
				TaskInstance[] tis = queryAPI.getHumanTaskInstances(Long
						.valueOf(instanceID));
				showTaskInstances(tis);
			} else if (cmd.equalsIgnoreCase("ti.accept")) {
				String instanceID = st.nextToken();
				String taskInstanceId = st.nextToken();
				// Unlike pi.set, there is no count check here. A missing id makes nextToken throw,
				// and open catches it.
				if (actorId != null) {
					controlAPI.startTaskByActor(actorId, Long
							.valueOf(instanceID), Long.valueOf(taskInstanceId),
							null);
				} else {
					controlAPI.startTask(Long.valueOf(instanceID), Long
							.valueOf(taskInstanceId), null);
				}
			} else if (cmd.equalsIgnoreCase("ti.complete")) {
				String instanceID = st.nextToken();
				String taskInstanceId = st.nextToken();
				if (actorId != null) {
					controlAPI.executeTaskByActor(actorId, Long
							.valueOf(instanceID), Long.valueOf(taskInstanceId),
							null);
				} else {
					controlAPI.executeTask(Long.valueOf(instanceID), Long
							.valueOf(taskInstanceId), null);
				}
			} else if (cmd.equalsIgnoreCase("ti.reject")) {
				String instanceID = st.nextToken();
				String taskInstanceId = st.nextToken();
				if (actorId != null) {
					controlAPI.rejectTaskByActor(actorId, Long
							.valueOf(instanceID), Long.valueOf(taskInstanceId));
				} else {
					controlAPI.rejectTask(Long.valueOf(instanceID), Long
							.valueOf(taskInstanceId));
				}
			} else if (cmd.equalsIgnoreCase("my.tasklist")) {
				TaskInstance[] tis = queryAPI
						.getHumanTaskInstancesForActor(actorId);
				showTaskInstances(tis);
			} else if (cmd.equalsIgnoreCase("my.department")) {
				TaskInstance[] tis = queryAPI
						.getHumanTaskInstancesForActor(actorId);
				TaskInstance[] tdep = filtraDipartimento(tis);
				showTaskInstances(tdep);
			} else if (cmd.equalsIgnoreCase("my.valutatore")) {
				List<TaskInstance> result = new ArrayList<TaskInstance>();
				List<Long> idProcessiVal = retrieveProcessEvaluate(actorId);

				for (Long idProcess : idProcessiVal) {
					TaskInstance[] tis = queryAPI
							.getHumanTaskInstancesForActorAndProcess(
									idProcess, "valutatore");
					if (tis == null || tis.length == 0) {
						continue;
					} else {
						for (int i = 0; i < tis.length; i++) {
							result.add(tis[i]);
						}
					}

				}
				// An empty list becomes an empty array, so nothing is printed.
				showTaskInstances(result.toArray(new TaskInstance[result
						.size()]));
			} else if (cmd.equalsIgnoreCase("tasks.byprocess")) {
				String instanceID = st.nextToken();
				// parseLong rejects a non-numeric id before any remote call is made.
				Long processInstanceId = Long.parseLong(instanceID);

				TaskInstance[] tis = queryAPI
						.getHumanTaskInstancesForActorAndProcess(
								processInstanceId, actorId);
				showTaskInstances(tis);

			} else if (cmd.equalsIgnoreCase("my.accepted")) {
				TaskInstance[] tis = queryAPI
						.getHumanTaskInstancesAssignedToActor(actorId);
				// Queries tasks assigned to the actor, and the display also skips any entry
				// without an owner.
				showAcceptedTaskInstances(tis);
			} else if (cmd.equalsIgnoreCase("my.acceptable")) {
				// Uses the same query as my.tasklist; showAcceptableTaskInstances then keeps only
				// the unassigned entries.
				TaskInstance[] tis = queryAPI
						.getHumanTaskInstancesForActor(actorId);
				showAcceptableTaskInstances(tis);
			} else if (cmd.equalsIgnoreCase("actor.unset")) {
				actorId = null;
			} else if (cmd.equalsIgnoreCase("actor.set")) {
				actorId = st.nextToken().trim();
			} else {
				System.out.println("Comando non riconosciuto");
			}
		}
	}

	/**
	 * Reads valutatori.xml from the directory named by the scrappy.dir system property, or
	 * C:\Scrappy if the property is unset. The result is never null: a parse or feature error
	 * prints a trace and returns an empty list.
	 */
	private List<Long> retrieveProcessEvaluate(final String actor) {
		List<Long> result = new ArrayList<Long>();

		SAXReader reader = new SAXReader();
		Document doc;
		try {
			// External entity resolution is turned off before reading. setFeature can throw
			// SAXException, which is handled by the same catch as parse errors.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = reader.read(new File(System.getProperty("scrappy.dir", "C:\\Scrappy"), "valutatori.xml"));
			// Selects every element child of the root. If the root is not named VALUTATORI, the
			// list is empty.
			List<Node> nodes = doc.selectNodes("/VALUTATORI/*");
			for (Node n : nodes) {
				// A null actor matches no child. Every child of VALUTATORI whose userID matches adds
				// one process id, so several processes per user are allowed. A non-numeric
				// processo throws NumberFormatException, which is not caught here.
				if (n.valueOf("@userID").equals(actor)) {
					Long l = Long.parseLong(n.valueOf("@processo"));
					System.out.println("Utente :" + n.valueOf("@user")
							+ " processo in cui è valutatore "
							+ n.valueOf("@processo"));
					result.add(l);
				} else {
					continue;
				}

			}
		} catch (DocumentException | SAXException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Looks up the actor's department once, then makes one remote call per task instance to read
	 * the "department" global variable of its process instance, keeping the matches in their
	 * original order. A null input gives an empty array. So does an unknown actor, since
	 * equals(null) is false.
	 */
	private TaskInstance[] filtraDipartimento(final TaskInstance[] tis) {
		String dep = retrieveDepartment(actorId);
		List<TaskInstance> result = new ArrayList<TaskInstance>();
		if (tis != null) {
			for (TaskInstance t : tis) {
				Long idp = t.getProcessInstanceId();
				Variable v = controlAPI.getGlobalVariable(idp, "department");
				if (v.getValue().equals(dep)) {
					result.add(t);
				}
			}
		}
		return result.toArray(new TaskInstance[result.size()]);
	}

	/**
	 * Reads userprofile.xml from the same directory as retrieveProcessEvaluate. It returns the
	 * department attribute of the matching user, or null if the file cannot be read.
	 */
	private String retrieveDepartment(String actor) {
		SAXReader reader = new SAXReader();
		Document doc;
		String dep = null;
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = reader.read(new File(System.getProperty("scrappy.dir", "C:\\Scrappy"), "userprofile.xml"));
			List<Node> nodes = doc.selectNodes("/AUTHORIZATIONS/ENTITIES/USERS/*");
			for (Node n : nodes) {
				// When several users match, the last match wins. With no match, or a null actor, dep
				// stays null.
				if (n.valueOf("@userID").equals(actor)) {
					dep = n.valueOf("@department");
					System.out.println("Utente :" + n.valueOf("@user")
							+ " dipartimento "
							+ n.valueOf("@department"));
				} else {
					continue;
				}

			}
		} catch (DocumentException | SAXException e) {
			e.printStackTrace();
		}

		return dep;
		
	}

	/**
	 * Maps a task status code to a label. Each check is independent, and at most one can match.
	 * Any other value, such as 5 or -1, gives "UNKNOW".
	 */
	public String printStatus(int i) {
		String status = "UNKNOW";
		if (i == 0)
			status = "NOT_GENERATED";
		if (i == 1)
			status = "GENERATED";
		if (i == 2)
			status = "COMPLETED";
		if (i == 3)
			status = "CANCELLED";

		return status;
	}
	
	public void showProcessList(Process[] defs) {
		System.out.println("-- Process Definitions --");
		for (Process d : defs)
			System.out.println("-- Process ID [" + d.getProcessId() + "] Name ["
					+ d.getName() + "] Version [" + d.getVersion() + "]");

	}

	/**
	 * Roles are printed only when the task reports a non-null role array.
	 */
	public void showTaskDefList(Task[] taskDefs) {
		for (Task task : taskDefs) {
			System.out.println(" -- Task [" + task.getTaskId() + "] ["
					+ task.getTaskName() + "]");
			if (task.getEnabledRoles() != null) {
				for (String role : task.getEnabledRoles()) {
					System.out.println(" ----> Role ( " + role + " )");
				}
			}
		}
	}

	public void showProcessInstances(ProcessInstance[] ins) {
		for (ProcessInstance instance : ins)
			System.out.println("-- Process Instance ["
					+ instance.getProcessInstanceId() + "] Name ["
					+ instance.getName() + "] State ["
					+ printInstanceState(instance.getState()) + "]");
	}

	public void showVariables(Variable[] vars) {
		for (Variable v : vars) {
			System.out.println("-- Variable  [ " + v.getName() + "]");
			System.out.println(v.getValue());
		}
	}

	/**
	 * Prints both the label and the raw code; for example, status 2 shows as "(COMPLETED) ( 2)".
	 */
	public void showTaskInstances(TaskInstance[] tis) {
		for (TaskInstance ti : tis) {
			System.out.println("-- TI [" + ti.getTaskInstanceId() + "] - ["
					+ ti.getProcessName() + "." + ti.getTaskName() + "] ("
					+ printStatus(ti.getStatus()) + ") ( "
					+ ti.getStatus() + ")- OWNER ["
					+ ti.getAssignedTo() + "]");
		}
	}

	/**
	 * Together with showAcceptableTaskInstances, this splits the array on whether assignedTo is
	 * null, so each entry is printed by exactly one of the two.
	 */
	public void showAcceptedTaskInstances(TaskInstance[] tis) {
		for (TaskInstance ti : tis) {
			if (ti.getAssignedTo() != null) {
				System.out.println("-- TI [" + ti.getTaskInstanceId() + "] - ["
						+ ti.getProcessName() + "." + ti.getTaskName() + "] ("
						+ printStatus(ti.getStatus()) + ") - OWNER ["
						+ ti.getAssignedTo() + "]");
			}
		}
	}

	public void showAcceptableTaskInstances(TaskInstance[] tis) {
		for (TaskInstance ti : tis) {
			// Only unassigned entries pass this check, so the OWNER field always prints as null
			// here.
			if (ti.getAssignedTo() == null) {
				System.out.println("-- TI [" + ti.getTaskInstanceId() + "] - ["
						+ ti.getProcessName() + "." + ti.getTaskName() + "] ("
						+ printStatus(ti.getStatus()) + ") - OWNER ["
						+ ti.getAssignedTo() + "]");
			}
		}
	}

	/**
	 * Maps a process-instance state code from 0 to 4 to a label. Any other value gives "UNKNOW".
	 */
	public String printInstanceState(int i) {
		String state = "UNKNOW";
		if (i == 0) {
			state = "RUNNING";
		}
		if (i == 1) {
			state = "EXECUTED";
		}
		if (i == 2) {
			state = "FAULTED";
		}
		if (i == 3) {
			state = "KILLED";
		}
		if (i == 4) {
			state = "EXPIRED";
		}

		return state;
	}


	/**
	 * Errors from individual commands are handled inside open. The only exceptions that reach this
	 * catch come from construction, from reading input, or from stopping the engine.
	 */
	public static void main(String[] args) {
		try {
			
			APITester tester = new APITester();
			tester.open();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
