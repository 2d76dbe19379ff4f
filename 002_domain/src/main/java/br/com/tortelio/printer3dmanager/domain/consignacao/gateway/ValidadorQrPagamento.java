/*
 * Declares validation of a payment QR taken from a file, which produces a QrPagamentoValidado.
 */
package br.com.tortelio.printer3dmanager.domain.consignacao.gateway;

import br.com.tortelio.printer3dmanager.domain.consignacao.QrPagamentoValidado;

import java.nio.file.Path;

public interface ValidadorQrPagamento {

    QrPagamentoValidado validar(Path arquivo);
}
