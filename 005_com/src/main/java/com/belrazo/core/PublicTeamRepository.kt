/*
 * Keeps an in-memory map of an organization's public teams, filled by a subscription that requests
 * the org's "org_public_teams" list. A full subscribe result rebuilds the map. Later pushes apply
 * ADD, UPDATE and DELETE operations to it and report the affected teams through the created,
 * updated and deleted collections that the base repository passes in. Every record passes through
 * parseTeam before it is cached, and unsubscribing empties the map.
 */
package com.belrazo.core

import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.isdk.MxBinderSdk
import com.belrazo.isdk.protocol.JsonRequest
import com.belrazo.isdk.protocol.JsonResponseData
import com.belrazo.isdk.util.Log

class PublicTeamRepository(isdk: MxBinderSdk, private val orgId: String) : MXObjectRepository2<UserTeam>(isdk) {

    /**
     * Keyed by teamId; this is the only store that the lookups and snapshots read.
     */
    private val teamsById = mutableMapOf<String, UserTeam>()

    init {
        TAG = "PublicTeamRepository"
        if (orgId.isNotEmpty()) {
            // The subscription starts at construction; with an empty orgId none is made and the
            // cache stays empty.
            subscribe(null)
        }
    }

    /**
     * Returns null, which drops the record, for a missing or empty id, an ACD or SR team, or a
     * type other than 10 or 20.
     */
    private fun JsonResponseData.parseTeam(): UserTeam? {
        val teamId = stringValueWithKey("id") ?: return null
        if (teamId.isEmpty()) {
            return null
        }
        // Built from orgId and the id alone; the flags and the type checked below are read from
        // this object.
        val team = UserTeam(orgId, teamId)
        if (team.isACDTeam || team.isSRTeam) {
            return null
        }
        if (team.type != 10 && team.type != 20) {
            return null
        }
        return team
    }

    private fun clearCache() {
        teamsById.clear()
    }

    fun retrieve(teamId: String): UserTeam? {
        return teamsById[teamId]
    }

    override fun getCachedObjects(): Collection<UserTeam> {
        // Copies the values, so callers get a snapshot that later cache changes do not alter.
        return teamsById.values.toList()
    }

    override fun createRequest(): JsonRequest {
        val request = JsonRequest("RETRIEVE_LIST")
        request.setObjectId(orgId)
        request.addDataItem("property", "org_public_teams")
        return request
    }

    override fun onUnsubscribed() {
        clearCache()
    }

    override fun parseData(data: JsonResponseData?): Collection<JsonResponseData> {
        return data?.datasWithKey("org_public_teams") ?: emptyList()
    }

    override fun parseSubscribeExecute(items: Collection<JsonResponseData>): Collection<UserTeam> {
        // A full result replaces the whole cache, so teams absent from it disappear.
        clearCache()
        items.forEach {
            (it as JsonResponseData).parseTeam()?.let { team->
                teamsById[team.teamId] = team
            }
        }
        Log.d(TAG, teamsById.values.joinToString{"[" + it.teamId + ": " + it.name + "]" })
        return getCachedObjects()
    }

    override fun parseRetrieve(items: Collection<JsonResponseData>, objects: Collection<UserTeam>) {}

    override fun parseSubscribeResponse(
        items: Collection<JsonResponseData>,
        createdObjects: MutableCollection<UserTeam>,
        updatedObjects: MutableCollection<UserTeam>,
        deletedObjects: MutableCollection<UserTeam>
    ) {
        items.forEach {
            val data = it as JsonResponseData
            when (data.stringValueWithKey("operation")) {
                "ADD", "UPDATE" -> {
                    val team = data.parseTeam()?: return@forEach
                    val teamId = team.teamId
                    val oldTeam = teamsById[teamId]
                    // Only an unseen id is inserted and reported as created; for a known id the
                    // cached instance stays in the map and is the one reported as updated.
                    if (oldTeam == null) {
                        teamsById[teamId] = team
                        createdObjects.add(team)
                    } else {
                        updatedObjects.add(oldTeam)
                    }
                }
                "DELETE" -> {
                    val id = data.stringValueWithKey("id")
                    // Deletion matches on team.id rather than on the map key, then removes the
                    // entry by teamId; an id that is not cached is ignored, and so is any other
                    // operation value.
                    teamsById.values.find { team -> team.id == id }?.let { team ->
                        teamsById.remove(team.teamId)
                        deletedObjects.add(team)
                    }
                }
            }
        }
    }
}
