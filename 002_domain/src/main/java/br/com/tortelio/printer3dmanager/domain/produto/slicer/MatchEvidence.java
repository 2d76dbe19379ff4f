/*
 * One compared field, with its imported value, registered value and score.
 */
package br.com.tortelio.printer3dmanager.domain.produto.slicer;

public record MatchEvidence(
        String field,
        String importedValue,
        String registeredValue,
        int score
) {
}
