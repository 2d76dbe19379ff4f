/*
 * Immutable event record carrying only the UUID of an accessory that changed.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.events;

import java.util.UUID;

public record AcessoriosChangedEvent(UUID acessorioId) {}
