/*
 * Fetches feature flags through apiCall, so failures surface as ApiException with apiCall's
 * default fallback message.
 */
package com.garnovik.aifriend.data.repository

import com.garnovik.aifriend.data.api.AIFriendApi
import com.garnovik.aifriend.data.model.FeatureFlagsResult
import kotlinx.serialization.json.Json

class FeatureRepository(
    private val api: AIFriendApi,
    private val json: Json,
) {
    suspend fun getFeatures(): FeatureFlagsResult = apiCall(json) { api.getFeatures() }
}
