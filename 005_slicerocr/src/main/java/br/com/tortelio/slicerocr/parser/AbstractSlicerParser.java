/*
 * Reads a total print time and a table of per-filament weights from the OCR text of a slicer
 * summary. Subclasses only decide through supports which layouts they accept. parseBlocks first
 * merges OCR blocks into visual rows, so each parsed line keeps a box and a filament colour can be
 * sampled at that row. parse has no boxes, so every colour there stays #000000. parseInternal
 * finds the time, bounds the table between a header and an end marker, and reads the weights row
 * by row. When the time or the total weight is missing, it throws with the partial result.
 */
package br.com.tortelio.slicerocr.parser;

import br.com.tortelio.slicerocr.exception.SlicerExtractionIssue;
import br.com.tortelio.slicerocr.exception.SlicerExtractorException;
import br.com.tortelio.slicerocr.model.BoundingBox;
import br.com.tortelio.slicerocr.model.FilamentData;
import br.com.tortelio.slicerocr.model.OcrBlock;
import br.com.tortelio.slicerocr.model.SlicerExtractedData;
import br.com.tortelio.slicerocr.model.SlicerExtractionPartialData;
import br.com.tortelio.slicerocr.vision.FilamentColorSampler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.OptionalDouble;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bytedeco.opencv.opencv_core.Mat;

/** Base comum dos parsers de resumo de slicers: tempo total e tabela de filamentos. */
abstract class AbstractSlicerParser implements SlicerParserStrategy {

    private static final Pattern DURATION = Pattern.compile(
            "(?i)(?:(\\d+)d)?(?:(\\d+)h)?(?:(\\d+)m)?(?:(\\d+)s)?");
    private static final Pattern WEIGHT = Pattern.compile("(?i)(\\d+(?:[.,]\\d+)?)\\s*g\\b");
    private static final Pattern LENGTH = Pattern.compile("(?i)\\d+(?:[.,]\\d+)?\\s*m\\b");
    private static final Pattern NUMBER = Pattern.compile("\\d+(?:[.,]\\d+)?");
    private static final Pattern NUMERIC_ROW = Pattern.compile("^[\\d\\s.,]+$");
    private static final Pattern INDEX = Pattern.compile("^\\s*(\\d+)\\s+");

    @Override
    public SlicerExtractedData parse(List<String> lines, Mat image) {
        return parseInternal(lines, List.of(), image);
    }

    @Override
    public SlicerExtractedData parseBlocks(List<OcrBlock> blocks, Mat image) {
        List<OcrBlock> rows = mergeRows(blocks);
        return parseInternal(rows.stream().map(OcrBlock::text).toList(), rows, image);
    }

    private List<OcrBlock> mergeRows(List<OcrBlock> blocks) {
        if (blocks.isEmpty()) return List.of();
        List<Integer> heights = blocks.stream().map(block -> block.box().height()).sorted().toList();
        // The tolerance is 60 percent of the upper-median block height, and at least 2. Heights
        // 10, 12, 20 give 7 pixels.
        int tolerance = Math.max(2, (int) Math.round(heights.get(heights.size() / 2) * .60));
        List<List<OcrBlock>> rows = new ArrayList<>();
        blocks.stream().sorted(Comparator.comparingInt(b -> b.box().y() + b.box().height() / 2))
                .forEach(block -> {
                    int center = block.box().y() + block.box().height() / 2;
                    // A block joins the first row whose first block has a centre within the
                    // tolerance, so a row's reference centre never moves as blocks are added.
                    List<OcrBlock> row = rows.stream().filter(candidate -> {
                        OcrBlock first = candidate.get(0);
                        int rowCenter = first.box().y() + first.box().height() / 2;
                        return Math.abs(center - rowCenter) <= tolerance;
                    }).findFirst().orElseGet(() -> {
                        List<OcrBlock> created = new ArrayList<>();
                        rows.add(created);
                        return created;
                    });
                    row.add(block);
                });
        // Each row becomes one block. Its text is the row's blocks joined by single spaces from
        // left to right, its box is their union, and its confidence is their mean.
        return rows.stream().map(row -> {
            List<OcrBlock> ordered = row.stream().sorted(Comparator.comparingInt(b -> b.box().x())).toList();
            String text = ordered.stream().map(OcrBlock::text).reduce((a, b) -> a + " " + b).orElse("");
            int x = ordered.stream().mapToInt(block -> block.box().x()).min().orElseThrow();
            int y = ordered.stream().mapToInt(block -> block.box().y()).min().orElseThrow();
            int right = ordered.stream().mapToInt(block -> block.box().x() + block.box().width()).max().orElseThrow();
            int bottom = ordered.stream().mapToInt(block -> block.box().y() + block.box().height()).max().orElseThrow();
            double confidence = ordered.stream().mapToDouble(OcrBlock::confidence).average().orElse(0);
            return new OcrBlock(text, confidence, new BoundingBox(x, y, right - x, bottom - y));
        }).toList();
    }

