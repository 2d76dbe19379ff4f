/*
 * Builds the main workspace window: a sidebar WorkspaceMenu on the left and a single-child content
 * host that fills the rest of the width. Most menu items swap one view into the content host, a
 * few open modal dialogs, and the summary items hand their panes to the menu itself. The
 * constructor must build the menu before anything uses it, then wire the product view's callbacks
 * so product selections feed the payback pane and jump straight into quote or consignment
 * creation. The update check runs a JavaFX Task on a daemon thread and reports back on the UI
 * thread.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui;

import br.com.tortelio.printer3dmanager.aplicacao.AppVersionResolver;
import br.com.tortelio.printer3dmanager.aplicacao.ui.acessorio.AcessoriosPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.ajuda.ReportarProblemaModal;
import br.com.tortelio.printer3dmanager.aplicacao.ui.ajuda.SobreModal;
import br.com.tortelio.printer3dmanager.aplicacao.ui.cliente.ClientesView;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.DispositivoPaybackPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.DispositivoPaybackPaneFactory;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.ProdutosResumoGeralPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.WorkspaceMenu;
import br.com.tortelio.printer3dmanager.aplicacao.ui.configuracao.ConfigView;
import br.com.tortelio.printer3dmanager.aplicacao.ui.consignacao.ConsignacoesView;
import br.com.tortelio.printer3dmanager.aplicacao.ui.dispositivo.DispositivosPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.embalagem.EmbalagensPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.ferramenta.CalculoEscalaModeloModal;
import br.com.tortelio.printer3dmanager.aplicacao.ui.filamento.FilamentosPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.licenciamento.GerenciarLicencaModal;
import br.com.tortelio.printer3dmanager.aplicacao.ui.orcamento.OrcamentosView;
import br.com.tortelio.printer3dmanager.aplicacao.ui.parametros.ParametrizacaoPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.CalculadoraPane;
import br.com.tortelio.printer3dmanager.aplicacao.ui.produto.ProdutosView;
import br.com.tortelio.printer3dmanager.usecase.atualizacao.NovaVersaoGateway;
import br.com.tortelio.printer3dmanager.usecase.atualizacao.VerificarNovaVersaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.ConsultarIdentificadorInstalacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.AutenticarUsuarioValidarLicencaUseCase;
import br.com.tortelio.printer3dmanager.usecase.instalacao.licenciamento.CarregarLicencaAtualUseCase;
import br.com.tortelio.printer3dmanager.usecase.suporte.ReportarProblemaUseCase;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Created by Spring through the single constructor, so every collaborator below is injected and
 * checked for null up front.
 */
@Component
public class WorkspaceView extends BorderPane {

	/**
	 * Section ids are used both when the menu is built and when selecting or highlighting from
	 * code, so the same constant must be used in both places.
	 */
	private static final String SECTION_SUMMARY = "summary";
	private static final String SECTION_PRODUCTS = "products";
	private static final String SECTION_QUOTES = "quotes";
	private static final String SECTION_CONSIGNMENTS = "consignments";
	private static final String SECTION_CLIENTS = "clients";
	private static final String SECTION_TOOLS = "tools";
	private static final String SECTION_SETTINGS = "settings";
	private static final String SECTION_HELP = "help";

	/**
	 * Only items that code selects or highlights get a constant; the client, settings and help
	 * items use inline literals because nothing else refers to them.
	 */
	private static final String ITEM_OVERVIEW = "overview";
	private static final String ITEM_PAYBACK = "payback";
	private static final String ITEM_PRODUCT_LIST = "product-list";
	private static final String ITEM_NEW_PRODUCT = "new-product";
	private static final String ITEM_CALCULATOR = "calculator";
	private static final String ITEM_QUOTE_LIST = "quote-list";
	private static final String ITEM_NEW_QUOTE = "new-quote";
	private static final String ITEM_CONSIGNMENT_LIST = "consignment-list";
	private static final String ITEM_NEW_CONSIGNMENT = "new-consignment";
	private static final String ITEM_SCALE_CALCULATOR = "scale-calculator";

