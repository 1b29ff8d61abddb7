/*
 * Picks a source name for a variable: its own source_name if that is set, otherwise "Action" when
 * it has a source step id, otherwise the empty name.
 */
package com.belrazo.binder.ui.annotation.util

import com.belrazo.binder.model.interactor.Variables

private fun Variables.resolveSourceName(): String {
    val variableSourceName = source_name
    return variableSourceName.ifEmpty {
        val sourceStepId = source_step_id
        if (sourceStepId != null && sourceStepId.isNotEmpty()) "Action" else variableSourceName
    }
}
