/*
 * Keeps the current user's teams in insertion order, keyed by team ID, and starts its own
 * subscription as soon as it is built. A full subscription result replaces the cache with every
 * parsed team. Incremental results add, report or remove teams, and hasTeam answers from whatever
 * the cache holds at the time of the call.
 */
package com.belrazo.core

import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponseData

class UserTeamRepository(isdk: MxBinderSdk) : MXObjectRepository2<UserTeam>(isdk) {
    /**
     * This is declared above the init block so it is already initialized when subscribe(null) runs
     * during construction.
     */
    private val teams: MutableMap<String, UserTeam> = LinkedHashMap()

    // Only team types 10 and 20 are kept
    private fun parseTeam(data: JsonResponseData): UserTeam? {
        // A missing or empty ID yields null before any UserTeam is built.
        return data.stringValueWithKey("id")?.takeIf { it.isNotEmpty() }?.let {
            UserTeam(mISDK.userId, it).takeIf { team ->
                team.type == 10 || team.type == 20
            }
        }
    }

    private fun clearTeams() {
        teams.clear()
    }

    fun hasTeam(teamId: String): Boolean {
        return teams.containsKey(teamId)
    }

    override fun getCachedObjects(): Collection<UserTeam> = teams.values.toList()

    init {
        TAG = "UserTeamRepository"
        subscribe(null)
    }

    override fun createRequest(): JsonRequest {
        return JsonRequest("RETRIEVE_LIST").apply {
            objectId = mISDK.userId
            addDataItem("property", "groups")
        }
    }

    override fun onUnsubscribed() {
        clearTeams()
    }

    override fun parseData(data: JsonResponseData?): Collection<JsonResponseData> {
        return data?.datasWithKey("groups") ?: emptyList()
    }

    override fun parseSubscribeExecute(items: Collection<JsonResponseData>): Collection<UserTeam> {
        clearTeams()
        items.forEach {
            parseTeam(it)?.let { userTeam ->
                teams[userTeam.teamId] = userTeam
            }
        }
        return getCachedObjects()
    }

    override fun parseRetrieve(items: Collection<JsonResponseData>, objects: MutableCollection<UserTeam>) {}

    override fun parseSubscribeResponse(items: Collection<JsonResponseData>, createdObjects: MutableCollection<UserTeam>, updatedObjects: MutableCollection<UserTeam>, deletedObjects: MutableCollection<UserTeam>) {
        for (data in items) {
            val operation = data.stringValueWithKey("operation") ?: continue
            if (operation == "DELETE") {
                // Deletes are matched by scanning cached teams for one whose id equals the
                // message's id, because the map is keyed by teamId; an unknown ID removes nothing.
                val deleteId = data.stringValueWithKey("id")
                teams.values.firstOrNull { it.id == deleteId }?.let {
                    teams.remove(it.teamId)
                    deletedObjects.add(it)
                }
            } else if (operation == "ADD" || operation == "UPDATE") {
                // Teams that fail parsing, including those of other types, are neither added nor
                // reported.
                val team = parseTeam(data) ?: continue
                val teamId = team.teamId
                val internalTeam = teams[teamId]
                if (internalTeam == null) {
                    teams[teamId] = team
                    createdObjects.add(team)
                } else {
                    // An existing team is reported with its cached instance, which stays in the
                    // map unchanged.
                    updatedObjects.add(internalTeam)
                }
            }
        }
    }
}
