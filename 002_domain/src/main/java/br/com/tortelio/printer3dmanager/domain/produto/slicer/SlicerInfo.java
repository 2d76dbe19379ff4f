/*
 * Name and version of the slicer that produced a file.
 */
package br.com.tortelio.printer3dmanager.domain.produto.slicer;

public record SlicerInfo(String name, String version) {
}
