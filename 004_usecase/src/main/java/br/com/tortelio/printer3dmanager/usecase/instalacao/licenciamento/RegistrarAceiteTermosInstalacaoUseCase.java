/*
 * Records a local acceptance of the installation terms and returns the pending cadastro tied to
 * it, creating the cadastro when none exists. executar resolves the technical credential and reads
 * the clock before any transaction, then runs registrar inside gateway.executarEmTransacao. An
 * existing cadastro must match the incoming installation, terms reference and language. It is
 * returned as is, and a new acceptance is added only when the latest decision is not an
 * acceptance. Without a cadastro, a matching accepted decision is reused or a new one is saved,
 * then the cadastro is built from it and persisted.
 */
package br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.CadastroInstalacaoPendente;
import br.com.tortelio.printer3dmanager.domain.instalacao.CredencialTecnicaInstalacao;
import br.com.tortelio.printer3dmanager.domain.instalacao.DecisaoTermosInstalacao;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

/** Registra o aceite local dos termos e o cadastro pendente da instalação. */
public final class RegistrarAceiteTermosInstalacaoUseCase {

  private final LicenciamentoInstalacaoLocalGateway gateway;
  private final ProvedorCredencialTecnicaInstalacao provedorCredencial;
  private final Clock clock;
  private final Supplier<UUID> geradorUuid;

  /**
   * Every collaborator is required; a null argument fails with NullPointerException naming it.
   */
  public RegistrarAceiteTermosInstalacaoUseCase(
      LicenciamentoInstalacaoLocalGateway gateway,
      ProvedorCredencialTecnicaInstalacao provedorCredencial,
      Clock clock,
      Supplier<UUID> geradorUuid) {
    this.gateway = Objects.requireNonNull(gateway, "gateway e obrigatorio");
    this.provedorCredencial =
        Objects.requireNonNull(provedorCredencial, "provedorCredencial e obrigatorio");
    this.clock = Objects.requireNonNull(clock, "clock e obrigatorio");
    this.geradorUuid = Objects.requireNonNull(geradorUuid, "geradorUuid e obrigatorio");
  }

  public CadastroInstalacaoPendente executar(RegistrarAceiteTermosInput input) {
    Objects.requireNonNull(input, "input e obrigatorio");
    // The credential is obtained before the transaction opens, so the provider call never runs
    // inside it; a null credential fails fast.
    CredencialTecnicaInstalacao credencial = Objects.requireNonNull(
        provedorCredencial.obterOuCriar(input.instalacaoId(), input.destino()),
        "provedor retornou credencial nula");
    // One instant is captured once and stamps both any new decision and the new cadastro built in
    // this call.
    Instant agora = clock.instant();
    return gateway.executarEmTransacao(() -> registrar(input, credencial, agora));
  }

  private CadastroInstalacaoPendente registrar(
      RegistrarAceiteTermosInput input,
      CredencialTecnicaInstalacao credencial,
      Instant agora) {
    Optional<CadastroInstalacaoPendente> existente =
        gateway.consultarCadastro(input.instalacaoId(), input.destino());
    if (existente.isPresent()) {
      CadastroInstalacaoPendente cadastro = existente.orElseThrow();
      // An existing cadastro bound to another installation, terms reference or language is a
      // conflict and fails with LIC-INST-002 rather than being replaced.
      if (!mesmosTermos(cadastro.decisaoAceite(), input)) {
        throw new IllegalStateException(
            "LIC-INST-002: existe cadastro associado a outra evidencia de aceite");
      }
      // The existing cadastro is kept unchanged, but if the latest decision is missing or not an
      // acceptance (for example a refusal recorded after it), a fresh acceptance is saved.
      boolean ultimaAceita = gateway.consultarUltimaDecisao(input.instalacaoId())
          .filter(DecisaoTermosInstalacao::aceita).isPresent();
      if (!ultimaAceita) {
        criarDecisao(input, agora);
      }
      return cadastro;
    }
    // The latest decision is reused only if it is an acceptance of the same terms; a prior refusal
    // or an acceptance of other terms leads to a new decision.
    DecisaoTermosInstalacao decisao = gateway
        .consultarUltimaDecisao(input.instalacaoId())
        .filter(DecisaoTermosInstalacao::aceita)
        .filter(atual -> mesmosTermos(atual, input))
        .orElseGet(() -> criarDecisao(input, agora));
    // proximoUuid draws a new id on each call, so a new decision and its cadastro never share an
    // id.
    CadastroInstalacaoPendente cadastro = CadastroInstalacaoPendente.criar(proximoUuid(), decisao,
        credencial, input.plataforma(), input.destino(), agora);
    gateway.criarCadastro(cadastro);
    return cadastro;
  }

  private DecisaoTermosInstalacao criarDecisao(
      RegistrarAceiteTermosInput input, Instant agora) {
    DecisaoTermosInstalacao decisao = DecisaoTermosInstalacao.aceitar(proximoUuid(),
        input.instalacaoId(), agora, input.termos(), input.versaoAplicacao());
    gateway.salvarDecisao(decisao);
    return decisao;
  }

  /**
   * The application version is not compared, so accepting the same terms reference and language
   * from a newer version still counts as a match.
   */
  private static boolean mesmosTermos(
      DecisaoTermosInstalacao decisao, RegistrarAceiteTermosInput input) {
    return decisao.instalacaoId().equals(input.instalacaoId())
        && decisao.termos().equals(input.termos().referencia())
        && decisao.idiomaTermos().equals(input.termos().idioma());
  }

  /**
   * A null from the supplier is rejected so no entity is built without an id.
   */
  private UUID proximoUuid() {
    return Objects.requireNonNull(geradorUuid.get(), "geradorUuid retornou nulo");
  }
}
