/*
 * Finds the assertion that declares a given predicate, such as a view's viewpoint, among the
 * extension assertions, with predicates expanded through the declared prefixes.
 */
package archi.linked.converter.core

import archi.linked.converter.core.extension.ExtensionAssertion
import archi.linked.converter.core.extension.expandIri

object Conformance {
    /** The first of [assertions] whose predicate expands to [predicateIri], or null. */
    fun declaredAssertion(
        assertions: List<ExtensionAssertion>,
        prefixes: Map<String, String>,
        predicateIri: String,
    ): ExtensionAssertion? = assertions.firstOrNull { expandIri(it.predicate, prefixes) == predicateIri }
}
