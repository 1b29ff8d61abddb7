/*
 * Reads a workflow milestone's stored properties through EntityBase and derives progress figures
 * from a step list that callers assign. Nothing here loads that list, so the counts and status
 * only mean something after steps is set. The workflow object is created once, from this entity's
 * object id and its "workflow" property. The aggregate status reads that workflow's status only
 * when some step's status is outside 20, 30 and 50.
 */
package com.belrazo.binder.model.entity

class WorkflowMilestone : EntityBase {

    /**
     * The workflow is built on first access and then cached, so later changes to the "workflow"
     * property are not picked up.
     */
    val workflow: BinderWorkflow by lazy {
        BinderWorkflow(mObjectId, workflowId)
    }

    /**
     * A null list and an empty list give the same result in every value derived below: both counts
     * are 0 and the status is 0.
     */
    var steps: List<WorkflowStep>? = null

    var isExpanded = true

    val workflowId: String
        get() = super.getProperty("workflow")

    /**
     * Counts the steps whose status is 20 or 30. For example, statuses [20, 30, 50, 10] give 2,
     * because 50 is not counted here even though status groups it with 20 and 30.
     */
    val completedStepsCount: Int
        get() {
            var completedCount = 0
            steps?.forEach {
                if (it.status == 20 || it.status == 30) {
                    completedCount++
                }
            }
            return completedCount
        }


    val stepsCount: Int
        get() = if (steps != null) steps!!.size else 0


    /**
     * Returns 0 when there are no steps. Returns 20 when every step is 20, 30 or 50. Returns 10
     * when at least one step is in that set, or when a step is at 10 while the workflow is also at
     * 10. Every other case returns 0. For example, [20, 50] gives 20, [50, 0] gives 10, and [0, 0]
     * gives 0.
     */
    val status: Int
        get() = when {
            steps == null || steps!!.isEmpty() -> 0
            else -> {
                val stepsCompletedAndCropped: List<WorkflowStep> =
                    steps!!.filter { it.status == 20 || it.status == 30 || it.status == 50 }

                if (stepsCompletedAndCropped.size == steps!!.size) {
                    20
                } else {
                    val found = steps!!.find { it.status == 10 && workflow.status == 10 }

                    if(found != null || stepsCompletedAndCropped.isNotEmpty()){
                        10
                    }else{
                        // The uncompleted steps are collected, but the result is 0 either way
                        val stepsUncompleted:List<WorkflowStep> = steps!!.filter { (it.status == 0 && workflow.status != 30)
                                || (it.status == 10 && workflow.status != 10 && workflow.status != 30)}

                        if(stepsUncompleted.size < steps!!.size){
                            0
                        }else{
                            0
                        }
                    }
                }
            }
        }

    val name: String
        get() = super.getProperty("name")

    val description: String
        get() = super.getProperty("description")

    /**
     * A missing order number falls back to Float.MAX_VALUE, so that milestone compares greater
     * than any milestone that has an order number.
     */
    val orderNumber: Float
        get() = super.getPropertyFloatValue("order_number", Float.MAX_VALUE)

    val createdTime: Long
        get() = super.getPropertyLongValue("created_time")

    val sequence: Long
        get() = super.getPropertyLongValue("sequence")


    constructor(objectId: String?, itemId: String?) : super(objectId, itemId)
    constructor()

    /**
     * Reading status here walks the whole step list and may create the lazy workflow.
     */
    override fun toString(): String {
        return "WorkflowMilestone(" +
                "id=$id, " +
                "objectId=$objectId, " +
                "status=${status}, " +
                "name='$name', " +
                "description='$description', " +
                "orderNumber=$orderNumber, " +
                "isExpanded=$isExpanded, " +
                "createdTime=$createdTime" +
                ")"
    }
}
