package io.torvoza.app.domain.companion

/**
 * Answers a companion request: LocalAiStudyCompanionApi on the device, or
 * OpenAiCompatibleStudyCompanionApi through a remote provider.
 */
interface AiStudyCompanionApi {
    suspend fun respond(request: AiCompanionRequest): AiCompanionReply
}