	/**
	 * Providers are asked for a pane each time its menu item is clicked, not at construction;
	 * produtosView, resumoGeral and paybackPane are instead resolved once and kept for the life of
	 * this view.
	 */
	private final ObjectProvider<CalculadoraPane> calculadoraPaneProvider;
	private final ProdutosView produtosView;
	private final ObjectProvider<DispositivosPane> dispositivosPaneProvider;
	private final ObjectProvider<FilamentosPane> filamentosPaneProvider;
	private final ObjectProvider<ParametrizacaoPane> parametrizacaoPaneProvider;
	private final ObjectProvider<AcessoriosPane> acessoriosPaneProvider;
	private final ObjectProvider<EmbalagensPane> embalagensPaneProvider;
	private final ObjectProvider<ConfigView> configViewProvider;
	private final ProdutosResumoGeralPane resumoGeral;
	private final DispositivoPaybackPane paybackPane;
	private final ClientesView clientesView;
	private final OrcamentosView orcamentosView;
	private final ConsignacoesView consignacoesView;
	private final VerificarNovaVersaoUseCase verificarNovaVersao;
	private final ConsultarIdentificadorInstalacaoUseCase consultarInstalacao;
	private final CarregarLicencaAtualUseCase carregarLicenca;
	private final AutenticarUsuarioValidarLicencaUseCase autenticarLicenca;
	private final ReportarProblemaUseCase reportarProblema;
	private final Clock clock;
	/**
	 * Holds at most one child at a time; setContent replaces whatever was there.
	 */
	private final StackPane contentHost = new StackPane();

	/**
	 * Not final because it is assigned inside buildUi; configureCrossNavigation's callbacks and
	 * the constructor's final select call both need it set first.
	 */
	private WorkspaceMenu menu;

	public WorkspaceView(
			ObjectProvider<CalculadoraPane> calculadoraPaneProvider,
			ObjectProvider<ProdutosView> produtosViewProvider,
			ObjectProvider<DispositivosPane> dispositivosPaneProvider,
			ObjectProvider<FilamentosPane> filamentosPaneProvider,
			ObjectProvider<ParametrizacaoPane> parametrizacaoPaneProvider,
			ObjectProvider<AcessoriosPane> acessoriosPaneProvider,
			ObjectProvider<EmbalagensPane> embalagensPaneProvider,
			ObjectProvider<ConfigView> configViewProvider,
			ObjectProvider<ProdutosResumoGeralPane> resumoGeralProvider,
			DispositivoPaybackPaneFactory dispositivoPaybackPaneFactory,
			ClientesView clientesView,
			OrcamentosView orcamentosView,
			ConsignacoesView consignacoesView,
			VerificarNovaVersaoUseCase verificarNovaVersao,
			ConsultarIdentificadorInstalacaoUseCase consultarInstalacao,
			CarregarLicencaAtualUseCase carregarLicenca,
			AutenticarUsuarioValidarLicencaUseCase autenticarLicenca,
			ReportarProblemaUseCase reportarProblema,
			Clock clock) {
		this.calculadoraPaneProvider = Objects.requireNonNull(calculadoraPaneProvider);
		// Resolved once because its callbacks are wired a single time in configureCrossNavigation,
		// and every product menu item must show that same wired instance.
		this.produtosView = Objects.requireNonNull(produtosViewProvider.getObject());
		this.dispositivosPaneProvider = Objects.requireNonNull(dispositivosPaneProvider);
		this.filamentosPaneProvider = Objects.requireNonNull(filamentosPaneProvider);
		this.parametrizacaoPaneProvider = Objects.requireNonNull(parametrizacaoPaneProvider);
		this.acessoriosPaneProvider = Objects.requireNonNull(acessoriosPaneProvider);
		this.embalagensPaneProvider = Objects.requireNonNull(embalagensPaneProvider);
		this.configViewProvider = Objects.requireNonNull(configViewProvider);
		this.resumoGeral = Objects.requireNonNull(resumoGeralProvider.getObject());
		// The one payback pane that is both embedded in the summary menu and updated by product
		// selection changes.
		this.paybackPane = Objects.requireNonNull(dispositivoPaybackPaneFactory.criar());
		// Style classes are added here, before buildMenu embeds these two panes in the sidebar.
		this.resumoGeral.getStyleClass().add("app-sidebar-resumo-area");
		this.paybackPane.getStyleClass().add("app-sidebar-resumo-area");
		this.clientesView = Objects.requireNonNull(clientesView);
		this.orcamentosView = Objects.requireNonNull(orcamentosView);
		this.consignacoesView = Objects.requireNonNull(consignacoesView);
		this.verificarNovaVersao = Objects.requireNonNull(verificarNovaVersao);
		this.consultarInstalacao = Objects.requireNonNull(consultarInstalacao);
		this.carregarLicenca = Objects.requireNonNull(carregarLicenca);
		this.autenticarLicenca = Objects.requireNonNull(autenticarLicenca);
		this.reportarProblema = Objects.requireNonNull(reportarProblema);
		this.clock = Objects.requireNonNull(clock);

		// Order matters: buildUi creates menu and the content host, the callbacks then refer to
		// menu, and openProdutos fills the content host. The summary overview item is then
		// selected; its pane is given to the menu item itself rather than to setContent, so the
		// content host still starts on the product list.
		buildUi();
		configureCrossNavigation();
		openProdutos();
		menu.select(SECTION_SUMMARY, ITEM_OVERVIEW);
	}

