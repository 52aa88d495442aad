/*
 * Parses PlantUML text with the PlantUML library and flattens the first diagram it finds into one
 * PumlModel holding elements, relationships and a single view. parse points PlantUML's shared
 * FileSystem at the file's folder, delegates to parseSource, and resets the FileSystem afterwards.
 * parseSource chooses a path by diagram class: entity diagrams walk leaves, then groups, then
 * links, while sequence diagrams walk participants, then Message events. Each path first records
 * the element id of every node, keyed by its source code, so that relationship endpoints resolve
 * to those same ids. Each path also keeps its own counter, so repeated relationships get numbered
 * suffixes.
 */
package archi.linked.converter.plantuml

import archi.linked.converter.core.IriSegment
import archi.linked.converter.core.LabelIdentity
import net.sourceforge.plantuml.FileSystem
import net.sourceforge.plantuml.SourceStringReader
import net.sourceforge.plantuml.abel.Entity
import net.sourceforge.plantuml.abel.GroupType
import net.sourceforge.plantuml.abel.LeafType
import net.sourceforge.plantuml.abel.Link
import net.sourceforge.plantuml.classdiagram.AbstractEntityDiagram
import net.sourceforge.plantuml.decoration.LinkDecor
import net.sourceforge.plantuml.error.PSystemError
import net.sourceforge.plantuml.klimt.creole.Display
import net.sourceforge.plantuml.security.SFile
import net.sourceforge.plantuml.sequencediagram.Message
import net.sourceforge.plantuml.sequencediagram.ParticipantType
import net.sourceforge.plantuml.sequencediagram.SequenceDiagram
import net.sourceforge.plantuml.skin.ArrowHead
import org.slf4j.LoggerFactory
import java.io.File
import java.util.Locale

/**
 * Thin normalizer over PlantUML's public AST.
 *
 * Keeps only the public fields the converter needs and maps them into one [PumlModel]. Explicitly spelled node ids stay
 * stable across label edits; all other identities remain deterministic. Unsupported diagrams yield an empty UNKNOWN model.
 */
internal class PlantUmlParser {

    private val log = LoggerFactory.getLogger(PlantUmlParser::class.java)

    /**
     * The current directory is set on the process-wide FileSystem singleton so that relative paths
     * in the source resolve against the file's own folder; the finally block resets it even when
     * reading or parsing throws.
     */
    fun parse(file: File, modelId: String, viewId: String = modelId): PumlModel {
        val fs = FileSystem.getInstance()
        fs.setCurrentDir(SFile.fromFile(file.absoluteFile.parentFile))
        try {
            return parseSource(file.readText(), modelId, file.name, viewId)
        } finally {
            fs.reset()
        }
    }

    /**
     * An empty block list yields an UNKNOWN model with no title, elements or views, rather than an
     * exception.
     */
    fun parseSource(source: String, modelId: String, sourceFile: String, viewId: String = modelId): PumlModel {
        val blocks = SourceStringReader(source).blocks
        if (blocks.isEmpty()) {
            log.warn("No PlantUML diagrams found in: $sourceFile")
            return PumlModel(modelId, sourceFile, DiagramType.UNKNOWN, null, emptyList(), emptyList(), emptyList())
        }

        // Only the first @startuml block is converted; any later blocks in the same source are
        // ignored.
        val diagram = blocks.first().diagram
        return when (diagram) {
            is AbstractEntityDiagram -> parseEntityDiagram(diagram, modelId, sourceFile, viewId)
            is SequenceDiagram       -> parseSequenceDiagram(diagram, modelId, sourceFile, viewId)
            is PSystemError          -> throw IllegalArgumentException(
                "$sourceFile: PlantUML syntax error at line ${diagram.lineLocation.position + 1}: ${diagram.firstError.error}")
            else -> {
                log.warn("Unsupported diagram type: ${diagram::class.simpleName} in $sourceFile")
                PumlModel(modelId, sourceFile, DiagramType.UNKNOWN, null, emptyList(), emptyList(), emptyList())
            }
        }
    }

    // ── Entity diagram (class, component, usecase, deployment, state) ──────

