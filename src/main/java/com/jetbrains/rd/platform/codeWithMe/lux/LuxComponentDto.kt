/*
 * Serializable pair of integer ids, luxId and beContextId, carried together as one value.
 */
package com.jetbrains.rd.platform.codeWithMe.lux

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
data class LuxComponentDto(
    val luxId: Int,
    val beContextId: Int,
)
