// Stand-in for the workflow engine's client API: a process instance. State codes: 0 RUNNING,
// 1 EXECUTED, 2 FAULTED, 3 KILLED, 4 EXPIRED.
package org.eclipse.ebpm.workflow.api;

public class ProcessInstance {
	private final long processInstanceId;
	private final String name;
	private int state;

	public ProcessInstance(long processInstanceId, String name, int state) {
		this.processInstanceId = processInstanceId;
		this.name = name;
		this.state = state;
	}

	public long getProcessInstanceId() {
		return processInstanceId;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
