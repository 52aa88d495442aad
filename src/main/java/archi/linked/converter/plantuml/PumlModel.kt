/*
 * Gathers everything read from one source file: its elements, relationships, views, diagram type
 * and title.
 */
package archi.linked.converter.plantuml

data class PumlModel(
    val modelId: String,
    val sourceFile: String,
    val diagramType: DiagramType,
    val title: String?,
    val elements: List<PumlElement>,
    val relationships: List<PumlRelationship>,
    val views: List<PumlView>
)
