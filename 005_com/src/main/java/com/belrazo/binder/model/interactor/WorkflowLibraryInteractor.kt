/*
 * Declares template operations: listing all templates or those in a folder, using one with
 * CreateFlowData, and copying one, optionally as temporary.
 */
package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.UserBinder

interface WorkflowLibraryInteractor {
    fun retrieveTemplates(callback: Interactor.Callback<List<UserBinder>>?)
    fun retrieveFolderTemplates(folder: UserBinder?, callback: Interactor.Callback<List<UserBinder>>?)
    fun useTemplate(data: CreateFlowData, callback: Interactor.Callback<String>?)
    fun copyTemplate(srcTemplate: UserBinder, asTemp : Boolean = false, callback: Interactor.Callback<String>?)
}
