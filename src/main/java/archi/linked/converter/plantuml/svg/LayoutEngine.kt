/*
 * Lists the layout choices callers pass to the SVG renderer; the constants carry no data or
 * behavior of their own.
 */
package archi.linked.converter.plantuml.svg

/**
 * The layout engine PlantUML lays a diagram out with.
 *
 * - [DOT] — Graphviz `dot`; requires Graphviz on the host.
 * - [SMETANA] — PlantUML's bundled Java layout; always available, no native binary.
 * - [AUTO] — use `dot` when Graphviz is present, otherwise fall back to [SMETANA].
 *
 */
enum class LayoutEngine {
    AUTO,
    DOT,
    SMETANA,
}
