/*
 * Kinds of background task; ThreadHelper runs tasks under a kind's name.
 */
package kd.macc.cad.common.thread;

/**
 * 后台线程的任务类别
 **/
public enum TaskType {
    ACA_CALC_PROCESS
}
