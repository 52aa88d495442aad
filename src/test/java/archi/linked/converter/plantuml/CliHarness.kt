/*
 * Test helper: runs the program's main in a child JVM, capturing its exit code, stdout and stderr,
 * and reads RDF files back.
 */
package archi.linked.converter.plantuml

import org.eclipse.rdf4j.model.IRI
import org.eclipse.rdf4j.model.Model
import org.eclipse.rdf4j.model.util.Values
import org.eclipse.rdf4j.rio.RDFFormat
import org.eclipse.rdf4j.rio.Rio
import java.io.File
import java.util.concurrent.CompletableFuture

data class CliResult(val code: Int, val out: String, val err: String)

/** Runs the program in its own JVM, as commands that fail end the process with their exit code. */
fun runCli(vararg args: String): CliResult {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "archi.linked.converter.plantuml.MainKt", *args)
        .redirectError(ProcessBuilder.Redirect.PIPE).start()
    val err = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
    val out = process.inputStream.bufferedReader().readText()
    return CliResult(process.waitFor(), out, err.get())
}

fun File.write(name: String, text: String): File = resolve(name).apply { parentFile.mkdirs(); writeText(text.trimIndent() + "\n") }

fun readRdf(file: File, format: RDFFormat = Rio.getParserFormatForFileName(file.name).get()): Model =
    file.inputStream().use { Rio.parse(it, "", format) }

/** An IRI convert mints under the base [BASE], such as `la("shop/element/Order")`. */
fun la(path: String): IRI = Values.iri("${BASE}plantuml/$path")

const val BASE = "https://example.org/la/"

val CLASSES = """
    '!la-model:shop
    '!la-view:classes
    @startuml
    title Shop classes
    class Order
    class Customer
    Customer "1" -- "*" Order : places
    @enduml
"""

val SEQUENCE = """
    '!la-model:shop
    '!la-view:checkout
    @startuml
    title Checkout
    actor User
    participant Shop
    User -> Shop : checkout
    Shop --> User : receipt
    @enduml
"""
