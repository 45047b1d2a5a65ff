/*
 * Request body with no fields; Gson writes it as an empty object.
 */
package com.allatro.api.v1;

public class AsyncCheckOutRequest {
}
