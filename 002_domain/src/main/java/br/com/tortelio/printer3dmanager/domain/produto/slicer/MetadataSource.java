/*
 * Tags printer and filament metadata with its origin within the file, or INFERRED.
 */
package br.com.tortelio.printer3dmanager.domain.produto.slicer;

public enum MetadataSource {
    THREE_MF_CORE,
    BAMBU_PROJECT_SETTINGS,
    BAMBU_MODEL_SETTINGS,
    BAMBU_SLICE_INFO,
    INFERRED
}
