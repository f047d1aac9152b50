// Stand-in for the workflow engine's client API: only what APITester calls.
package org.eclipse.ebpm.workflow.api;

public interface IQueryAPI {
	Process[] getProcesses();

	Task[] getHumanTask(String processName);

	ProcessInstance[] getProcessInstances();

	ProcessInstance[] getProcessInstances(String processName);

	TaskInstance[] getHumanTaskInstances(long processInstanceId);

	TaskInstance[] getHumanTaskInstancesForActor(String actorId);

	TaskInstance[] getHumanTaskInstancesForActorAndProcess(long processInstanceId, String actorId);

	TaskInstance[] getHumanTaskInstancesAssignedToActor(String actorId);
}
