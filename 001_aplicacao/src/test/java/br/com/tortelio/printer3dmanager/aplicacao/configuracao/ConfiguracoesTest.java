/*
 * Settings jobs through the gateways and forms the settings screens use: printers, filaments,
 * calculation parameters, accessories and packaging are saved, listed, updated and deleted; a
 * second printer with the same name, a filament of a brand and colour already stored, a percentage
 * over 100 or a decimal on an INTEIRO parameter, and the deletion of an accessory a product uses
 * are refused. A change published as the settings screen does it reaches the selector pane a
 * screen holds (OuvintesEventosPrototipo). The preferred language is saved and read back. The
 * disabled test marks a fault of the main code: a printer, filament or packaging in use is deleted.
 */
package br.com.tortelio.printer3dmanager.aplicacao.configuracao;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.tortelio.printer3dmanager.aplicacao.ContextoAplicacaoTeste;
import br.com.tortelio.printer3dmanager.aplicacao.domain.Mode;
import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.IdiomaAplicacao;
import br.com.tortelio.printer3dmanager.aplicacao.ui.dispositivo.DispositivosTableSelectorPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.filamento.FilamentoForm;
import br.com.tortelio.printer3dmanager.aplicacao.ui.filamento.FilamentoRef;
import br.com.tortelio.printer3dmanager.domain.configuracao.Acessorio;
import br.com.tortelio.printer3dmanager.domain.configuracao.Dispositivo;
import br.com.tortelio.printer3dmanager.domain.configuracao.DispositivoTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.Embalagem;
import br.com.tortelio.printer3dmanager.domain.configuracao.Filamento;
import br.com.tortelio.printer3dmanager.domain.configuracao.FilamentoTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.GrupoParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCalculo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroCodigo;
import br.com.tortelio.printer3dmanager.domain.configuracao.ParametroTipo;
import br.com.tortelio.printer3dmanager.domain.configuracao.Unidade;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.DispositivosChangedEvent;
import br.com.tortelio.printer3dmanager.domain.configuracao.exception.RegistroJaAssociadoException;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.AcessorioGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.DispositivoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.EmbalagemGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.FilamentoGateway;
import br.com.tortelio.printer3dmanager.domain.configuracao.gateway.ParametroCalculoGateway;
import br.com.tortelio.printer3dmanager.domain.exception.ErroLocalizavel;
import br.com.tortelio.printer3dmanager.domain.produto.Produto;
import br.com.tortelio.printer3dmanager.domain.produto.gateway.ProdutoGateway;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;

/**
 * Drives the same gateways and form beans the settings screens use. Each test deletes what it
 * creates in the shared database, and names carry a random UUID so uniqueness rules never meet
 * another test's records.
 */
class ConfiguracoesTest extends ContextoAplicacaoTeste {

    @Autowired
    ApplicationContext contexto;
    @Autowired
    ApplicationEventPublisher publicador;
    @Autowired
    DispositivoGateway dispositivos;
    @Autowired
    FilamentoGateway filamentos;
    @Autowired
    ParametroCalculoGateway parametros;
    @Autowired
    AcessorioGateway acessorios;
    @Autowired
    EmbalagemGateway embalagens;
    @Autowired
    ProdutoGateway produtos;

    private static String unico(String prefixo) {
        // For example unico("Marca") gives "Marca " followed by a random UUID.
        return prefixo + " " + UUID.randomUUID();
    }

    /** Como DispositivosPane.onSalvar monta o registro a partir do formulário. */
    private static Dispositivo impressora(UUID id, String nome, String modelo, String valor, boolean habilitada) {
        // Brand, type and the two integer fields are fixed; tests vary only id, name, model, value
        // and the calculation flag. The value is parsed from a string so its decimal scale is
        // exact.
        return new Dispositivo(id, nome, "Marca", modelo, DispositivoTipo.IMPRESSORA_3D_FILAMENTO,
                new BigDecimal(valor), 5000, 300, habilitada);
    }

    private static <T> T naThreadFx(Callable<T> acao) throws Exception {
        // JavaFX nodes must be built and read on the application thread, so the callable runs
        // there via runLater while this thread waits up to 10 seconds. An exception inside comes
        // back wrapped by get, and a longer wait throws TimeoutException. It relies on the toolkit
        // the base class started.
        var tarefa = new FutureTask<>(acao);
        Platform.runLater(tarefa);
        return tarefa.get(10, TimeUnit.SECONDS);
    }

