/*
 * Contact value with a random id from novo; its constructor trims text, requires a name and at
 * least an email or a phone, checks the email against a simple pattern and requires a phone when
 * whatsapp is set. definirComoPrincipal returns a copy differing only in the principal flag, which
 * is how Cliente promotes a contact.
 */
package br.com.tortelio.printer3dmanager.domain.cliente;

import java.util.UUID;
import java.util.regex.Pattern;

public record Contato(
        UUID id,
        String nome,
        String email,
        String telefone,
        boolean whatsapp,
        boolean principal,
        String observacao) {

    private static final Pattern EMAIL = Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");

    public Contato {
        if (id == null)
            throw new IllegalArgumentException("id do contato é obrigatório");
        nome = textoObrigatorio(nome, "nome do contato é obrigatório");
        email = textoOpcional(email);
        telefone = textoOpcional(telefone);
        observacao = textoOpcional(observacao);

        // These checks run after trimming, so an email or phone of only spaces counts as missing.
        if (email == null && telefone == null)
            throw new IllegalArgumentException("contato deve possuir telefone ou e-mail");
        if (email != null && !EMAIL.matcher(email).matches())
            throw new IllegalArgumentException("e-mail do contato é inválido");
        if (whatsapp && telefone == null)
            throw new IllegalArgumentException("contato WhatsApp deve possuir telefone");
    }

    public static Contato novo(String nome, String email, String telefone,
            boolean whatsapp, boolean principal, String observacao) {

        return new Contato(UUID.randomUUID(), nome, email, telefone, whatsapp, principal, observacao);
    }

    public Contato definirComoPrincipal(boolean principal) {
        return new Contato(id, nome, email, telefone, whatsapp, principal, observacao);
    }

    private static String textoObrigatorio(String valor, String mensagem) {
        if (valor == null || valor.isBlank())
            throw new IllegalArgumentException(mensagem);
        return valor.trim();
    }

    private static String textoOpcional(String valor) {
        return valor == null || valor.isBlank() ? null : valor.trim();
    }
}
