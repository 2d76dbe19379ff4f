/*
 * Sends a pending cadastro to the remote service and records the outcome locally. executar and
 * recadastrar serialize calls per installation and trimmed destination, then delegate to
 * sincronizar. sincronizar loads the cadastro in one transaction, reactivating REQUER_ACAO
 * entries, then checks status and eligibility. It calls remotoGateway.cadastrar with no
 * transaction open, then writes the confirmation or failure in a second transaction through
 * atualizar. atualizar reloads the record and applies the change only if its eventoId still equals
 * the one that was sent.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.CadastroInstalacaoPendente;
import br.com.tortelio.printer3dmanager.domain.instalacao.ConfirmacaoCadastroInstalacaoTrial;
import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.StatusCadastroInstalacao;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

/**
 * Atualiza tentativa e status sem manter a requisição remota dentro da transação local.
 *
 * <p>
 * Uma trava por instalação e destino evita chamadas simultâneas, e uma comparação por evento rejeita
 * a atualização quando o cadastro mudou durante a sincronização.
 */
public final class SincronizarCadastroInstalacaoUseCase {

  private final LicenciamentoInstalacaoLocalGateway localGateway;
  private final CadastroInstalacaoRemotoGateway remotoGateway;
  private final PoliticaReagendamentoCadastro politicaReagendamento;
  private final Clock clock;
  /**
   * Locks are created on demand and never removed, one per distinct key. They serialize only calls
   * made through this instance.
   */
  private final ConcurrentHashMap<ChaveSincronizacao, ReentrantLock> travas =
      new ConcurrentHashMap<>();

  public SincronizarCadastroInstalacaoUseCase(
      LicenciamentoInstalacaoLocalGateway localGateway,
      CadastroInstalacaoRemotoGateway remotoGateway,
      PoliticaReagendamentoCadastro politicaReagendamento,
      Clock clock) {
    this.localGateway = Objects.requireNonNull(localGateway, "localGateway e obrigatorio");
    this.remotoGateway = Objects.requireNonNull(remotoGateway, "remotoGateway e obrigatorio");
    this.politicaReagendamento = Objects.requireNonNull(politicaReagendamento,
        "politicaReagendamento e obrigatoria");
    this.clock = Objects.requireNonNull(clock, "clock e obrigatorio");
  }

  public ResultadoSincronizacaoCadastro executar(
      IdentificadorInstalacao instalacaoId, String destino) {
    Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
    // The destination is trimmed first, so " a " and "a" share one lock and one cadastro lookup.
    String destinoNormalizado = textoObrigatorio(destino, "destino");
    ChaveSincronizacao chave = new ChaveSincronizacao(instalacaoId, destinoNormalizado);
    // computeIfAbsent hands back the same lock for equal keys, which rests on the record equality
    // of ChaveSincronizacao.
    ReentrantLock trava = travas.computeIfAbsent(chave, ignorada -> new ReentrantLock());
    // lock is called before the try, so unlock in finally runs only after the lock was actually
    // acquired.
    trava.lock();
    try {
      return sincronizar(chave);
    } finally {
      trava.unlock();
    }
  }

  public ResultadoSincronizacaoCadastro recadastrar(
      IdentificadorInstalacao instalacaoId, String destino) {
    Objects.requireNonNull(instalacaoId, "instalacaoId e obrigatorio");
    ChaveSincronizacao chave = new ChaveSincronizacao(instalacaoId,
        textoObrigatorio(destino, "destino"));
    ReentrantLock trava = travas.computeIfAbsent(chave, ignorada -> new ReentrantLock());
    trava.lock();
    try {
      // A CONFIRMADO cadastro is reopened in its own transaction before syncing, so sincronizar
      // then treats it as eligible work again. Cadastros in other statuses are left untouched.
      localGateway.executarEmTransacao(() -> {
        localGateway.consultarCadastro(chave.instalacaoId(), chave.destino())
            .filter(cadastro -> cadastro.status() == StatusCadastroInstalacao.CONFIRMADO)
            .ifPresent(cadastro -> localGateway.atualizarCadastro(cadastro.reabrir(clock.instant())));
        return null;
      });
      // The reentrant lock is still held here, so the reopen and the new sync run as one
      // serialized step for this key.
      return sincronizar(chave);
    } finally {
      trava.unlock();
    }
  }

