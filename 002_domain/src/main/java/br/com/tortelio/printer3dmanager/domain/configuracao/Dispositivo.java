/*
 * Device record whose constructor enforces its rules on every path, including the factory and the
 * two toggle methods that rebuild the record. A new device always starts outside the calculation,
 * because novo passes false for the flag. habilitarParaCalculo and desabilitarParaCalculo return a
 * new copy with only that flag changed and leave the original untouched, so callers must keep the
 * returned instance.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Entidade de domínio: Dispositivo.
 *
 * Representa um dispositivo com dados comuns (marca, modelo, tipo),
 * valor, vida útil e potência.
 */
public record Dispositivo(
        UUID id,
        String nome,
        String marca,
        String modelo,
        DispositivoTipo tipo,

        /** Custo de aquisição. */
        BigDecimal valor,

        /** Vida útil (maior que zero). */
        Integer vidaUtil,

        /** Potência em watts (opcional). */
        Integer potenciaW,

        /** Dispositivo habilitado para entrar no cálculo usado em cálculos de valor da peça. */
        boolean habilitadoParaCalculo
) {
    private static final int SCALE = 6;

    public Dispositivo(
            UUID id,
            String nome,
            String marca,
            String modelo,
            DispositivoTipo tipo,
            BigDecimal valor,
            Integer vidaUtil,
            Integer potenciaW,
            boolean habilitadoParaCalculo
    ) {
        if (id == null) throw new IllegalArgumentException("id é obrigatório");
        if (nome == null || nome.isBlank()) throw new IllegalArgumentException("nome é obrigatório");
        if (marca == null || marca.isBlank()) throw new IllegalArgumentException("marca é obrigatória");
        if (modelo == null || modelo.isBlank()) throw new IllegalArgumentException("modelo é obrigatório");
        if (tipo == null) throw new IllegalArgumentException("tipo do dispositivo é obrigatório");
        if (valor == null || valor.signum() < 0) throw new IllegalArgumentException("valor inválido");
        // vidaUtil must be strictly positive, so 0 is refused, while valor may be zero. potenciaW
        // is optional: null passes and only a negative number fails.
        if (vidaUtil == null || vidaUtil <= 0) throw new IllegalArgumentException("vida útil inválida");
        if (potenciaW != null && potenciaW < 0) throw new IllegalArgumentException("potência inválida");

        this.id = id;
        this.nome = nome;
        this.marca = marca;
        this.modelo = modelo;
        this.tipo = tipo;
        this.valor = valor;
        this.vidaUtil = vidaUtil;
        this.potenciaW = potenciaW;
        this.habilitadoParaCalculo = habilitadoParaCalculo;
    }

    /**
     * Assigns a random UUID and always creates the device disabled for calculation; enabling it
     * takes a separate call to habilitarParaCalculo.
     */
    public static Dispositivo novo(
            String nome,
            String marca,
            String modelo,
            DispositivoTipo tipo,
            BigDecimal valor,
            Integer vidaUtil,
            Integer potenciaW
    ) {
        return new Dispositivo(
                UUID.randomUUID(),
                nome,
                marca,
                modelo,
                tipo,
                valor,
                vidaUtil,
                potenciaW,
                false
        );
    }

    /**
     * Builds a new record through the canonical constructor, so every validation runs again. The
     * id is kept, so both copies stand for the same device.
     */
    public Dispositivo habilitarParaCalculo() {
        return new Dispositivo(id, nome, marca, modelo, tipo, valor, vidaUtil, potenciaW, true);
    }

    public Dispositivo desabilitarParaCalculo() {
        return new Dispositivo(id, nome, marca, modelo, tipo, valor, vidaUtil, potenciaW, false);
    }
}
