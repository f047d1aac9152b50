// Stand-in for the workflow engine's client API: a human task of a process definition.
package org.eclipse.ebpm.workflow.api;

public class Task {
	private final String taskId;
	private final String taskName;
	private final String[] enabledRoles;

	/** enabledRoles is null for a task without roles. */
	public Task(String taskId, String taskName, String[] enabledRoles) {
		this.taskId = taskId;
		this.taskName = taskName;
		this.enabledRoles = enabledRoles;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public String[] getEnabledRoles() {
		return enabledRoles;
	}
}
