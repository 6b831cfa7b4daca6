package com.garnovik.aifriend.data.model

/**
 * personalityName becomes an empty string when the profile has no personality.
 */
fun lastSessionFrom(profile: ChatProfile, session: ChatSession): LastSessionPayload =
    LastSessionPayload(
        sessionId = session.sessionId,
        profileId = profile.profileId,
        imageId = profile.imageId,
        personalityId = profile.personalityId,
        personalityName = profile.personality?.name.orEmpty(),
        displayName = profile.displayName,
        lastMessageAt = session.lastMessageAt
    )