    private fun parseEntityDiagram(
        diagram: AbstractEntityDiagram,
        modelId: String,
        sourceFile: String,
        viewId: String
    ): PumlModel {
        // The type is detected before links are read because linkToRelType turns every link of a
        // STATE diagram into a transition.
        val diagramType = detectEntityDiagramType(diagram)
        val title = displayText(diagram.titleDisplay)

        val elements = mutableListOf<PumlElement>()
        val elementIdByQuark = mutableMapOf<String, String>() // quark.name → element id


        // Leaves are added before groups, so the view lists leaf ids first and group ids after
        // them.
        for (leaf in diagram.leafs()) {
            val keyword = leafTypeToKeyword(leaf)
            // Surrounding brackets are removed, so a display of "[Web]" becomes "Web".
            val displayedName = stripBrackets(leaf.display.toString().trim())
            val implicitName = implicitVertexName(leaf.leafType)
            // A leaf with an empty display is dropped unless it is a start or end circle, which is
            // named "initial" or "final" instead.
            if (displayedName.isEmpty() && implicitName == null) continue
            val name = displayedName.ifEmpty { implicitName!! }
            val id = elementId(leaf.quark.name, name)
            // The parent id is computed with the same groupElementId call that the group loop
            // uses, so a child's parent reference matches the id of the group element.
            elements.add(PumlElement(id, name, keyword, groupElementId(leaf.parentContainer), leaf.quark.name))
            elementIdByQuark[leaf.quark.name] = id
        }

        // Add packages / states as elements
        for (group in diagram.groups()) {
            if (group.isRoot) continue
            // Groups whose display is empty get a null id and are dropped; their children then
            // also get a null parent.
            val id = groupElementId(group) ?: continue
            val name = stripBrackets(group.display.toString().trim())
            val keyword = groupTypeToKeyword(group.groupType)
            elements.add(PumlElement(id, name, keyword, groupElementId(group.parentContainer), group.quark.name))
            elementIdByQuark[group.quark.name] = id
        }

        val relationships = mutableListOf<PumlRelationship>()
        val idCounter = mutableMapOf<String, Int>()

        for (link in diagram.links) {
            // Invisible links only arrange the layout (PlantUML adds some itself); they are drawn as
            // nothing and relate nothing.
            if (link.isInvis) continue
            val srcCode = link.entity1.quark.name
            val tgtCode = link.entity2.quark.name
            // For a non-blank quark name, the slug fallback equals the id that elementId would
            // have produced, so links to dropped leaves still point at a stable name.
            val srcId = elementIdByQuark[srcCode] ?: slugify(srcCode)
            val tgtId = elementIdByQuark[tgtCode] ?: slugify(tgtCode)
            val relName = displayText(link.label)
            val relType = linkToRelType(link, diagramType)
            val relationshipName = relationshipId(srcId, tgtId, relName, relType, idCounter)
            relationships.add(PumlRelationship(relationshipName.id, srcId, tgtId, relName, relType,
                notation = relationshipName.notation))
        }

        val view = PumlView(viewId, title, elements.map { it.id }, relationships.map { it.id })
        return PumlModel(modelId, sourceFile, diagramType, title, elements, relationships, listOf(view))
    }

    // ── Sequence diagram ───────────────────────────────────────────────────

    private fun parseSequenceDiagram(
        diagram: SequenceDiagram,
        modelId: String,
        sourceFile: String,
        viewId: String
    ): PumlModel {
        val title = displayText(diagram.titleDisplay)
        val elements = mutableListOf<PumlElement>()
        val elementIdByCode = mutableMapOf<String, String>()

        // Participants get no parent, because sequence diagrams have no grouping here.
        for (p in diagram.participants()) {
            val name = stripBrackets(p.getDisplay(false).toString().trim())
            if (name.isEmpty()) continue
            val id = elementId(p.code, name)
            val keyword = participantTypeToKeyword(p.type)
            elements.add(PumlElement(id, name, keyword, null, p.code))
            elementIdByCode[p.code] = id
        }

        val relationships = mutableListOf<PumlRelationship>()
        val idCounter = mutableMapOf<String, Int>()

        for (event in diagram.events()) {
            // Only Message events become relationships; every other event kind is skipped.
            if (event !is Message) continue
            val srcId = elementIdByCode[event.participant1.code] ?: slugify(event.participant1.code)
            val tgtId = elementIdByCode[event.participant2.code] ?: slugify(event.participant2.code)
            val relName = displayText(event.label)
            val arrowConfig = event.arrowConfiguration
            // Dotted is checked first, so a dotted async arrow counts as a SEQUENCE_RETURN, not an
            // async call.
            val relType = when {
                arrowConfig.isDotted              -> RelType.SEQUENCE_RETURN
                arrowConfig.isAsync1 || arrowConfig.isAsync2 -> RelType.SEQUENCE_ASYNC
                else                                          -> RelType.SEQUENCE_CALL
            }
            // A message is marked lost when the arrowhead at the target end is a cross.
            val lost = arrowConfig.dressing2.head == ArrowHead.CROSSX
            val relationshipName = relationshipId(srcId, tgtId, relName, relType, idCounter)
            relationships.add(PumlRelationship(relationshipName.id, srcId, tgtId, relName, relType, lost = lost,
                notation = relationshipName.notation))
        }

        val view = PumlView(viewId, title, elements.map { it.id }, relationships.map { it.id })
        return PumlModel(modelId, sourceFile, DiagramType.SEQUENCE, title, elements, relationships, listOf(view))
    }

