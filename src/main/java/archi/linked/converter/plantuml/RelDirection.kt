/*
 * Gives the three directions a relationship can take; PumlRelationship defaults to FORWARD.
 */
package archi.linked.converter.plantuml

enum class RelDirection { FORWARD, BACKWARD, BIDIRECTIONAL }
