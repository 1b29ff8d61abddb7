package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile

interface ViewTokenInteractor {
    /**
     * Must be called before readBinder sends a request, because the request carries this token.
     */
    fun init(viewToken: String)
    fun findTodoObject(sequence: Long, callback: Interactor.Callback<BinderTodo>?)
    fun findTransactionObject(sequence: Long, callback: Interactor.Callback<BinderTransaction>?)
    fun findESignObject(sequence: Long, callback: Interactor.Callback<SignatureFile>?)

    fun readBinder(domain: String?, callback: Interactor.Callback<BinderObject>?)
}
