/*
 * Links a source element to a target element by id and has a RelType; direction defaults to
 * FORWARD and lost defaults to false.
 */
package archi.linked.converter.plantuml

data class PumlRelationship(
    val id: String,
    val sourceId: String,
    val targetId: String,
    val label: String?,
    val relType: RelType,
    val direction: RelDirection = RelDirection.FORWARD,
    val lost: Boolean = false,
    /** Textual notation of the relationship; defaults to [id]. */
    val notation: String = id
)