  private ResultadoSincronizacaoCadastro sincronizar(ChaveSincronizacao chave) {
    Optional<CadastroInstalacaoPendente> encontrado = carregar(chave);
    if (encontrado.isEmpty()) {
      return new ResultadoSincronizacaoCadastro(StatusSincronizacaoCadastro.SEM_CADASTRO, null);
    }
    CadastroInstalacaoPendente cadastro = encontrado.orElseThrow();
    if (cadastro.status() == StatusCadastroInstalacao.CONFIRMADO) {
      return resultado(StatusSincronizacaoCadastro.JA_CONFIRMADO, cadastro);
    }
    // tentativaEm is read once and reused for the eligibility check, the recorded attempt and the
    // retry schedule.
    Instant tentativaEm = clock.instant();
    if (!cadastro.elegivelParaTentativa(tentativaEm)) {
      return resultado(StatusSincronizacaoCadastro.AINDA_NAO_ELEGIVEL, cadastro);
    }
    try {
      // The remote call runs while the per-key lock is held but outside any local transaction.
      ConfirmacaoCadastroInstalacaoTrial confirmacao = remotoGateway.cadastrar(cadastro);
      // A null reply, a reply not matching the acceptance decision, or one with a different
      // platform is routed through tratarFalha as a failure built by requerAcao with code
      // RESPOSTA_REMOTA_INCOMPATIVEL.
      if (confirmacao == null || !confirmacao.correspondeA(cadastro.decisaoAceite())
          || !cadastro.plataforma().equals(confirmacao.plataforma())) {
        return tratarFalha(chave, cadastro, tentativaEm, FalhaCadastroInstalacaoException
            .requerAcao("RESPOSTA_REMOTA_INCOMPATIVEL", null));
      }
      // confirmadoEm is read after the reply arrives, so the attempt time and the confirmation
      // time are recorded separately.
      Instant confirmadoEm = clock.instant();
      return atualizar(chave, cadastro, atual -> {
        // If the record was confirmed in the meantime, it is reported as JA_CONFIRMADO and nothing
        // is written.
        if (atual.status() == StatusCadastroInstalacao.CONFIRMADO) {
          return resultado(StatusSincronizacaoCadastro.JA_CONFIRMADO, atual);
        }
        exigirPendente(atual);
        CadastroInstalacaoPendente confirmado =
            atual.confirmar(tentativaEm, confirmadoEm, confirmacao);
        localGateway.atualizarCadastro(confirmado);
        return resultado(StatusSincronizacaoCadastro.CONFIRMADO, confirmado);
      });
    } catch (FalhaCadastroInstalacaoException falha) {
      // Only FalhaCadastroInstalacaoException becomes a result. The IllegalStateException cases
      // LIC-INST-003, 004 and 005 raised by atualizar or exigirPendente propagate to the caller.
      return tratarFalha(chave, cadastro, tentativaEm, falha);
    }
  }

  private ResultadoSincronizacaoCadastro tratarFalha(
      ChaveSincronizacao chave,
      CadastroInstalacaoPendente enviado,
      Instant tentativaEm,
      FalhaCadastroInstalacaoException falha) {
    // Failures go through the same event check. A record already CONFIRMADO or REQUER_ACAO is
    // reported as it stands, so a late failure never overwrites it.
    return atualizar(chave, enviado, atual -> {
      if (atual.status() == StatusCadastroInstalacao.CONFIRMADO) {
        return resultado(StatusSincronizacaoCadastro.JA_CONFIRMADO, atual);
      }
      if (atual.status() == StatusCadastroInstalacao.REQUER_ACAO) {
        return resultado(StatusSincronizacaoCadastro.REQUER_ACAO, atual);
      }
      exigirPendente(atual);
      CadastroInstalacaoPendente atualizado;
      StatusSincronizacaoCadastro statusResultado;
      // A TRANSITORIA failure is rescheduled by the policy using the failure's suggested wait. Any
      // other classification moves the cadastro to REQUER_ACAO.
      if (falha.classificacao() == ClassificacaoFalhaCadastro.TRANSITORIA) {
        Instant proxima = politicaReagendamento.proximaTentativa(atual, tentativaEm,
            falha.esperaSugerida());
        atualizado = atual.registrarFalhaTransitoria(tentativaEm, proxima, falha.codigo());
        statusResultado = StatusSincronizacaoCadastro.REAGENDADO;
      } else {
        atualizado = atual.registrarFalhaQueRequerAcao(tentativaEm, falha.codigo());
        statusResultado = StatusSincronizacaoCadastro.REQUER_ACAO;
      }
      localGateway.atualizarCadastro(atualizado);
      return resultado(statusResultado, atualizado);
    });
  }