    @Test
    void impressoraSalvaListadaAlteradaEExcluida() {
        String nome = unico("Impressora");
        var salva = dispositivos.save(impressora(UUID.randomUUID(), nome, "Modelo 1", "2500.00", true));
        assertThat(dispositivos.findAll()).extracting(Dispositivo::id).contains(salva.id());

        // Na edição o próprio nome não conta como repetido.
        dispositivos.save(impressora(salva.id(), nome, "Modelo 2", "2800.00", false));
        // Reads the record back from storage rather than trusting the object passed to save.
        var alterada = dispositivos.findById(salva.id()).orElseThrow();
        assertThat(alterada.modelo()).isEqualTo("Modelo 2");
        // isEqualByComparingTo ignores scale, so the check holds whatever scale the stored value
        // comes back with.
        assertThat(alterada.valor()).isEqualByComparingTo("2800.00");
        assertThat(alterada.habilitadoParaCalculo()).isFalse();

        // Outra impressora com o mesmo nome, em outra caixa e com espaços, é recusada.
        assertThatThrownBy(() -> dispositivos.save(
                impressora(UUID.randomUUID(), " " + nome.toUpperCase() + " ", "Modelo 3", "100.00", true)))
                .isInstanceOfSatisfying(ErroLocalizavel.class,
                        e -> assertThat(e.codigo()).isEqualTo("erro.dispositivo.nomeDuplicado"));
        // The refused save left exactly one record whose trimmed name matches ignoring case.
        assertThat(dispositivos.findAll()).filteredOn(d -> d.nome().trim().equalsIgnoreCase(nome)).hasSize(1);

        dispositivos.delete(salva.id());
        assertThat(dispositivos.findById(salva.id())).isEmpty();
    }

    @Test
    void filamentoSalvoListadoAlteradoEExcluido() {
        // Filamento.novo generates the id; the later Filamento.comId keeps it, so the second save
        // updates this record instead of adding one.
        var salvo = filamentos.save(Filamento.novo(unico("Marca"), new BigDecimal("120.00"), "#FF8800", "Laranja",
                FilamentoTipo.PETG));
        assertThat(filamentos.findAll()).extracting(Filamento::id).contains(salvo.id());
        // The brand is unique to this test, so finding it in findAllMarcas shows the list is built
        // from stored filaments.
        assertThat(filamentos.findAllMarcas()).contains(salvo.marca());

        filamentos.save(Filamento.comId(salvo.id(), salvo.marca(), new BigDecimal("99.90"), "#000000", "Preto",
                FilamentoTipo.PLA));
        var alterado = filamentos.findById(salvo.id()).orElseThrow();
        assertThat(alterado.valor()).isEqualByComparingTo("99.90");
        assertThat(alterado.corHexadecimal()).isEqualTo("#000000");
        assertThat(alterado.filamentoTipo()).isEqualTo(FilamentoTipo.PLA);

        filamentos.delete(salvo.id());
        assertThat(filamentos.findById(salvo.id())).isEmpty();
    }

    @Test
    void filamentoDaMesmaMarcaECorRecusadoSomenteAoCriar() throws Exception {
        var salvo = filamentos.save(Filamento.novo(unico("Marca"), new BigDecimal("120.00"), "#FF8800", "Laranja",
                FilamentoTipo.PLA));
        // The finally block removes the filament even when the assertion fails, so it is not left
        // in the shared database.
        try {
            List<String> respostas = naThreadFx(() -> {
                // FilamentoForm is a screen bean, so it is taken from the context and filled on
                // the FX thread inside naThreadFx.
                var formulario = contexto.getBean(FilamentoForm.class);
                // Mesma marca em outra caixa e mesma cor, como o usuário digitaria.
                formulario.fill(new FilamentoRef(null, salvo.marca().toLowerCase(), "#ff8800",
                        new BigDecimal("80.00"), FilamentoTipo.PLA, "Laranja"));
                // validateForm returns the message text, empty when valid. The same data is
                // duplicate under NEW and accepted under EDIT.
                String repetidoAoCriar = formulario.validateForm(Mode.NEW);
                String repetidoAoEditar = formulario.validateForm(Mode.EDIT);
                formulario.fill(new FilamentoRef(null, salvo.marca(), "#0000FF",
                        new BigDecimal("80.00"), FilamentoTipo.PLA, "Azul"));
                // The third answer uses the same brand with another colour, which passes under
                // NEW.
                return List.of(repetidoAoCriar, repetidoAoEditar, formulario.validateForm(Mode.NEW));
            });

            // The expected message is resolved through I18n, so the check holds in whichever
            // language is loaded.
            assertThat(respostas).containsExactly(I18n.get("filamentoForm.duplicate"), "", "");
        } finally {
            filamentos.delete(salvo.id());
        }
    }

