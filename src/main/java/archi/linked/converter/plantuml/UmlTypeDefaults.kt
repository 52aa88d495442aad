/*
 * Maps PlantUML element keywords and relationship names to type IRIs in the UML ontology
 * namespace. Any key missing from the tables falls back to a caller-supplied namespace followed by
 * the name with its first letter capitalized. The object also derives secondary IRIs that sit
 * alongside a resolved type: the unqualified predicate for a relationship class, message sort and
 * lost kind, initial pseudostate kind, and the diagram viewpoint. publishableKeyword uses the same
 * keyword vocabulary to decide which keyword is still worth emitting once the type is known. For
 * example, "abstract" resolves to uml:Class, isAbstractKeyword reports true for it, and
 * publishableKeyword drops it.
 */
package archi.linked.converter.plantuml

/**
 * Canonical UML type constants and resolvers used when converting PlantUML
 * diagrams to the Linked.Archi UML ontology.
 */
object UmlTypeDefaults {

    // Prefixes
    const val UML_NS = "https://meta.linked.archi/uml/onto#"

    // ---- UML element type IRIs --------------------------------------------
    val ELEMENT_TYPES: Map<String, String> = mapOf(
        // Class diagram
        "class" to "${UML_NS}Class",
        "interface" to "${UML_NS}Interface",
        "abstract" to "${UML_NS}Class",
        "enum" to "${UML_NS}Enumeration",
        "annotation" to "${UML_NS}Class",
        "entity" to "${UML_NS}Class",
        "package" to "${UML_NS}Package",

        // Component diagram
        "component" to "${UML_NS}Component",

        // Use case diagram
        "actor" to "${UML_NS}Actor",
        "usecase" to "${UML_NS}UseCase",

        // Boundary and control map to plain classes
        "boundary" to "${UML_NS}Class",
        "control" to "${UML_NS}Class",

        // Deployment diagram: database maps to Node
        "database" to "${UML_NS}Node",
        "node" to "${UML_NS}Node",
        "device" to "${UML_NS}Device",
        "artifact" to "${UML_NS}Artifact",

        // Collections and queue map to plain classes
        "collections" to "${UML_NS}Class",
        "queue" to "${UML_NS}Class",

        // Sequence diagram
        "participant" to "${UML_NS}Lifeline",

        // State machine diagram
        "state" to "${UML_NS}State",
        "initialState" to "${UML_NS}Pseudostate",
        "finalState" to "${UML_NS}FinalState",
    )

    // ---- UML Relationship type IRIs ----------------------------------------
    val RELATIONSHIP_TYPES: Map<String, String> = mapOf(
        "Association" to "${UML_NS}Association",
        "Dependency" to "${UML_NS}Dependency",
        "Realization" to "${UML_NS}Realization",
        "Generalization" to "${UML_NS}Generalization",
        "Composition" to "${UML_NS}Composition",
        "Aggregation" to "${UML_NS}Aggregation",
        "Uses" to "${UML_NS}Usage",
        "Sequence_call" to "${UML_NS}Message",
        "Sequence_return" to "${UML_NS}Message",
        "Sequence_async" to "${UML_NS}Message",
        // State machine diagram
        "State_transition" to "${UML_NS}Transition",
        // Use case specific relationships
        "Include" to "${UML_NS}Include",
        "Extend" to "${UML_NS}Extend",
        // Fallback for unrecognised arrows: a plain association
        "Unknown" to "${UML_NS}Association",
    )

    /**
     * Keywords whose meaning is already carried by another predicate or by the
     * resolved type (`isAbstract`, the pseudostate kind, `uml:FinalState`), so
     * they are never published as a keyword.
     */
    private val KEYWORDS_CARRIED_BY_ANOTHER_PREDICATE: Set<String> =
        setOf("abstract",
              "initialState", "finalState")

    /**
     * Keywords that add no distinction beyond the resolved type, so publishing
     * them would only repeat it.
     */
    private val KEYWORDS_NAMING_NO_DISTINCTION: Set<String> = setOf(
        "enum",        // already carried by uml:Enumeration
        "participant") // already carried by uml:Lifeline

    /**
     * Local names of the UML ontology's published *unqualified* relationship
     * predicates, keyed by the relationship class's local name in [UML_NS].
     */
    val PUBLISHED_UNQUALIFIED_FORM: Map<String, String> = mapOf(
        "Association" to "associatedWith",
        "Aggregation" to "aggregates",
        "Composition" to "composedOf",
        "Generalization" to "generalizes",
        "Realization" to "realizes",
        "InterfaceRealization" to "realizesInterface",
        "Dependency" to "dependsOn",
        "Usage" to "uses",
        "Abstraction" to "abstracts",
        "Include" to "includes",
        "Extend" to "extends",
        "Deployment" to "deployedOn",
        "PackageImport" to "importsPackage",
        "PackageMerge" to "mergesPackage",
        "ControlFlow" to "controlFlowsTo",
        "ObjectFlow" to "objectFlowsTo",
        "InformationFlow" to "informationFlowsTo",
    )

    /**
     * Resolve a PlantUML keyword to its UML ontology element type IRI.
     * Falls back to a derived IRI (fallbackNs + capitalized keyword) for
     * keywords not yet mapped in the default vocabulary.
     */
    fun resolveElementType(keyword: String, fallbackNs: String): String =
        ELEMENT_TYPES[keyword]
            ?: "$fallbackNs${keyword.replaceFirstChar { it.uppercaseChar() }}"