    // ── Classification helpers ─────────────────────────────────────────────

    private fun displayText(display: Display?): String? = display
            ?.takeUnless(Display::isNull)
            ?.asList()
            ?.map { it.toString().trim() }
            ?.filter(String::isNotEmpty)
            ?.joinToString(" ")
            ?.takeIf(String::isNotEmpty)

    /**
     * Classifies by the runtime class's simple name, checked in order, so a name containing
     * "Class" wins over one that also contains "State"; description diagrams are classified
     * further by their leaves.
     */
    private fun detectEntityDiagramType(diagram: AbstractEntityDiagram): DiagramType {
        val simpleName = diagram::class.simpleName ?: ""
        return when {
            simpleName.contains("Class", ignoreCase = true)       -> DiagramType.CLASS
            simpleName.contains("State", ignoreCase = true)       -> DiagramType.STATE
            simpleName.contains("Description", ignoreCase = true) -> describedDiagramType(diagram)
            else -> DiagramType.UNKNOWN
        }
    }

    /**
     * Precedence is use case, then deployment, then component; for example, a diagram with both a
     * node symbol and a plain component leaf becomes DEPLOYMENT.
     */
    private fun describedDiagramType(diagram: AbstractEntityDiagram): DiagramType {
        val leaves = diagram.leafs()
        return when {
            leaves.isEmpty() -> DiagramType.UNKNOWN
            leaves.any { it.leafType == LeafType.USECASE || it.leafType == LeafType.USECASE_BUSINESS } -> DiagramType.USECASE
            leaves.any(::isDeploymentSymbol) -> DiagramType.DEPLOYMENT
            leaves.any { it.leafType == LeafType.DESCRIPTION } -> DiagramType.COMPONENT
            else -> DiagramType.UNKNOWN
        }
    }

    private fun isDeploymentSymbol(leaf: Entity): Boolean = descriptionSymbolKeyword(leaf) in DEPLOYMENT_KEYWORDS

    /**
     * Description leaves take their keyword from their drawn symbol and fall back to "component"
     * when no symbol keyword matches.
     */
    private fun leafTypeToKeyword(leaf: Entity): String = if (leaf.leafType == LeafType.DESCRIPTION) {
        descriptionSymbolKeyword(leaf) ?: leafTypeToKeyword(leaf.leafType)
    } else leafTypeToKeyword(leaf.leafType)

    private fun descriptionSymbolKeyword(leaf: Entity): String? {
        // Any exception while reading the symbol is swallowed, and the leaf is then treated as
        // having no symbol keyword.
        val symbol = runCatching { leaf.uSymbol?.let { it::class.simpleName } }.getOrNull() ?: return null
        // Keys are tried in the map's insertion order, so a symbol class name containing both
        // "Node" and "Component" yields "node".
        return DESCRIPTION_SYMBOL_KEYWORDS.entries.firstOrNull { symbol.contains(it.key, ignoreCase = true) }?.value
    }

    private fun leafTypeToKeyword(type: LeafType): String = when (type) {
        LeafType.INTERFACE        -> "interface"
        LeafType.ABSTRACT_CLASS   -> "abstract"
        LeafType.ENUM             -> "enum"
        LeafType.ANNOTATION       -> "annotation"
        LeafType.USECASE,
        LeafType.USECASE_BUSINESS -> "usecase"
        LeafType.DESCRIPTION      -> "component"
        LeafType.ENTITY           -> "entity"
        LeafType.STATE            -> "state"
        LeafType.CIRCLE_START     -> "initialState"
        LeafType.CIRCLE_END       -> "finalState"
        else                      -> "class"
    }

    private fun implicitVertexName(type: LeafType): String? = when (type) {
        LeafType.CIRCLE_START -> "initial"
        LeafType.CIRCLE_END -> "final"
        else -> null
    }

    private fun groupTypeToKeyword(type: GroupType): String = when (type) {
        GroupType.PACKAGE -> "package"
        GroupType.STATE   -> "state"
        else              -> "package"
    }

    private fun participantTypeToKeyword(type: ParticipantType): String = when (type) {
        ParticipantType.ACTOR     -> "actor"
        ParticipantType.BOUNDARY  -> "boundary"
        ParticipantType.CONTROL   -> "control"
        ParticipantType.ENTITY    -> "entity"
        ParticipantType.DATABASE  -> "database"
        ParticipantType.COLLECTIONS -> "collections"
        ParticipantType.QUEUE     -> "queue"
        else                      -> "participant"
    }

