package br.com.tortelio.printer3dmanager.usecase.consignacao;

import java.math.BigDecimal;
import java.util.UUID;

/** Produto disponível para seleção na consignação, com valores sugeridos opcionais. */
public record ProdutoConsignacaoCatalogo(
    UUID id, String codigo, String descricao, BigDecimal repasseSugerido, BigDecimal vendaSugerida) {}
