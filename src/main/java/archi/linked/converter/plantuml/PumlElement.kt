/*
 * Carries one diagram element with an optional keyword, namespace, code and properties.
 */
package archi.linked.converter.plantuml

data class PumlElement(
    val id: String,
    val name: String,
    val keyword: String?,
    val namespace: String?,
    val code: String? = null,
    val properties: Map<String, String> = emptyMap()
)
