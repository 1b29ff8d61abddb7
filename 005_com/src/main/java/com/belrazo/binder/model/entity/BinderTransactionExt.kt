/*
 * Extension properties that derive filtered step lists and preparation flags from a
 * BinderTransaction's steps, recomputing on every access with nothing cached.
 * stepsWithoutPreparationStep builds on stepsWithoutAIAdvise. The preparation flags both read
 * preparationStepList, which holds the type-300 steps.
 */
package com.belrazo.binder.model.entity

val BinderTransaction.stepsWithAIAdvise: List<BinderTransaction.Step>
    get() {
        val tmp = steps
        if (type == 10) {
            // keep the step of type 200 only when declining is allowed and some step has status 30
            val singleReject = tmp.any { it.status == 30 }
            if (isAllowDeclineOption && singleReject) {
                return tmp
            }
            // Example: a type-10 transaction with steps of types 0 and 200 and no status-30 step,
            // or one where declining is not allowed, returns only the type-0 step.
            return tmp.filter { it.transactionStepType != 200 }
        }
        return tmp
    }

val BinderTransaction.stepsWithoutAIAdvise: List<BinderTransaction.Step>
    get() {
        // Type-400 steps are dropped first, so the status-30 check below only looks at the steps
        // that remain.
        val tmp = steps.filter { it.transactionStepType != 400 }
        if (type == 10) {
            // keep the step of type 200 only when declining is allowed and some step has status 30
            val singleReject = tmp.any { it.status == 30 }
            if (isAllowDeclineOption && singleReject) {
                return tmp
            }
            return tmp.filter { it.transactionStepType != 200 }
        }
        return tmp
    }

val BinderTransaction.questionnaireAssigneeStepList: List<BinderTransaction.Step>
    get() {
        // Any other transaction type gets a new empty list, never null.
        return if (type == 120) {
            steps.filter { it.transactionStepType == 0 }
        } else {
            ArrayList()
        }
    }

val BinderTransaction.customActionAssigneeStepList: List<BinderTransaction.Step>
    get() {
        return if (type == 110) {
            steps.filter { it.transactionStepType == 0 }
        } else {
            ArrayList()
        }
    }

val BinderTransaction.preparationStepList: List<BinderTransaction.Step>
    get() = steps.filter { it.transactionStepType == 300 }

val BinderTransaction.stepsWithoutPreparationStep:List<BinderTransaction.Step>
    get() = stepsWithoutAIAdvise.filter { it.transactionStepType != 300 }

val BinderTransaction.isPreparationCompleted: Boolean
    get() = preparationStepList.all { it.isFinished }

/**
 * The emptiness check is needed because isPreparationCompleted is true when there are no
 * preparation steps.
 */
val BinderTransaction.isNeedPreparation: Boolean
    get() = preparationStepList.isNotEmpty() && !isPreparationCompleted
