/*
 * Keeps voice recordings as files in an app-private directory, and their metadata as one JSON map
 * from message id to metadata in a Preferences DataStore. persist moves a recording into that
 * directory and then adds its entry to the map. deleteSession and clear delete the files listed in
 * the map and drop their entries. Every read decodes the whole map, and a missing or undecodable
 * value counts as empty.
 */
package com.garnovik.aifriend.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Declared at top level so every store instance shares the single DataStore for this file name.
 */
private val Context.voiceMessageDataStore: DataStore<Preferences> by preferencesDataStore(name = "voice_messages")

class VoiceMessageStore(
    private val context: Context,
    private val json: Json,
) {
    private val dataStore = context.voiceMessageDataStore
    // The directory is created on construction, and persist creates it again in case it has been
    // removed since.
    private val voiceDir = File(context.filesDir, "voice-messages").apply { mkdirs() }

    // Emits the decoded map again on each DataStore change, so a bad value yields an empty map
    // instead of failing the flow.
    val messages: Flow<Map<Long, VoiceMessageMetadata>> =
        dataStore.data.map { preferences ->
            preferences[Keys.messages]?.let { encoded ->
                runCatching {
                    json.decodeFromString(
                        MapSerializer(Long.serializer(), VoiceMessageMetadata.serializer()),
                        encoded,
                    )
                }.getOrDefault(emptyMap())
            } ?: emptyMap()
        }

    suspend fun persist(
        messageId: Long,
        sessionId: Long,
        sourceFile: File,
        durationMs: Long,
        transcript: String,
    ): VoiceMessageMetadata {
        voiceDir.mkdirs()
        val extension = sourceFile.extension.ifBlank { "wav" }
        // For example, session 3, message 7 and source clip.m4a give session-3-message-7.m4a; a
        // source with no extension gets .wav, and a repeated pair of ids overwrites the earlier
        // file.
        val target = File(voiceDir, "session-$sessionId-message-$messageId.$extension")
        sourceFile.copyTo(target, overwrite = true)
        // Skipped when the source already is the target, so the stored copy is not deleted.
        if (sourceFile.absolutePath != target.absolutePath) {
            sourceFile.delete()
        }
        val metadata = VoiceMessageMetadata(
            messageId = messageId,
            sessionId = sessionId,
            filePath = target.absolutePath,
            durationMs = durationMs,
            transcript = transcript,
        )
        // The map is read and rewritten inside one edit, so a concurrent edit cannot drop this
        // entry. If decoding fails here, the write starts from an empty map.
        dataStore.edit { preferences ->
            val current = preferences[Keys.messages]?.let { encoded ->
                runCatching {
                    json.decodeFromString(
                        MapSerializer(Long.serializer(), VoiceMessageMetadata.serializer()),
                        encoded,
                    )
                }.getOrDefault(emptyMap())
            } ?: emptyMap()
            // A message id that is already present has its entry replaced.
            val updated = current + (messageId to metadata)
            preferences[Keys.messages] = json.encodeToString(
                MapSerializer(Long.serializer(), VoiceMessageMetadata.serializer()),
                updated,
            )
        }
        return metadata
    }

    suspend fun deleteSession(sessionId: Long) {
        dataStore.edit { preferences ->
            val current = preferences[Keys.messages]?.let { encoded ->
                runCatching {
                    json.decodeFromString(
                        MapSerializer(Long.serializer(), VoiceMessageMetadata.serializer()),
                        encoded,
                    )
                }.getOrDefault(emptyMap())
            } ?: emptyMap()
            // Files are deleted before the filtered map is written back.
            current.values
                .filter { it.sessionId == sessionId }
                .forEach { metadata ->
                    File(metadata.filePath).delete()
                }
            val retained = current.filterValues { it.sessionId != sessionId }
            preferences[Keys.messages] = json.encodeToString(
                MapSerializer(Long.serializer(), VoiceMessageMetadata.serializer()),
                retained,
            )
        }
    }

    suspend fun clear() {
        dataStore.edit { preferences ->
            preferences[Keys.messages]?.let { encoded ->
                runCatching {
                    json.decodeFromString(
                        MapSerializer(Long.serializer(), VoiceMessageMetadata.serializer()),
                        encoded,
                    )
                }.getOrDefault(emptyMap())
            }
                ?.values
                ?.forEach { metadata -> File(metadata.filePath).delete() }
            // Removing the key makes messages emit an empty map.
            preferences.remove(Keys.messages)
        }
    }

    companion object {
        // Assistant messages are stored under the negated message id.
        fun assistantMessageKey(messageId: Long): Long = -messageId
    }

    private object Keys {
        val messages = stringPreferencesKey("messages")
    }
}
