/*
 * Contract for slicer parsers: supports detects a slicer from OCR lines, and parse builds the
 * extracted data, with the image given for pixel lookups.
 */
package br.com.tortelio.slicerocr.parser;

import br.com.tortelio.slicerocr.model.OcrBlock;
import br.com.tortelio.slicerocr.model.SlicerExtractedData;

import java.util.List;

import org.bytedeco.opencv.opencv_core.Mat;

public interface SlicerParserStrategy {
    boolean supports(List<String> lines);

    SlicerExtractedData parse(List<String> lines, Mat image);

    /**
     * Block positions are dropped; only each block's text reaches parse, in block order.
     */
    default SlicerExtractedData parseBlocks(List<OcrBlock> blocks, Mat image) {
        return parse(blocks.stream().map(OcrBlock::text).toList(), image);
    }
}
