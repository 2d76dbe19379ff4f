/*
 * Shared rule of the client use cases: the CPF/CNPJ is kept as digits only and must be valid for
 * the person type, CPF (11 digits) for PESSOA_FISICA and CNPJ (14 digits) for PESSOA_JURIDICA,
 * both with their check digits. A client without a document passes unchanged.
 */
package br.com.tortelio.printer3dmanager.usecase.cliente;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.TipoPessoa;
import br.com.tortelio.printer3dmanager.usecase.cliente.exception.DocumentoClienteInvalidoException;

/**
 * Apoio comum aos casos de uso de cliente.
 */
final class ClienteUseCaseSupport {

    private ClienteUseCaseSupport() {
    }

    /**
     * Normaliza o documento do cliente para somente dígitos e o valida pelo tipo de pessoa.
     *
     * @param cliente cliente informado
     * @return cliente com o documento normalizado
     * @throws DocumentoClienteInvalidoException se o documento não for válido para o tipo de pessoa
     */
    static Cliente normalizarDocumento(final Cliente cliente) {
        if (cliente.cpfCnpj() == null) {
            return cliente;
        }
        final String digitos = cliente.cpfCnpj().replaceAll("\\D", "");
        final boolean valido = cliente.tipoPessoa() == TipoPessoa.PESSOA_FISICA
                ? digitosValidos(digitos, 11, new int[] {10, 9, 8, 7, 6, 5, 4, 3, 2})
                : digitosValidos(digitos, 14, new int[] {5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2});
        if (!valido) {
            throw new DocumentoClienteInvalidoException();
        }
        return new Cliente(cliente.id(), cliente.tipoPessoa(), cliente.nome(), cliente.razaoSocial(), digitos,
                cliente.inscricaoEstadual(), cliente.observacao(), cliente.ativo(), cliente.contatos(),
                cliente.enderecos(), cliente.criadoEm(), cliente.atualizadoEm());
    }

    /**
     * Confere o tamanho, rejeita dígitos todos iguais e calcula os dois dígitos verificadores
     * (módulo 11); o segundo usa os pesos do primeiro precedidos do seguinte.
     */
    private static boolean digitosValidos(final String digitos, final int tamanho, final int[] pesos) {
        if (digitos.length() != tamanho || digitos.chars().distinct().count() == 1) {
            return false;
        }
        final int primeiroPeso = tamanho == 11 ? 11 : 6;
        final int[] pesosSegundo = new int[pesos.length + 1];
        pesosSegundo[0] = primeiroPeso;
        System.arraycopy(pesos, 0, pesosSegundo, 1, pesos.length);
        return digitoVerificador(digitos, pesos) == digitos.charAt(tamanho - 2) - '0'
                && digitoVerificador(digitos, pesosSegundo) == digitos.charAt(tamanho - 1) - '0';
    }

    private static int digitoVerificador(final String digitos, final int[] pesos) {
        int soma = 0;
        for (int i = 0; i < pesos.length; i++) {
            soma += (digitos.charAt(i) - '0') * pesos[i];
        }
        final int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }
}