    private SlicerExtractedData parseInternal(List<String> lines, List<OcrBlock> blocks, Mat image) {
        // Every total-time line is converted and the last one that holds a duration wins.
        // durationHours returns -1 for no duration, and that value is filtered out.
        OptionalDouble hours = lines.stream().filter(this::isTotalTime).mapToDouble(this::durationHours)
                .filter(v -> v >= 0).reduce((a, b) -> b);
        List<FilamentData> filaments = new ArrayList<>();
        int tableStart = 0;
        int tableEnd = lines.size();
        boolean totalWeightColumn = false;
        boolean tableHeaderFound = false;
        // The header is the first line naming the filament or model column, and whether it also
        // names a total column decides how a row's weights are combined. The scan stops at the
        // first cost or time-estimation line, so a header below that line is never found.
        for (int i = 0; i < lines.size(); i++) {
            if (!tableHeaderFound
                    && (SlicerOcrVocabulary.lineContains(lines.get(i), SlicerOcrVocabulary.Label.FILAMENT, 2)
                    || SlicerOcrVocabulary.lineContains(lines.get(i), SlicerOcrVocabulary.Label.MODEL, 1))) {
                tableStart = i + 1;
                totalWeightColumn = SlicerOcrVocabulary.lineContains(lines.get(i), SlicerOcrVocabulary.Label.TOTAL, 1);
                tableHeaderFound = true;
            }
            if (SlicerOcrVocabulary.lineContains(lines.get(i), SlicerOcrVocabulary.Label.TOTAL_COST, 2)
                    || SlicerOcrVocabulary.lineContains(lines.get(i), SlicerOcrVocabulary.Label.TIME_ESTIMATION, 2)) {
                tableEnd = i; break;
            }
        }
        boolean awaitingWeightRow = false;
        boolean skipTotalWeightRow = false;
        for (int i = tableStart; i < tableEnd; i++) {
            // A line starting with the total label is never a filament row. Only a total line that
            // carries a length arms the skip of the row after it.
            if (SlicerOcrVocabulary.startsWith(lines.get(i), SlicerOcrVocabulary.Label.TOTAL, 1)) {
                skipTotalWeightRow = LENGTH.matcher(lines.get(i)).find();
                continue;
            }
            Matcher idx = INDEX.matcher(lines.get(i));
            List<Double> weights = weights(lines.get(i));
            if (skipTotalWeightRow) {
                // A linha seguinte a uma linha "Total" com comprimento traz os totais; ela é ignorada.
                skipTotalWeightRow = false;
                if (!weights.isEmpty() || NUMERIC_ROW.matcher(lines.get(i).strip()).matches()) continue;
            }
            boolean recoveredUnitlessWeights = false;
            Matcher length = LENGTH.matcher(lines.get(i));
            boolean hasLength = length.find();
            // Recovery runs only for a row with exactly one length and no gram value. It searches
            // only the text after that length, so the length's own digits are never read as a
            // weight.
            if (weights.isEmpty() && hasLength) {
                int endOfFirstLength = length.end();
                if (!length.find()) {
                    // Sem unidade "g" reconhecida: o OCR pode ter lido o "g" como "9" após o comprimento.
                    weights = weightsWithMisreadUnit(lines.get(i).substring(endOfFirstLength));
                    recoveredUnitlessWeights = !weights.isEmpty();
                }
            }
            // In total-column mode, a row that had a length but no weight may have its weights
            // wrapped onto the next line. That next line is accepted only if it holds nothing but
            // digits, spaces, dots and commas.
            if (weights.isEmpty() && totalWeightColumn && awaitingWeightRow
                    && NUMERIC_ROW.matcher(lines.get(i).strip()).matches()) {
                weights = weightsWithMisreadUnit(lines.get(i));
                recoveredUnitlessWeights = !weights.isEmpty();
            }
            if (weights.isEmpty()) {
                // A weightless row arms the wrapped-weight case only when it carried a length. Any
                // other weightless row clears it.
                awaitingWeightRow = hasLength;
                continue;
            }
            awaitingWeightRow = false;
            // The leading row number becomes the index unless the weights were recovered or no
            // number leads the row. In those cases the index is one past the filaments found so
            // far.
            int index = !recoveredUnitlessWeights && idx.find()
                    ? Integer.parseInt(idx.group(1)) : filaments.size() + 1;
            // With a total column the last weight is taken as the row total, and otherwise the
            // row's weights are summed. For 40.1g 2.5g this gives 2.5 with a total column and 42.6
            // without one.
            double weight = totalWeightColumn ? weights.get(weights.size() - 1)
                    : weights.stream().mapToDouble(Double::doubleValue).sum();
            String color = "#000000";
            // Colour sampling assumes that line i and block i describe the same row. That holds
            // only when the lines came from parseBlocks.
            if (i < blocks.size() && image != null && !image.empty()) {
                color = new FilamentColorSampler().sample(image, blocks.get(i).box());
            }
            filaments.add(new FilamentData(index, color, weight));
        }
        OptionalDouble total = filaments.isEmpty() ? OptionalDouble.empty()
                : OptionalDouble.of(filaments.stream().mapToDouble(FilamentData::weightGrams).sum());
        SlicerExtractionPartialData partial = new SlicerExtractionPartialData(hours, total, filaments);
        List<SlicerExtractionIssue> issues = new ArrayList<>();
        // Each missing value adds an issue whose reason says whether its label was seen. This lets
        // a caller tell a cropped image from an unreadable value.
        if (hours.isEmpty()) {
            boolean totalLabelSeen = lines.stream().anyMatch(this::isTotalTime);
            String reason = totalLabelSeen
                    ? "o rótulo de tempo total foi localizado, mas o valor não contém uma duração reconhecível (por exemplo, 1h20m)."
                    : "nenhuma linha com o rótulo de tempo total foi reconhecida; a imagem pode estar cortada, desfocada ou com contraste insuficiente.";
            issues.add(new SlicerExtractionIssue(SlicerExtractionIssue.Field.TOTAL_TIME, reason));
        }
        if (total.isEmpty()) {
            String reason = tableHeaderFound
                    ? "o cabeçalho de filamentos foi localizado, mas nenhuma linha com peso em gramas foi reconhecida antes da seção de tempo; o OCR pode ter omitido ou confundido a unidade 'g'."
                    : "o cabeçalho da tabela de filamentos não foi reconhecido; a área pode estar cortada, desfocada ou com contraste insuficiente.";
            issues.add(new SlicerExtractionIssue(SlicerExtractionIssue.Field.TOTAL_WEIGHT, reason));
        }
        // Any issue aborts the parse with an exception that carries the partial data. A returned
        // result therefore always has both a time and a total weight.
        if (!issues.isEmpty()) throw new SlicerExtractorException(issues, partial);
        return new SlicerExtractedData(hours.orElseThrow(), total.orElseThrow(), filaments);
    }