	/**
	 * Links the product view to other screens through callbacks, so the product view never refers
	 * to the quote or consignment views directly.
	 */
	private void configureCrossNavigation() {
		// Every change in the product view's selection is passed straight to the payback pane,
		// keeping the summary figures in step with the products that are selected.
		produtosView.setOnProdutosSelecionadosChanged(paybackPane::updateProdutosSelecionados);
		// The quote view is filled with the selected product ids before it is shown, then the
		// sidebar is pointed at the new-quote item so the menu matches the screen.
		produtosView.setOnCriarOrcamento(ids -> {
			orcamentosView.novo(ids);
			setContent(orcamentosView);
			menu.showSelection(SECTION_QUOTES, ITEM_NEW_QUOTE);
		});
		// Same three steps as for quotes, with the consignment view and the new-consignment item.
		produtosView.setOnCriarConsignacao(ids -> {
			consignacoesView.novo(ids);
			setContent(consignacoesView);
			menu.showSelection(SECTION_CONSIGNMENTS, ITEM_NEW_CONSIGNMENT);
		});
	}

	/**
	 * Applies the BootstrapFX sheet and the dark root class to this pane, then lays out menu and
	 * content side by side in an HBox that fills the centre.
	 */
	private void buildUi() {
		getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
		getStyleClass().add("app-root-dark");

		this.menu = buildMenu();
		Node content = buildContentArea();

		HBox root = new HBox(menu, content);
		root.setFillHeight(true);
		// Only the content area grows horizontally, so extra width goes to the content and the
		// menu keeps its own width.
		HBox.setHgrow(content, Priority.ALWAYS);

		// Clears the top region so the HBox in the centre is the only thing shown.
		setTop(null);
		setCenter(root);
	}

