/*
 * Picks which card form page the app loads: a sealed class with one object per environment, each
 * giving a path under the assets with an environment query parameter. Being sealed, a when over it
 * can cover both objects without an else.
 */
package com.tornelia.icedroidplus.core.application

/**
 * The MyCheck card-tokenisation environment that matches the Allatro API environment in use
 * (see IceAllatroGlue.getMyCheckEnvironment).
 */
sealed class MyCheckEnvironment {
    /** The card form page of this environment, under the app's assets. */
    abstract fun assetLocation(): String
}

object MyCheckProductionEnvironment : MyCheckEnvironment() {
    override fun assetLocation() = "mycheck/card_form.html?environment=production"
}

object MyCheckSandboxEnvironment : MyCheckEnvironment() {
    override fun assetLocation() = "mycheck/card_form.html?environment=sandbox"
}
