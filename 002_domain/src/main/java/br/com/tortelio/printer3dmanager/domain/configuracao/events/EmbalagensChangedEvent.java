/*
 * Immutable event record carrying one UUID, named id, for a changed Embalagem.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.events;

import java.util.UUID;

public record EmbalagensChangedEvent(UUID id) {}
