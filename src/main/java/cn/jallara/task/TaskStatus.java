/*
 * Task lifecycle states; TaskManager schedules tasks on READY and cancels them on SUSPENDED or
 * DESTROYED.
 */
package cn.jallara.task;

public enum TaskStatus {
	READY, WAITING, RUNNING, SUSPENDED, DESTROYED
}
