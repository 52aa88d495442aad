/*
 * Lists the fixed set of relationship kinds a PumlRelationship can carry, including UNKNOWN.
 */
package archi.linked.converter.plantuml

enum class RelType {
    ASSOCIATION, DEPENDENCY, REALIZATION, GENERALIZATION,
    COMPOSITION, AGGREGATION, USES,
    SEQUENCE_CALL, SEQUENCE_RETURN, SEQUENCE_ASYNC,
    STATE_TRANSITION, INCLUDE, EXTEND, UNKNOWN
}
