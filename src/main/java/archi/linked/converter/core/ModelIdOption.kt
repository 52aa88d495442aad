/*
 * Decides whether --model-id applies to a run: only to a single input, since several inputs each
 * need their own id.
 */
package archi.linked.converter.core

object ModelIdOption {
    /** [modelId] when one input is selected; null, with a warning, when it is given for several. */
    fun resolve(modelId: String?, inputCount: Int, indexed: Boolean, warn: (String) -> Unit): String? {
        if (modelId == null || inputCount <= 1) return modelId
        val which = if (indexed) "the diagram index selects" else "are given"
        warn("--model-id is ignored: $inputCount inputs $which, and each takes its own id.")
        return null
    }
}
