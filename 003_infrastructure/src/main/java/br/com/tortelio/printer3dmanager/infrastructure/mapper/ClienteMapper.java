/*
 * Converts clients, with their contacts and addresses, between the domain model and the
 * persistence entities. Writing to an entity copies the scalar fields and then reconciles each
 * child collection by id. Children whose id is gone are removed, matching ones are updated in
 * place, and new ids get new child entities linked back to the client. Reading builds the domain
 * client from the entity and its children and turns null flags into false.
 */
package br.com.tortelio.printer3dmanager.infrastructure.mapper;

import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;
import br.com.tortelio.printer3dmanager.domain.cliente.Endereco;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ClienteEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ContatoClienteEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.EnderecoClienteEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ClienteMapper {
    private ClienteMapper() {
    }

    /**
     * The uuid is set only here; copyToEntity never touches it, so updates keep the entity's
     * identity.
     */
    public static ClienteEntity toEntity(Cliente cliente) {
        ClienteEntity entity = new ClienteEntity();
        entity.setUuid(cliente.id());
        copyToEntity(cliente, entity);
        return entity;
    }

    /**
     * Scalar fields are written before the child sync, so a duplicate child id throws
     * IllegalArgumentException after those fields have already changed on the entity.
     */
    public static void copyToEntity(Cliente cliente, ClienteEntity entity) {
        entity.setTipoPessoa(cliente.tipoPessoa());
        entity.setNome(cliente.nome());
        entity.setRazaoSocial(cliente.razaoSocial());
        entity.setCpfCnpj(cliente.cpfCnpj());
        entity.setInscricaoEstadual(cliente.inscricaoEstadual());
        entity.setObservacao(cliente.observacao());
        entity.setAtivo(cliente.ativo());
        sincronizarContatos(cliente.contatos(), entity);
        sincronizarEnderecos(cliente.enderecos(), entity);
    }

    /**
     * Children come back as immutable lists in the iteration order of the entity collections, and
     * the created and updated timestamps come from the entity, since this mapper never writes
     * them.
     */
    public static Cliente toDomain(ClienteEntity entity) {
        List<Contato> contatos = entity.getContatos()
                .stream()
                .map(ClienteMapper::toDomain)
                .toList();
        List<Endereco> enderecos = entity.getEnderecos()
                .stream()
                .map(ClienteMapper::toDomain)
                .toList();
        return new Cliente(
                entity.getUuid(),
                entity.getTipoPessoa(),
                entity.getNome(),
                entity.getRazaoSocial(),
                entity.getCpfCnpj(),
                entity.getInscricaoEstadual(),
                entity.getObservacao(),
                Boolean.TRUE.equals(entity.getAtivo()),
                contatos,
                enderecos,
                entity.getCreatedAt(),
                entity.getUpdatedAt()
        );
    }

    /**
     * A null whatsapp or principal flag reads as false.
     */
    private static Contato toDomain(ContatoClienteEntity entity) {
        return new Contato(
                entity.getUuid(),
                entity.getNome(),
                entity.getEmail(),
                entity.getTelefone(),
                Boolean.TRUE.equals(entity.getWhatsapp()),
                Boolean.TRUE.equals(entity.getPrincipal()),
                entity.getObservacao()
        );
    }

    private static Endereco toDomain(EnderecoClienteEntity entity) {
        return new Endereco(
                entity.getUuid(),
                entity.getCep(),
                entity.getLogradouro(),
                entity.getNumero(),
                entity.getComplemento(),
                entity.getBairro(),
                entity.getCidade(),
                entity.getUf(),
                entity.getPais()
        );
    }

    /**
     * Example: the entity holds contacts A and B and the domain holds B and C; A is removed, B's
     * entity object is kept and overwritten, and a new entity for C is created and added. The
     * lookup map is filled before the removal so that kept objects can still be found.
     */
    private static void sincronizarContatos(List<Contato> contatos, ClienteEntity cliente) {
        Map<UUID, ContatoClienteEntity> existentes = new HashMap<>();
        for (ContatoClienteEntity entity : cliente.getContatos()) {
            existentes.put(entity.getUuid(), entity);
        }
        // Duplicate ids in the incoming list are rejected here, before the collection is modified.
        Set<UUID> ids = idsUnicosContatos(contatos);
        cliente.getContatos().removeIf(existente -> !ids.contains(existente.getUuid()));
        for (Contato contato : contatos) {
            ContatoClienteEntity entity = existentes.get(contato.id());
            if (entity == null) {
                entity = new ContatoClienteEntity();
                entity.setUuid(contato.id());
                cliente.getContatos().add(entity);
            }
            // The back reference to the client is set on every kept or new child, not only on new
            // ones.
            entity.setCliente(cliente);
            entity.setNome(contato.nome());
            entity.setEmail(contato.email());
            entity.setTelefone(contato.telefone());
            entity.setWhatsapp(contato.whatsapp());
            entity.setPrincipal(contato.principal());
            entity.setObservacao(contato.observacao());
        }
    }

    /**
     * The same reconciliation as for contacts, applied to addresses.
     */
    private static void sincronizarEnderecos(List<Endereco> enderecos, ClienteEntity cliente) {
        Map<UUID, EnderecoClienteEntity> existentes = new HashMap<>();
        for (EnderecoClienteEntity entity : cliente.getEnderecos()) {
            existentes.put(entity.getUuid(), entity);
        }
        Set<UUID> ids = idsUnicosEnderecos(enderecos);
        cliente.getEnderecos().removeIf(existente -> !ids.contains(existente.getUuid()));
        for (Endereco endereco : enderecos) {
            EnderecoClienteEntity entity = existentes.get(endereco.id());
            if (entity == null) {
                entity = new EnderecoClienteEntity();
                entity.setUuid(endereco.id());
                cliente.getEnderecos().add(entity);
            }
            entity.setCliente(cliente);
            entity.setCep(endereco.cep());
            entity.setLogradouro(endereco.logradouro());
            entity.setNumero(endereco.numero());
            entity.setComplemento(endereco.complemento());
            entity.setBairro(endereco.bairro());
            entity.setCidade(endereco.cidade());
            entity.setUf(endereco.uf());
            entity.setPais(endereco.pais());
        }
    }

    /**
     * HashSet.add returns false on a repeat, which marks the duplicate; the returned set drives
     * the removal step.
     */
    private static Set<UUID> idsUnicosContatos(List<Contato> contatos) {
        Set<UUID> ids = new HashSet<>();
        for (Contato contato : contatos) {
            if (!ids.add(contato.id())) {
                throw new IllegalArgumentException("cliente contém contatos com identificador duplicado");
            }
        }
        return ids;
    }

    private static Set<UUID> idsUnicosEnderecos(List<Endereco> enderecos) {
        Set<UUID> ids = new HashSet<>();
        for (Endereco endereco : enderecos) {
            if (!ids.add(endereco.id())) {
                throw new IllegalArgumentException("cliente contém endereços com identificador duplicado");
            }
        }
        return ids;
    }
}
