/*
 * Stores and reads Dispositivo records through DispositivoRepository and DispositivoMapper, keyed
 * by the domain UUID. Before every save it enforces case-insensitive name uniqueness, picking the
 * check by whether the UUID already exists: an edit ignores its own row, while a new record is
 * checked against all rows. Only after that check passes is the existing entity updated, or a new
 * one mapped, and saved. Listings are ordered by nome, then marca.
 */
package br.com.tortelio.printer3dmanager.infrastructure.gateway.configuracao;

import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;
import br.com.tortelio.printer3dmanager.domain.exception.ValidacaoDominioException;
import br.com.tortelio.printer3dmanager.infrastructure.db.entity.DispositivoEntity;
import br.com.tortelio.printer3dmanager.infrastructure.db.repository.DispositivoRepository;
import br.com.tortelio.printer3dmanager.infrastructure.mapper.DispositivoMapper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DispositivoGatewayImpl implements DispositivoGateway {

    private final DispositivoRepository repository;

    public DispositivoGatewayImpl(DispositivoRepository repository) {
        this.repository = repository;
    }

    @Override
    @Transactional
    public Dispositivo save(Dispositivo dispositivo) {
        // Loaded once and used both to pick the duplicate check and to supply the entity to
        // update.
        Optional<DispositivoEntity> existente = repository.findByUuid(dispositivo.id());

        // Runs before any entity is changed, so a duplicate leaves the stored row untouched and
        // the thrown runtime exception rolls the transaction back.
        validarNomeDuplicado(dispositivo, existente.isPresent());

        DispositivoEntity entity = existente
                .map(existing -> {
                    DispositivoMapper.copyToEntity(dispositivo, existing);
                    return existing;
                })
                .orElseGet(() -> DispositivoMapper.toEntity(dispositivo));

        DispositivoEntity saved = repository.save(entity);
        return DispositivoMapper.toDomain(saved);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Dispositivo> findById(UUID id) {
        return repository.findByUuid(id).map(DispositivoMapper::toDomain);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Dispositivo> findAll() {
        return repository.findAllByOrderByNomeAscMarcaAsc()
                .stream()
                .map(DispositivoMapper::toDomain)
                .toList();
    }

    @Override
    @Transactional
    public void delete(UUID id) {
        repository.deleteByUuid(id);
    }

    private void validarNomeDuplicado(Dispositivo dispositivo, boolean isEdicao) {
        // A null name is checked as an empty string and other names are trimmed. Because the
        // repository queries ignore case, " Impressora A " collides with a stored "impressora a".
        String nome = dispositivo.nome() == null ? "" : dispositivo.nome().trim();
        boolean duplicado;
        // On edit the record's own UUID is excluded, so re-saving a device with its unchanged name
        // is not reported as a duplicate.
        if (isEdicao) {
            duplicado = repository.existsByNomeIgnoreCaseAndUuidNot(nome, dispositivo.id());
        } else {
            duplicado = repository.existsByNomeIgnoreCase(nome);
        }
        if (duplicado) {
            throw new ValidacaoDominioException("erro.dispositivo.nomeDuplicado");
        }
    }
}
