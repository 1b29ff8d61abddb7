package com.belrazo.binder.model.entity

import android.text.TextUtils
import com.belrazo.binder.model.util.CollectionUtil

open class WorkflowStep : EntityBase {
    val name: String
        get() = super.getProperty("name")

    /**
     * toStep overrides this to true; a plain step always reports false.
     */
    open val isMilestone: Boolean
        get() = false



    val status: Int
        get() = super.getPropertyIntValue("status")

    /**
     * Each stored id becomes a BinderMember under this step's object id. Ids wrapped as "${…}"
     * also get roleUserId set to the same string. For example, ["u1", "${approver}"] gives two
     * members, and only the second has a roleUserId. A missing or empty array gives an empty list.
     */
    val assignees: List<BinderMember>
        get() {
            val ids = super.getPropertyStringArrayValue("assignees")
            if (CollectionUtil.isEmpty(ids)) {
                return listOf()
            }
            return ids.map {

            if (it.startsWith("\${") && it.endsWith("}")) {
                //It is the role id.
                val member = BinderMember(mObjectId, it)
                member.roleUserId = it
                member
            } else {
                BinderMember(mObjectId, it)
            }
        }
        }

    /**
     * Keeps only the members whose isWorkflowRole is false.
     */
    val assigneesWithoutRole: List<BinderMember>
        get() {
            val assignees = assignees
            return ArrayList(assignees).filter { !it.isWorkflowRole }
        }

    val roleNames: List<String>
        get() {
            val roles: ArrayList<String> = super.getPropertyStringArrayValue("assignees_var_name")
            return roles
        }
    val tempBinderId: String
        get() = super.getProperty("tmp_board_id")

    val workflowId: String
        get() = super.getProperty("workflow")


    val tempBinderViewToken: String
        get() = super.getProperty("tmp_board_view_token")


    val activeAssignee: BinderMember?
        get() {
            val baseObject: EntityBase? = baseObject
            var activeAssignee: BinderMember? = null
            if (baseObject != null) {
                val baseObjectType: Int = baseObjectType
                if (baseObjectType != 50) {
                    if (baseObjectType == 60) {
                        val binderTodo: BinderTodo = baseObject as BinderTodo
                        activeAssignee = binderTodo.assignee
                    }
                } else {
                    val binderMRF: SignatureFile = baseObject as SignatureFile
                    val currentSignee: BinderSignee? = binderMRF.currentSignee
                    if (currentSignee != null) {
                        activeAssignee = currentSignee.actor as BinderMember
                    }
                }
            }
            return activeAssignee
        }

    val baseObject: EntityBase?
        get() {
            var baseObject: EntityBase? = null
            val baseObjectId: String? = super.getProperty("base_object")
            if (!TextUtils.isEmpty(baseObjectId)) {
                when (baseObjectType) {
                    20, 30, 31, 40, 41, 70, 72, 73,74 -> {
                        val transaction = BinderTransaction()
                        transaction.id = baseObjectId
                        transaction.objectId = mObjectId
                        baseObject = transaction
                    }
                    50 -> {
                        val mrf = SignatureFile()
                        mrf.id = baseObjectId
                        mrf.objectId = mObjectId
                        baseObject = mrf
                    }
                    60 -> {
                        val todo = BinderTodo()
                        todo.id = baseObjectId
                        todo.objectId = mObjectId
                        baseObject = todo
                    }
                }
            }
            return baseObject
        }

    val baseObjectSubType: String
        get() = super.getProperty("transaction_sub_type")

    val baseObjectType: Int
        get() = super.getPropertyIntValue("type")

    /**
     * Defaults to Float.MAX_VALUE when absent; this is open so a milestone can supply its own
     * value.
     */
    open val orderNumber: Float
        get() = super.getPropertyFloatValue("order_number", Float.MAX_VALUE)

    val sequence: Long
        get() = super.getPropertyLongValue("sequence")

    val clientUUID: String
        get() = super.getProperty("client_uuid")

    /**
     * Open so that toStep can forward the milestone's created time.
     */
    open val createdTime: Long
        get() = super.getPropertyLongValue("created_time")

    open val isDeleted:Boolean
        get() = super.getPropertyBoolValue("is_deleted")

    val isParallelWithPrevStep: Boolean
        get() = super.getPropertyBoolValue("is_parallel_with_prev_step")

