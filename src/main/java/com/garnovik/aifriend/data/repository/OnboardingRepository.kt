/*
 * Fetches onboarding data through apiCall with the shared Json: the image list, and the
 * personalities for one image id, returning only the items list of each response.
 */
package com.garnovik.aifriend.data.repository

import com.garnovik.aifriend.data.api.AIFriendApi
import com.garnovik.aifriend.data.model.ImageListItem
import com.garnovik.aifriend.data.model.ImagePersonalityItem
import kotlinx.serialization.json.Json

class OnboardingRepository(
    private val api: AIFriendApi,
    private val json: Json
) {
    suspend fun getImages(): List<ImageListItem> = apiCall(json) { api.getImages() }
        .items

    suspend fun getPersonalities(imageId: Long): List<ImagePersonalityItem> = apiCall(json) { api.getPersonalities(imageId) }
        .items
}