	/**
	 * Sidebar layout in display order; the boolean after the icon is true only for Settings and
	 * Help. Labels and descriptions are read from I18n when the menu is built.
	 */
	private WorkspaceMenu buildMenu() {
		return new WorkspaceMenu(List.of(
				section(
						SECTION_SUMMARY,
						I18n.get("workspaceView.summaryMenu"),
						I18n.get("workspaceView.menuDescription.summary"),
						BootstrapIcons.GRID,
						false,
						embeddedItem(ITEM_OVERVIEW, I18n.get("workspaceView.overviewMenu"), BootstrapIcons.GRID, resumoGeral),
						embeddedItem(ITEM_PAYBACK, I18n.get("workspaceView.paybackMenu"), BootstrapIcons.CASH, paybackPane)
				),
				section(
						SECTION_PRODUCTS,
						I18n.get("workspaceView.productsMenu"),
						I18n.get("workspaceView.menuDescription.products"),
						BootstrapIcons.BOX,
						false,
						item(ITEM_PRODUCT_LIST, I18n.get("workspaceView.allProductsMenu"), BootstrapIcons.BOX_ARROW_UP, this::openProdutos),
						item(ITEM_NEW_PRODUCT, I18n.get("workspaceView.newProductMenu"), BootstrapIcons.PLUS, this::openFormularioProdutos),
						item(ITEM_CALCULATOR, I18n.get("workspaceView.calculateCostMenu"), BootstrapIcons.CALCULATOR_FILL, this::openCalculadora)
				),
				section(
						SECTION_QUOTES,
						I18n.get("workspaceView.quotesMenu"),
						I18n.get("workspaceView.menuDescription.quotes"),
						BootstrapIcons.FILE_EARMARK_TEXT,
						false,
						item(ITEM_QUOTE_LIST, I18n.get("workspaceView.allQuotesMenu"), BootstrapIcons.FILE_EARMARK_TEXT, this::openOrcamentos),
						item(ITEM_NEW_QUOTE, I18n.get("workspaceView.newQuoteMenu"), BootstrapIcons.PLUS, this::openNovoOrcamento)
				),
				section(
						SECTION_CONSIGNMENTS,
						I18n.get("workspaceView.consignmentsMenu"),
						I18n.get("workspaceView.menuDescription.consignments"),
						BootstrapIcons.CLIPBOARD_CHECK,
						false,
						item(ITEM_CONSIGNMENT_LIST, I18n.get("workspaceView.allConsignmentsMenu"), BootstrapIcons.CLIPBOARD_DATA, this::openConsignacoes),
						item(ITEM_NEW_CONSIGNMENT, I18n.get("workspaceView.newConsignmentMenu"), BootstrapIcons.PLUS, this::openNovaConsignacao)
				),
				section(
						SECTION_CLIENTS,
						I18n.get("workspaceView.clientsMenu"),
						I18n.get("workspaceView.menuDescription.clients"),
						BootstrapIcons.PEOPLE,
						false,
						item("client-list", I18n.get("workspaceView.allClientsMenu"), BootstrapIcons.PEOPLE, this::openClientes),
						item("new-client", I18n.get("workspaceView.newClientMenu"), BootstrapIcons.PERSON_PLUS, this::openNovoCliente)
				),
				section(
						SECTION_TOOLS,
						I18n.get("workspaceView.toolsMenu"),
						I18n.get("workspaceView.menuDescription.tools"),
						BootstrapIcons.TOOLS,
						false,
						item(ITEM_SCALE_CALCULATOR, I18n.get("workspaceView.scaleCalculatorMenu"), BootstrapIcons.ASPECT_RATIO, this::openCalculadoraEscala)
				),
				section(
						SECTION_SETTINGS,
						I18n.get("workspaceView.settingsMenu"),
						I18n.get("workspaceView.menuDescription.settings"),
						BootstrapIcons.GEAR,
						true,
						item("printers", I18n.get("workspaceView.printersMenu"), BootstrapIcons.PRINTER, this::openImpressoras),
						item("filaments", I18n.get("workspaceView.filamentsMenu"), BootstrapIcons.LAYERS, this::openFilamentos),
						item("parameters", I18n.get("workspaceView.calculationParametersMenu"), BootstrapIcons.SLIDERS, this::openParametrosCalculo),
						item("accessories", I18n.get("workspaceView.accessoriesMenu"), BootstrapIcons.BOX_SEAM, this::openAcessorios),
						item("packaging", I18n.get("workspaceView.packagingMenu"), BootstrapIcons.BOX, this::openEmbalagens),
						item("configuration", I18n.get("workspaceView.configurationMenu"), BootstrapIcons.GEAR_WIDE_CONNECTED, this::openConfiguracao)
				),
				section(
						SECTION_HELP,
						I18n.get("help.menu"),
						I18n.get("workspaceView.menuDescription.help"),
						BootstrapIcons.QUESTION_CIRCLE,
						true,
						item("about", I18n.get("help.about.menu"), BootstrapIcons.INFO_CIRCLE, this::openSobre),
						item("manage-license", I18n.get("help.license.menu"), BootstrapIcons.SHIELD_CHECK, this::openGerenciarLicenca),
						item("report-problem", I18n.get("help.report.menu"), BootstrapIcons.BUG, this::openReportarProblema),
						item("check-updates", I18n.get("help.update.menu"), BootstrapIcons.ARROW_REPEAT, () -> verificarNovaVersao(false))
				)
		));
	}

