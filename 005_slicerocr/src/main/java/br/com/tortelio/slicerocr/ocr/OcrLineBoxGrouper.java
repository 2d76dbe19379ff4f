/*
 * Turns raw text-detection boxes into padded line segments inside an image of known size. group
 * clamps each box to the image and drops boxes wholly inside a larger one. It takes the median box
 * height as the scale for every later threshold. It then assigns boxes to horizontal rows through
 * belongs and splits each row at wide horizontal gaps. segment merges each run into one padded box
 * with the mean confidence and the original boxes as sources. Row recomputes its extent from its
 * boxes on every query, so a row's bounds widen as boxes join it.
 */
package br.com.tortelio.slicerocr.ocr;

import br.com.tortelio.slicerocr.model.BoundingBox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/** Agrupa detecções locais em faixas horizontais de texto. */
final class OcrLineBoxGrouper {
    private static final double MIN_VERTICAL_OVERLAP = .35;
    private static final double MAX_CENTER_DISTANCE = .70;
    private static final double MAX_BASELINE_DISTANCE = .80;
    private static final double MAX_HORIZONTAL_GAP = 15.0;

    List<LineSegment> group(List<DetectedBox> detected, int imageWidth, int imageHeight) {
        if (imageWidth < 1 || imageHeight < 1) return List.of();
        List<DetectedBox> valid = detected.stream()
                .map(box -> normalize(box, imageWidth, imageHeight)).filter(Objects::nonNull)
                .sorted(Comparator.comparingLong(DetectedBox::area).reversed()).toList();
        // Boxes arrive largest first, so a box is kept only if no kept box encloses it.
        // Containment is inclusive, so an exact duplicate of a kept box is also dropped.
        List<DetectedBox> deduplicated = new ArrayList<>();
        for (DetectedBox candidate : valid) {
            if (deduplicated.stream().noneMatch(kept -> contains(kept, candidate)))
                deduplicated.add(candidate);
        }
        if (deduplicated.isEmpty()) return List.of();
        // This median scales row matching, gap splitting and padding. Heights 10, 12, 20 give 12,
        // and heights 10, 12 give 11.
        double medianHeight = median(deduplicated.stream().map(DetectedBox::height).sorted().toList());
        List<Row> rows = new ArrayList<>();
        // Boxes are visited from top to bottom by centre. Each box joins the qualifying row whose
        // centre is nearest, or starts a new row when none qualifies.
        deduplicated.stream()
                .sorted(Comparator.comparingDouble(DetectedBox::centerY).thenComparingInt(DetectedBox::x))
                .forEach(box -> rows.stream().filter(candidate -> belongs(candidate, box, medianHeight))
                        .min(Comparator.comparingDouble(row -> Math.abs(row.centerY() - box.centerY())))
                        .orElseGet(() -> {
                            Row created = new Row();
                            rows.add(created);
                            return created;
                        }).boxes.add(box));
        // Padding grows with text size: a median height of 20 gives 10 pixels sideways and 5
        // vertically, and padding never drops below 2 and 1.
        int padX = Math.max(2, (int) Math.round(medianHeight * .50));
        int padY = Math.max(1, (int) Math.round(medianHeight * .25));
        List<LineSegment> segments = new ArrayList<>();
        for (Row row : rows) {
            List<DetectedBox> ordered = row.boxes.stream().sorted(Comparator.comparingInt(DetectedBox::x)).toList();
            List<DetectedBox> current = new ArrayList<>();
            for (DetectedBox box : ordered) {
                if (!current.isEmpty()) {
                    DetectedBox previous = current.get(current.size() - 1);
                    int gap = box.x() - (previous.x() + previous.width());
                    // A gap wider than fifteen median heights, 300 pixels when the median is 20,
                    // closes the current segment. Overlapping boxes give a negative gap and never
                    // split.
                    if (gap > medianHeight * MAX_HORIZONTAL_GAP) {
                        segments.add(segment(current, padX, padY, imageWidth, imageHeight));
                        current = new ArrayList<>();
                    }
                }
                current.add(box);
            }
            if (!current.isEmpty()) segments.add(segment(current, padX, padY, imageWidth, imageHeight));
        }
        // Segments come out in reading order, by padded top edge and then by left edge.
        return segments.stream().sorted(Comparator.comparingInt((LineSegment s) -> s.box().y())
                .thenComparingInt(s -> s.box().x())).toList();
    }

