/*
 * Maps consignment revisions to PDF locations under one configured base directory and converts
 * between absolute paths and the relative strings that get stored. Final documents go into a
 * folder per consignment and revision, while previews share one folder and are named by the
 * revision's id. relativizar and resolver are inverses: the string from relativizar resolves back
 * to the same absolute path, and both reject anything outside base.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.consignacao;

import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.gateway.ArmazenamentoDocumentoConsignacao;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ArmazenamentoDocumentoConsignacaoImpl implements ArmazenamentoDocumentoConsignacao {

    private final Path base;

    public ArmazenamentoDocumentoConsignacaoImpl(@Value("${app.storage.base-dir}") String base) {
        // Normalizing once here keeps the startsWith checks below valid, since both sides are
        // compared in absolute normalized form.
        this.base = Path.of(base).toAbsolutePath().normalize();
    }

    @Override
    public Path destinoDefinitivo(Consignacao consignacao) {
        return base.resolve("consignacoes")
                .resolve(consignacao.consignacaoId().toString())
                .resolve("revisoes")
                .resolve(Integer.toString(consignacao.revisao()))
                .resolve(nome(consignacao))
                .normalize();
    }

    @Override
    public Path destinoPrevia(Consignacao consignacao) {
        return base.resolve("consignacoes")
                .resolve("previas")
                .resolve(consignacao.id() + ".pdf")
                .normalize();
    }

    @Override
    public Path resolver(String caminhoPersistido) {
        Path resolvido = base.resolve(caminhoPersistido).normalize();
        // A stored string containing ".." segments or an absolute path can resolve outside base,
        // so it is rejected instead of returned.
        if (!resolvido.startsWith(base)) {
            throw new IllegalArgumentException("Caminho de documento inválido");
        }
        return resolvido;
    }

    @Override
    public String relativizar(Path caminho) {
        Path normalizado = caminho.toAbsolutePath().normalize();
        if (!normalizado.startsWith(base)) {
            throw new IllegalArgumentException("Documento fora do armazenamento gerenciado");
        }
        return base.relativize(normalizado).toString();
    }

    private static String nome(Consignacao consignacao) {
        // Every character except letters, digits, dot, underscore and hyphen becomes an
        // underscore, so numero cannot add separators. For example, numero "A/1 B" at revision 3
        // gives "MP3D_CONSIGNACAO_A_1_B_R03.pdf".
        return "MP3D_CONSIGNACAO_" + consignacao.numero().replaceAll("[^A-Za-z0-9._-]", "_")
                + "_R" + String.format("%02d", consignacao.revisao()) + ".pdf";
    }
}
