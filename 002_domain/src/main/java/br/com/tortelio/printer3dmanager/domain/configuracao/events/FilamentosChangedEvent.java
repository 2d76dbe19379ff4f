/*
 * Immutable event record carrying only the UUID of a filament that changed.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.events;

import java.util.UUID;

public record FilamentosChangedEvent(UUID filamentoId) {}