    /**
     * A box joins a row when the vertical overlap reaches 35 percent of the shorter height or the
     * centres lie within 0.7 median heights, and the bottom edges also lie within 0.8 median
     * heights. With median 20, a row spanning 100 to 120 and a box spanning 105 to 124 overlap by
     * 15 of 19, and their bottoms differ by 4, under the limit of 16, so the box joins.
     */
    private boolean belongs(Row row, DetectedBox box, double medianHeight) {
        int top = Math.max(row.minY(), box.y());
        int bottom = Math.min(row.maxY(), box.y() + box.height());
        double overlap = Math.max(0, bottom - top) / (double) Math.min(row.height(), box.height());
        double centerDistance = Math.abs(row.centerY() - box.centerY());
        double baselineDistance = Math.abs(row.maxY() - (box.y() + box.height()));
        return (overlap >= MIN_VERTICAL_OVERLAP || centerDistance <= medianHeight * MAX_CENTER_DISTANCE)
                && baselineDistance <= medianHeight * MAX_BASELINE_DISTANCE;
    }

    /**
     * Takes the union of the run's boxes, widens it by the padding and clamps it back into the
     * image. Callers never pass an empty run, and the min and max lookups rely on that.
     */
    private LineSegment segment(List<DetectedBox> boxes, int padX, int padY, int width, int height) {
        int left = boxes.stream().mapToInt(DetectedBox::x).min().orElseThrow();
        int top = boxes.stream().mapToInt(DetectedBox::y).min().orElseThrow();
        int right = boxes.stream().mapToInt(b -> b.x() + b.width()).max().orElseThrow();
        int bottom = boxes.stream().mapToInt(b -> b.y() + b.height()).max().orElseThrow();
        left = Math.max(0, left - padX); top = Math.max(0, top - padY);
        right = Math.min(width, right + padX); bottom = Math.min(height, bottom + padY);
        double confidence = boxes.stream().mapToDouble(DetectedBox::confidence).average().orElse(0);
        List<BoundingBox> sources = boxes.stream()
                .map(b -> new BoundingBox(b.x(), b.y(), b.width(), b.height())).toList();
        return new LineSegment(new BoundingBox(left, top, right - left, bottom - top), confidence, sources);
    }

    private DetectedBox normalize(DetectedBox box, int width, int height) {
        // Right and bottom edges are summed as long, so a large x plus width cannot wrap before
        // clamping. A box left with no width or height inside the image, or with a non-finite
        // confidence, is discarded. Confidence is pinned to the range 0 to 1.
        long rawRight = (long) box.x() + box.width(), rawBottom = (long) box.y() + box.height();
        int left = clamp(box.x(), 0, width), top = clamp(box.y(), 0, height);
        int right = clamp(rawRight, 0, width), bottom = clamp(rawBottom, 0, height);
        if (right <= left || bottom <= top || !Double.isFinite(box.confidence())) return null;
        return new DetectedBox(left, top, right - left, bottom - top,
                Math.max(0, Math.min(1, box.confidence())));
    }

    private boolean contains(DetectedBox outer, DetectedBox inner) {
        return outer.x() <= inner.x() && outer.y() <= inner.y()
                && outer.x() + outer.width() >= inner.x() + inner.width()
                && outer.y() + outer.height() >= inner.y() + inner.height();
    }

    private double median(List<Integer> sorted) {
        int middle = sorted.size() / 2;
        return sorted.size() % 2 == 1 ? sorted.get(middle)
                : (sorted.get(middle - 1) + sorted.get(middle)) / 2.0;
    }

    private int clamp(long value, int min, int max) {
        return (int) Math.max(min, Math.min(max, value));
    }

    record DetectedBox(int x, int y, int width, int height, double confidence) {
        long area() { return (long) width * height; }
        double centerY() { return y + height / 2.0; }
    }

    record LineSegment(BoundingBox box, double confidence, List<BoundingBox> sources) {
        /**
         * Sources are copied into an unmodifiable list, so later changes to the caller's list do
         * not reach the segment.
         */
        LineSegment { sources = List.copyOf(sources); }
        int sourceBoxes() { return sources.size(); }
    }

    private static final class Row {
        private final List<DetectedBox> boxes = new ArrayList<>();
        int minY() { return boxes.stream().mapToInt(DetectedBox::y).min().orElseThrow(); }
        int maxY() { return boxes.stream().mapToInt(b -> b.y() + b.height()).max().orElseThrow(); }
        int height() { return maxY() - minY(); }
        double centerY() { return (minY() + maxY()) / 2.0; }
    }
}
