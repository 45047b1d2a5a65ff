package com.tornelia.icedroidplus.core.application

/**
 * The MyCheck card-tokenisation environment that matches the Allatro API environment in use
 * (see IceAllatroGlue.getMyCheckEnvironment).
 */
sealed class MyCheckEnvironment

object MyCheckProductionEnvironment : MyCheckEnvironment()

object MyCheckSandboxEnvironment : MyCheckEnvironment()
