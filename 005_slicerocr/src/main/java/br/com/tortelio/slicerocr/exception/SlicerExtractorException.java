/*
 * Runtime exception for every extraction failure. The message and message-plus-cause constructors
 * carry an empty issue list and no partial data. The issue constructor builds a multi-line message
 * that lists each missing field with its reason, followed by whatever totals were recovered.
 */
package br.com.tortelio.slicerocr.exception;

import br.com.tortelio.slicerocr.model.SlicerExtractionPartialData;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Indica falha de imagem, OCR, parser ou conversao durante a extracao.
 */
public class SlicerExtractorException extends RuntimeException {
    private final List<SlicerExtractionIssue> issues;
    private final SlicerExtractionPartialData partialData;

    public SlicerExtractorException(final String message) {
        this(message, null, List.of(), null);
    }

    public SlicerExtractorException(final String message, final Throwable cause) {
        this(message, cause, List.of(), null);
    }

    public SlicerExtractorException(final List<SlicerExtractionIssue> issues,
            final SlicerExtractionPartialData partialData) {
        // buildMessage runs first and tolerates a null list, but List.copyOf then throws
        // NullPointerException for a null list or null elements. The copy shields the exception
        // from later changes to the caller's list.
        this(buildMessage(issues, partialData), null, List.copyOf(issues), partialData);
    }

    private SlicerExtractorException(final String message, final Throwable cause,
            final List<SlicerExtractionIssue> issues, final SlicerExtractionPartialData partialData) {
        super(message, cause);
        this.issues = issues;
        this.partialData = partialData;
    }

    public List<SlicerExtractionIssue> issues() {
        return issues;
    }

    public Optional<SlicerExtractionPartialData> partialData() {
        return Optional.ofNullable(partialData);
    }

    private static String buildMessage(final List<SlicerExtractionIssue> issues,
            final SlicerExtractionPartialData partialData) {
        if (issues == null || issues.isEmpty()) {
            return "A extração OCR não foi concluída.";
        }
        final StringBuilder message = new StringBuilder("Extração OCR incompleta.");
        for (final SlicerExtractionIssue issue : issues) {
            message.append(System.lineSeparator())
                    .append("Campo não extraído: ").append(issue.field().displayName())
                    .append(". Motivo: ").append(issue.reason());
        }
        // Filaments alone make hasAnyValue true, but only time and weight are printed, so the
        // header line can appear with no values after it.
        if (partialData != null && partialData.hasAnyValue()) {
            message.append(System.lineSeparator()).append("Dados extraídos com sucesso:");
            partialData.totalTimeHours()
                    .ifPresent(value -> message.append(" tempo total = ").append(formatDuration(value)).append(';'));
            partialData.totalWeightGrams()
                    .ifPresent(value -> message.append(" peso total = ")
                            .append(String.format(Locale.ROOT, "%.2f g", value)).append(';'));
        }
        return message.toString();
    }

    private static String formatDuration(final double hours) {
        // Hours are rounded to whole minutes before being split. For example, 1.5 h gives 90 min
        // and prints "1h30", and 2.999 h gives 179.94, which rounds to 180 and prints "3h00".
        final long totalMinutes = Math.round(hours * 60L);
        return (totalMinutes / 60L) + "h" + String.format(Locale.ROOT, "%02d", totalMinutes % 60L);
    }
}
