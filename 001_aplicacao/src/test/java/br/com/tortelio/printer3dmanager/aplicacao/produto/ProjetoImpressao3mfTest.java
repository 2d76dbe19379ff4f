/*
 * Job W8: a slicer's .3mf attached to a saved product is stored as its print project and read
 * back; replacing it needs the confirmation (without it the old file stays), and with it the new
 * file takes its place. A source chosen to be moved is removed once stored; one not chosen stays,
 * and a source that already is the stored file is kept.
 */
package br.com.tortelio.printer3dmanager.aplicacao.produto;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.tortelio.printer3dmanager.aplicacao.ContextoAplicacaoTeste;
import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.DispositivoTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.Filamento;
import br.com.tortelio.printer3dmanager.domain.configuracao.FilamentoTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;
import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.usecase.produto.SalvarProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.AnalisarArquivo3mfUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.AssociarArquivo3mfProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.ObterArquivo3mfProdutoUseCase;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Works on real files in a JUnit temporary folder, which is removed after the test, while the
 * product is saved through the shared context.
 */
class ProjetoImpressao3mfTest extends ContextoAplicacaoTeste {

    @Autowired DispositivoGateway dispositivos;
    @Autowired FilamentoGateway filamentos;
    @Autowired SalvarProdutoUseCase salvarProduto;
    @Autowired AnalisarArquivo3mfUseCase analisar;
    @Autowired AssociarArquivo3mfProdutoUseCase associar;
    @Autowired ObterArquivo3mfProdutoUseCase obter;

    /**
     * Builds a minimal zip holding a model entry and a slice_info entry. The latter carries the
     * given prediction in seconds and a weight of 10. For example, 4800 s later reads back as 80
     * min and 3600 s as 60 min.
     */
    private static Path projeto(Path pasta, String nome, int segundos) throws Exception {
        Path arquivo = pasta.resolve(nome);
        // Closing the ZipOutputStream writes the archive's central directory, then the file stream
        // is closed.
        try (OutputStream saida = Files.newOutputStream(arquivo); ZipOutputStream zip = new ZipOutputStream(saida)) {
            zip.putNextEntry(new ZipEntry("3D/3dmodel.model"));
            zip.write("""
                    <model xmlns="http://schemas.microsoft.com/3dmanufacturing/core/2015/02">
                    <metadata name="Application">BambuStudio-01.09.00.70</metadata></model>"""
                    .getBytes(StandardCharsets.UTF_8));
            // putNextEntry closes the model entry before the config entry opens.
            zip.putNextEntry(new ZipEntry("Metadata/slice_info.config"));
            zip.write(("<config><plate><metadata key=\"prediction\" value=\"" + segundos + "\"/>"
                    + "<metadata key=\"weight\" value=\"10\"/></plate></config>").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return arquivo;
    }

    @Test
    void projetoAssociadoLidoDeVoltaESubstituidoSoComConfirmacao(@TempDir Path pasta) throws Exception {
        String unico = UUID.randomUUID().toString();
        Dispositivo impressora = dispositivos.save(new Dispositivo(UUID.randomUUID(), "Impressora " + unico,
                "Marca", "Modelo", DispositivoTipo.IMPRESSORA_3D_FILAMENTO, new BigDecimal("1200"), 2000, 200, true));
        Filamento filamento = filamentos.save(Filamento.novo("Filamento " + unico, new BigDecimal("120"),
                "#FFFFFF", "Branco", FilamentoTipo.PLA));
        // This product is saved with no package, a package quantity of 0 and no suggested price.
        // Only its id matters for the print project.
        Produto produto = salvarProduto.salvar(Produto.novo("Peça " + unico, Duration.ofMinutes(90), 10, List.of(),
                List.of(filamento.id()), Map.of(), Map.of(), 3.0f, 1.5f, impressora.id(), 1, null, 0, null));
        Path primeiro = projeto(pasta, "peca.3mf", 4800);
        Path segundo = projeto(pasta, "peca-v2.3mf", 3600);

        // With both flags false, there is no confirmation to replace and the source isn't moved,
        // so the first file stays in the temp folder.
        associar.executar(new AssociarArquivo3mfProdutoUseCase.Input(produto.id(), primeiro, false, false));
        Path guardado = obter.executar(produto.id()).orElseThrow().pathAbsoluto();

        assertThat(primeiro).exists();
        // The stored copy is named print.3mf whatever the source was called, and it has the same
        // bytes as the source.
        assertThat(guardado).hasFileName("print.3mf").hasSameBinaryContentAs(primeiro);
        // The stored project's prediction of 4800 s reads back as 80 minutes.
        assertThat(analisar.executar(guardado).metrics().estimatedTime()).isEqualTo(Duration.ofMinutes(80));
        // A second project without confirmation throws IllegalStateException, and the stored file
        // keeps the first project's bytes.
        assertThatThrownBy(() -> associar.executar(
                new AssociarArquivo3mfProdutoUseCase.Input(produto.id(), segundo, false, false)))
                .isInstanceOf(IllegalStateException.class);
        assertThat(guardado).hasSameBinaryContentAs(primeiro);

        // With both flags true, the replacement is confirmed and the source is moved.
        associar.executar(new AssociarArquivo3mfProdutoUseCase.Input(produto.id(), segundo, true, true));

        // The moved source no longer exists. The stored name becomes the source's file name, while
        // the same stored path now yields 60 minutes.
        assertThat(segundo).doesNotExist();
        assertThat(obter.executar(produto.id()).orElseThrow().nomeArmazenado()).isEqualTo("peca-v2.3mf");
        assertThat(analisar.executar(guardado).metrics().estimatedTime()).isEqualTo(Duration.ofMinutes(60));

        // Attaching the stored file itself, with both flags true, keeps it in place, and it still
        // reads as 60 minutes.
        associar.executar(new AssociarArquivo3mfProdutoUseCase.Input(produto.id(), guardado, true, true));
        assertThat(analisar.executar(guardado).metrics().estimatedTime()).isEqualTo(Duration.ofMinutes(60));
    }
}
