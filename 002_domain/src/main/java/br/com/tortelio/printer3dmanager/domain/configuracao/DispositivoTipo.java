package br.com.tortelio.printer3dmanager.domain.configuracao;

/**
 * Tipo do dispositivo cadastrado.
 */
public enum DispositivoTipo {

    IMPRESSORA_3D_FILAMENTO
}