	/**
	 * Helper that turns the varargs items into an immutable List.of, which rejects null items.
	 */
	private WorkspaceMenu.MenuSection section(
			String id,
			String title,
			String description,
			BootstrapIcons icon,
			boolean secondary,
			WorkspaceMenu.MenuItem... items) {
		return new WorkspaceMenu.MenuSection(id, title, description, icon, secondary, List.of(items));
	}

	/**
	 * Item whose click runs the given action, usually one of the open methods below.
	 */
	private WorkspaceMenu.MenuItem item(String id, String label, BootstrapIcons icon, Runnable action) {
		return new WorkspaceMenu.MenuItem(id, label, icon, action);
	}

	/**
	 * Item that carries a node instead of an action; used for the summary panes kept in the
	 * sidebar.
	 */
	private WorkspaceMenu.MenuItem embeddedItem(String id, String label, BootstrapIcons icon, Node content) {
		return new WorkspaceMenu.MenuItem(id, label, icon, content);
	}

	/**
	 * Min width 0 lets the host shrink below its child's preferred width, and an unbounded max
	 * width lets it take all the space the HBox grows it to.
	 */
	private Node buildContentArea() {
		contentHost.getStyleClass().add("app-content-dark");
		contentHost.setPadding(new Insets(16));
		contentHost.setMinWidth(0);
		contentHost.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(contentHost, Priority.ALWAYS);
		return contentHost;
	}

	/**
	 * Whether getObject returns a new or shared pane depends on the bean's scope; whatever it
	 * returns replaces the current content.
	 */
	private void openCalculadora() {
		setContent(calculadoraPaneProvider.getObject());
	}

	/**
	 * Switches the shared product view to its list mode before showing it, so coming back after a
	 * form always lands on the list.
	 */
	private void openProdutos() {
		produtosView.showConsulta();
		setContent(produtosView);
	}

	private void openFormularioProdutos() {
		// Passes null rather than an existing product to open the product form.
		produtosView.showProduto(null);
		setContent(produtosView);
	}

	private void openImpressoras() {
		setContent(dispositivosPaneProvider.getObject());
	}

	private void openFilamentos() {
		setContent(filamentosPaneProvider.getObject());
	}

	private void openParametrosCalculo() {
		setContent(parametrizacaoPaneProvider.getObject());
	}

	private void openAcessorios() {
		setContent(acessoriosPaneProvider.getObject());
	}

	private void openEmbalagens() {
		setContent(embalagensPaneProvider.getObject());
	}

	/**
	 * Configuration view (product categories and interface language); its back button returns to
	 * the product list.
	 */
	private void openConfiguracao() {
		ConfigView configView = configViewProvider.getObject();
		configView.setOnBack(this::openProdutos);
		setContent(configView);
	}

	/**
	 * Client, quote and consignment screens follow the same pattern: put the injected view in the
	 * right mode, then show it.
	 */
	private void openClientes() {
		clientesView.showList();
		setContent(clientesView);
	}

	private void openNovoCliente() {
		clientesView.showNew();
		setContent(clientesView);
	}

	private void openOrcamentos() {
		orcamentosView.showList();
		setContent(orcamentosView);
	}

	/**
	 * Calls novo with no ids, unlike the cross-navigation callback, which passes the ids selected
	 * in the product view.
	 */
	private void openNovoOrcamento() {
		orcamentosView.novo();
		setContent(orcamentosView);
	}

