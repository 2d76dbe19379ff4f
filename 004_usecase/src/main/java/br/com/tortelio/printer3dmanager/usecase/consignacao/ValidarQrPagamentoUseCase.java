/*
 * Hands an image path to the injected ValidadorQrPagamento and returns its QrPagamentoValidado
 * unchanged.
 */
package br.com.tortelio.printer3dmanager.usecase.consignacao;

import br.com.tortelio.printer3dmanager.domain.consignacao.QrPagamentoValidado;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ValidadorQrPagamento;

import java.nio.file.Path;
import java.util.Objects;

public class ValidarQrPagamentoUseCase {

    private final ValidadorQrPagamento validador;

    public ValidarQrPagamentoUseCase(ValidadorQrPagamento validador) {
        this.validador = Objects.requireNonNull(validador);
    }

    public QrPagamentoValidado validar(Path imagem) {
        // A null path fails with NullPointerException before the validator is reached.
        return validador.validar(Objects.requireNonNull(imagem));
    }
}
