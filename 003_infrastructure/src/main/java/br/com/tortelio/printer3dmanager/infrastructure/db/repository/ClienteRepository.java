/*
 * Repository for customers. It offers lookup by UUID or CPF/CNPJ, a list sorted by name, and a
 * free-text search across customer and contact fields.
 */
package br.com.tortelio.printer3dmanager.infrastructure.db.repository;

import br.com.tortelio.printer3dmanager.infrastructure.db.entity.ClienteEntity;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ClienteRepository extends JpaRepository<ClienteEntity, Integer> {

        Optional<ClienteEntity> findByUuid(UUID uuid);

        Optional<ClienteEntity> findByCpfCnpj(String cpfCnpj);

        List<ClienteEntity> findAllByOrderByNomeAsc();

        /**
         * Case-insensitive substring search: the term is wrapped in % on both sides, so "sil"
         * matches "Silva". Nullable columns are coalesced to an empty string, so a null column
         * compares as empty text. The left join keeps customers with no contacts. Distinct removes
         * the repeated customer rows that appear when several contacts match.
         */
        @Query("""
                        select distinct cliente
                        from ClienteEntity cliente
                        left join cliente.contatos contato
                        where lower(cliente.nome) like lower(concat('%', :termo, '%'))
                           or lower(coalesce(cliente.razaoSocial, '')) like lower(concat('%', :termo, '%'))
                           or lower(coalesce(cliente.cpfCnpj, '')) like lower(concat('%', :termo, '%'))
                           or lower(contato.nome) like lower(concat('%', :termo, '%'))
                           or lower(coalesce(contato.telefone, '')) like lower(concat('%', :termo, '%'))
                           or lower(coalesce(contato.email, '')) like lower(concat('%', :termo, '%'))
                        order by cliente.nome
                        """)
        List<ClienteEntity> search(@Param("termo") String termo);
}
