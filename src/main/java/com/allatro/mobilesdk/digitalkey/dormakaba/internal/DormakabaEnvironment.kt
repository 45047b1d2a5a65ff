/*
 * Ties each backend environment to a wallet id and user name; because the class is sealed, any new
 * environment has to be added as a subclass next to these.
 */
package com.allatro.mobilesdk.digitalkey.dormakaba.internal

/**
 * The LEGIC wallet that dormakaba keys are deployed to, one per backend environment. The wallets'
 * credentials are not part of this source tree.
 */
internal sealed class DormakabaEnvironment(val walletId: Long, val walletUserName: String, val walletPassword: String)

internal object ProdDormakabaEnvironment : DormakabaEnvironment(1, "allatro-prod", "")

internal object StagingDormakabaEnvironment : DormakabaEnvironment(2, "allatro-staging", "")
