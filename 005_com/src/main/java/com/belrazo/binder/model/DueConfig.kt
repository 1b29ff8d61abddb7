package com.belrazo.binder.model

/**
 * model class to hold the due data for action item
 * dueInTimeframe: 0 if the due is counted in days, 10 if counted in weeks
 *
 * CUSTOM_DUE_PLACEHOLDER : dueDate is set to custom
 */
data class DueConfig(var dueDate: Long = NO_DUE_DATE,
                     var dueInTimeframe: Int = 0) : Comparable<DueConfig> {

    /**
     * Presets sort by offset, e.g. 3 days (259,200,000) before 1 week (604,800,000); a custom
     * entry always ranks after any preset.
     */
    override fun compareTo(other: DueConfig): Int {
        if (this.dueDate == CUSTOM_DUE_PLACEHOLDER) { // Custom needs to be at the end
            return 1
        }
        if (other.dueDate == CUSTOM_DUE_PLACEHOLDER) {
            return -1
        }

        return this.dueDate.compareTo(other.dueDate)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is DueConfig) return false

        val that = other
        // Only the day and week flags are checked, so for the same dueDate any timeframe values
        // other than 0 and 10 compare equal.
        if (this.dueDate != that.dueDate) return false
        if (this.isDueInWeeks != that.isDueInWeeks) return false
        if (this.isDueInDays != that.isDueInDays) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dueDate.hashCode()
        result = 31 * result + dueInTimeframe.hashCode()
        return result
    }

    /**
     * The default timeframe 0 counts as days.
     */
    val isDueInDays: Boolean
        get() = dueInTimeframe == 0

    val isDueInWeeks: Boolean
        get() = dueInTimeframe == 10

    override fun toString(): String {
        return "DueConfig(dueDate=$dueDate, dueInTimeframe=$dueInTimeframe)"
    }
}
