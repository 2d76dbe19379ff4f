/*
 * Outcome of matching against candidates of any type T, enforcing that only EXACT or HIGH results
 * may name a selected candidate.
 */
package br.com.tortelio.printer3dmanager.domain.produto.slicer;

import java.util.List;

public record MatchResult<T>(
        T selected,
        MatchConfidence confidence,
        List<T> candidates,
        List<MatchEvidence> evidence
) {
    public MatchResult {
        if (confidence == null) {
            throw new IllegalArgumentException("confidence obrigatoria");
        }

        // Null lists become empty and others are copied unmodifiable, so callers never see null or
        // later changes; List.copyOf also throws on null elements.
        candidates = candidates == null ? List.of() : List.copyOf(candidates);
        evidence = evidence == null ? List.of() : List.copyOf(evidence);

        if (confidence == MatchConfidence.AMBIGUOUS || confidence == MatchConfidence.NONE) {
            if (selected != null) {
                throw new IllegalArgumentException("match ambiguo ou ausente nao pode selecionar automaticamente");
            }
        }
    }

    /**
     * HIGH may carry a selection but still returns false here; only EXACT with a non-null
     * selection returns true.
     */
    public boolean canApplyAutomatically() {
        return confidence == MatchConfidence.EXACT
                && selected != null;
    }
}
