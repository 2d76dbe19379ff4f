/*
 * Immutable event record carrying one UUID, whose component is named acessorioId.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.events;

import java.util.UUID;

public record ParametroChangedEvent(UUID acessorioId) {}