  private Optional<CadastroInstalacaoPendente> carregar(ChaveSincronizacao chave) {
    // Loading runs in its own transaction so a reactivated REQUER_ACAO cadastro is persisted
    // before the remote call.
    return localGateway.executarEmTransacao(() -> localGateway
        .consultarCadastro(chave.instalacaoId(), chave.destino())
        .map(this::reativarSeRequerAcao));
  }

  private CadastroInstalacaoPendente reativarSeRequerAcao(CadastroInstalacaoPendente cadastro) {
    if (cadastro.status() != StatusCadastroInstalacao.REQUER_ACAO) {
      return cadastro;
    }
    // The reactivation time is never earlier than the last attempt: if the clock reads 10:00 and
    // the last attempt was at 10:05, 10:05 is used. With no previous attempt, the clock value is
    // used.
    Instant agora = clock.instant();
    Instant ultima = cadastro.ultimaTentativaEm();
    CadastroInstalacaoPendente reativado = cadastro.reativar(
        ultima != null && agora.isBefore(ultima) ? ultima : agora);
    localGateway.atualizarCadastro(reativado);
    return reativado;
  }

  private ResultadoSincronizacaoCadastro atualizar(
      ChaveSincronizacao chave,
      CadastroInstalacaoPendente enviado,
      Function<CadastroInstalacaoPendente, ResultadoSincronizacaoCadastro> atualizacao) {
    return localGateway.executarEmTransacao(() -> {
      // The cadastro is re-read inside the write transaction instead of trusting the copy sent
      // remotely. If it is missing, the call fails with LIC-INST-003.
      CadastroInstalacaoPendente atual = localGateway
          .consultarCadastro(chave.instalacaoId(), chave.destino())
          .orElseThrow(() -> new IllegalStateException(
              "LIC-INST-003: cadastro desapareceu durante a sincronizacao"));
      // A different eventoId means the cadastro was replaced while the remote call ran. The result
      // fails with LIC-INST-004 instead of overwriting the newer record.
      if (!atual.eventoId().equals(enviado.eventoId())) {
        throw new IllegalStateException(
            "LIC-INST-004: evento de cadastro mudou durante a sincronizacao");
      }
      return atualizacao.apply(atual);
    });
  }

  private static ResultadoSincronizacaoCadastro resultado(
      StatusSincronizacaoCadastro status, CadastroInstalacaoPendente cadastro) {
    return new ResultadoSincronizacaoCadastro(status, cadastro);
  }

  /**
   * Confirmation and failure transitions apply only to PENDENTE records; any other status fails
   * with LIC-INST-005.
   */
  private static void exigirPendente(CadastroInstalacaoPendente cadastro) {
    if (cadastro.status() != StatusCadastroInstalacao.PENDENTE) {
      throw new IllegalStateException("LIC-INST-005: cadastro nao esta pendente");
    }
  }

  private static String textoObrigatorio(String valor, String campo) {
    if (valor == null || valor.isBlank()) {
      throw new IllegalArgumentException(campo + " e obrigatorio");
    }
    return valor.trim();
  }

  /**
   * Lock key: installation id plus trimmed destination, compared by record equality.
   */
  private record ChaveSincronizacao(IdentificadorInstalacao instalacaoId, String destino) {}
}
