/*
 * Reply document holding a list of key resources.
 */
package com.allatro.api.v1;

import java.util.List;

public class KeyList {
    public List<KeyData> data;
}
