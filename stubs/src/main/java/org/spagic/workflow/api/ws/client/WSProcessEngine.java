// Stand-in for the workflow engine and its web-service client: the url is never called, and all
// state is kept in memory. The process definitions are read from processes.xml on the class path.
package org.spagic.workflow.api.ws.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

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

public class WSProcessEngine implements IProcessEngine, IControlAPI, IQueryAPI {
	private static final int RUNNING = 0, EXECUTED = 1, KILLED = 3;
	private static final int GENERATED = 1, COMPLETED = 2, CANCELLED = 3;

	private final Map<String, Process> processes = new LinkedHashMap<String, Process>();
	private final Map<String, Task[]> tasks = new HashMap<String, Task[]>();
	private final Map<Long, ProcessInstance> instances = new LinkedHashMap<Long, ProcessInstance>();
	private final Map<Long, Map<String, Variable>> variables = new HashMap<Long, Map<String, Variable>>();
	private final List<TaskInstance> taskInstances = new ArrayList<TaskInstance>();
	/** The index in its definition's task list of each task instance, by task instance id. */
	private final Map<Long, Integer> taskIndex = new HashMap<Long, Integer>();

	public WSProcessEngine(String url) {
		try (InputStream in = getClass().getResourceAsStream("/processes.xml")) {
			for (Node p : new SAXReader().read(in).selectNodes("/PROCESSES/PROCESS")) {
				String name = p.valueOf("@name");
				processes.put(name, new Process(p.valueOf("@id"), name, p.valueOf("@version")));
				List<Task> list = new ArrayList<Task>();
				for (Node t : p.selectNodes("TASK")) {
					String roles = t.valueOf("@roles");
					list.add(new Task(t.valueOf("@id"), t.valueOf("@name"), roles.isEmpty() ? null : roles.split(",")));
				}
				tasks.put(name, list.toArray(new Task[list.size()]));
			}
		} catch (IOException | DocumentException e) {
			throw new IllegalStateException("processes.xml cannot be read", e);
		}
	}

	public IControlAPI getControlAPI() {
		return this;
	}

	public IQueryAPI getQueryAPI() {
		return this;
	}

	public void stop() {
		instances.clear();
		variables.clear();
		taskInstances.clear();
		taskIndex.clear();
	}

	public long startByProcessName(String processName) {
		getHumanTask(processName);
		long id = instances.size() + 1;
		instances.put(id, new ProcessInstance(id, processName, RUNNING));
		variables.put(id, new LinkedHashMap<String, Variable>());
		generate(instances.get(id), 0);
		return id;
	}

	/** Generates the definition's task at index, or executes the instance after its last task. */
	private void generate(ProcessInstance pi, int index) {
		Task[] defs = tasks.get(pi.getName());
		if (index < defs.length) {
			TaskInstance ti = new TaskInstance(taskInstances.size() + 1, pi.getProcessInstanceId(), pi.getName(), defs[index].getTaskName(), GENERATED);
			taskInstances.add(ti);
			taskIndex.put(ti.getTaskInstanceId(), index);
		} else {
			pi.setState(EXECUTED);
		}
	}

	private ProcessInstance instance(long processInstanceId) {
		ProcessInstance pi = instances.get(processInstanceId);
		if (pi == null) {
			throw new IllegalArgumentException("No process instance " + processInstanceId);
		}
		return pi;
	}

	public void abort(long processInstanceId) {
		instance(processInstanceId).setState(KILLED);
		for (TaskInstance ti : getHumanTaskInstances(processInstanceId)) {
			if (ti.getStatus() == GENERATED) {
				ti.setStatus(CANCELLED);
			}
		}
	}

	/** The variables of an existing process instance, in the order first set. */
	private Map<String, Variable> variables(long processInstanceId) {
		instance(processInstanceId);
		return variables.get(processInstanceId);
	}

	public void setGlobalVariable(long processInstanceId, String name, Object value) {
		variables(processInstanceId).put(name, new Variable(name, value));
	}

	public Variable[] getGlobalVariables(long processInstanceId) {
		return variables(processInstanceId).values().toArray(new Variable[0]);
	}

	public Variable getGlobalVariable(long processInstanceId, String name) {
		return variables(processInstanceId).get(name);
	}

