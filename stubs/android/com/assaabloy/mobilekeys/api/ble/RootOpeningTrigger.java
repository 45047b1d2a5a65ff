// Stands in for the ASSA ABLOY mobile keys SDK (not served): the opening triggers scanning runs with.
package com.assaabloy.mobilekeys.api.ble;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RootOpeningTrigger {
    final List<TapOpeningTrigger> triggers = new CopyOnWriteArrayList<>();

    /** A trigger already added stays once. */
    public void add(TapOpeningTrigger trigger) {
        if (!triggers.contains(trigger)) triggers.add(trigger);
    }
}