    /**
     * The order of the checks decides overlapping cases: REDEFINES is always a realization, and a
     * dashed or dotted EXTENDS link is a realization before any generalization check. Any other
     * dashed or dotted link becomes a dependency, so composition and aggregation are reported only
     * for solid lines.
     */
    private fun linkToRelType(link: Link, diagramType: DiagramType): RelType {
        if (diagramType == DiagramType.STATE) return RelType.STATE_TRANSITION

        val lt = link.type
        val d1 = lt.decor1
        val d2 = lt.decor2
        // The style is matched by its string form, ignoring case.
        val isDotted = lt.style.toString().contains("DASHED", true) || lt.style.toString().contains("DOTTED", true)

        return when {
            d2 == LinkDecor.REDEFINES || d1 == LinkDecor.REDEFINES                                -> RelType.REALIZATION
            isDotted && (d2 == LinkDecor.EXTENDS || d1 == LinkDecor.EXTENDS)                       -> RelType.REALIZATION
            lt.isExtends                                                                            -> RelType.GENERALIZATION
            d2 == LinkDecor.EXTENDS || d1 == LinkDecor.EXTENDS                                    -> RelType.GENERALIZATION
            isDotted && (d2 == LinkDecor.ARROW || d1 == LinkDecor.ARROW)                           -> RelType.DEPENDENCY
            isDotted                                                                                -> RelType.DEPENDENCY
            d2 == LinkDecor.COMPOSITION || d1 == LinkDecor.COMPOSITION                             -> RelType.COMPOSITION
            d2 == LinkDecor.AGREGATION  || d1 == LinkDecor.AGREGATION                              -> RelType.AGGREGATION
            else                                                                                    -> RelType.ASSOCIATION
        }
    }

    private fun stripBrackets(s: String) = s.removePrefix("[").removeSuffix("]")

    /**
     * Returns null for a missing group, the root group, or a group with an empty display, so all
     * three cases mean "no parent element".
     */
    private fun groupElementId(group: Entity?): String? {
        if (group == null || group.isRoot) return null
        val name = stripBrackets(group.display.toString().trim()).ifEmpty { return null }
        return elementId(group.quark.name, name)
    }

    /**
     * A non-blank code always wins, which keeps ids stable when labels change; a blank or null
     * code falls back to the label, so a code of " " with the label "Order Service" gives the slug
     * of "Order Service".
     */
    private fun elementId(code: String?, displayName: String): String {
        val explicit = code?.trim()?.takeIf(String::isNotEmpty)
        return explicit?.let(::slugify) ?: slugify(displayName)
    }

    fun slugify(name: String): String = LabelIdentity.slug(name)

    /**
     * The discriminator is the canonical label, or the relation kind when there is no label or the
     * label has no canonical form. For example, the first a→b "calls" gives "a__b__calls" and the
     * second gives "a__b__calls_2", because merge returns the running count per base. The id goes
     * through IriSegment.bounded, while notation keeps the raw candidate string.
     */
    private fun relationshipId(srcId: String, tgtId: String, label: String?, relType: RelType, counter: MutableMap<String, Int>): RelationshipName {
        val discriminator = label?.let { labelSlug(it) ?: idKind(relType) } ?: idKind(relType)
        val base = "${srcId}__${tgtId}__$discriminator"
        val nth = counter.merge(base, 1, Int::plus)
        val candidate = if (nth == 1) base else "${base}_$nth"
        return RelationshipName(IriSegment.bounded(candidate), candidate)
    }

    private data class RelationshipName(val id: String, val notation: String)

    private fun labelSlug(label: String): String? = LabelIdentity.canonical(label)

    /**
     * Types not listed use their lowercase enum name, for example GENERALIZATION becomes
     * "generalization"; Locale.ROOT keeps this independent of the default locale.
     */
    private fun idKind(relType: RelType): String = when (relType) {
        RelType.SEQUENCE_CALL -> "call"
        RelType.SEQUENCE_RETURN -> "reply"
        RelType.SEQUENCE_ASYNC -> "async"
        RelType.STATE_TRANSITION -> "transition"
        else -> relType.name.lowercase(Locale.ROOT)
    }

    private companion object {
        /**
         * A linked map keeps insertion order, which descriptionSymbolKeyword relies on for
         * first-match precedence.
         */
        val DESCRIPTION_SYMBOL_KEYWORDS = linkedMapOf(
            "Actor" to "actor", "Usecase" to "usecase", "Boundary" to "boundary", "Control" to "control",
            "Collections" to "collections", "Queue" to "queue", "Database" to "database", "Artifact" to "artifact",
            "Device" to "device", "Node" to "node", "Interface" to "interface", "Entity" to "entity",
            "Component" to "component"
        )
        /**
         * These keywords are a subset of the symbol keyword values above, and any one of them
         * makes a description diagram count as DEPLOYMENT.
         */
        val DEPLOYMENT_KEYWORDS = setOf("node", "artifact", "device", "database")
    }
}
