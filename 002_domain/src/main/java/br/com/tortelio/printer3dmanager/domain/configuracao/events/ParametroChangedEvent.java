/*
 * Immutable event record carrying the id of the saved calculation parameter.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.events;

import java.util.UUID;

public record ParametroChangedEvent(UUID parametroId) {}
