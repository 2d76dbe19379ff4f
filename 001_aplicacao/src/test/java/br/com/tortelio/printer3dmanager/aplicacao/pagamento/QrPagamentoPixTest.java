/*
 * Pix QR job of the quote and consignment screens: a valid static Pix QR PNG is accepted, kept as
 * the preferred QR and validated again from the kept file (no extension) as image/png; a QR with a
 * wrong CRC or with a fixed amount is refused with its code.
 */
package br.com.tortelio.printer3dmanager.aplicacao.pagamento;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.tortelio.printer3dmanager.aplicacao.ContextoAplicacaoTeste;
import br.com.tortelio.printer3dmanager.aplicacao.ui.pagamento.QrPagamentoPreferencia;
import br.com.tortelio.printer3dmanager.domain.consignacao.QrPagamentoValidado;
import br.com.tortelio.printer3dmanager.domain.exception.ErroLocalizavel;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ValidarQrPagamentoUseCase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the Pix QR validator and the kept-QR preference from the Spring context on PNGs written by
 * QrPixTeste.
 */
class QrPagamentoPixTest extends ContextoAplicacaoTeste {

    @Autowired
    ValidarQrPagamentoUseCase validar;

    /**
     * Keeps a validated QR as the user's preferred QR and reports which file it kept.
     */
    @Autowired
    QrPagamentoPreferencia preferencia;

    @Test
    void qrPixAceitoGuardadoEValidadoDeNovoDoArquivoGuardado(@TempDir Path pasta) throws Exception {
        // A null amount leaves field 54 out, which makes the QR static.
        String payload = QrPixTeste.payload("pix@exemplo.com", null);
        Path png = QrPixTeste.png(pasta.resolve("qr.png"), payload);

        // Validation returns the decoded payload together with the original image bytes and their
        // MIME type.
        QrPagamentoValidado qr = validar.validar(png);
        Path guardado = preferencia.salvar(qr);
        // The kept file is fed back through the same validator, so it must still be a readable PNG
        // with the same payload.
        QrPagamentoValidado relido = validar.validar(guardado);

        assertThat(qr.payload()).isEqualTo(payload);
        // The image is kept byte for byte as written, not re-encoded.
        assertThat(qr.imagem()).isEqualTo(Files.readAllBytes(png));
        assertThat(preferencia.arquivoSalvo()).contains(guardado);
        assertThat(relido.payload()).isEqualTo(payload);
        assertThat(relido.imagem()).isEqualTo(qr.imagem());
        assertThat(relido.mimeType()).isEqualTo("image/png");
    }

    @Test
    void qrComCrcErradoOuValorFixoRecusadoComSeuCodigo(@TempDir Path pasta) {
        // Only the last four hex digits change, by one modulo 0x10000, so the body is valid and
        // only the checksum is wrong.
        Path crcErrado = QrPixTeste.png(pasta.resolve("crc.png"),
                QrPixTeste.comCrcErrado(QrPixTeste.payload("pix@exemplo.com", null)));
        // An amount of 10.00 adds field 54, which the validator refuses with its own code.
        Path valorFixo = QrPixTeste.png(pasta.resolve("valor.png"), QrPixTeste.payload("pix@exemplo.com", "10.00"));

        assertThatThrownBy(() -> validar.validar(crcErrado)).isInstanceOfSatisfying(ErroLocalizavel.class,
                e -> assertThat(e.codigo()).isEqualTo("erro.consignacao.qrCrcInvalido"));
        assertThatThrownBy(() -> validar.validar(valorFixo)).isInstanceOfSatisfying(ErroLocalizavel.class,
                e -> assertThat(e.codigo()).isEqualTo("erro.consignacao.qrComValorFixo"));
    }
}
