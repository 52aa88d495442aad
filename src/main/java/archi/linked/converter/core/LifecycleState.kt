/*
 * Lists the lifecycle states a diagram index entry can be in, turns --exclude-states into the set
 * of states kept, and says which state may follow which, for the identity lock.
 */
package archi.linked.converter.core

import java.util.Locale

enum class LifecycleState(val id: String) {
    DRAFT("draft"),
    IN_REVIEW("in-review"),
    PUBLISH("publish"),
    DEPRECATED("deprecated"),
    ARCHIVED("archived");

    /** Whether this state may follow [previous]; staying in a state is always allowed. */
    fun canFollow(previous: LifecycleState): Boolean =
        this == previous || this in NEXT.getValue(previous)

    companion object {
        private val NEXT = mapOf(
            DRAFT to setOf(IN_REVIEW, ARCHIVED),
            IN_REVIEW to setOf(DRAFT, PUBLISH, ARCHIVED),
            PUBLISH to setOf(DEPRECATED),
            DEPRECATED to setOf(PUBLISH, ARCHIVED),
            ARCHIVED to emptySet(),
        )

        private val ACCEPTED = entries.joinToString(", ") { it.id }

        /** The state named [name] in any case; an unknown name is an error. */
        fun parse(name: String): LifecycleState =
            entries.firstOrNull { it.id == name.trim().lowercase(Locale.ROOT) }
                ?: throw IllegalArgumentException("Unknown lifecycle state '$name'. Accepted: $ACCEPTED.")

        /** Every state but the [excluded] ones; excluding all of them is an error. */
        fun selection(excluded: List<String>): Set<LifecycleState> {
            val kept = entries.toSet() - excluded.map(::parse).toSet()
            require(kept.isNotEmpty()) { "--exclude-states names every state, so nothing would be left. Accepted: $ACCEPTED." }
            return kept
        }

        /** A notice when the deprecated --include-states or --include-drafts is given, else null. */
        fun redundantSelectionNotice(includeStates: List<String>, includeDrafts: Boolean): String? =
            if (includeStates.isEmpty() && !includeDrafts) null
            else "--include-states and --include-drafts are deprecated and ignored: every state is " +
                "selected by default. Use --exclude-states to withhold one."
    }
}
