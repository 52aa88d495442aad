/*
 * Names a view and lists the ids of the elements and relationships it shows.
 */
package archi.linked.converter.plantuml

data class PumlView(
    val id: String,
    val title: String?,
    val elementIds: List<String>,
    val relationshipIds: List<String>
)
