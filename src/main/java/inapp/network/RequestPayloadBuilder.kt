/*
 * Turns each in-app request type into the kotlinx JSON body that ApiManager sends, one method per
 * endpoint. Optional fields are left out of the object entirely rather than written as null or
 * empty, so the server sees a key only when the request has a value for it. The builder keeps no
 * state, and ApiManager creates a fresh one for each call.
 */
package inapp.network

import converters.JsonConverter
import entities.CampaignRequest
import entities.CampaignsRequest
import entities.RequestMeta
import entities.StatsRequest
import entities.TestEventsRequest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import testdata.TestDataSerializer

internal class RequestPayloadBuilder {

  /**
   * Example: a request with no event, no identifiers, screen name "home" and no contexts yields
   * {"query_params":…, "screen_name":"home"}. Here screenName and contexts are nullable, so a
   * null, blank or empty value drops the key.
   */
  fun buildCampaignPayloadBody(request: CampaignRequest): JsonObject {
    return buildJsonObject {
      request.event?.let {
        val eventPayload = buildJsonObject {
          put("name", it.name)
          put("time", it.time)
          put(
              "attributes",
              JsonConverter.toJsonElement(it.attributes)
          )
        }
        put("event", eventPayload)
      }
      if (request.identifiers.isNotEmpty()) {
        put("identifiers", request.identifiers)
      }
      put(
          "query_params",
          JsonConverter.toJsonElement(request.queryParams.json)
      )
      if (!request.screenName.isNullOrBlank()) {
        put(
            "screen_name",
            request.screenName
        )
      }
      request.contexts?.let { contexts ->
        if (contexts.isNotEmpty()) {
          // Context strings are added in list order, and duplicates are kept.
          val list = buildJsonArray { contexts.forEach { add(it) } }
          put("contexts", list)
        }
      }
      request.campaignContext?.let {
        put(
            "campaign_context",
            JsonConverter.toJsonElement(it.payload)
        )
      }
    }
  }

  /**
   * Same shape as the single-campaign body but without an event; screenName and contexts are
   * non-null here, so only blank or empty values are left out.
   */
  fun buildCampaignsPayloadBody(request: CampaignsRequest): JsonObject {
    return buildJsonObject {
      put(
          "query_params",
          JsonConverter.toJsonObject(request.queryParams.json)
      )
      if (!request.screenName.isBlank()) {
        put(
            "screen_name",
            request.screenName
        )
      }
      if (request.contexts.isNotEmpty()) {
        val list = buildJsonArray { request.contexts.forEach { add(it) } }
        put("contexts", list)
      }
      if (request.identifiers.isNotEmpty()) {
        put("identifiers", request.identifiers)
      }
      if (request.campaigns.isNotEmpty()) {
        // Each requested campaign becomes {"campaign_id":…, "campaign_context":…}, with the
        // context key present only when the campaign meta has one; an empty list omits "campaigns"
        // altogether.
        val innerArray = buildJsonArray {
          request.campaigns.forEach {
            val inner = buildJsonObject {
              put("campaign_id", it.campaignMeta.campaignId)
              it.campaignMeta.campaignContext
                  ?.let { context ->
                    put(
                        "campaign_context",
                        JsonConverter.toJsonObject(context.payload)
                    )
                  }
            }
            add(inner)
          }
        }
        put("campaigns", innerArray)
      }
    }
  }

  fun buildCampaignMetaBody(requestMeta: RequestMeta): JsonObject {
    return buildJsonObject {
      put(
          "query_params",
          JsonConverter.toJsonObject(requestMeta.queryParams.json)
      )
      requestMeta.testData?.let {
        put(
            "test_data",
            TestDataSerializer.toJson(it)
        )
      }
      // user_session_attributes is always written, unlike identifiers, which appear only when
      // non-empty.
      put(
          "user_session_attributes",
          requestMeta.userSessionAttributes
      )
      if (requestMeta.identifiers.isNotEmpty()) {
        put("identifiers", requestMeta.identifiers)
      }
    }
  }

  fun buildStatsBody(statsRequest: StatsRequest): JsonObject {
    return buildJsonObject {
      put(
          "stats",
          statsRequest.stat.stats
      )
      put(
          "query_params",
          JsonConverter.toJsonObject(statsRequest.queryParams.json)
      )
    }
  }

  fun buildTestEventsBody(request: TestEventsRequest): JsonObject {
    return buildJsonObject {
      // Each event entry becomes a top-level key of the body. query_params and meta are put
      // afterwards, so an event key equal to either name is replaced by them.
      request.events.forEach { put(it.key, it.value) }
      put("query_params", request.queryParamsJson)
      put("meta", request.meta)
    }
  }

  fun buildTestCampaignBody(request: CampaignRequest): JsonObject {
    return buildJsonObject {
      // Yields {} when the request has no identifiers.
      if (request.identifiers.isNotEmpty()) {
        put("identifiers", request.identifiers)
      }
    }
  }
}
