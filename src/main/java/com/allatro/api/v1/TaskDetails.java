/*
 * Reply document of one task; TaskData adds its attributes to Entity's id and type.
 */
package com.allatro.api.v1;

/**
 * A server task (check-in, check-out, ID check) to poll until it ends.
 */
public class TaskDetails {
    public TaskData data;

    public static class TaskData extends Entity {
        public Task attributes;
    }
}
