// Stand-in for the workflow engine's client API: a task instance. Status codes: 0 NOT_GENERATED,
// 1 GENERATED, 2 COMPLETED, 3 CANCELLED.
package org.eclipse.ebpm.workflow.api;

public class TaskInstance {
	private final long taskInstanceId;
	private final Long processInstanceId;
	private final String processName;
	private final String taskName;
	private int status;
	private String assignedTo;

	public TaskInstance(long taskInstanceId, Long processInstanceId, String processName, String taskName, int status) {
		this.taskInstanceId = taskInstanceId;
		this.processInstanceId = processInstanceId;
		this.processName = processName;
		this.taskName = taskName;
		this.status = status;
	}

	public long getTaskInstanceId() {
		return taskInstanceId;
	}

	public Long getProcessInstanceId() {
		return processInstanceId;
	}

	public String getProcessName() {
		return processName;
	}

	public String getTaskName() {
		return taskName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** The owner's actor id, or null while nobody owns the task. */
	public String getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(String assignedTo) {
		this.assignedTo = assignedTo;
	}
}
