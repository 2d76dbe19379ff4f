/*
 * Calculation parameter record whose constructor checks presence first, then sign, then that tipo,
 * valor and grupo agree, so no instance can hold an inconsistent combination. The two factories
 * differ only in the isDefault flag, and both draw a random UUID. The group predicates and
 * valorComoInt let callers read a parameter without switching on the enums themselves.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

/**
 * Entidade de domínio: Parâmetro de Cálculo.
 *
 * <p>Identificado por um {@link ParametroCodigo}, com tipo, valor e grupo.</p>
 */
public record ParametroCalculo(
        UUID id,
        ParametroCodigo codigo,
        String descricao,
        ParametroTipo tipo,
        BigDecimal valor,
        boolean isDefault,
        GrupoParametroCalculo grupo
) {
    public ParametroCalculo(
            UUID id,
            ParametroCodigo codigo,
            String descricao,
            ParametroTipo tipo,
            BigDecimal valor,
            boolean isDefault,
            GrupoParametroCalculo grupo
    ) {
        if (id == null) throw new IllegalArgumentException("id é obrigatório");
        // These checks throw NullPointerException, unlike the IllegalArgumentException thrown for
        // a missing id or descricao.
        Objects.requireNonNull(codigo, "codigo é obrigatório");
        Objects.requireNonNull(tipo, "tipo é obrigatório");
        Objects.requireNonNull(valor, "valor é obrigatório");
        Objects.requireNonNull(grupo, "grupo é obrigatório");
        if (descricao == null || descricao.isBlank()) throw new IllegalArgumentException("descricao é obrigatória");
        // Runs after the null checks so that valor can be dereferenced. Together with the
        // PERCENTUAL cap, this keeps percentages within 0..100.
        if (valor.signum() < 0) throw new IllegalArgumentException("valor não pode ser negativo");

        // The type check runs before the group rule, so a non-integer INTEIRO value in the
        // DESCONTO group reports the integer message first.
        validarTipoValor(tipo, valor);
        validarRegraNegocio(grupo, tipo);

        this.id = id;
        this.codigo = codigo;
        this.descricao = descricao;
        this.tipo = tipo;
        this.valor = valor;
        this.isDefault = isDefault;
        this.grupo = grupo;
    }

    public static ParametroCalculo novo(ParametroCodigo codigo, String descricao, ParametroTipo tipo, BigDecimal valor, GrupoParametroCalculo grupo) {
        return new ParametroCalculo(UUID.randomUUID(), codigo, descricao, tipo, valor, false, grupo);
    }

    public static ParametroCalculo novoDefault(ParametroCodigo codigo, String descricao, ParametroTipo tipo, BigDecimal valor, GrupoParametroCalculo grupo) {
        return new ParametroCalculo(UUID.randomUUID(), codigo, descricao, tipo, valor, true, grupo);
    }

    /**
     * Returns null, not zero, for any parameter that is not INTEIRO. For INTEIRO the constructor
     * has already proved the conversion exact, so 30.00 yields 30.
     */
    public Integer valorComoInt() {
        if (tipo != ParametroTipo.INTEIRO) {
            return null;
        }
        return valor.stripTrailingZeros().intValueExact();
    }

    /** Indica se o parâmetro pertence ao grupo de custo. */
    public boolean isCusto() {
        return grupo == GrupoParametroCalculo.CUSTO;
    }

    /** Indica se o parâmetro pertence ao grupo de taxa adicional. */
    public boolean isTaxaAdicional() {
        return grupo == GrupoParametroCalculo.TAXA_ADICIONAL;
    }

    /** Indica se o parâmetro pertence ao grupo de desconto. */
    public boolean isDesconto() {
        return grupo == GrupoParametroCalculo.DESCONTO;
    }

    /**
     * Stripping trailing zeros lets 12.00 pass as 12, while 12.5, or a value above
     * Integer.MAX_VALUE, makes intValueExact throw. PERCENTUAL accepts 100 and rejects 100.01, and
     * every other type passes unchecked.
     */
    private static void validarTipoValor(ParametroTipo tipo, BigDecimal valor) {
        switch (tipo) {
            case INTEIRO -> {
                try {
                    valor.stripTrailingZeros().intValueExact();
                } catch (ArithmeticException e) {
                    throw new IllegalArgumentException("valor deve ser inteiro quando tipo=INTEIRO");
                }
            }
            case PERCENTUAL -> {
                if (valor.compareTo(BigDecimal.valueOf(100)) > 0) {
                    throw new IllegalArgumentException("percentual não pode ser maior que 100");
                }
            }
            default -> {}
        }
    }

    /**
     * DESCONTO and TAXA_ADICIONAL must be percentages; other groups, such as CUSTO, accept any
     * tipo.
     */
    private static void validarRegraNegocio(GrupoParametroCalculo grupo, ParametroTipo tipo) {
        if (grupo == GrupoParametroCalculo.DESCONTO && tipo != ParametroTipo.PERCENTUAL) {
            throw new IllegalArgumentException("DESCONTO deve usar tipo=PERCENTUAL");
        }
        if (grupo == GrupoParametroCalculo.TAXA_ADICIONAL && tipo != ParametroTipo.PERCENTUAL) {
            throw new IllegalArgumentException("TAXA_ADICIONAL deve usar tipo=PERCENTUAL");
        }
    }
}
