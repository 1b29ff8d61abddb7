/*
 * Records that the current user used a flow template, keeping a most-recently-used list of at most
 * four entries as JSON in the user tag "used_workflow_templates". The tag is read and decoded into
 * UserUsedTemplate records. The entry is then updated, or added with the given time, and the list
 * is trimmed by dropping the oldest timestamps. Finally it is re-encoded and written back, either
 * by updating the existing tag or by creating a new one.
 */
@file:JvmName("UserUsedTemplatesUtils")

package com.belrazo.binder.model.util

import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.util.Log

fun updateUserUsedFlowTemplates(templateId: String, usedTime: Long = System.currentTimeMillis()) {
    // An empty id returns early and leaves the tag untouched.
    if (TextUtils.isEmpty(templateId)) {
        Log.w("UserUsedTemplatesUtils", "updateUserUsedFlowTemplates: invalid template id!")
        return
    }

    Log.d("UserUsedTemplatesUtils", "updateUserUsedFlowTemplates: templateId=$templateId, usedTime=$usedTime")
    val gson = Gson()
    // The anonymous TypeToken subclass keeps the List<UserUsedTemplate> element type, which
    // erasure would otherwise lose.
    val type = object : TypeToken<List<UserUsedTemplate>>() {}.type

    // Get the used workflow templates. The new object will be returned if the tag is invalid.
    val tag = MyProfileInteractorImpl.getInstance().getTag("used_workflow_templates")
    val userUsedFlowTemplates: MutableList<UserUsedTemplate> = if (tag != null)
        // Gson yields null for an empty value and throws on malformed JSON; both cases fall back
        // to an empty list, so a bad tag value is overwritten instead of aborting the update.
        try { gson.fromJson<MutableList<UserUsedTemplate>>(tag.value, type) ?: mutableListOf() } catch (e: JsonSyntaxException) { mutableListOf() }
    else mutableListOf()

    Log.d("UserUsedTemplatesUtils", "updateUserUsedFlowTemplates: existing=$userUsedFlowTemplates")

    // update current used template here.
    val usedTemplate = userUsedFlowTemplates.find { it.templateId == templateId }
    // For an id already in the list only the timestamp moves, so repeated use of a template does
    // not add a second entry.
    if (usedTemplate != null) {
        usedTemplate.timestamp = usedTime
    } else {
        userUsedFlowTemplates.add(UserUsedTemplate(templateId, usedTime))
    }

    // Only keep 4 most recently templates.
    while (userUsedFlowTemplates.size > 4) {
        userUsedFlowTemplates.minByOrNull { it.timestamp }?.let { userUsedFlowTemplates.remove(it) }
    }

    val jsonString = gson.toJson(userUsedFlowTemplates)
    // The tag object read earlier decides between updating that tag and creating a new one under
    // the same key.
    if (tag != null) {
        Log.d("UserUsedTemplatesUtils", "updateUserUsedFlowTemplates: new value=$jsonString")
        MyProfileInteractorImpl.getInstance().updateUserTag(tag, jsonString, null)
    } else {
        Log.d("UserUsedTemplatesUtils", "updateUserUsedFlowTemplates: new value=$jsonString")
        MyProfileInteractorImpl.getInstance().createUserTag("used_workflow_templates", jsonString, null)
    }
}