    private boolean isTotalTime(String line) {
        return SlicerOcrVocabulary.lineContains(line, SlicerOcrVocabulary.Label.TOTAL_TIME, 1)
                || SlicerOcrVocabulary.startsWith(line, SlicerOcrVocabulary.Label.TOTAL, 1);
    }

    /**
     * Whitespace is removed first, so 1 h 20 m reads as 1h20m and gives 1.333 hours, and 1d2h
     * gives 26. The pattern also matches empty text at every position, so only non-empty matches
     * count, and the last one wins.
     */
    private double durationHours(String line) {
        Matcher m = DURATION.matcher(line.replaceAll("\\s+", ""));
        double last = -1;
        while (m.find()) if (!m.group().isEmpty()) last = intOrZero(m.group(1)) * 24
                + intOrZero(m.group(2)) + intOrZero(m.group(3)) / 60.0 + intOrZero(m.group(4)) / 3600.0;
        return last;
    }

    private List<Double> weights(String line) {
        List<Double> result = new ArrayList<>();
        Matcher m = WEIGHT.matcher(line);
        while (m.find()) result.add(Double.parseDouble(m.group(1).replace(',', '.')));
        return result;
    }

    /**
     * Keeps only numbers whose last digit is taken to be a misread g, and drops that digit: 12,59
     * becomes 12.5 and 409 becomes 40. A lone 9 and numbers not ending in 9 are skipped.
     */
    private List<Double> weightsWithMisreadUnit(String line) {
        List<Double> result = new ArrayList<>();
        Matcher matcher = NUMBER.matcher(line);
        while (matcher.find()) {
            String token = matcher.group().replace(',', '.');
            if (token.endsWith("9") && token.length() > 1) {
                token = token.substring(0, token.length() - 1);
                result.add(Double.parseDouble(token));
            }
        }
        return result;
    }

    private int intOrZero(String value) {
        return value == null ? 0 : Integer.parseInt(value);
    }
}
