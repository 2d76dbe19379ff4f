/*
 * Immutable client aggregate whose compact constructor trims and validates every field, copies the
 * contact and address lists into unmodifiable lists and checks the timestamps, so every instance
 * obeys the same rules however it was built. The novo factories assign a random id, mark the
 * client active and give it equal creation and update instants. ativar, inativar and the add
 * methods never mutate: they build a new instance through copiar, which keeps id and criadoEm and
 * refreshes atualizadoEm. A client always has at least one contact and exactly one principal,
 * because the first contact is promoted when none is flagged.
 */
package br.com.tortelio.printer3dmanager.domain.cliente;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Agregado raiz. Mantém contatos e enderecos como entidades internas.
 * Mudanças de estado ocorrem via métodos do domínio (TELL), que retornam nova instância.
 */
public record Cliente(
                UUID id,
                TipoPessoa tipoPessoa,
                String nome,
                String razaoSocial,
                String cpfCnpj,
                String inscricaoEstadual,
                String observacao,
                boolean ativo,
                List<Contato> contatos,
                List<Endereco> enderecos,
                Instant criadoEm,
                Instant atualizadoEm) {

        /**
         * Checks run in this order, so the exception names the first failure: id, then type, then
         * name, then the contact and address lists, then the timestamps.
         */
        public Cliente {
                if (id == null)
                        throw new IllegalArgumentException("id do cliente é obrigatório");
                if (tipoPessoa == null)
                        throw new IllegalArgumentException("tipo de pessoa é obrigatório");

                nome = textoObrigatorio(nome, "nome do cliente é obrigatório");
                // Optional text that is null or only whitespace is stored as null, and anything
                // else is trimmed, e.g. "  " becomes null and " 123 " becomes "123".
                razaoSocial = textoOpcional(razaoSocial);
                cpfCnpj = textoOpcional(cpfCnpj);
                inscricaoEstadual = textoOpcional(inscricaoEstadual);
                observacao = textoOpcional(observacao);

                // Reassigning the parameter to the unmodifiable copy means later changes to the
                // caller's list never reach this instance, and code that adds items must copy the
                // list first.
                contatos = normalizarContatos(contatos);
                enderecos = copiarEnderecos(enderecos);

                if (criadoEm == null)
                        throw new IllegalArgumentException("data de criação é obrigatória");
                if (atualizadoEm == null)
                        throw new IllegalArgumentException("data de atualização é obrigatória");
                // Equal instants pass this check, which novo relies on when it passes the same
                // value for both.
                if (atualizadoEm.isBefore(criadoEm))
                        throw new IllegalArgumentException("data de atualização não pode anteceder a criação");
        }

        /** Fábrica: cliente novo identificado por UUID. */
        public static Cliente novo(TipoPessoa tipoPessoa, String nome, String razaoSocial,
                        String cpfCnpj, String inscricaoEstadual, String observacao,
                        List<Contato> contatos, List<Endereco> enderecos) {

                // A single clock read feeds both timestamps so they are identical; two separate
                // Instant.now() calls could differ.
                var agora = Instant.now();
                return new Cliente(
                                UUID.randomUUID(),
                                tipoPessoa,
                                nome,
                                razaoSocial,
                                cpfCnpj,
                                inscricaoEstadual,
                                observacao,
                                true,
                                contatos,
                                enderecos,
                                agora,
                                agora);
        }

        /** Fábrica simplificada, sem dados opcionais nem endereços. */
        public static Cliente novo(TipoPessoa tipoPessoa, String nome, List<Contato> contatos) {
                // The null optional texts become null in the constructor, and the address list is
                // empty, but contatos still cannot be null or empty.
                return novo(tipoPessoa, nome, null, null, null, null, contatos, List.of());
        }

        // -------------------------------------------------------------------------
        // Métodos TELL — mutação de estado via imutabilidade + versão datada
        // -------------------------------------------------------------------------

        public Cliente ativar() {
                // Returning this when nothing changes leaves atualizadoEm untouched, so repeated
                // calls do not move the update instant; inativar follows the same rule.
                if (ativo)
                        return this;
                return copiar(true, contatos, enderecos);
        }

        public Cliente inativar() {
                if (!ativo)
                        return this;
                return copiar(false, contatos, enderecos);
        }

        public Cliente adicionarContato(Contato contato) {
                if (contato == null)
                        throw new IllegalArgumentException("contato é obrigatório");
                // The stored list is unmodifiable, so a mutable copy is needed to append. The
                // constructor revalidates the result, so adding a second principal contact throws
                // and leaves this instance unchanged.
                var novosContatos = new ArrayList<>(contatos);
                novosContatos.add(contato);
                return copiar(ativo, novosContatos, enderecos);
        }

        public Cliente adicionarEndereco(Endereco endereco) {
                if (endereco == null)
                        throw new IllegalArgumentException("endereço é obrigatório");
                // Addresses have no principal rule and no duplicate check, so the same address can
                // be added twice.
                var novosEnderecos = new ArrayList<>(enderecos);
                novosEnderecos.add(endereco);
                return copiar(ativo, contatos, novosEnderecos);
        }

        /**
         * Rebuilding through the canonical constructor reruns every invariant. atualizadoEm
         * becomes the current instant, and the ordering check rejects it if the clock reads
         * earlier than criadoEm.
         */
        private Cliente copiar(boolean ativo, List<Contato> contatos, List<Endereco> enderecos) {
                return new Cliente(
                                id, tipoPessoa, nome, razaoSocial, cpfCnpj,
                                inscricaoEstadual, observacao,
                                ativo, contatos, enderecos,
                                criadoEm, Instant.now());
        }

        // -------------------------------------------------------------------------
        // Invariantes
        // -------------------------------------------------------------------------

        private static List<Contato> normalizarContatos(List<Contato> contatos) {
                // Unlike addresses, a null or empty contact list is rejected rather than treated
                // as empty.
                if (contatos == null || contatos.isEmpty())
                        throw new IllegalArgumentException("cliente deve possuir ao menos um contato");
                if (contatos.stream().anyMatch(Objects::isNull))
                        throw new IllegalArgumentException("lista de contatos não pode conter valor nulo");

                var copia = List.copyOf(contatos);
                // Examples: two flagged contacts give a count of 2 and throw. [A, B] with neither
                // flagged gives 0, so A is replaced by a principal copy. [A, B flagged] gives 1
                // and is returned unchanged.
                long quantidadePrincipais = copia.stream().filter(Contato::principal).count();

                if (quantidadePrincipais > 1)
                        throw new IllegalArgumentException("cliente deve possuir no máximo um contato principal");
                if (quantidadePrincipais == 0) {
                        // Sem principal definido: o primeiro contato passa a ser o principal
                        var normalizados = new ArrayList<>(copia);
                        // definirComoPrincipal keeps the contact's id, so the promoted contact
                        // keeps its identity.
                        normalizados.set(0, normalizados.get(0).definirComoPrincipal(true));
                        return List.copyOf(normalizados);
                }
                return copia;
        }

        private static List<Endereco> copiarEnderecos(List<Endereco> enderecos) {
                // A missing address list is treated as no addresses.
                if (enderecos == null)
                        return List.of();
                if (enderecos.stream().anyMatch(Objects::isNull))
                        throw new IllegalArgumentException("lista de endereços não pode conter valor nulo");
                return List.copyOf(enderecos);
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
