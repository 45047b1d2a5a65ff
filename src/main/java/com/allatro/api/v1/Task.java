/*
 * Task attributes: its state plus the result as untyped JSON.
 */
package com.allatro.api.v1;

import com.google.gson.JsonElement;

public class Task {
    public TaskState status;
    public JsonElement result;
}
