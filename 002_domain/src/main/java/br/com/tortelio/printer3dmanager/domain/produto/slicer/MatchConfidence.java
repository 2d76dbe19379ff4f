/*
 * Match certainty levels; MatchResult allows a selection only under EXACT or HIGH.
 */
package br.com.tortelio.printer3dmanager.domain.produto.slicer;

public enum MatchConfidence {
    EXACT,
    HIGH,
    AMBIGUOUS,
    NONE
}