    /**
     * Type 74, which baseObject turns into a transaction but this list leaves out, falls to the
     * else branch and still gets the title through the "is" check. Without a base object the
     * result is an empty string.
     */
    val baseObjectTitle: String
        get() {
            var baseObjectTitle = ""
            val baseObject: EntityBase? = baseObject
            if (baseObject != null) {
                when (baseObjectType) {
                    20, 30, 31, 40, 41, 70, 72, 73 -> {
                        val binderTransactionObj = baseObject as BinderTransaction
                        baseObjectTitle = binderTransactionObj.title
                    }
                    50 -> {
                        val binderMRF = baseObject as SignatureFile
                        baseObjectTitle = binderMRF.name
                    }
                    60 -> {
                        val binderTodo = baseObject as BinderTodo
                        baseObjectTitle = binderTodo.name
                    }
                    else -> {
                        if (baseObject is BinderTransaction) {
                            val binderTransactionObj = baseObject
                            baseObjectTitle = binderTransactionObj.title
                        }
                    }
                }
            }
            return baseObjectTitle
        }

    val baseObjectDescription: String
        get() {
            var baseObjectDesc = ""
            val baseObject: EntityBase? = baseObject
            if (baseObject != null) {
                val baseObjectType: Int = baseObjectType
                if (baseObjectType != 20) {
                    if (baseObjectType == 50) {
                        val binderMRF = baseObject as SignatureFile
                        baseObjectDesc = binderMRF.description
                    } else if (baseObjectType == 60) {
                        val binderTodo = baseObject as BinderTodo
                        baseObjectDesc = binderTodo.note
                    } else if (baseObjectType == 70 || baseObjectType == 30 || baseObjectType == 31 || baseObjectType == 40 || baseObjectType == 41) {
                        val binderTransactionObj = baseObject as BinderTransaction
                        baseObjectDesc = binderTransactionObj.subtitle
                    } else {
                        if (baseObject is BinderTransaction) {
                            val binderTransactionObj = baseObject
                            baseObjectDesc = binderTransactionObj.subtitle
                        }
                    }
                } else {
                    val binderTransactionObj = baseObject as BinderTransaction
                    baseObjectDesc = binderTransactionObj.subtitle
                }
            }
            return baseObjectDesc
        }

    /**
     * Transactions supply expiryDate, while types 50 and 60 supply dueDate. Without a base object
     * the result is 0.
     */
    val baseObjectDueDate: Long
        get() {
            var baseObjectDueDate: Long = 0L
            val baseObject: EntityBase? = baseObject
            if (baseObject != null) {
                when (baseObjectType) {
                    20 -> {
                        val binderTransactionObj = baseObject as BinderTransaction
                        baseObjectDueDate = binderTransactionObj.expiryDate
                    }
                    50 -> {
                        val binderMRF = baseObject as SignatureFile
                        baseObjectDueDate = binderMRF.dueDate
                    }
                    60 -> {
                        val binderTodo = baseObject as BinderTodo
                        baseObjectDueDate = binderTodo.dueDate
                    }
                    70, 30, 31, 40, 41 -> {
                        val binderTransactionObj = baseObject as BinderTransaction
                        baseObjectDueDate = binderTransactionObj.expiryDate
                    }
                    else -> {
                        if (baseObject is BinderTransaction) {
                            baseObjectDueDate = baseObject.expiryDate
                        }
                    }
                }
            }
            return baseObjectDueDate
        }


    /**
     * Each outgoing id becomes a WorkflowStepOutgoing under this step's object id. A missing or
     * empty array returns a new empty list.
     */
    val outgoings:List<WorkflowStepOutgoing>
        get() {
        val list =super.getPropertyStringArrayValue("outgoings")

            if(CollectionUtil.isEmpty(list)){
                return ArrayList()
            }

            return list.map{
                return@map WorkflowStepOutgoing(mObjectId,it)
            }
        }

    val  isABMainBranch: Boolean
        get() = super.getPropertyBoolValue("is_ab_main_branch")

    val isVisibleToUser : Boolean
        get() = super.getPropertyBoolValue("is_visible")


    val isABCompleted : Boolean
        get() = super.getPropertyBoolValue("is_parent_ab_step_completed")

    val isUnDeletableABMainBranch : Boolean
        get() = super.getPropertyBoolValue("is_undeletable_ab_main_branch")

    /**
     * True only when the stored status is 60.
     */
    val isSkippedByAB : Boolean
        get() = status == 60

    constructor(objectId: String?, itemId: String?) : super(objectId, itemId)

    constructor(): super("", "")


}
