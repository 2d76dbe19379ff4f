/*
 * Port through which the 3MF analysis use case turns a validated file path into SlicerMetadata.
 */
package br.com.tortelio.printer3dmanager.usecase.produto.impressao;

import br.com.tortelio.printer3dmanager.domain.produto.slicer.SlicerMetadata;

import java.nio.file.Path;

public interface SlicerProjectReader {

    SlicerMetadata read(Path file);
}