	/**
	 * Modal dialogs need this view attached to a scene to find the owner window; showAndWait
	 * blocks the menu action until the dialog is closed.
	 */
	private void openCalculadoraEscala() {
		new CalculoEscalaModeloModal(getScene().getWindow()).showAndWait();
	}

	private void openSobre() {
		// The version string is resolved each time the dialog opens.
		new SobreModal(getScene().getWindow(), AppVersionResolver.resolve()).showAndWait();
	}

	private void openGerenciarLicenca() {
		// Hands over the license use cases and the clock, which the dialog uses for its own
		// lookups.
		new GerenciarLicencaModal(getScene().getWindow(), consultarInstalacao, carregarLicenca, autenticarLicenca, clock).showAndWait();
	}

	private void openReportarProblema() {
		new ReportarProblemaModal(getScene().getWindow(), reportarProblema).showAndWait();
	}

	/**
	 * Verifica novas versoes em segundo plano, sem avisar quando ja esta atualizado ou quando a verificacao falha.
	 */
	public void verificarNovaVersaoEmSegundoPlano() {
		// Silent mode: only an available update produces a dialog; up to date or failed checks
		// show nothing.
		verificarNovaVersao(true);
	}

	/**
	 * The current version and dialog title are read on the calling thread before the task starts;
	 * only executar runs in the background. JavaFX runs onSucceeded and onFailed on the
	 * application thread, which is why the alerts can be shown from them directly.
	 */
	private void verificarNovaVersao(boolean silencioso) {
		final String atual = AppVersionResolver.resolve();
		final String titulo = I18n.get("help.update.title");
		final Task<Optional<NovaVersaoGateway.VersaoDisponivel>> tarefa = new Task<>() {
			@Override
			protected Optional<NovaVersaoGateway.VersaoDisponivel> call() {
				return verificarNovaVersao.executar(atual);
			}
		};
		// An available version always prompts, even in silent mode. For example, with silencioso
		// true and an empty result nothing is shown; with false the same result shows the
		// up-to-date message.
		tarefa.setOnSucceeded(evento -> tarefa.getValue().ifPresentOrElse(nova -> {
			if (Alerts.confirm(this, titulo, I18n.get("help.update.available", atual, nova.versao()), I18n.get("help.update.download")))
				baixar(nova.urlDownload());
		}, () -> {
			if (!silencioso)
				Alerts.showSuccess(this, titulo, I18n.get("help.update.upToDate", atual));
		}));
		// Runs when executar throws; in silent mode the failure is dropped without any message.
		tarefa.setOnFailed(evento -> {
			if (!silencioso)
				Alerts.showWarning(this, titulo, I18n.get("help.update.failed"));
		});
		// Daemon thread, so a check still in progress does not keep the JVM running after the
		// window closes.
		final Thread thread = new Thread(tarefa, "mp3d-check-update");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Opens the download URI in the system browser. Desktop.getDesktop throws
	 * UnsupportedOperationException, or its subclass HeadlessException, when browsing is
	 * unavailable; both land in the catch, which shows the URL so the user can open it by hand.
	 */
	private void baixar(URI url) {
		try {
			Desktop.getDesktop().browse(url);
		} catch (IOException | UnsupportedOperationException falha) {
			Alerts.showWarning(this, I18n.get("help.update.title"), I18n.get("help.update.openManually", url));
		}
	}

	private void openConsignacoes() {
		consignacoesView.showList();
		setContent(consignacoesView);
	}

	private void openNovaConsignacao() {
		consignacoesView.novo();
		setContent(consignacoesView);
	}

	/**
	 * Regions get min width 0 and an unbounded max width so any view stretches to the host width
	 * and can also shrink with the window; other nodes are added unchanged. setAll removes the
	 * previous view, so the host never holds more than one child.
	 */
	private void setContent(Node node) {
		if (node instanceof Region region) {
			region.setMinWidth(0);
			region.setMaxWidth(Double.MAX_VALUE);
		}
		contentHost.getChildren().setAll(node);
	}
}
