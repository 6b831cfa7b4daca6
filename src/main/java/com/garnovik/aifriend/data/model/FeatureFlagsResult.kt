/*
 * Serializable map of flag names to booleans; a missing map decodes as empty.
 */
package com.garnovik.aifriend.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FeatureFlagsResult(
    val features: Map<String, Boolean> = emptyMap()
)
