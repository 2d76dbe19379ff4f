/*
 * Holds the raw client form input, reports every rule violation as field and message-key pairs,
 * and builds the Cliente domain object. validate() has no side effects. toNewCliente and
 * toUpdatedCliente run it again through ensureValid and throw IllegalStateException on any error,
 * so callers should validate first to show the messages. During conversion, optional text is
 * trimmed and blanks become null, and contacts or addresses without an id get a random UUID. The
 * edited address goes before any preserved ones.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.cliente;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;
import br.com.tortelio.printer3dmanager.domain.cliente.Endereco;
import br.com.tortelio.printer3dmanager.domain.cliente.TipoPessoa;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/** Valida e converte os dados do formulário em agregado de domínio. */
public record ClienteFormData(
        TipoPessoa tipoPessoa,
        String nome,
        String razaoSocial,
        String cpfCnpj,
        String inscricaoEstadual,
        String observacao,
        List<ClienteFormData.ContatoData> contatos,
        ClienteFormData.EnderecoData endereco,
        List<Endereco> enderecosPreservados) {

    private static final Pattern EMAIL =
            Pattern.compile("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$");

    /**
     * field is "tipoPessoa", "nome", "contatos", "contato.<index>" or "endereco". messageKey is an
     * I18n key.
     */
    public record ValidationError(String field, String messageKey) {}

    public record ContatoData(UUID id, String nome, String telefone, String email,
                               boolean whatsapp, boolean principal, String observacao) {}

    public record EnderecoData(UUID id, String cep, String logradouro, String numero,
                                String complemento, String bairro, String cidade, String uf,
                                String pais) {
        /**
         * Every field except id and complemento is required. An address with any of them null or
         * blank counts as incomplete.
         */
        boolean incompleto() {
            return blank(cep) || blank(logradouro) || blank(numero)
                    || blank(bairro) || blank(cidade) || blank(uf) || blank(pais);
        }
    }

    /**
     * Collects all errors instead of stopping at the first one. The result is an unmodifiable
     * list, and an empty list means the form is valid.
     */
    public List<ValidationError> validate() {
        List<ValidationError> errors = new ArrayList<>();
        if (tipoPessoa == null) {
            errors.add(new ValidationError("tipoPessoa", "cliente.validation.personType"));
        }
        if (blank(nome)) {
            errors.add(new ValidationError("nome", "cliente.validation.name"));
        }

        if (contatos == null || contatos.isEmpty()) {
            errors.add(new ValidationError("contatos", "cliente.validation.contactRequired"));
        } else {
            // Two or more primary contacts is an error, but having none is allowed.
            long principais = contatos.stream().filter(ContatoData::principal).count();
            if (principais > 1) {
                errors.add(new ValidationError("contatos", "cliente.validation.singlePrimary"));
            }
            for (int i = 0; i < contatos.size(); i++) {
                ContatoData contato = contatos.get(i);
                // The index is the contact's position in the list, so the third contact reports
                // "contato.2". One contact can produce several errors.
                String field = "contato." + i;
                if (blank(contato.nome())) {
                    errors.add(new ValidationError(field, "cliente.validation.contactName"));
                }
                if (blank(contato.telefone()) && blank(contato.email())) {
                    errors.add(new ValidationError(field, "cliente.validation.contactChannel"));
                }
                // The email is trimmed before matching, so surrounding spaces are accepted.
                // value() later stores the trimmed form.
                if (!blank(contato.email())
                        && !EMAIL.matcher(contato.email().trim()).matches()) {
                    errors.add(new ValidationError(field, "cliente.validation.email"));
                }
                if (contato.whatsapp() && blank(contato.telefone())) {
                    errors.add(new ValidationError(field, "cliente.validation.whatsappPhone"));
                }
            }
        }

        // A null address is valid and means no address. Only a partly filled address is rejected.
        if (endereco != null && endereco.incompleto()) {
            errors.add(new ValidationError("endereco", "cliente.validation.address"));
        }
        return List.copyOf(errors);
    }

    public Cliente toNewCliente() {
        ensureValid();
        // nome is passed as entered, while the optional text fields go through value(), which
        // trims them and turns blanks into null.
        return Cliente.novo(tipoPessoa, nome, value(razaoSocial), value(cpfCnpj),
                value(inscricaoEstadual), value(observacao), mapContatos(), mapEnderecos());
    }

    public Cliente toUpdatedCliente(Cliente original) {
        ensureValid();
        // Keeps the original id, active flag, creation time and update time. Every other field is
        // replaced with form data.
        return new Cliente(original.id(), tipoPessoa, nome, value(razaoSocial),
                value(cpfCnpj), value(inscricaoEstadual), value(observacao), original.ativo(),
                mapContatos(), mapEnderecos(), original.criadoEm(), original.atualizadoEm());
    }

    private List<Contato> mapContatos() {
        List<Contato> result = new ArrayList<>();
        // contatos is never null here, because ensureValid has already rejected a null or empty
        // list.
        for (ContatoData data : contatos) {
            UUID id = data.id() == null ? UUID.randomUUID() : data.id();
            result.add(new Contato(id, data.nome(), value(data.email()), value(data.telefone()),
                    data.whatsapp(), data.principal(), value(data.observacao())));
        }
        return List.copyOf(result);
    }

    private List<Endereco> mapEnderecos() {
        List<Endereco> result = new ArrayList<>();
        // The form's address always comes first. With an edited address and two preserved ones,
        // the list has three entries and the edited one is at index 0.
        if (endereco != null) {
            UUID id = endereco.id() == null ? UUID.randomUUID() : endereco.id();
            result.add(new Endereco(id, endereco.cep(), endereco.logradouro(),
                    endereco.numero(), value(endereco.complemento()), endereco.bairro(),
                    endereco.cidade(), endereco.uf(), endereco.pais()));
        }
        if (enderecosPreservados != null) {
            result.addAll(enderecosPreservados);
        }
        return List.copyOf(result);
    }

    /**
     * Repeats the full validation, so the conversions cannot proceed from stale or unchecked
     * input.
     */
    private void ensureValid() {
        if (!validate().isEmpty()) {
            throw new IllegalStateException("formulário de cliente inválido");
        }
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Turns "  Rua A  " into "Rua A", and both "   " and null into null.
     */
    private static String value(String value) {
        return blank(value) ? null : value.trim();
    }
}