    @Test
    void parametroSalvoListadoAlteradoEExcluido() {
        String descricao = unico("Imposto");
        // 100 é o limite aceito para um percentual.
        var salvo = parametros.save(ParametroCalculo.novo(ParametroCodigo.IMPOSTO, descricao, ParametroTipo.PERCENTUAL,
                new BigDecimal("100"), GrupoParametroCalculo.TAXA_ADICIONAL));
        assertThat(parametros.findAll()).extracting(ParametroCalculo::id).contains(salvo.id());

        // Same id, so this overwrites the record: the value drops to 12.5 and the sixth argument
        // sets isDefault to true.
        parametros.save(new ParametroCalculo(salvo.id(), ParametroCodigo.IMPOSTO, descricao, ParametroTipo.PERCENTUAL,
                new BigDecimal("12.5"), true, GrupoParametroCalculo.TAXA_ADICIONAL));
        var alterado = parametros.findById(salvo.id()).orElseThrow();
        assertThat(alterado.valor()).isEqualByComparingTo("12.5");
        assertThat(alterado.isDefault()).isTrue();

        parametros.delete(salvo.id());
        assertThat(parametros.findById(salvo.id())).isEmpty();
    }

    @Test
    void parametroForaDoTipoRecusado() {
        // ParametroForm.onSalvar monta o ParametroCalculo com o que foi digitado; a regra está nele.
        assertThatThrownBy(() -> ParametroCalculo.novo(ParametroCodigo.TAXA_CARTAO, "Taxa", ParametroTipo.PERCENTUAL,
                new BigDecimal("100.01"), GrupoParametroCalculo.TAXA_ADICIONAL))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("100");
        // INTEIRO refuses a value with a fractional part, and the message mentions it.
        assertThatThrownBy(() -> ParametroCalculo.novo(ParametroCodigo.UNIDADES_MES, "Unidades", ParametroTipo.INTEIRO,
                new BigDecimal("2.5"), GrupoParametroCalculo.CUSTO))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("inteiro");
        // 30.00 is accepted as INTEIRO because its fractional part is zero, and valorComoInt gives
        // 30.
        assertThat(ParametroCalculo.novo(ParametroCodigo.UNIDADES_MES, "Unidades", ParametroTipo.INTEIRO,
                new BigDecimal("30.00"), GrupoParametroCalculo.CUSTO).valorComoInt()).isEqualTo(30);
    }

    @Test
    void acessorioSalvoListadoAlteradoEExcluido() {
        var salvo = acessorios.save(Acessorio.novo(unico("Ímã"), new BigDecimal("0.50"), Unidade.UN));
        assertThat(acessorios.findAll()).extracting(Acessorio::id).contains(salvo.id());

        // Same id with a new value and unit, so the saved accessory is replaced in place.
        acessorios.save(new Acessorio(salvo.id(), salvo.descricao(), new BigDecimal("0.75"), Unidade.G));
        var alterado = acessorios.findById(salvo.id()).orElseThrow();
        assertThat(alterado.valor()).isEqualByComparingTo("0.75");
        assertThat(alterado.unidade()).isEqualTo(Unidade.G);

        acessorios.delete(salvo.id());
        assertThat(acessorios.findById(salvo.id())).isEmpty();
    }

    @Test
    void acessorioUsadoPorProdutoNaoEExcluido() {
        // Builds what the product refers to: a printer, a filament and the accessory. The product
        // then uses the accessory with quantity 2.
        var impressora = dispositivos.save(impressora(UUID.randomUUID(), unico("Impressora"), "M", "1000.00", false));
        var filamento = filamentos.save(Filamento.novo(unico("Marca"), new BigDecimal("100.00"), "#FFFFFF", "Branco",
                FilamentoTipo.PLA));
        var acessorio = acessorios.save(Acessorio.novo(unico("Argola"), new BigDecimal("1.00"), Unidade.UN));
        var produto = produtos.save(Produto.novo(unico("Chaveiro"), Duration.ofMinutes(30), 10, List.of(),
                List.of(filamento.id()), Map.of(acessorio.id(), 2), Map.of(), 2.0f, 1.5f, impressora.id(), 1,
                null, 0, null));

        // Deletion is refused with RegistroJaAssociadoException, and the next line shows the
        // accessory was not removed.
        assertThatThrownBy(() -> acessorios.delete(acessorio.id())).isInstanceOf(RegistroJaAssociadoException.class);
        assertThat(acessorios.findById(acessorio.id())).isPresent();

        // Sem o produto, a exclusão passa.
        produtos.deleteById(produto.id());
        // Cleanup runs product first, then the records it refers to, since the accessory can only
        // go once no product uses it.
        acessorios.delete(acessorio.id());
        assertThat(acessorios.findById(acessorio.id())).isEmpty();
        filamentos.delete(filamento.id());
        dispositivos.delete(impressora.id());
    }