	/** The task instance of that process instance, which must be GENERATED. */
	private TaskInstance generated(long processInstanceId, long taskInstanceId) {
		for (TaskInstance ti : getHumanTaskInstances(processInstanceId)) {
			if (ti.getTaskInstanceId() == taskInstanceId) {
				if (ti.getStatus() != GENERATED) {
					throw new IllegalStateException("Task instance " + taskInstanceId + " is not GENERATED (status " + ti.getStatus() + ")");
				}
				return ti;
			}
		}
		throw new IllegalArgumentException("No task instance " + taskInstanceId + " in process instance " + processInstanceId);
	}

	/** Refuses a task instance that another actor owns. */
	private TaskInstance notOwnedByOthers(TaskInstance ti, String actorId) {
		if (ti.getAssignedTo() != null && !ti.getAssignedTo().equals(actorId)) {
			throw new IllegalStateException("Task instance " + ti.getTaskInstanceId() + " is owned by " + ti.getAssignedTo());
		}
		return ti;
	}

	public void startTask(long processInstanceId, long taskInstanceId, Map<String, Object> vars) {
		generated(processInstanceId, taskInstanceId);
	}

	public void startTaskByActor(String actorId, long processInstanceId, long taskInstanceId, Map<String, Object> vars) {
		notOwnedByOthers(generated(processInstanceId, taskInstanceId), actorId).setAssignedTo(actorId);
	}

	public void executeTask(long processInstanceId, long taskInstanceId, Map<String, Object> vars) {
		complete(generated(processInstanceId, taskInstanceId));
	}

	public void executeTaskByActor(String actorId, long processInstanceId, long taskInstanceId, Map<String, Object> vars) {
		TaskInstance ti = notOwnedByOthers(generated(processInstanceId, taskInstanceId), actorId);
		ti.setAssignedTo(actorId);
		complete(ti);
	}

	private void complete(TaskInstance ti) {
		ti.setStatus(COMPLETED);
		generate(instances.get(ti.getProcessInstanceId()), taskIndex.get(ti.getTaskInstanceId()) + 1);
	}

	public void rejectTask(long processInstanceId, long taskInstanceId) {
		generated(processInstanceId, taskInstanceId).setAssignedTo(null);
	}

	public void rejectTaskByActor(String actorId, long processInstanceId, long taskInstanceId) {
		TaskInstance ti = generated(processInstanceId, taskInstanceId);
		if (actorId == null || !actorId.equals(ti.getAssignedTo())) {
			throw new IllegalStateException("Task instance " + taskInstanceId + " is not owned by " + actorId);
		}
		ti.setAssignedTo(null);
	}

	public Process[] getProcesses() {
		return processes.values().toArray(new Process[0]);
	}

	public Task[] getHumanTask(String processName) {
		if (!tasks.containsKey(processName)) {
			throw new IllegalArgumentException("No process definition named " + processName);
		}
		return tasks.get(processName);
	}

	public ProcessInstance[] getProcessInstances() {
		return instances.values().toArray(new ProcessInstance[0]);
	}

	public ProcessInstance[] getProcessInstances(String processName) {
		return instances.values().stream().filter(pi -> pi.getName().equals(processName)).toArray(ProcessInstance[]::new);
	}

	private TaskInstance[] select(Predicate<TaskInstance> p) {
		return taskInstances.stream().filter(p).toArray(TaskInstance[]::new);
	}

	public TaskInstance[] getHumanTaskInstances(long processInstanceId) {
		return select(ti -> ti.getProcessInstanceId() == processInstanceId);
	}

	/** GENERATED task instances that the actor owns, or that nobody owns and whose task roles list the actor. */
	private boolean forActor(TaskInstance ti, String actorId) {
		String[] roles = tasks.get(ti.getProcessName())[taskIndex.get(ti.getTaskInstanceId())].getEnabledRoles();
		return ti.getStatus() == GENERATED && actorId != null && (actorId.equals(ti.getAssignedTo())
				|| ti.getAssignedTo() == null && roles != null && Arrays.asList(roles).contains(actorId));
	}

	public TaskInstance[] getHumanTaskInstancesForActor(String actorId) {
		return select(ti -> forActor(ti, actorId));
	}

	public TaskInstance[] getHumanTaskInstancesForActorAndProcess(long processInstanceId, String actorId) {
		return select(ti -> ti.getProcessInstanceId() == processInstanceId && forActor(ti, actorId));
	}

	public TaskInstance[] getHumanTaskInstancesAssignedToActor(String actorId) {
		return select(ti -> ti.getStatus() == GENERATED && actorId != null && actorId.equals(ti.getAssignedTo()));
	}
}
