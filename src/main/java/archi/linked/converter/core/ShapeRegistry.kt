/*
 * Records which id claimed each shape (node or link) IRI, so that two different ids can never be
 * drawn as one shape.
 */
package archi.linked.converter.core

import org.eclipse.rdf4j.model.IRI

class ShapeRegistry {
    private val owners = mutableMapOf<IRI, String>()

    /** Claims [shape] for [id]; returns the other id that claimed it before, or null. */
    fun claim(shape: IRI, id: String): String? =
        owners.putIfAbsent(shape, id)?.takeIf { it != id }
}
