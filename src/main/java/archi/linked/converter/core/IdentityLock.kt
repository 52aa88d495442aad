/*
 * Keeps identity-lock.yaml beside the diagram index: the model id, view id and lifecycle state
 * each diagram was last converted with. A later run that changes an id without listing the old
 * one as former, or moves to a state that cannot follow the recorded one, fails unless allowed.
 * The record is written back only after a good run.
 */
package archi.linked.converter.core

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import java.io.File

class IdentityLock private constructor(private val file: File) {

    private data class Entry(val modelId: String?, val viewId: String?, val state: LifecycleState?)

    private val entries: MutableMap<String, Entry> = read()

    fun reconcile(
        sourcePath: String,
        modelId: String,
        viewId: String,
        formerModelIds: List<String>,
        formerViewIds: List<String>,
        state: LifecycleState?,
        allowIdentityChange: Boolean,
        allowStateChange: Boolean,
    ) {
        val recorded = entries[sourcePath]
        if (recorded != null && !allowIdentityChange) {
            requireSameId(sourcePath, "model", recorded.modelId, modelId, formerModelIds)
            requireSameId(sourcePath, "view", recorded.viewId, viewId, formerViewIds)
        }
        if (recorded != null) checkTransition(sourcePath, recorded.state, state, allowStateChange)
        entries[sourcePath] = Entry(modelId, viewId, state ?: recorded?.state)
    }

    /** Checks the state of entries this run leaves out; returns a notice for each illegal change that was allowed. */
    fun reconcileWithheld(withheld: List<ModelMetadata>, allowStateChange: Boolean): List<String> =
        withheld.mapNotNull { meta ->
            val recorded = entries[meta.fileName] ?: return@mapNotNull null
            val notice = checkTransition(meta.fileName, recorded.state, meta.state, allowStateChange)
            entries[meta.fileName] = recorded.copy(state = meta.state ?: recorded.state)
            notice
        }

    fun write() {
        val data = mapOf("diagrams" to entries.toSortedMap().mapValues { (_, e) ->
            listOfNotNull(
                e.modelId?.let { "modelId" to it }, e.viewId?.let { "viewId" to it }, e.state?.let { "state" to it.id },
            ).toMap()
        })
        val options = DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }
        file.writeText("# Written by convert: the ids and state each diagram was last converted with.\n" +
            Yaml(options).dump(data))
    }

    private fun requireSameId(path: String, kind: String, recorded: String?, now: String, former: List<String>) {
        if (recorded == null || recorded == now || recorded in former) return
        throw IllegalStateException(
            "$path: the $kind id changed from '$recorded' (${file.name}) to '$now'. List '$recorded' as a " +
                "former $kind id in the diagram index, or pass --allow-identity-change."
        )
    }

    private fun checkTransition(path: String, from: LifecycleState?, to: LifecycleState?, allow: Boolean): String? {
        if (from == null || to == null || to.canFollow(from)) return null
        val change = "$path: lifecycle state '${from.id}' (${file.name}) cannot move to '${to.id}'"
        check(allow) { "$change. Pass --allow-state-change to accept it." }
        return "$change; accepted by --allow-state-change."
    }

    private fun read(): MutableMap<String, Entry> {
        if (!file.isFile) return mutableMapOf()
        val root = file.reader().use { Yaml().load<Any?>(it) } as? Map<*, *>
        return (root?.get("diagrams") as? Map<*, *>).orEmpty().entries.associateTo(mutableMapOf()) { (path, node) ->
            val e = node as? Map<*, *> ?: emptyMap<Any, Any>()
            path.toString() to Entry(
                e["modelId"]?.toString(), e["viewId"]?.toString(), e["state"]?.toString()?.let(LifecycleState::parse),
            )
        }
    }

    companion object {
        const val FILE_NAME = "identity-lock.yaml"

        /** The lock beside [index], or null without an index. */
        fun beside(index: File?): IdentityLock? =
            index?.let { IdentityLock(File(it.absoluteFile.parentFile, FILE_NAME)) }
    }
}
