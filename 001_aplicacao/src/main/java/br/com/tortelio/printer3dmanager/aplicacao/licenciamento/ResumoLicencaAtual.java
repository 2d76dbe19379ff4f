/*
 * Builds the summary by evaluating an optional licence with AvaliadorLicencaAtual. It maps the
 * resulting situation, plus the stored licence state when the licence is invalid, to status and
 * validity keys, and carries the licence end instant as the date.
 */
package br.com.tortelio.printer3dmanager.aplicacao.licenciamento;

import br.com.tortelio.printer3dmanager.domain.instalacao.IdentificadorInstalacao;
import br.com.tortelio.printer3dmanager.domain.licenciamento.AvaliadorLicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.LicencaAtual;
import br.com.tortelio.printer3dmanager.domain.licenciamento.TipoLicenca;

import java.time.Instant;
import java.util.Optional;

/**
 * Translatable summary of the current licence, used by the licence-management view.
 * Each field carries only <em>message keys</em> (never resolved display text), except
 * {@link #data()}, a raw instant the UI formats per the active locale.
 *
 * <p>{@link #tipo()} is the licence <em>type</em>: a trial versus a purchased licence.
 */
public record ResumoLicencaAtual(String tipo, String situacao, String validade, Instant data) {

    /** A failure while reading the local licence state. */
    public static ResumoLicencaAtual falhaLeitura() {
        // Only the status key is set; the type, validity key and date are null.
        return new ResumoLicencaAtual(null, "license.manage.status.readError", null, null);
    }

    /**
     * Projects a licence-read outcome into a translatable summary, evaluated against the
     * installation identity and the given instant.
     */
    public static ResumoLicencaAtual de(
            Optional<LicencaAtual> encontrada,
            IdentificadorInstalacao instalacaoId,
            Instant agora
    ) {
        if (encontrada.isEmpty()) {
            return new ResumoLicencaAtual(null, "license.manage.status.none", null, null);
        }
        LicencaAtual licenca = encontrada.orElseThrow();
        // Any type other than TRIAL is labelled as purchased.
        String tipo = licenca.tipo() == TipoLicenca.TRIAL
                ? "license.manage.type.trial"
                : "license.manage.type.purchased";
        Instant termino = licenca.termino();
        // In every branch the date is the licence end, or null when it has none; only the validity
        // key differs by case.
        return switch (AvaliadorLicencaAtual.avaliar(licenca, instalacaoId, agora).situacao()) {
            // Both states are shown to the user as an active licence.
            case VALIDA, AVISO_TRIAL -> termino == null
                    ? new ResumoLicencaAtual(tipo, "license.manage.status.active",
                            "license.manage.validity.noExpiry", null)
                    : new ResumoLicencaAtual(tipo, "license.manage.status.active",
                            "license.manage.validity.until", termino);
            // An expired licence with no end date gets no validity key: termino null yields status
            // expired, validity null and date null.
            case VENCIDA -> new ResumoLicencaAtual(tipo, "license.manage.status.expired",
                    termino == null ? null : "license.manage.validity.expiredAt", termino);
            case INVALIDA -> {
                // Invalid licences are labelled by their stored state; any state not listed here
                // maps to unconfirmed.
                String estado = switch (licenca.estado()) {
                    case REVOGADA -> "license.manage.status.revoked";
                    case ACEITE_PENDENTE -> "license.manage.status.pending";
                    case INATIVA -> "license.manage.status.inactive";
                    default -> "license.manage.status.unconfirmed";
                };
                // Uses the neutral term key, not until or expiredAt, and leaves it out when there
                // is no end date.
                yield new ResumoLicencaAtual(tipo, estado,
                        termino == null ? null : "license.manage.validity.term", termino);
            }
        };
    }
}
