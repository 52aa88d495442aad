/*
 * Checks that an id a file declares agrees with the one the diagram index (or --model-id) gives,
 * and returns the id that stands.
 */
package archi.linked.converter.core

import java.io.File

object IdentityAgreement {
    /** [declared] or else [fallback]; both given and different is an error naming both. */
    fun reconcile(kind: String, declared: String?, fallback: String?, input: File, indexFile: File?): String? {
        if (declared != null && fallback != null && declared != fallback) {
            val other = indexFile?.let { "the diagram index ${it.name}" } ?: "--model-id"
            throw IllegalArgumentException(
                "${input.name} declares $kind id '$declared' but $other gives '$fallback'. Make them agree."
            )
        }
        return declared ?: fallback
    }
}
