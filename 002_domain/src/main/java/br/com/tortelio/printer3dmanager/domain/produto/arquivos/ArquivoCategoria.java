/*
 * Kinds of stored product file: an image or a 3MF print file.
 */
package br.com.tortelio.printer3dmanager.domain.produto.arquivos;

public enum ArquivoCategoria {
    IMAGEM,
    IMPRESSAO_3MF
}
