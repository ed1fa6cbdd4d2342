// Stand-in for the host platform's scheduled-job types (kd.bos.schedule.api.JobType).
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
