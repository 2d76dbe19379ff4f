/*
 * Immutable outcome of the splash startup, carrying the live Spring context, installation id,
 * terms acceptance situation, optional trial terms and optional license result. The compact
 * constructor rejects field combinations that contradict each other, so any consumer can rely on
 * them. Context, installation id and situation are always required. The other fields are required
 * or forbidden depending on the acceptance state and the license decision.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.splashview;

import br.com.tortelio.printer3dmanager.aplicacao.ui.WorkspaceView;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.TermosTrial;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.EstadoInicializacaoLicenciamento;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.ResultadoVerificacaoLicenca;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.SituacaoAceiteInstalacaoOutput;

import java.util.Objects;

import org.springframework.context.ConfigurableApplicationContext;

public record StartupResult(
        WorkspaceView workspace,
        ConfigurableApplicationContext springContext,
        IdentificadorInstalacao instalacaoId,
        SituacaoAceiteInstalacaoOutput situacaoAceite,
        TermosTrial termos,
        ResultadoVerificacaoLicenca resultadoLicenca
) {

    public StartupResult {
        Objects.requireNonNull(
                springContext,
                "springContext é obrigatório"
        );

        Objects.requireNonNull(
                instalacaoId,
                "instalacaoId é obrigatório"
        );

        Objects.requireNonNull(
                situacaoAceite,
                "situacaoAceite é obrigatória"
        );

        // When the state asks to present terms, the terms to present must be supplied.
        if (
                situacaoAceite.estado()
                        == EstadoInicializacaoLicenciamento.APRESENTAR_TERMOS
                        && termos == null
        ) {
            throw new IllegalArgumentException(
                    "termos são obrigatórios para a primeira execução"
            );
        }
        // When terms acceptance allows work, the license must already have been verified, so a
        // null result means a skipped step.
        if (
                situacaoAceite.liberarTrabalho()
                        && resultadoLicenca == null
        ) {
            throw new IllegalArgumentException(
                    "verificação da licença é obrigatória"
            );
        }

        // The workspace must be present exactly when the license grants access. With a granting
        // result it cannot be null, and with a denying result it must be null. When
        // resultadoLicenca is null, the workspace is not checked by either rule.
        if (
                resultadoLicenca != null
                        && resultadoLicenca.liberarAcesso()
                        && workspace == null
        ) {
            throw new IllegalArgumentException(
                    "workspace é obrigatório quando a licença libera o acesso"
            );
        }

        if (
                resultadoLicenca != null
                        && !resultadoLicenca.liberarAcesso()
                        && workspace != null
        ) {
            throw new IllegalArgumentException(
                    "workspace deve permanecer bloqueado"
            );
        }
    }
}
