/*
 * Validates RDF files against SHACL shapes. The shapes come from the converter's published assets,
 * from aliases naming single shapes in them, or from files. The inputs and the ontologies go into a
 * ShaclSail over a MemoryStore, which reaches superclasses through rdfs:subClassOf. Each violation
 * is printed as one line on stdout. The exit code is 0 when the data conforms, 1 on violations, and
 * 2 when a file cannot be read.
 */
package archi.linked.converter.core.cli

import archi.linked.converter.core.validation.PublishedAssets
import org.eclipse.rdf4j.model.BNode
import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.Resource
import org.eclipse.rdf4j.model.impl.LinkedHashModel
import org.eclipse.rdf4j.model.util.Models
import org.eclipse.rdf4j.model.util.Values
import org.eclipse.rdf4j.model.vocabulary.RDF4J
import org.eclipse.rdf4j.model.vocabulary.SHACL
import org.eclipse.rdf4j.repository.sail.SailRepository
import org.eclipse.rdf4j.rio.Rio
import org.eclipse.rdf4j.sail.memory.MemoryStore
import org.eclipse.rdf4j.sail.shacl.ShaclSail
import org.eclipse.rdf4j.sail.shacl.ShaclSailValidationException
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import java.io.File
import java.util.concurrent.Callable

/**
 * Base class for a converter's `validate` command. Subclasses name the
 * default shapes and ontologies and the shorthands `--shapes` accepts.
 */
abstract class BaseValidateCommand : Callable<Int> {

    @Parameters(arity = "1..*", paramLabel = "FILE",
        description = ["RDF file(s) to validate (.ttl, .trig, .jsonld, .rdf, .nt, .nq)."])
    lateinit var inputFiles: List<File>

    @Option(names = ["--shapes"], split = ",", paramLabel = "SHAPES",
        description = ["Shapes to validate against: published shape set names, shape aliases, " +
            "or SHACL files. Defaults to every published shape set of the converter."])
    var shapes: List<String> = emptyList()

    /** Short id of the converter, such as "plantuml". */
    abstract val converterId: String

    /** The shape sets used when `--shapes` is not given. */
    abstract fun defaultShapeAssets(): List<PublishedAssets.Asset>

    /** The ontologies loaded with the data, so subclass targets are reached. */
    abstract fun defaultOntologyAssets(): List<PublishedAssets.Asset>

    /** Rewrites shorthand `--shapes` tokens; by default they pass unchanged. */
    open fun expandShapeAliases(tokens: List<String>): List<String> = tokens

    /** Alias name to the IRIs of the default shapes it selects; none by default. */
    open fun shapeAliases(): Map<String, List<String>> = emptyMap()

    override fun call(): Int = try {
        val shapesModel = selectShapes()
        val data = LinkedHashModel()
        defaultOntologyAssets().forEach { data.addAll(it.load()) }
        inputFiles.forEach { data.addAll(readRdf(it)) }
        validate(shapesModel, data)
    } catch (e: Exception) {
        System.err.println("[ERROR] Validation failed: ${e.message ?: e.javaClass.simpleName}")
        2
    }

    /** The shapes named by `--shapes`, or every default shape set. */
    private fun selectShapes(): Model {
        val defaults = defaultShapeAssets()
        if (shapes.isEmpty()) return LinkedHashModel().apply { defaults.forEach { addAll(it.load()) } }
        val aliases = shapeAliases()
        val result = LinkedHashModel()
        for (token in expandShapeAliases(shapes.map { it.trim() })) {
            val asset = defaults.find { it.name == token }
            val file = File(token)
            when {
                asset != null -> result.addAll(asset.load())
                token in aliases -> {
                    val all = LinkedHashModel().apply { defaults.forEach { addAll(it.load()) } }
                    for (iri in aliases.getValue(token)) {
                        val shape = Values.iri(iri)
                        require(all.contains(shape, null, null)) { "alias '$token' names $iri, which no published shape defines" }
                        addClosure(all, shape, result)
                    }
                }
                file.isFile && file.canRead() -> result.addAll(readRdf(file))
                else -> throw IllegalArgumentException(
                    "unknown --shapes value '$token': expected a shape set (${defaults.joinToString { it.name }})" +
                        (if (aliases.isEmpty()) "" else ", an alias (${aliases.keys.joinToString()})") +
                        " or a readable SHACL file")
            }
        }
        return result
    }

    /** Copies [root]'s statements and, recursively, those of the blank nodes it points to. */
    private fun addClosure(from: Model, root: Resource, into: Model) {
        for (st in from.filter(root, null, null)) {
            into.add(st)
            val o = st.`object`
            if (o is BNode && !into.contains(o, null, null)) addClosure(from, o, into)
        }
    }

    /** Parses [file] in the RDF format its extension names. */
    private fun readRdf(file: File): Model {
        require(file.isFile && file.canRead()) { "cannot read file $file" }
        val format = Rio.getParserFormatForFileName(file.name).orElseThrow {
            IllegalArgumentException("$file: unrecognised RDF file extension")
        }
        return try {
            file.inputStream().use { Rio.parse(it, file.toURI().toString(), format) }
        } catch (e: Exception) {
            throw IllegalArgumentException("$file: ${e.message}", e)
        }
    }

    /** Loads shapes and data into a ShaclSail, prints the outcome and returns the exit code. */
    private fun validate(shapesModel: Model, data: Model): Int {
        val sail = ShaclSail(MemoryStore()).apply { isRdfsSubClassReasoning = true }
        val repo = SailRepository(sail)
        try {
            repo.connection.use { conn ->
                // Shapes and data go in one transaction: committed alone, a shape with sh:targetNode
                // would be checked, and fail, before the data is there. Each statement keeps its graph; shapes in the shape graph see
                // every graph. Triple terms (rdf:reifies objects) are stored as they are.
                conn.begin()
                conn.add(shapesModel, RDF4J.SHACL_SHAPE_GRAPH)
                conn.add(data)
                try {
                    conn.commit()
                } catch (e: Exception) {
                    val violation = generateSequence<Throwable>(e) { it.cause }
                        .filterIsInstance<ShaclSailValidationException>().firstOrNull() ?: throw e
                    conn.rollback()
                    return printReport(violation.validationReportAsModel(), shapesModel)
                }
            }
        } finally {
            repo.shutDown()
        }
        println("Validation passed: ${inputFiles.size} file(s) conform to the shapes.")
        return 0
    }

    /** Prints one line per validation result and a count line; returns 1. */
    private fun printReport(report: Model, shapesModel: Model): Int {
        val results = report.filter(null, SHACL.RESULT, null).objects().filterIsInstance<Resource>()
        for (r in results) {
            fun prop(p: IRI) = Models.getProperty(report, r, p).orElse(null)
            val source = prop(SHACL.SOURCE_SHAPE) as? Resource
            // A blank property shape is named by the node shape that holds it.
            val shapeName = source?.takeIf { it is BNode }
                ?.let { Models.subject(shapesModel.filter(null, SHACL.PROPERTY, it)).orElse(null) } ?: source
            val message = prop(SHACL.RESULT_MESSAGE)
            println("[VIOLATION] focus=${prop(SHACL.FOCUS_NODE)?.stringValue()} " +
                "shape=${shapeName?.stringValue()} path=${prop(SHACL.RESULT_PATH)?.stringValue()}: " +
                (message?.stringValue() ?: prop(SHACL.SOURCE_CONSTRAINT_COMPONENT)?.stringValue()))
        }
        println("${results.size} violation(s) found.")
        return 1
    }
}
