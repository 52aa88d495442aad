/*
 * Lists the kinds of PlantUML diagram the parser tells apart; UNKNOWN stands for any other.
 */
package archi.linked.converter.plantuml

enum class DiagramType { CLASS, COMPONENT, SEQUENCE, USECASE, ACTIVITY, STATE, DEPLOYMENT, UNKNOWN }
