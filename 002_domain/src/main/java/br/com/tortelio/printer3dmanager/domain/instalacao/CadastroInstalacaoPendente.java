/*
 * Models the local send state of an installation's registration as an immutable value that changes
 * only through methods returning a validated copy. It starts as PENDENTE via criar.
 * registrarFalhaTransitoria keeps it PENDENTE with a later retry, registrarFalhaQueRequerAcao
 * moves it to REQUER_ACAO, and confirmar moves it to CONFIRMADO with the matching confirmation.
 * reativar and reabrir take REQUER_ACAO and CONFIRMADO back to PENDENTE. Every transition goes
 * through copiar and therefore through the canonical constructor, which rejects any mix of
 * counter, instants and result that breaks the rules.
 */
package br.com.tortelio.printer3dmanager.domain.instalacao;

import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Registro local do cadastro de uma instalação e de suas tentativas de envio.
 * A credencial técnica nunca expõe sua representação textual.
 */
public record CadastroInstalacaoPendente(
    UUID eventoId,
    DecisaoTermosInstalacao decisaoAceite,
    CredencialTecnicaInstalacao credencialTecnica,
    String plataforma,
    String destino,
    StatusCadastroInstalacao status,
    Instant criadoEm,
    int quantidadeTentativas,
    Instant ultimaTentativaEm,
    Instant proximaTentativaEm,
    String ultimoCodigoErro,
    Instant confirmadoEmLocal,
    ConfirmacaoCadastroInstalacaoTrial confirmacao
) {

    /**
     * Checks run in this order: required fields, then the attempt counter and instants, then the
     * status-specific result rules. Null or blank plataforma and destino fail as
     * NullPointerException, while rule violations raise ValidacaoDominioException with the code
     * shown.
     */
    public CadastroInstalacaoPendente {
        Objects.requireNonNull(eventoId, "eventoId e obrigatorio");
        Objects.requireNonNull(decisaoAceite, "decisaoAceite e obrigatoria");
        Objects.requireNonNull(credencialTecnica, "credencialTecnica e obrigatoria");
        plataforma = textoObrigatorio(plataforma, "plataforma");
        destino = textoObrigatorio(destino, "destino");
        Objects.requireNonNull(status, "status e obrigatorio");
        Objects.requireNonNull(criadoEm, "criadoEm e obrigatorio");
        // A blank error code is stored as null, so "no error" has only one representation.
        ultimoCodigoErro = textoOpcional(ultimoCodigoErro);

        // Only an accepted terms decision can back a registration, so a RECUSADO decision is
        // rejected even at creation.
        if (!decisaoAceite.aceita()) {
            throw erro("erro.instalacao.cadastro.semAceite");
        }
        if (quantidadeTentativas < 0) {
            throw erro("erro.instalacao.cadastro.tentativasInvalidas");
        }
        if (ultimaTentativaEm != null && ultimaTentativaEm.isBefore(criadoEm)) {
            throw erro("erro.instalacao.cadastro.ultimaTentativaInvalida");
        }
        // The counter and ultimaTentativaEm must agree: zero attempts means no last-attempt
        // instant, and any positive count requires one.
        if (quantidadeTentativas == 0 && ultimaTentativaEm != null) {
            throw erro("erro.instalacao.cadastro.tentativaNaoContabilizada");
        }
        if (quantidadeTentativas > 0 && ultimaTentativaEm == null) {
            throw erro("erro.instalacao.cadastro.ultimaTentativaObrigatoria");
        }
        // The next retry may equal the last attempt but not come before it. When either instant is
        // null, their order is not checked.
        if (proximaTentativaEm != null && ultimaTentativaEm != null
            && proximaTentativaEm.isBefore(ultimaTentativaEm)) {
            throw erro("erro.instalacao.cadastro.proximaTentativaInvalida");
        }
        validarResultado(status, proximaTentativaEm, confirmadoEmLocal, confirmacao);
    }

    /**
     * Starts with zero attempts and proximaTentativaEm equal to criadoEm, so elegivelParaTentativa
     * is true from the creation instant on.
     */
    public static CadastroInstalacaoPendente criar(
        UUID eventoId,
        DecisaoTermosInstalacao decisaoAceite,
        CredencialTecnicaInstalacao credencialTecnica,
        String plataforma,
        String destino,
        Instant criadoEm
    ) {
        return new CadastroInstalacaoPendente(
            eventoId,
            decisaoAceite,
            credencialTecnica,
            plataforma,
            destino,
            StatusCadastroInstalacao.PENDENTE,
            criadoEm,
            0,
            null,
            criadoEm,
            null,
            null,
            null
        );
    }

    /**
     * CONFIRMADO needs both confirmation fields and no scheduled retry. Any other status must have
     * neither confirmation field, and REQUER_ACAO must also have no retry. PENDENTE may have a
     * retry instant or not.
     */
    private static void validarResultado(
        StatusCadastroInstalacao status,
        Instant proximaTentativaEm,
        Instant confirmadoEmLocal,
        ConfirmacaoCadastroInstalacaoTrial confirmacao
    ) {
        if (status == StatusCadastroInstalacao.CONFIRMADO) {
            if (confirmadoEmLocal == null || confirmacao == null || proximaTentativaEm != null) {
                throw erro("erro.instalacao.cadastro.confirmacaoInvalida");
            }
            return;
        }
        if (confirmadoEmLocal != null || confirmacao != null) {
            throw erro("erro.instalacao.cadastro.resultadoInesperado");
        }
        if (status == StatusCadastroInstalacao.REQUER_ACAO && proximaTentativaEm != null) {
            throw erro("erro.instalacao.cadastro.requerAcaoAgendado");
        }
    }

    /**
     * Trims the value and treats null or blank as missing, throwing NullPointerException with the
     * field name.
     */
    private static String textoObrigatorio(String valor, String campo) {
        String normalizado = textoOpcional(valor);
        if (normalizado == null) {
            throw new NullPointerException(campo + " e obrigatorio");
        }
        return normalizado;
    }

    private static String textoOpcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }

    private static ValidacaoDominioException erro(String codigo) {
        return new ValidacaoDominioException(codigo);
    }

    /**
     * Registra uma tentativa contabilizada cuja resposta não foi conclusiva,
     * mantendo o cadastro recuperável no próximo ciclo.
     */
    public CadastroInstalacaoPendente registrarFalhaTransitoria(
        Instant tentativaEm,
        Instant proximaTentativaEm,
        String codigoErro
    ) {
        exigirPendente();
        Objects.requireNonNull(tentativaEm, "tentativaEm e obrigatorio");
        Objects.requireNonNull(proximaTentativaEm, "proximaTentativaEm e obrigatorio");
        // Adds one attempt and requires a non-blank error code. The constructor then rejects a
        // tentativaEm before criadoEm or a retry before tentativaEm. For example, 2 attempts
        // become 3 and the status stays PENDENTE.
        return copiar(
            StatusCadastroInstalacao.PENDENTE,
            quantidadeTentativas + 1,
            tentativaEm,
            proximaTentativaEm,
            textoObrigatorio(codigoErro, "codigoErro"),
            null,
            null
        );
    }

    /**
     * Registra uma rejeição que não admite retentativa automática.
     */
    public CadastroInstalacaoPendente registrarFalhaQueRequerAcao(
        Instant tentativaEm,
        String codigoErro
    ) {
        exigirPendente();
        Objects.requireNonNull(tentativaEm, "tentativaEm e obrigatorio");
        // Clears proximaTentativaEm because REQUER_ACAO may not carry a scheduled retry, and the
        // constructor would reject the copy otherwise.
        return copiar(
            StatusCadastroInstalacao.REQUER_ACAO,
            quantidadeTentativas + 1,
            tentativaEm,
            null,
            textoObrigatorio(codigoErro, "codigoErro"),
            null,
            null
        );
    }

    /**
     * Devolve ao estado pendente um cadastro que exige ação, com uma nova
     * tentativa agendada.
     */
    public CadastroInstalacaoPendente reativar(Instant proximaTentativaEm) {
        if (status != StatusCadastroInstalacao.REQUER_ACAO) {
            throw erro("erro.instalacao.cadastro.reativacaoInvalida");
        }
        Objects.requireNonNull(proximaTentativaEm, "proximaTentativaEm e obrigatorio");
        // Keeps the attempt count and last-attempt instant but clears the error code. The
        // constructor still rejects a proximaTentativaEm earlier than ultimaTentativaEm.
        return copiar(
            StatusCadastroInstalacao.PENDENTE,
            quantidadeTentativas,
            ultimaTentativaEm,
            proximaTentativaEm,
            null,
            null,
            null
        );
    }

    /**
     * Devolve ao estado pendente um cadastro já confirmado, descartando a
     * confirmação anterior e agendando uma nova tentativa.
     */
    public CadastroInstalacaoPendente reabrir(Instant proximaTentativaEm) {
        if (status != StatusCadastroInstalacao.CONFIRMADO) {
            throw erro("erro.instalacao.cadastro.reaberturaInvalida");
        }
        Objects.requireNonNull(proximaTentativaEm, "proximaTentativaEm e obrigatorio");
        // Drops confirmadoEmLocal and confirmacao, which a non-CONFIRMADO status must not carry,
        // while keeping the attempt history.
        return copiar(
            StatusCadastroInstalacao.PENDENTE,
            quantidadeTentativas,
            ultimaTentativaEm,
            proximaTentativaEm,
            null,
            null,
            null
        );
    }

    /**
     * Aceita somente uma confirmação que corresponda exatamente à instalação, aos
     * termos, à versão e à plataforma originalmente consentidos. As tentativas
     * anteriores permanecem no agregado, inclusive após a resolução.
     */
    public CadastroInstalacaoPendente confirmar(
        Instant tentativaEm,
        Instant confirmadoEmLocal,
        ConfirmacaoCadastroInstalacaoTrial confirmacao
    ) {
        exigirPendente();
        Objects.requireNonNull(tentativaEm, "tentativaEm e obrigatorio");
        Objects.requireNonNull(confirmadoEmLocal, "confirmadoEmLocal e obrigatorio");
        Objects.requireNonNull(confirmacao, "confirmacao e obrigatoria");
        // Installation, terms and application version are compared through correspondeA, then the
        // platform as text. Both platforms were trimmed by their constructors, so surrounding
        // spaces don't cause a mismatch.
        if (!confirmacao.correspondeA(decisaoAceite)
            || !confirmacao.plataforma().equals(plataforma)) {
            throw erro("erro.instalacao.cadastro.confirmacaoDivergente");
        }
        // The local confirmation instant may equal tentativaEm but may not come before it.
        if (confirmadoEmLocal.isBefore(tentativaEm)) {
            throw erro("erro.instalacao.cadastro.confirmacaoLocalInvalida");
        }
        // The confirming call counts as an attempt, and the error and retry are cleared as
        // CONFIRMADO requires.
        return copiar(
            StatusCadastroInstalacao.CONFIRMADO,
            quantidadeTentativas + 1,
            tentativaEm,
            null,
            null,
            confirmadoEmLocal,
            confirmacao
        );
    }

    /**
     * Only PENDENTE records are eligible, and only from proximaTentativaEm on. With a retry set at
     * 10:00, a check at 09:59 gives false and one at 10:00 gives true. A null proximaTentativaEm
     * means eligible at once.
     */
    public boolean elegivelParaTentativa(Instant instante) {
        Objects.requireNonNull(instante, "instante e obrigatorio");
        return status == StatusCadastroInstalacao.PENDENTE
            && (proximaTentativaEm == null || !instante.isBefore(proximaTentativaEm));
    }

    /**
     * Keeps eventoId, decision, credential, platform, destination and criadoEm unchanged. Because
     * it builds through the canonical constructor, every transition is validated again.
     */
    private CadastroInstalacaoPendente copiar(
        StatusCadastroInstalacao novoStatus,
        int novasTentativas,
        Instant novaUltimaTentativa,
        Instant novaProximaTentativa,
        String novoCodigoErro,
        Instant novoConfirmadoEmLocal,
        ConfirmacaoCadastroInstalacaoTrial novaConfirmacao
    ) {
        return new CadastroInstalacaoPendente(
            eventoId,
            decisaoAceite,
            credencialTecnica,
            plataforma,
            destino,
            novoStatus,
            criadoEm,
            novasTentativas,
            novaUltimaTentativa,
            novaProximaTentativa,
            novoCodigoErro,
            novoConfirmadoEmLocal,
            novaConfirmacao
        );
    }

    /**
     * Guards the three attempt-recording operations, so a REQUER_ACAO or CONFIRMADO record gets no
     * further attempts until reativar or reabrir returns it to PENDENTE.
     */
    private void exigirPendente() {
        if (status != StatusCadastroInstalacao.PENDENTE) {
            throw erro("erro.instalacao.cadastro.operacaoForaDoEstadoPendente");
        }
    }
}
