package testdata

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The test in-app session in progress: the campaign under test and when it was fetched. */
internal data class TestData(val campaignId: String, val startTime: Long)

internal object TestDataSerializer {
    fun toJson(testData: TestData): JsonElement = buildJsonObject {
        put("campaign_id", testData.campaignId)
        put("start_time", testData.startTime)
    }
}
