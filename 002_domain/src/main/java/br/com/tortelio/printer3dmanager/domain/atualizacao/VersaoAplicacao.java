/*
 * Application version read from text such as "1.10.0" or "1.2.0+b3". Only the numeric parts take
 * part in the order, compared one by one with missing parts as zero, so "1.10.0" is newer than
 * "1.9.3" and "1.2" equals "1.2.0". A suffix after '+' or '-' is accepted and ignored.
 */
package br.com.tortelio.printer3dmanager.domain.atualizacao;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Versão da aplicação comparável parte a parte.
 */
public record VersaoAplicacao(long[] partes) implements Comparable<VersaoAplicacao> {

    private static final Pattern FORMATO = Pattern.compile("v?(\\d{1,9}(?:\\.\\d{1,9})*)(?:[+-][0-9A-Za-z.+-]*)?");

    /**
     * Interpreta o texto como versão; vazio para nulo ou texto fora do formato, sem lançar.
     */
    public static Optional<VersaoAplicacao> interpretar(String texto) {
        if (texto == null) {
            return Optional.empty();
        }
        var correspondencia = FORMATO.matcher(texto.strip());
        if (!correspondencia.matches()) {
            return Optional.empty();
        }
        long[] partes = Arrays.stream(correspondencia.group(1).split("\\.")).mapToLong(Long::parseLong).toArray();
        return Optional.of(new VersaoAplicacao(partes));
    }

    @Override
    public int compareTo(VersaoAplicacao outra) {
        int tamanho = Math.max(partes.length, outra.partes.length);
        for (int i = 0; i < tamanho; i++) {
            int comparacao = Long.compare(parte(i), outra.parte(i));
            if (comparacao != 0) {
                return comparacao;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object outro) {
        return outro instanceof VersaoAplicacao versao && compareTo(versao) == 0;
    }

    @Override
    public int hashCode() {
        int fim = partes.length;
        while (fim > 0 && partes[fim - 1] == 0L) {
            fim--;
        }
        return Arrays.hashCode(Arrays.copyOf(partes, fim));
    }

    private long parte(int indice) {
        return indice < partes.length ? partes[indice] : 0L;
    }
}
