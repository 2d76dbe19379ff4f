/*
 * Matches metadata read from a 3MF project against registered devices and filaments. The printer
 * and each imported filament are scored against every candidate, zero scores are dropped, and the
 * rest are sorted highest first. result then turns that ranking into a MatchResult with confidence
 * NONE, AMBIGUOUS, HIGH or EXACT. Output holds one filament result per imported filament, in the
 * same order as metadata.filaments().
 */
package br.com.tortelio.printer3dmanager.usecase.produto.impressao;

import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.Filamento;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.FilamentMetadata;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.MatchConfidence;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.MatchEvidence;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.MatchResult;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.MetadataNormalizer;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.PrinterMetadata;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.SlicerMetadata;

import java.util.Comparator;
import java.util.List;

public class ConciliarMetadados3mfUseCase {

    public Output executar(
            SlicerMetadata metadata,
            List<Dispositivo> dispositivos,
            List<Filamento> filamentos
    ) {
        MatchResult<Dispositivo> printer = matchPrinter(metadata.printer(), dispositivos);
        List<MatchResult<Filamento>> filamentMatches = metadata.filaments().stream()
                .map(imported -> matchFilament(imported, filamentos))
                .toList();
        return new Output(printer, filamentMatches);
    }

    private MatchResult<Dispositivo> matchPrinter(PrinterMetadata imported, List<Dispositivo> candidates) {
        // Missing printer metadata or a model that normalizes to null gives NONE without scanning
        // candidates, which also guarantees printerScore a non-null imported model.
        if (imported == null) return none();
        String importedModel = MetadataNormalizer.text(imported.model());
        if (importedModel == null) return none();
        List<Scored<Dispositivo>> scored = candidates.stream()
                .map(value -> new Scored<>(value, printerScore(imported, value)))
                .filter(value -> value.score() > 0)
                .sorted(Comparator.<Scored<Dispositivo>>comparingInt(value -> value.score()).reversed())
                .toList();
        return result(scored, 100);
    }

    private int printerScore(PrinterMetadata imported, Dispositivo candidate) {
        String model = MetadataNormalizer.text(candidate.modelo());
        String brand = MetadataNormalizer.text(candidate.marca());
        String importedModel = MetadataNormalizer.text(imported.model());
        String manufacturer = MetadataNormalizer.text(imported.manufacturer());

        // Model scores 80 when equal after normalization, 60 when one contains the other, else 0,
        // and a matching brand adds 20. Only an equal model plus brand reaches 100; a contained
        // model with an equal brand gives 80, and a brand match alone still scores 20 and stays
        // ranked.
        int score = importedModel.equals(model) ? 80 : (model != null && (importedModel.contains(model) || model.contains(importedModel)) ? 60 : 0);
        if (manufacturer != null && brand != null
                && (manufacturer.equals(brand) || manufacturer.contains(brand) || brand.contains(manufacturer))) {
            score += 20;
        }
        return score;
    }

    private MatchResult<Filamento> matchFilament(FilamentMetadata imported, List<Filamento> candidates) {
        String material = MetadataNormalizer.material(imported.material());
        // No recognizable material gives NONE, and a non-null material is what lets filamentScore
        // call equals on it.
        if (material == null) return none();
        List<Scored<Filamento>> scored = candidates.stream()
                .map(value -> new Scored<>(value, filamentScore(imported, value)))
                .filter(value -> value.score() > 0)
                .sorted(Comparator.<Scored<Filamento>>comparingInt(value -> value.score()).reversed())
                .toList();
        return result(scored, 100);
    }

    private int filamentScore(FilamentMetadata imported, Filamento candidate) {
        String material = MetadataNormalizer.material(imported.material());
        // The material must equal the enum name of the registered type; a mismatch scores 0 and is
        // filtered out, so vendor or color can never rescue a different material.
        String registeredMaterial = candidate.filamentoTipo().name();
        if (!material.equals(registeredMaterial)) return 0;

        int score = 60;
        String vendor = MetadataNormalizer.text(imported.vendor());
        String brand = MetadataNormalizer.text(candidate.marca());
        if (vendor != null && brand != null
                && (vendor.equals(brand) || vendor.contains(brand) || brand.contains(vendor))) {
            score += 20;
        }

        String color = MetadataNormalizer.color(imported.colorHex());
        String registeredColor = MetadataNormalizer.color(candidate.corHexadecimal());
        // Color is normalized on both sides before comparing: PLA with matching vendor and color
        // scores 100 (EXACT), PLA with only matching color scores 80 (HIGH).
        if (color != null && color.equals(registeredColor)) score += 20;
        return score;
    }

    private <T> MatchResult<T> result(List<Scored<T>> scored, int exactScore) {
        if (scored.isEmpty()) return none();
        int best = scored.get(0).score();
        List<T> bestCandidates = scored.stream()
                .filter(value -> value.score() == best)
                .map(Scored::value)
                .toList();
        // A tie at the top score, even at 100, is AMBIGUOUS: all tied candidates are listed,
        // nothing is selected and no evidence is attached.
        if (bestCandidates.size() > 1) {
            return new MatchResult<>(null, MatchConfidence.AMBIGUOUS, bestCandidates, List.of());
        }
        // Only a score reaching exactScore selects a value; HIGH lists the single best candidate
        // but leaves selected null. The evidence records the best score against the threshold,
        // e.g. "80" versus "100".
        MatchConfidence confidence = best >= exactScore ? MatchConfidence.EXACT : MatchConfidence.HIGH;
        T selected = confidence == MatchConfidence.EXACT ? bestCandidates.get(0) : null;
        return new MatchResult<>(selected, confidence, bestCandidates,
                List.of(new MatchEvidence("score", Integer.toString(best), Integer.toString(exactScore), best)));
    }

    private <T> MatchResult<T> none() {
        return new MatchResult<>(null, MatchConfidence.NONE, List.of(), List.of());
    }

    public record Output(
            MatchResult<Dispositivo> printer,
            List<MatchResult<Filamento>> filaments
    ) {
        public Output {
            // List.copyOf makes the list unmodifiable and rejects a null list or null elements.
            filaments = List.copyOf(filaments);
        }
    }

    private record Scored<T>(T value, int score) {
    }
}