    /**
     * Diagram-aware overload. Sequence-diagram participants must always be
     * `uml:Lifeline` regardless of declared kind; every other diagram type
     * delegates to `resolveElementType(keyword, fallbackNs)`.
     */
    fun resolveElementType(keyword: String, fallbackNs: String, diagramType: DiagramType): String =
        if (diagramType == DiagramType.SEQUENCE) "${fallbackNs}Lifeline"
        else resolveElementType(keyword, fallbackNs)

    /**
     * Whether the keyword declares an *abstract* class. The type IRI itself
     * stays the base `uml:Class`.
     */
    fun isAbstractKeyword(keyword: String?): Boolean = keyword == "abstract"

    /**
     * The keyword to publish for an element, or null when the keyword is
     * carried by another predicate, adds no distinction, or merely repeats the
     * local name of the resolved class IRI (compared case-insensitively).
     */
    fun publishableKeyword(keyword: String?, classIri: String): String? {
        // An element declared without a keyword publishes none.
        if (keyword == null) return null
        // For example, "abstract" is expressed through isAbstractKeyword, "initialState" through
        // pseudostateKindIri, and "finalState" through the uml:FinalState type.
        if (keyword in KEYWORDS_CARRIED_BY_ANOTHER_PREDICATE) return null
        // These keywords are dropped even though their local names differ from the resolved type
        // ("enum" versus Enumeration), so the case-insensitive check below would not catch them.
        if (keyword in KEYWORDS_NAMING_NO_DISTINCTION) return null

        // A keyword equal to the class's local name adds nothing.
        val local = classIri.substringAfterLast('#').substringAfterLast('/')
        // The local name is taken after the last '#' and then after the last '/', so hash and
        // slash IRIs both work. Keyword "class" against UML_NS Class gives "Class", which matches
        // ignoring case, so the result is null. Keyword "entity" against the same IRI is returned
        // unchanged, and so is "database" against Node.
        return keyword.takeUnless { it.equals(local, ignoreCase = true) }
    }

    /**
     * Resolve a relationship type name to its UML ontology IRI.
     * Falls back to a derived IRI for unmapped types.
     */
    fun resolveRelationshipType(relTypeName: String, fallbackNs: String): String =
        RELATIONSHIP_TYPES[relTypeName]
            ?: "$fallbackNs${relTypeName.replaceFirstChar { it.uppercaseChar() }}"

    /**
     * The published *unqualified* predicate IRI for a relationship-class IRI,
     * or null when the IRI is outside [UML_NS] or its class has no such
     * predicate.
     */
    fun publishedUnqualifiedFormIri(relationshipClassIri: String): String? {
        // IRIs in a fallback namespace return null even when their local name appears in the
        // table.
        if (!relationshipClassIri.startsWith(UML_NS)) return null
        // For UML_NS plus "Usage" the suffix is "Usage", which the table maps to "uses".
        val suffix = relationshipClassIri.removePrefix(UML_NS)
        // The predicate is rebuilt in UML_NS. A class with no table entry, such as Message, gives
        // null.
        return PUBLISHED_UNQUALIFIED_FORM[suffix]?.let { UML_NS + it }
    }

    /**
     * The message sort IRI for a message-typed relationship, null for any
     * non-message relationship. Derived from the [RelType] itself.
     */
    fun messageSortIri(relType: RelType): String? = when (relType) {
        // All three sequence types share uml:Message in RELATIONSHIP_TYPES, so this sort IRI is
        // what tells a call, an async call and a reply apart.
        RelType.SEQUENCE_CALL -> "${UML_NS}SynchCall"
        RelType.SEQUENCE_ASYNC -> "${UML_NS}AsynchCall"
        // Every other RelType, including state transitions and structural relationships, falls to
        // the null branch.
        RelType.SEQUENCE_RETURN -> "${UML_NS}Reply"
        else -> null
    }

    /**
     * The `uml:Lost` message-kind IRI when the message is lost, else null.
     */
    fun messageKindIri(lost: Boolean): String? = if (lost) "${UML_NS}Lost" else null

    /**
     * The `uml:InitialPseudostate` kind IRI for an element declared with the
     * `initialState` keyword, else null.
     */
    fun pseudostateKindIri(keyword: String?): String? =
        if (keyword == "initialState") "${UML_NS}InitialPseudostate" else null

    /**
     * The viewpoint IRI for a diagram of the given type in namespace [ns].
     * Returns null only for [DiagramType.UNKNOWN].
     */
    fun viewpointIri(diagramType: DiagramType, ns: String): String? = when (diagramType) {
        // The IRI is built in the caller's namespace, not UML_NS. Most names are the type plus
        // "Diagram", but STATE yields StateMachineDiagram.
        DiagramType.CLASS -> "${ns}ClassDiagram"
        DiagramType.COMPONENT -> "${ns}ComponentDiagram"
        DiagramType.SEQUENCE -> "${ns}SequenceDiagram"
        DiagramType.USECASE -> "${ns}UseCaseDiagram"
        DiagramType.ACTIVITY -> "${ns}ActivityDiagram"
        DiagramType.STATE -> "${ns}StateMachineDiagram"
        DiagramType.DEPLOYMENT -> "${ns}DeploymentDiagram"
        // Callers must handle the null for an unrecognised diagram, because no viewpoint IRI
        // exists for it.
        DiagramType.UNKNOWN -> null
    }
}