    @Test
    void embalagemSalvaListadaAlteradaEExcluida() {
        String descricao = unico("Caixa P");
        var salva = embalagens.save(new Embalagem(UUID.randomUUID(), " " + descricao + " ", new BigDecimal("2.50"),
                100, 50, 150, "Papelão", true));
        // The description was saved with surrounding spaces and comes back trimmed.
        assertThat(salva.descricao()).isEqualTo(descricao);
        assertThat(embalagens.findAll()).extracting(Embalagem::id).contains(salva.id());
        assertThat(embalagens.findAtivas()).extracting(Embalagem::id).contains(salva.id());

        // Inativada, some das ativas mas continua na lista completa.
        embalagens.save(new Embalagem(salva.id(), descricao, new BigDecimal("3.00"), 120, 50, 150, null, false));
        var alterada = embalagens.findById(salva.id()).orElseThrow();
        assertThat(alterada.valor()).isEqualByComparingTo("3.00");
        assertThat(alterada.larguraMilimetros()).isEqualTo(120);
        // findAtivas filters by the last constructor argument, now false, while findAll on the
        // next line still lists the record.
        assertThat(embalagens.findAtivas()).extracting(Embalagem::id).doesNotContain(salva.id());
        assertThat(embalagens.findAll()).extracting(Embalagem::id).contains(salva.id());

        embalagens.delete(salva.id());
        assertThat(embalagens.findById(salva.id())).isEmpty();
    }

    @Test
    void impressoraNovaChegaAoSeletorQueATelaMantem() throws Exception {
        var primeira = dispositivos.save(impressora(UUID.randomUUID(), unico("Impressora"), "A", "1000.00", true));
        UUID novaId = UUID.randomUUID();
        try {
            // Creating the pane builds JavaFX nodes, so it is obtained on the FX thread.
            var seletor = naThreadFx(() -> contexto.getBean(DispositivosTableSelectorPane.class));
            // A primeira carga do painel termina antes de a nova impressora existir.
            aguardarNaTabela(seletor, primeira.id());

            // Como DispositivosPane.onSalvar: grava e publica a mudança.
            dispositivos.save(impressora(novaId, unico("Impressora"), "B", "1500.00", true));
            // The pane's first load ended before this save, so the new id can only reach the table
            // if the pane reloads after this event.
            publicador.publishEvent(new DispositivosChangedEvent(novaId));

            aguardarNaTabela(seletor, novaId);
        } finally {
            // Both printers are deleted whether or not the waits succeed.
            dispositivos.delete(primeira.id());
            dispositivos.delete(novaId);
        }
    }

    private static void aguardarNaTabela(DispositivosTableSelectorPane seletor, UUID id) throws Exception {
        // nanoTime is monotonic, so the 10-second limit is not affected by clock changes.
        long limite = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        List<UUID> ids = List.of();
        while (System.nanoTime() < limite) {
            // Table items belong to the FX thread, so each poll reads the ids there, then sleeps
            // 100 ms before the next try.
            ids = naThreadFx(() -> seletor.getTable().getItems().stream().map(Dispositivo::id).toList());
            if (ids.contains(id)) {
                return;
            }
            Thread.sleep(100);
        }
        // Reached only on timeout; it fails with the last ids seen, which shows in the message
        // what the table held.
        assertThat(ids).contains(id);
    }

    @Test
    void idiomaPreferidoSalvoERelido() throws Exception {
        // Mesma chave que I18n usa; o valor da máquina volta ao fim, inclusive a ausência dele.
        var preferencias = Preferences.userNodeForPackage(I18n.class);
        // A null default tells an absent value apart from a stored one, so the finally block can
        // remove the key instead of writing a value.
        String anterior = preferencias.get("ui.language", null);
        var emUso = I18n.getLanguage();
        try {
            // Picks a language different from the current preference, FRANCES unless that is
            // already chosen, then ESPANHOL, so the save is observable.
            var escolhido = I18n.getPreferredLanguage() == IdiomaAplicacao.FRANCES
                    ? IdiomaAplicacao.ESPANHOL : IdiomaAplicacao.FRANCES;

            I18n.savePreferredLanguage(escolhido);

            assertThat(I18n.getPreferredLanguage()).isEqualTo(escolhido);
            // Só a preferência muda; a tela em uso segue no idioma carregado.
            assertThat(I18n.getLanguage()).isEqualTo(emUso);
        } finally {
            if (anterior == null) {
                preferencias.remove("ui.language");
            } else {
                preferencias.put("ui.language", anterior);
            }
            // flush writes the restored node to the backing store, so the machine's setting is
            // back before the test ends.
            preferencias.flush();
        }
    }
}
