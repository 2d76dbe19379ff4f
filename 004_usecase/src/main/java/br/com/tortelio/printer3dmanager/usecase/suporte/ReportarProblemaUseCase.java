/*
 * Drives the problem-report flow: a preview is prepared through the gateway, the reviewed preview
 * is sent, and a send failure comes back as a status rather than an exception. The form and
 * privacy addresses are passed through from the gateway.
 */
package br.com.tortelio.printer3dmanager.usecase.suporte;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

public final class ReportarProblemaUseCase {

    public enum Status {ENVIADO, FALHOU, NAO_CONFIRMADO}

    public record ResultadoEnvio(Status status, URI formulario) {}

    private final DiagnosticoGateway gateway;

    public ReportarProblemaUseCase(DiagnosticoGateway gateway) {
        this.gateway = Objects.requireNonNull(gateway);
    }

    public Optional<DiagnosticoPreparado> prepararPrevia(String versaoAplicacao) {
        var preparado = gateway.preparar(versaoAplicacao);
        // Blank content means there is nothing to send, so the caller gets an empty Optional
        // instead of a preview.
        return preparado.conteudo().isBlank() ? Optional.empty() : Optional.of(preparado);
    }

    public ResultadoEnvio enviar(DiagnosticoPreparado revisado) {
        Objects.requireNonNull(revisado, "a prévia precisa ser revisada antes do envio");
        try {
            return new ResultadoEnvio(Status.ENVIADO, gateway.enviar(revisado));
        } catch (DiagnosticoGateway.FalhaEnvioDiagnostico falha) {
            // An uncertain receipt maps to NAO_CONFIRMADO and any other gateway failure to FALHOU,
            // both with a null URI. Other exceptions propagate.
            return new ResultadoEnvio(
                    falha.recebimentoIncerto() ? Status.NAO_CONFIRMADO : Status.FALHOU,
                    null
            );
        }
    }

    public URI formularioSemDiagnostico() { return gateway.formularioPadrao(); }

    public URI politicaPrivacidade() { return gateway.politicaPrivacidade(); }
}
